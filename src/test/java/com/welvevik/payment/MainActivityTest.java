/*
 * Drives MainActivity, the launch screen, under Robolectric and checks where each start-up path
 * leads: the register button on the welcome screen, an outdated app version, a failed version
 * request and a stored login. Each test builds a fresh activity. welcomeScreen() is static so that
 * other tests can start from the same screen.
 */
package com.welvevik.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppFlow {

	static MainActivity welcomeScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The welcome screen counts as shown only once the login button exists.
		await(() -> main.findViewById(R.id.btn_login) != null);
		return main;
	}

	@Test
	public void currentVersionShowsTheWelcomeScreen() {
		MainActivity main = welcomeScreen();
		click(main, R.id.btn_register);
		awaitStarted(RegisterActivity.class);
		assertTrue(main.isFinishing());
	}

	@Test
	public void outdatedVersionAsksForTheUpdate() {
		// The installed versionName is changed before the activity is built, so the launch sees
		// "0.9". PaymentBackend answers any version other than "1.0" with an error whose message
		// contains "update".
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.welvevik.payment").versionName = "0.9";
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog update = awaitDialog();
		assertTrue(shadowOf(update).getMessage().toString().contains("update"));
		click(update, AlertDialog.BUTTON_NEGATIVE);
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("id=com.welvevik.payment"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void failedVersionCheckIsReported() {
		serviceDown();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertRequestFailed();
	}

	@Test
	public void loggedInMemberGoesToAutoLogin() {
		// commit() writes synchronously, so the flag is stored before the activity is launched on
		// the next line.
		prefs().edit().putInt("is_login", 1).commit();
		Robolectric.buildActivity(MainActivity.class).setup();
		awaitStarted(LoginActivity.class);
	}
}
