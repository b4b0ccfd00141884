/*
 * Walks through forgot password, SMS code check and new password to a login that works with the
 * new password, and checks each form's rules. The first test uses retried at every step, so each
 * request must also work after a failed try. The SMS code is read from the printed output and must
 * match what the verify screen receives.
 */
package com.welvevik.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/* Forgot password, verify the code, set a new password, and their rules. */
public class ForgotPasswordTest extends AppFlow {

	private static void submit(android.app.Activity screen, int input, String value) {
		// Types the value and then submits, so the screen checks the value just typed.
		type(screen, input, value);
		click(screen, R.id.btn_submit);
	}

	@Test
	public void newPasswordAfterTheSmsCodeLogsIn() throws Exception {
		JSONObject member = loggedInMember("secret1");
		// Clears the stored login, so the reset starts from a logged-out device.
		prefs().edit().clear().commit();
		String phone = member.getString("phone_num");

		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		retried(() -> submit(forgot, R.id.input_phone_number, phone));
		Intent toVerify = awaitStarted(VerifyActivity.class);
		assertEquals(member.getInt("idn"), toVerify.getIntExtra("idn", 0));
		// The code itself travels in the "verify" extra and must equal the last code printed as
		// SMS.
		assertEquals(lastSmsCode(), toVerify.getStringExtra("verify"));

		VerifyActivity verify = open(VerifyActivity.class, toVerify).get();
		String code = lastSmsCode();
		retried(() -> submit(verify, R.id.input_verify_code, code));
		ResetPasswordActivity reset = next(ResetPasswordActivity.class);
		type(reset, R.id.input_new_password, "secret9");
		retried(() -> submit(reset, R.id.input_confirm_new_password, "secret9"));
		AlertDialog changed = awaitDialog();
		assertEquals(text(R.string.dialog_password_change), shadowOf(changed).getMessage().toString());
		// The negative button of the success dialog leads to the login screen.
		click(changed, AlertDialog.BUTTON_NEGATIVE);

		LoginActivity login = next(LoginActivity.class);
		type(login, R.id.input_phone_number, phone);
		type(login, R.id.input_password, "secret9");
		click(login, R.id.btn_login);
		next(DrawerActivity.class);
	}

	@Test
	public void unknownPhoneShowsTheServiceMessage() {
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		submit(forgot, R.id.input_phone_number, "0999999999");
		assertEquals("This phone number is not registered.", dialogMessage());
	}

	@Test
	public void formRulesNameEachMistake() {
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		// A blank phone gives the "enter" message; 9 digits, 14 digits or a letter give the
		// "invalid" one.
		for (String phone : new String[] { " ", "012345678", "01234567890123", "01234a6789" }) {
			submit(forgot, R.id.input_phone_number, phone);
			assertEquals(phone, text(phone.trim().isEmpty() ? R.string.dialog_enter_phone : R.string.dialog_invalid_phone), dialogMessage());
		}

		Intent toVerify = new Intent(RuntimeEnvironment.getApplication(), VerifyActivity.class)
				.putExtra("idn", 1001).putExtra("verify", "123456");
		VerifyActivity verify = open(VerifyActivity.class, toVerify).get();
		submit(verify, R.id.input_verify_code, "");
		assertEquals(text(R.string.dialog_enter_verify_code), dialogMessage());
		submit(verify, R.id.input_verify_code, "654321");
		assertEquals(text(R.string.dialog_invalid_verify_code), dialogMessage());

		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		// Empty, 5 characters, 11 characters, and two passwords that differ; "secret9" (7
		// characters) is accepted in the first test.
		String[][] cases = { { "", "" }, { "secre", "secre" }, { "secret12345", "secret12345" }, { "secret1", "secret2" } };
		int[] messages = { R.string.dialog_enter_password, R.string.dialog_password_format_wrong,
				R.string.dialog_password_format_wrong, R.string.dialog_password_no_match };
		for (int i = 0; i < cases.length; i++) {
			type(reset, R.id.input_new_password, cases[i][0]);
			submit(reset, R.id.input_confirm_new_password, cases[i][1]);
			assertEquals(text(messages[i]), dialogMessage());
		}
	}
}
