/*
 * Hosts the app's main screen: a navigation drawer whose list, built from the items string array,
 * swaps fragments into content_frame. onCreate shows GameActivity first at position 0. The click
 * listener replaces the fragment only when a different position is chosen, tracking the current
 * one in nowDrawer. getUserInfo copies the saved login details from private preferences into
 * static fields that other classes can read once this activity has been created. Back must be
 * pressed twice within 1500 ms to finish.
 */
package com.welvevik.payment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

public class DrawerActivity extends Activity {

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle actionBarDrawerToggle;

	private ListView drawerListView;
	/**
	 * Static, so it holds the labels loaded by the most recent onCreate.
	 */
	static String[] drawerListViewItems;
	/**
	 * Position of the fragment now shown; each click compares against it to skip reloading the
	 * same screen.
	 */
	private int nowDrawer;

	/**
	 * Static copies of the saved user data, filled by getUserInfo; they stay at their Java
	 * defaults until this activity's onCreate has run.
	 */
	static String userName;
	static String userPoint;
	static String userPhone;
	static int userIdn;
	static String userEmail;

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drawer_layout);

		drawerListViewItems = getResources().getStringArray(R.array.items);

		// get ListView defined in drawer_layout.xml
		drawerListView = (ListView) findViewById(R.id.left_drawer);

		// Set the adapter for the listview
		drawerListView.setAdapter(new ArrayAdapter<String>(DrawerActivity.this,
				R.layout.drawer_listview_item, drawerListViewItems));

		// Initializing the Drawer
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Registered as the drawer listener so the action-bar icon follows the drawer's open and
		// closed state.
		actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close);
		drawerLayout.setDrawerListener(actionBarDrawerToggle);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Set the shadow drawn over the content when the drawer opens
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

		drawerListView.setOnItemClickListener(new DrawerItemClickListener());

		GameActivity ga = new GameActivity();
		getFragmentManager().beginTransaction()
				.replace(R.id.content_frame, ga).commit();

		// Marks the first entry as selected to match the GameActivity fragment just committed.
		drawerListView.setItemChecked(0, true);
		getActionBar().setTitle(R.string.label_menu);
		drawerLayout.closeDrawer(drawerListView);

		nowDrawer = 0;

		getUserInfo();

	}

	// This class gets called when any item is clicked in the Navigation Drawer
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Tapping the entry already shown does nothing, and the drawer stays open.
			if (position != nowDrawer) {
				switch (position) {
				case 0:
					GameActivity ga = new GameActivity();
					getFragmentManager().beginTransaction()
							.replace(R.id.content_frame, ga).commit();
					break;

				case 1:
					SelectBankActivity sba = new SelectBankActivity();
					getFragmentManager().beginTransaction()
							.replace(R.id.content_frame, sba).commit();
					break;

				case 2:
					CashOutActivity coa = new CashOutActivity();
					getFragmentManager().beginTransaction()
							.replace(R.id.content_frame, coa).commit();
					break;

				case 3:
					MyProfileActivity mpa = new MyProfileActivity();
					getFragmentManager().beginTransaction()
							.replace(R.id.content_frame, mpa).commit();
					break;

				case 4:
					ContactUsActivity cua = new ContactUsActivity();
					getFragmentManager().beginTransaction()
							.replace(R.id.content_frame, cua).commit();
					break;

				case 5:
					GameSportActivity gsa = new GameSportActivity();
					getFragmentManager().beginTransaction()
							.replace(R.id.content_frame, gsa).commit();
					break;

				// A position with no case keeps the current fragment, but the checked item, title
				// and nowDrawer below are still updated.
				default:
					break;
				}

				drawerListView.setItemChecked(position, true);
				getActionBar().setTitle(R.string.label_menu);
				drawerLayout.closeDrawer(drawerListView);

				nowDrawer = position;
			}

		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the activity's state is restored so the toggle icon matches the drawer's
		// actual state.
		actionBarDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		actionBarDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The toggle consumes home-icon taps to open or close the drawer.
		if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void getUserInfo() {

		// Missing keys fall back to 0 for user_idn, a single space for the three text fields, and
		// "0.00" for member_point.
		sharedPreferences = getSharedPreferences("mm99", MODE_PRIVATE);

		editor = sharedPreferences.edit();

		userIdn = sharedPreferences.getInt("user_idn", 0);

		userName = sharedPreferences.getString("username", " ");

		userPhone = sharedPreferences.getString("phone_num", " ");

		userEmail = sharedPreferences.getString("user_email", " ");

		userPoint = sharedPreferences.getString("member_point", "0.00");
	}

	/**
	 * Zero means Back has not been pressed yet.
	 */
	private long downtime; // Time of the last Back key press

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (downtime == 0) {
				downtime = event.getDownTime();
				Toast.makeText(getApplicationContext(),
						getResources().getString(R.string.text_exit),
						1500).show();
			} else {
				// Down times are in milliseconds. Presses at 10000 and 11200 are 1200 apart, so
				// the activity finishes. A second press at 11600 after one at 10000 is 1600 apart,
				// so it restarts the window and shows the hint again.
				if (event.getDownTime() - downtime <= 1500) {
					finish();
				} else {
					downtime = event.getDownTime();
					Toast.makeText(getApplicationContext(),
							getResources().getString(R.string.text_exit),
							1500).show();
				}
			}

			// Back is always consumed, so the system default never runs; other keys return false.
			eventConsumed = true;
		}
		return eventConsumed;
	}

}
