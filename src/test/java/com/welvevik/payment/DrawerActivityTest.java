/*
 * Covers the member area's drawer menu, the double Back press that exits, each screen's report
 * when the service cannot be reached, and the Play button, which changes with the chosen screen.
 * memberArea builds the area with no intent; choose clicks a menu row and runs the looper so the
 * new screen is in place before the test looks for its views.
 */
package com.welvevik.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/* The member area: its menu, Back, and the screens it shows. */
public class DrawerActivityTest extends AppFlow {

	static DrawerActivity memberArea() {
		return Robolectric.buildActivity(DrawerActivity.class).setup().get();
	}

	static void choose(DrawerActivity area, int position) {
		ListView menu = (ListView) area.findViewById(R.id.left_drawer);
		// The view is null and the position is also passed as the row id, which is enough for the
		// menu's click listener.
		menu.performItemClick(null, position, position);
		idle();
	}

	@Test
	public void menuSwitchesTheScreensAndBackTwiceExits() {
		DrawerActivity area = memberArea();
		ListView menu = (ListView) area.findViewById(R.id.left_drawer);
		// The menu lists six entries; position 0 shows the game screen with the Play button.
		assertEquals(6, menu.getAdapter().getCount());
		assertNotNull(area.findViewById(R.id.btn_play1));
		choose(area, 2);
		assertNotNull(area.findViewById(R.id.spinner_select_bank));
		assertTrue(menu.isItemChecked(2));
		choose(area, 3);
		assertNotNull(area.findViewById(R.id.btn_logout));
		// After switching screens, views from the earlier screen are gone.
		assertEquals(null, area.findViewById(R.id.spinner_select_bank));

		// Event times are in ms: a press 2000 ms after the previous one does not exit, but the
		// next press, 1000 ms after that one, finishes the activity.
		area.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(1000, 1000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		area.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(3000, 3000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		assertFalse(area.isFinishing());
		area.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(4000, 4000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
		assertTrue(area.isFinishing());
	}

	@Test
	public void screensSayWhenTheServiceCannotBeReached() {
		DrawerActivity area = memberArea();
		serviceDown();
		// Position 1 is also checked for its busy indicator, which must be hidden again after the
		// failure.
		choose(area, 1);
		assertRequestFailed();
		assertEquals(View.GONE, area.findViewById(R.id.busy_BusyIndicator).getVisibility());
		for (int screen : new int[] { 2, 3, 4 }) {
			choose(area, screen);
			assertRequestFailed();
		}
	}

	@Test
	public void gamePlayOffersTheDownloadThenStartsTheGame() {
		DrawerActivity area = memberArea();
		click(area, R.id.btn_play1);
		AlertDialog download = awaitDialog();
		assertEquals("Please download the app and install", shadowOf(download).getMessage().toString());
		// Without the game installed, the negative button opens the download page ending in
		// game.apk.
		click(download, AlertDialog.BUTTON_NEGATIVE);
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().endsWith("game.apk"));

		ShadowPackageManager pm = shadowOf(area.getPackageManager());
		ComponentName game = new ComponentName("com.Gamtec.welvevik", "com.Gamtec.welvevik.Main");
		// Registers a launcher activity for the game package, so the same Play press now starts
		// the game instead.
		pm.addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(game, launcher);
		click(area, R.id.btn_play1);
		assertEquals(game, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent());
	}

	@Test
	public void sportPlayOpensTheSportsPage() {
		DrawerActivity area = memberArea();
		choose(area, 5);
		click(area, R.id.btn_play1);
		Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://4g.sportsbook.example/", page.getDataString());
		// straight back to the game: its Play is the game's again
		choose(area, 0);
		click(area, R.id.btn_play1);
		assertEquals("Please download the app and install", dialogMessage());
	}

	@Test
	public void contactUsShowsTheServiceNumbers() {
		DrawerActivity area = memberArea();
		choose(area, 4);
		// Position 4 loads its numbers from the service, so the test waits for them.
		await(() -> shown(area, R.id.text_call_num).length() > 0);
		assertEquals("welvevik_care", shown(area, R.id.text_wechat_num));
		click(area, R.id.text_call_num);
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+60322015566", dial.getDataString());
	}
}
