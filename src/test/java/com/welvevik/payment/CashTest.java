/*
 * Drives the bank list, the deposit (cash-in) form and the withdrawal (cash-out) screen of the
 * member area against the running service. Helpers open a screen and wait for its opening request
 * to fill the amount hint before typing. Balances are checked by logging in through the service.
 * Each rule test submits one mistake at a time in a fixed order, because the screen reports only
 * the first mistake it finds.
 */
package com.welvevik.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/* Cash in (bank list, deposit form) and cash out, with their rules. */
public class CashTest extends AppFlow {

	private static BankCashInActivity cashIn(String... bank) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BankCashInActivity.class)
				.putExtra("bank_name", bank.length > 0 ? bank[0] : "Maybank");
		BankCashInActivity activity = open(BankCashInActivity.class, intent).get();
		// The hint is filled only after the screen's opening request has been answered, so waiting
		// here keeps that answer from arriving in the middle of a test step.
		await(() -> ((EditText) activity.findViewById(R.id.input_total_deposits)).getHint() != null);
		return activity;
	}

	/**
	 * month is zero-based, as in DatePicker.updateDate: (2026, 0, 2, 0, 5) is read back as
	 * "01/02/2026 12:05 AM".
	 */
	private static String pickTime(Activity activity, int year, int month, int day, int hour, int minute) {
		click(activity, R.id.btn_select_time);
		AlertDialog picker = awaitDialog();
		((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(year, month, day);
		TimePicker time = (TimePicker) picker.findViewById(R.id.time_picker);
		time.setHour(hour);
		time.setMinute(minute);
		click(picker, AlertDialog.BUTTON_POSITIVE);
		return shown(activity, R.id.input_date_time);
	}

	/* Chooses "Gallery" (0) or "Camera" (1) for the receipt and returns the intent that the app starts. */
	private static Intent pictureFrom(Activity activity, int source) {
		click(activity, R.id.btn_upload_pictures);
		// Picks the list item with this index from the chooser dialog that the button opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
		idle();
		// Returns the intent the screen started for a result, so the test can answer it with
		// receiveResult.
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/* The member's balance, as the service tells it at login. */
	private static double balance(JSONObject member) throws Exception {
		// Logs in with the fixed password "secret1", so this works only for members created with
		// that password.
		return post("handle_member_login.ashx", "phone_num", member.getString("phone_num"), "password", "secret1")
				.getJSONArray("response_data").getJSONObject(0).getDouble("member_point");
	}

	@Test
	public void bankListShowsTheBanksAndOpensTheChosenOne() throws Exception {
		// Menu position 1 opens the bank list.
		DrawerActivity area = DrawerActivityTest.memberArea();
		DrawerActivityTest.choose(area, 1);
		ListView banks = (ListView) area.findViewById(R.id.bank_list);
		// Waits until all three banks are listed and the first logo is visible, so the image has
		// loaded before it is checked.
		await(() -> banks.getAdapter().getCount() == 3 && banks.getChildCount() > 0
				&& banks.getChildAt(0).findViewById(R.id.image_bank).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, area.findViewById(R.id.busy_BusyIndicator).getVisibility());
		assertTrue(((ImageView) banks.getChildAt(0).findViewById(R.id.image_bank)).getDrawable() != null);
		banks.getChildAt(1).performClick();
		Intent chosen = awaitStarted(BankCashInActivity.class);
		assertEquals("CIMB Bank", chosen.getStringExtra("bank_name"));
		assertEquals("8602334455", chosen.getStringExtra("bank_account_number"));
		assertEquals("Welvevik Payment Sdn Bhd", chosen.getStringExtra("bank_account_name"));
		// The chosen row's id, 2, appears in the image path, which shows the intent is built from
		// the clicked entry.
		assertTrue(chosen.getStringExtra("bank_image").endsWith("/logo/2.png"));

		BankCashInActivity cashIn = open(BankCashInActivity.class, chosen).get();
		assertEquals("CIMB Bank", shown(cashIn, R.id.text_bank_name));
		assertEquals("8602334455", shown(cashIn, R.id.text_account_number));
	}

	@Test
	public void depositWithReceiptIsCredited() throws Exception {
		JSONObject member = loggedInMember("secret1");
		BankCashInActivity activity = cashIn();
		// The hint gives the accepted range, RM30 to RM99999, which depositRulesNameEachMistake
		// checks at both ends.
		assertEquals("RM30 ~ RM99999", ((EditText) activity.findViewById(R.id.input_total_deposits)).getHint());
		type(activity, R.id.input_total_deposits, "120");
		((Spinner) activity.findViewById(R.id.spinner_deposit_channel)).setSelection(1);
		pickTime(activity, 2026, 11, 5, 14, 7);

		// Storage must be mounted, or the camera choice has no file to write to.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent camera = pictureFrom(activity, 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The app chose the output file itself, so its path comes from EXTRA_OUTPUT; the result
		// intent is null, as cameras return it.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals(photo.getName(), shown(activity, R.id.input_upload_pictures));
		// the camera left its file empty: nothing is sent
		click(activity, R.id.btn_submit);
		assertEquals(text(R.string.dialog_invalid_picture), dialogMessage());

		// from the gallery: a download that the media store doesn't hold is not taken, a picture that it holds is
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "receipt");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		Uri picture = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		Cursor file = activity.getContentResolver().query(picture, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		file.moveToFirst();
		Path path = Paths.get(file.getString(0));
		Files.createDirectories(path.getParent());
		Files.write(path, new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9 });
		shadowOf(activity).receiveResult(pictureFrom(activity, 0), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.providers.downloads.documents/document/42")));
		// The downloads URI is refused, so the field still shows the camera file's name.
		assertEquals(photo.getName(), shown(activity, R.id.input_upload_pictures));
		shadowOf(activity).receiveResult(pictureFrom(activity, 0), Activity.RESULT_OK, new Intent().setData(
				Uri.parse("content://com.android.providers.media.documents/document/image%3A" + picture.getLastPathSegment())));
		assertEquals("receipt.jpg", shown(activity, R.id.input_upload_pictures));

		retried(() -> click(activity, R.id.btn_submit));
		// The reply text comes from the service; a balance of 0 plus 120 gives 120.
		assertEquals("Your deposit of RM120 was received.", dialogMessage());
		assertEquals(120.0, balance(member), 0);
	}

	@Test
	public void failedMinimumDepositRequestIsReported() {
		serviceDown();
		// The intent carries no bank extras; the screen's opening request alone must fail and be
		// reported.
		open(BankCashInActivity.class, new Intent(RuntimeEnvironment.getApplication(), BankCashInActivity.class));
		assertRequestFailed();
	}

	@Test
	public void dateAndTwelveHourTime() {
		BankCashInActivity activity = cashIn();
		// Hour 0 is shown as 12 AM, hour 12 as 12 PM and hour 23 as 11 PM. Month and day are
		// zero-padded, but the hour is not ("9:00 AM").
		assertEquals("01/02/2026 12:05 AM", pickTime(activity, 2026, 0, 2, 0, 5));
		assertEquals("12/25/2026 12:30 PM", pickTime(activity, 2026, 11, 25, 12, 30));
		assertEquals("12/25/2026 11:59 PM", pickTime(activity, 2026, 11, 25, 23, 59));
		assertEquals("10/09/2026 9:00 AM", pickTime(activity, 2026, 9, 9, 9, 0));
	}

	@Test
	public void depositRulesNameEachMistake() {
		BankCashInActivity activity = cashIn();
		Spinner channel = (Spinner) activity.findViewById(R.id.spinner_deposit_channel);
		type(activity, R.id.input_total_deposits, "");
		click(activity, R.id.btn_submit);
		// The amount is checked first, then the time, then the channel; the range and format are
		// checked only after all three are given.
		assertEquals(text(R.string.dialog_enter_amount), dialogMessage());
		type(activity, R.id.input_total_deposits, "100");
		click(activity, R.id.btn_submit);
		assertEquals(text(R.string.dialog_enter_transaction_time), dialogMessage());
		pickTime(activity, 2026, 11, 5, 14, 7);
		click(activity, R.id.btn_submit);
		assertEquals(text(R.string.dialog_select_deposit_type), dialogMessage());
		channel.setSelection(2);
		// 29 is below the minimum and 100000 above the maximum; "12a" is not a number and "-50" is
		// negative. The assertion message names the failing amount.
		for (String amount : new String[] { "29", "100000", "12a", "-50" }) {
			type(activity, R.id.input_total_deposits, amount);
			click(activity, R.id.btn_submit);
			assertEquals(amount, text(R.string.dialog_invalid_deposits), dialogMessage());
		}
	}

	private static void withdraw(DrawerActivity area, int bank, String fullname, String account, String amount) {
		((Spinner) area.findViewById(R.id.spinner_select_bank)).setSelection(bank);
		type(area, R.id.input_enter_NRIC, fullname);
		type(area, R.id.input_enter_bank_account, account);
		type(area, R.id.input_total_cash_out, amount);
		click(area, R.id.btn_submit);
	}

	private static DrawerActivity cashOut() {
		DrawerActivity area = DrawerActivityTest.memberArea();
		// Menu position 2 opens the withdrawal screen.
		DrawerActivityTest.choose(area, 2);
		await(() -> ((EditText) area.findViewById(R.id.input_total_cash_out)).getHint() != null);
		return area;
	}

	@Test
	public void withdrawalIsConfirmedWithTheSmsCode() throws Exception {
		JSONObject member = loggedInMember("secret1");
		// Credits 200 directly through the service, so the balance is known before the screen
		// opens.
		post("handle_cash_in.ashx", "member", member.getString("idn"), "amount", "200");
		DrawerActivity area = cashOut();
		assertEquals("RM50 ~ RM99999", ((EditText) area.findViewById(R.id.input_total_cash_out)).getHint());
		withdraw(area, 1, "Ali bin Abu", "1234567890", "500");
		// 500 is inside the accepted range but more than the balance of 200, so the service
		// refuses it.
		assertEquals("Your balance is too low for this withdrawal.", dialogMessage());

		retried(() -> withdraw(area, 1, "Ali bin Abu", "1234567890", "60"));
		AlertDialog code = awaitDialog();
		// Confirming with an empty code shows the error text, and the dialog stays attached to the
		// window instead of closing.
		click(code, AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, code.findViewById(R.id.text_invalid_verify).getVisibility());
		assertTrue(code.getWindow().getDecorView().isAttachedToWindow());
		((EditText) code.findViewById(R.id.input_verify_code)).setText(lastSmsCode());
		click(code, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Your withdrawal of RM60 is on its way.", dialogMessage());
		// 200 credited minus 60 withdrawn leaves 140.
		assertEquals(140.0, balance(member), 0);
	}

	@Test
	public void withdrawalRulesNameEachMistake() {
		DrawerActivity area = cashOut();
		// Each row is bank index, full name, account, amount and expected message. A blank name
		// counts as empty; 49 is below the minimum of 50 and "6o" is not a number.
		Object[][] cases = {
				{ 0, "Ali", "123", "60", R.string.dialog_select_bank_name },
				{ 1, "Ali", "123", "", R.string.dialog_enter_cash_out },
				{ 1, " ", "123", "60", R.string.dialog_enter_NRIC },
				{ 1, "Ali", "", "60", R.string.dialog_enter_bank_account },
				{ 1, "Ali", "123", "49", R.string.dialog_invalid_amount },
				{ 1, "Ali", "123", "100000", R.string.dialog_invalid_amount },
				{ 1, "Ali", "123", "6o", R.string.dialog_invalid_amount },
				{ 1, "Ali@Abu", "123", "60", R.string.dialog_invalid_NRIC },
				{ 1, "Ali", "12-3", "60", R.string.dialog_invalid_bank_account } };
		for (Object[] c : cases) {
			withdraw(area, (Integer) c[0], (String) c[1], (String) c[2], (String) c[3]);
			assertEquals(c[1] + "/" + c[2] + "/" + c[3], text((Integer) c[4]), dialogMessage());
		}
	}
}
