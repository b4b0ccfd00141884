/*
 * Fragment with one button that opens a fixed web address in whatever app handles ACTION_VIEW for
 * it.
 */
package com.welvevik.payment;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class GameSportActivity extends Fragment { 

	private Button btnPlay;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		// Inflate the sport_layout for this fragment
		return inflater.inflate(R.layout.sport_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Uses the btn_play1 id from sport_layout, found after onCreateView has inflated it.
		btnPlay = (Button) getView().findViewById(R.id.btn_play1);
		btnPlay.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				String url = "http://4g.sportsbook.example/";
		    	Intent i = new Intent(Intent.ACTION_VIEW);
		    	i.setData(Uri.parse(url));
		    	startActivity(i);
				
			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Asks for options-menu callbacks for this fragment before the base onCreate runs.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

}
