/*
 * Sends the registration form through fill(), which builds a new RegisterActivity, types the five
 * fields and presses register. The tests check a registration that first meets an unreachable
 * service, a phone number the service already holds, and the form's own rules, each identified by
 * its dialog message.
 */
package com.welvevik.payment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.Robolectric;

public class RegisterActivityTest extends AppFlow {

	private RegisterActivity fill(String phone, String username, String password, String confirm, String email) {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.input_phone_number, phone);
		type(register, R.id.input_username, username);
		type(register, R.id.input_password, password);
		type(register, R.id.input_confirm_password, confirm);
		type(register, R.id.input_email, email);
		click(register, R.id.btn_register);
		return register;
	}

	@Test
	public void registeredMemberEntersTheMemberArea() {
		String phone = newPhone(), username = newUsername();
		// The first press meets a stopped service. Pressing again on the same activity after
		// serviceUp() shows that the filled form can be resent without retyping.
		serviceDown();
		RegisterActivity register = fill(phone, username, "secret1", "secret1", "");
		assertRequestFailed();
		serviceUp();
		click(register, R.id.btn_register);
		next(DrawerActivity.class);
		assertEquals(1, prefs().getInt("is_login", 0));
		assertEquals(phone, prefs().getString("phone_num", null));
		assertEquals(username, prefs().getString("username", null));
		assertEquals("secret1", prefs().getString("password", null));
		// PaymentBackend's json() writes a new member's point as 0.0, yet the stored value is
		// expected to have two decimals.
		assertEquals("0.00", prefs().getString("member_point", null));
	}

	@Test
	public void takenPhoneShowsTheServiceMessage() {
		String phone = newPhone();
		fill(phone, newUsername(), "secret1", "secret1", "");
		// Waiting for the member area makes sure the first registration has finished before the
		// same phone is sent again. PaymentBackend checks the phone before the username, so the
		// expected message is its phone message.
		awaitStarted(DrawerActivity.class);
		fill(phone, newUsername(), "secret1", "secret1", "");
		assertEquals("This phone number is already registered.", dialogMessage());
	}

	@Test
	public void formRulesNameEachMistake() {
		// Each row holds the phone, username, password, confirmation, email and expected dialog
		// string. A blank email passes, a username of only a space counts as missing, and the
		// five-character "secre" fails the password format.
		Object[][] cases = {
				{ "", "alice", "secret1", "secret1", "", R.string.dialog_enter_phone },
				{ "0123456789", " ", "secret1", "secret1", "", R.string.dialog_enter_username },
				{ "0123456789", "alice", "", "", "", R.string.dialog_enter_password },
				{ "0123456789", "alice", "secret1", "secret1", "alice@", R.string.dialog_invalid_email },
				{ "012345678", "alice", "secret1", "secret1", "", R.string.dialog_invalid_phone },
				{ "01234x6789", "alice", "secret1", "secret1", "a@example.com", R.string.dialog_invalid_phone },
				{ "0123456789", "abc", "secret1", "secret1", "", R.string.dialog_invalid_username },
				{ "0123456789", "ali ce", "secret1", "secret1", "", R.string.dialog_invalid_username },
				{ "0123456789", "ali#ce", "secret1", "secret1", "a@example.com", R.string.dialog_invalid_username },
				{ "0123456789", "alice\u4e2d", "secret1", "secret1", "", R.string.dialog_invalid_username },
				{ "0123456789", "alice", "secre", "secre", "", R.string.dialog_password_format_wrong },
				{ "0123456789", "alice", "secret1234", "secret1234x", "", R.string.dialog_password_no_match },
				{ "0123456789", "ali88", "secret1", "secret1", "a@example.com", R.string.dialog_username_88 } };
		for (Object[] c : cases) {
			fill((String) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4]);
			// The assertion message carries the username and email, so a failing row can be found.
			assertEquals(c[1] + "/" + c[4], text((Integer) c[5]), dialogMessage());
		}
	}
}
