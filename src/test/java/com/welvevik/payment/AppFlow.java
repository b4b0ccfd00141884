/*
 * Base class for the Robolectric tests: before each test it starts PaymentBackend and routes
 * System.out through a Tee, so printed SMS text can be searched later. Its helpers post forms to
 * the service directly, register members and mark them logged in through shared preferences, drive
 * views and dialogs, and wait by polling while running the main looper. dialogMessage dismisses
 * the dialog it reads, so the next wait needs a new one. awaitStarted consumes the intent it
 * checks, so each call sees the next started screen.
 */
package com.welvevik.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import backend.PaymentBackend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/* Steps shared by the tests: the backend stand-in, waiting for its answers, dialogs and started screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFlow {

	/**
	 * Holds every byte printed since the class loaded. It is static and never cleared, so text
	 * from earlier tests stays in it.
	 */
	private static final ByteArrayOutputStream sms = new ByteArrayOutputStream();
	private static final Random random = new Random();

	/* Each test starts with the service up. */
	@Before
	public void startBackend() throws Exception {
		PaymentBackend.start();
		// Without this check each test would wrap the previous Tee, and every printed line would
		// be copied into the buffer once more per test.
		if (!(System.out instanceof Tee))
			System.setOut(new Tee(System.out));
	}

	/* Keeps what the stand-in prints, so that a test can read the SMS messages. */
	private static class Tee extends PrintStream {
		Tee(OutputStream out) {
			// Autoflush is on, so each line still reaches the real console at once.
			super(out, true);
		}

		@Override
		public void write(byte[] b, int off, int len) {
			super.write(b, off, len);
			// The same lock is taken by lastSmsCode, so a read never sees a write that is only
			// half done.
			synchronized (sms) {
				sms.write(b, off, len);
			}
		}
	}

	static String lastSmsCode() {
		synchronized (sms) {
			// The whole buffer is scanned and only the last match is kept, so "code is 111 ...
			// code is 222" gives "222". The result is null when no code has been printed yet.
			Matcher m = Pattern.compile("code is (\\d+)").matcher(sms.toString());
			String code = null;
			while (m.find())
				code = m.group(1);
			return code;
		}
	}

	/* Posts a form to the stand-in, as the service's own tools would. */
	static JSONObject post(String endpoint, String... keysAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		// Pairs are joined as a form body with only the values URL-encoded; ("a", "x y", "b", "1")
		// gives "a=x+y&b=1". An odd number of arguments throws when the missing value is read.
		for (int i = 0; i < keysAndValues.length; i += 2)
			form.append(i > 0 ? "&" : "").append(keysAndValues[i]).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://cp.payment.example/handle_app/" + endpoint).openConnection();
		// Writing to the output stream turns the request into a POST.
		c.setDoOutput(true);
		c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		// Reading the response sends the request; the body must be a single JSON object.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	static void serviceDown() {
		PaymentBackend.stop();
	}

	static void serviceUp() {
		try {
			PaymentBackend.start();
		} catch (IOException e) {
			// Rethrown unchecked so the Runnable passed to retried can call this helper.
			throw new AssertionError(e);
		}
	}

	/* The request failed: no progress dialog stays, and the screen says so. */
	static void assertRequestFailed() {
		// dialogMessage waits for the alert and dismisses it, so later checks do not find it
		// again.
		assertEquals(text(R.string.dialog_request_failed), dialogMessage());
		// Goes through every dialog shown so far, so a progress dialog left open by any earlier
		// step fails the test.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
	}

	/* Takes the step while the service can't be reached, then again once it is back, as a member would. */
	static void retried(Runnable step) {
		// The step runs twice, so it must be repeatable: its first run has to end in the failure
		// dialog before the service comes back.
		serviceDown();
		step.run();
		assertRequestFailed();
		serviceUp();
		step.run();
	}

	static String newPhone() {
		// Always gives ten digits: nextInt yields 0..89999999, so the suffix lies in
		// 10000000..99999999, for example 0 gives "0110000000". Numbers are random and can repeat.
		return "01" + (10000000 + random.nextInt(90000000));
	}

	static String newUsername() {
		StringBuilder name = new StringBuilder("m");
		for (int i = 0; i < 6; i++)
			name.append((char) ('a' + random.nextInt(26)));
		// Always seven characters: "m" followed by six random lower-case letters.
		return name.toString();
	}

	/* Registers a member with the stand-in and logs them in on this device; returns the member's row. */
	static JSONObject loggedInMember(String password) throws Exception {
		// Only the first row of response_data is taken; it carries the fields read later, such as
		// idn and phone_num.
		JSONObject member = post("handle_member_register2.ashx", "phone_num", newPhone(), "username", newUsername(),
				"password", password, "confirm_password", password, "user_email", "member@example.com")
				.getJSONArray("response_data").getJSONObject(0);
		// commit writes synchronously, so a screen opened right after already sees the member as
		// logged in.
		prefs().edit().putInt("is_login", 1).putInt("user_idn", member.getInt("idn"))
				.putString("phone_num", member.getString("phone_num")).putString("password", password).commit();
		return member;
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mm99", Context.MODE_PRIVATE);
	}

	static void idle() {
		// Runs every task queued on the main looper, so callbacks posted by the app's background
		// work are delivered.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier condition) {
		// Polls every 10 ms and runs the main looper each time, so the condition can come true;
		// after 15000 ms fail throws, which ends the loop.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); ) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/* The alert that shows now, once any progress dialog has gone. */
	static AlertDialog awaitDialog() {
		await(() -> {
			// ProgressDialog is a subclass of AlertDialog, so it is excluded to wait until the
			// spinner has given way to the real message.
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String dialogMessage() {
		AlertDialog dialog = awaitDialog();
		String message = shadowOf(dialog).getMessage().toString();
		// Dismissing makes isShowing false, so the next awaitDialog waits for a new alert instead
		// of returning this one again.
		dialog.dismiss();
		return message;
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work the click posted before the test checks its effects.
		idle();
	}

	static void type(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static String shown(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/* Waits for the screen that the app starts next, checks which it is and returns its intent. */
	static Intent awaitStarted(Class<?> screen) {
		// Peeking leaves the intent in the queue; getNextStartedActivity then removes it, so the
		// following call sees the next screen.
		await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/* Starts the screen as the app's intent asks, the way Android would. */
	static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		// setup drives the activity through create, start and resume until it is visible.
		return Robolectric.buildActivity(screen, intent).setup();
	}

	static <T extends Activity> T next(Class<T> screen) {
		return open(screen, awaitStarted(screen)).get();
	}
}
