/*
 * Logs in through the form or automatically from stored preferences, and checks what is stored
 * afterwards, the service's refusal messages and the form's own rules.
 */
package com.welvevik.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginActivityTest extends AppFlow {

	private LoginActivity login(String phone, String password) {
		// Each call builds a new login screen, so one form case cannot leave state for the next.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.input_phone_number, phone);
		type(login, R.id.input_password, password);
		click(login, R.id.btn_login);
		return login;
	}

	@Test
	public void memberLogsInToTheMemberArea() throws Exception {
		JSONObject member = loggedInMember("secret1");
		// Clearing the stored login stops the screen from logging in by itself before the form is
		// used.
		prefs().edit().clear().commit();
		login(member.getString("phone_num"), "secret1");
		next(DrawerActivity.class);
		// A successful login stores the member's idn, username and password.
		assertEquals(member.getInt("idn"), prefs().getInt("user_idn", 0));
		assertEquals(member.getString("username"), prefs().getString("username", null));
		assertEquals("secret1", prefs().getString("password", null));
	}

	@Test
	public void wrongPasswordShowsTheServiceMessage() throws Exception {
		JSONObject member = loggedInMember("secret1");
		prefs().edit().clear().commit();
		login(member.getString("phone_num"), "secret2");
		assertEquals("Wrong phone number or password.", dialogMessage());
		// A refused login must leave is_login unset, so the default 0 is read.
		assertEquals(0, prefs().getInt("is_login", 0));
	}

	@Test
	public void formRulesNameEachMistake() {
		Object[][] cases = {
				{ "", "secret1", R.string.dialog_enter_phone },
				{ "0123456789", " ", R.string.dialog_enter_password },
				{ "012345678", "secret1", R.string.dialog_invalid_phone },
				{ "01234567890123", "secret1", R.string.dialog_invalid_phone } };
		for (Object[] c : cases) {
			login((String) c[0], (String) c[1]);
			assertEquals(text((Integer) c[2]), dialogMessage());
		}
	}

	@Test
	public void autoLoginUsesTheStoredPhoneAndPassword() throws Exception {
		JSONObject member = loggedInMember("secret1");
		serviceDown();
		// With a stored login the screen logs in on its own, so the failure shows without any
		// typing.
		Robolectric.buildActivity(LoginActivity.class).setup();
		assertRequestFailed();
		serviceUp();
		Robolectric.buildActivity(LoginActivity.class).setup();
		next(DrawerActivity.class);
		assertEquals(member.getString("username"), prefs().getString("username", null));
	}

	@Test
	public void refusedAutoLoginGoesBackToTheLoginForm() throws Exception {
		loggedInMember("secret1");
		// The stored password no longer matches, so the automatic login is refused.
		prefs().edit().putString("password", "changed").commit();
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		AlertDialog refused = awaitDialog();
		click(refused, AlertDialog.BUTTON_NEGATIVE);
		// The default passed here is 1, so reading 0 proves the flag was written as 0, not merely
		// left absent.
		assertEquals(0, prefs().getInt("is_login", 1));
		assertNotNull(controller.get().findViewById(R.id.input_phone_number));
	}
}
