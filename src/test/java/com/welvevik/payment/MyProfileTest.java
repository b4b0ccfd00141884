/*
 * Opens the profile page of the member area as a logged-in member and compares the shown username,
 * phone and email with the member's. It then checks that declining the logout confirmation keeps
 * the member logged in.
 */
package com.welvevik.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;

public class MyProfileTest extends AppFlow {

	@Test
	public void showsTheMemberAndAsksBeforeLogout() throws Exception {
		JSONObject member = loggedInMember("secret1");
		DrawerActivity area = DrawerActivityTest.memberArea();
		DrawerActivityTest.choose(area, 3);
		// Waits until the username field has text before comparing, so the assertions don't read
		// the fields while they are still empty.
		await(() -> shown(area, R.id.input_12win_username).length() > 0);
		assertEquals(member.getString("username"), shown(area, R.id.input_12win_username));
		assertEquals(member.getString("phone_num"), shown(area, R.id.input_phone_number));
		// The email is compared with a fixed address, not with a field of the member object.
		assertEquals("member@example.com", shown(area, R.id.input_email));

		click(area, R.id.btn_logout);
		AlertDialog ask = awaitDialog();
		assertEquals(text(R.string.dialog_logout), shadowOf(ask).getMessage().toString());
		assertEquals(text(R.string.dialog_yes), ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		click(ask, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ask.isShowing());
		assertEquals(1, prefs().getInt("is_login", 0));
	}
}
