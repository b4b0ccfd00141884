/*
 * Fragment shown first on the drawer screen, with a play button that launches a separate game app
 * by a fixed package name. When that package cannot be launched, createDownloadDialog asks the
 * user to download it. Its button then opens a fixed download address in the browser.
 */
package com.welvevik.payment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class GameActivity extends Fragment { 

	private Button btnPlay;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 

		// Inflate the game_layout for this fragment
		return inflater.inflate(R.layout.game_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// getView() is non-null here because onCreateView has already returned the inflated
		// layout.
		btnPlay = (Button) getView().findViewById(R.id.btn_play1);
		btnPlay.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent launchIntent = getActivity().getPackageManager()
						.getLaunchIntentForPackage(
								"com.Gamtec.welvevik");
				// getLaunchIntentForPackage returns null when the package is not installed or has
				// no launcher activity, which leads to the download prompt.
				if (launchIntent != null) {
					getActivity().startActivity(launchIntent);// null pointer check in case package name was not found
				} else {
					createDownloadDialog("Please download the app and install");
				}

			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	private void createDownloadDialog(String msg) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				getActivity());

		dialogBuilder.setMessage(msg);
		// The dialog's only button starts the browser view and then dismisses the dialog.
		dialogBuilder.setNegativeButton("Ok",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Open the download page of the game app
						String url = "http://www.download.example:8080/game.apk";
				    	Intent i = new Intent(Intent.ACTION_VIEW);
				    	i.setData(Uri.parse(url));
				    	startActivity(i);
						
						dialog.dismiss();
					}
				});

		dialogBuilder.create().show();
	}

}
