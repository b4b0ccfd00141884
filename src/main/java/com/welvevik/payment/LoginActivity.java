/*
 * Signs a member in by posting the phone number, password and a signed digest to a login endpoint,
 * then routes to the drawer screen on success. It works in two modes, chosen from the "is_login"
 * flag in the "mm99" preferences: a manual form, or an automatic login that reuses the saved phone
 * and password. Both modes fill the shared nameValuePairs list and then start myPostHttp. That
 * task sends the list, clears it, and hands the parsed response to saveUserInfo or
 * createIsLoginDialog on the UI thread.
 */
package com.welvevik.payment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private EditText inputPhone, inputPassword;
	private Button btnLogin;
	private TextView textForgotPassword;

	/**
	 * Set on ACTION_DOWN over the forgot-password text and reset on ACTION_UP, so a tap counts
	 * only if it began on the view.
	 */
	private Boolean clickForgotBtn;

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Holds 1 when a previous login was saved and 0 otherwise, read once in onCreate; it selects
	 * the layout and decides whether saveUserInfo stores the password.
	 */
	private int isLogin;

	/**
	 * The form body for the next request, filled by onClickLogin or autoLogin just before httpPost
	 * and emptied in doInBackground's finally block, so each request starts from an empty list.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow leaves for MainActivity the same way the back key does.
		switch (item.getItemId()) {
		case android.R.id.home:
			changeActivity(MainActivity.class);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		sharedPreferences = getSharedPreferences("mm99", MODE_PRIVATE);
		editor = sharedPreferences.edit();

		isLogin = sharedPreferences.getInt("is_login", 0);

		// In auto-login mode the form views are never looked up, so inputPhone, inputPassword and
		// the listeners stay unset.
		if (isLogin == 1) {
			setContentView(R.layout.auto_login_layout);
			autoLogin();
		} else {
			setContentView(R.layout.login_layout);

			inputPhone 	= (EditText) findViewById(R.id.input_phone_number);
			inputPassword = (EditText) findViewById(R.id.input_password);

			btnLogin = (Button) findViewById(R.id.btn_login);
			textForgotPassword = (TextView) findViewById(R.id.text_forgot_password);

			btnLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onClickLogin();
				}
			});
			textForgotPassword.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return onTouchForgotPassword(v, event);
				}
			});
		}
	}

	/**
	 * Reads the form, validates it with isInputTrue, builds the signed form body and posts it;
	 * without a connection only a dialog is shown and nothing is sent.
	 */
	private void onClickLogin() {
		if (Constant.connectionAvailable(LoginActivity.this)) {

			String phone_num = inputPhone.getText().toString();
			String password = inputPassword.getText().toString();

			if (isInputTrue(phone_num, password)) {

				String ip_address = Constant.getLocalIpAddress();
				String device_type = "2";
				// Month/day/year with 24-hour time; the formatted string goes both into the digest
				// and into the connection_time field, so the two always match.
				SimpleDateFormat sdfDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
				// get current date and time with Date()
				Date now = new Date(System.currentTimeMillis());
				String connection_time = sdfDate.format(now);
				// The digest covers the same five values that are sent, concatenated in this order
				// with a constant suffix, so changing any field, its order or the time format
				// changes the digest.
				String encrypt_md5 = Constant.MD5(phone_num + password + ip_address + device_type + connection_time + "YOUR_SIGN_KEY");

				nameValuePairs.add(new BasicNameValuePair("phone_num", phone_num));
				nameValuePairs.add(new BasicNameValuePair("password", password));
				nameValuePairs.add(new BasicNameValuePair("ip_address", ip_address));
				nameValuePairs.add(new BasicNameValuePair("device_type", device_type));
				nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
				nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));

				// Must come after all six pairs are added, because the background task reads
				// nameValuePairs when it runs.
				httpPost("http://cp.payhost.example/handle_app/handle_member_login.ashx");
			}
		} else // If no connection, create alert dialog.
			Constant.createDialog(LoginActivity.this, getResources().getString(R.string.dialog_no_internet_access));
	}

	private void autoLogin() {
		if (Constant.connectionAvailable(LoginActivity.this)) {

			// Falls back to a single space if a value was never saved; the request is still sent
			// with that value.
			String phone_num = sharedPreferences.getString("phone_num", " ");
			String password = sharedPreferences.getString("password", " ");
			String ip_address = Constant.getLocalIpAddress();
			String device_type = "2";
			SimpleDateFormat sdfDate = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			// get current date and time with Date()
			Date now = new Date(System.currentTimeMillis());
			String connection_time = sdfDate.format(now);
			String encrypt_md5 = Constant.MD5(phone_num + password + ip_address + device_type + connection_time + "YOUR_SIGN_KEY");

			nameValuePairs.add(new BasicNameValuePair("phone_num", phone_num));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			nameValuePairs.add(new BasicNameValuePair("ip_address", ip_address));
			nameValuePairs.add(new BasicNameValuePair("device_type", device_type));
			nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
			nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));

			httpPost("http://cp.payhost.example/handle_app/handle_member_login.ashx");

		} else // If no connection, create alert dialog.
			Constant.createDialog(LoginActivity.this, getResources().getString(R.string.dialog_no_internet_access));
	}

	/**
	 * Shows one dialog for the first failed rule and returns false; for example "0812345678" (10
	 * characters) passes, while a 9- or 14-character number is rejected. Length is checked on the
	 * trimmed text, but the untrimmed text is what gets sent.
	 */
	private boolean isInputTrue(String inputPhone, String inputPass) {
		boolean isTrue = false;

		if (inputPhone.trim().length() == 0) {
			Constant.createDialog(LoginActivity.this, getResources().getString(R.string.dialog_enter_phone));
		} else if (inputPass.trim().length() == 0) {
			Constant.createDialog(LoginActivity.this, getResources().getString(R.string.dialog_enter_password));
		} else {
			// Phone number must be 10 to 13 characters long.
			if ((inputPhone.trim().length() > 9 && inputPhone.trim().length() < 14)) {
				isTrue = true;
			} else {
				Constant.createDialog(LoginActivity.this, getResources().getString(R.string.dialog_invalid_phone));
			}
		}
		return isTrue;
	}

	/**
	 * Scans from the end and fails on the first character outside the ASCII digits '0' to '9'; an
	 * empty string returns true.
	 */
	private static boolean isNumeric(String str) {
		for (int i = str.length(); --i >= 0;) {
			int chr = str.charAt(i);
			if (chr < 48 || chr > 57)
				return false;
		}
		return true;
	}

	/**
	 * Gives the text view button-like behaviour: gray while pressed or moved, transparent on
	 * release; any other action returns false so the view handles it.
	 */
	private boolean onTouchForgotPassword(final View v, MotionEvent event) {
		boolean eventConsumed = true;

		if (event.getAction() == MotionEvent.ACTION_DOWN) {

			clickForgotBtn = true;
			textForgotPassword.setBackgroundColor(Color.GRAY);

		} else if (event.getAction() == MotionEvent.ACTION_UP) {

			int x = (int) event.getX();
			int y = (int) event.getY();

			// Coordinates are relative to the view, so a release inside 0..width and 0..height
			// counts as a click, and dragging off before release cancels it.
			if (clickForgotBtn && x >= 0 && x <= textForgotPassword.getWidth() && y >= 0 && y <= textForgotPassword.getHeight())
				onClickForgotPassword();

			clickForgotBtn = false;
			textForgotPassword.setBackgroundColor(Color.TRANSPARENT);

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			textForgotPassword.setBackgroundColor(Color.GRAY);
		} else {
			eventConsumed = false;
		}
		return eventConsumed;
	}

	private void onClickForgotPassword() {
		changeActivity(ForgotPasswordActivity.class);
	}

	/**
	 * Back always goes to MainActivity as a new task instead of the default back navigation.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed = true;

		if (keyCode == KeyEvent.KEYCODE_BACK)
			changeActivity(MainActivity.class);
		else
			eventConsumed = false;

		return eventConsumed;
	}

	/**
	 * Persists the member record from the first response_data entry and sets is_login to 1, which
	 * makes MainActivity and onCreate take the auto-login path next time. A missing key throws
	 * JSONException before commit, so nothing is written.
	 */
	private void saveUserInfo(JSONObject obj) throws JSONException {
		editor.putInt("is_login", 1);
		editor.putInt("user_idn", obj.getInt("idn"));
		editor.putString("username", obj.getString("username"));
		editor.putString("phone_num", obj.getString("phone_num"));

		// In auto-login mode inputPassword was never looked up, and the saved password is already
		// in preferences, so only a manual login writes it.
		if (isLogin == 0)
			editor.putString("password", inputPassword.getText().toString());

		editor.putString("user_email", obj.getString("user_email"));
		// A value of 12.5 is stored as "12.50"; String.format uses the default locale, so the
		// decimal separator follows the device.
		editor.putString("member_point", String.format("%.2f", obj.getDouble("member_point")));
		editor.commit();
	}

	/**
	 * CLEAR_TASK with NEW_TASK makes the target the only activity in a fresh task, and finish ends
	 * this one, so back cannot return here.
	 */
	private void changeActivity(Class<?> _class) {
		Intent intent = new Intent(this, _class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Shown when the server answers with a code other than 200; the message comes from
	 * response_msg.
	 */
	private void createIsLoginDialog(String status) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(status);
		builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// A failed automatic login means the saved credentials no longer work, so local
				// data is wiped, the flag is reset and the activity restarts in manual-form mode.
				if (isLogin == 1) {
					logoutUser();
					// The files are gone, but commit writes back every value still cached, the password too
					editor.clear();
					editor.putInt("is_login", 0);
					editor.commit();
					LoginActivity.this.recreate();
				}
			}
		});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Deletes the files under the app's databases and shared_prefs directories, built from the
	 * package name.
	 */
	private void logoutUser() {
		File databasesFolder = new File("/data/data/" + this.getPackageName() + "/databases");
		deleteFilesByDirectory(databasesFolder);

		File sharedPrefsFolder = new File("/data/data/" + this.getPackageName() + "/shared_prefs");
		deleteFilesByDirectory(sharedPrefsFolder);
	}

	/**
	 * Removes only the direct entries of the directory; a subdirectory with contents is left in
	 * place.
	 */
	private static void deleteFilesByDirectory(File directory) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles())
				item.delete();
		}
	}

	private void httpPost(String url) {
		new myPostHttp().execute(url);
	}

	/**
	 * Runs one login request; its HttpClient is shut down after the first use, so each request
	 * needs a new instance, which httpPost creates.
	 */
	private class myPostHttp extends AsyncTask<String, Void, Void> {

		private final HttpClient httpclient = new DefaultHttpClient();
		private String result;
		private ProgressDialog pd;
		private JSONObject obj;

		private int code;
		private String msg;

		/**
		 * Built here on the calling UI thread so it can be shown from onPreExecute.
		 */
		public myPostHttp() {
			pd = new ProgressDialog(LoginActivity.this);
		}

		@Override
		protected void onPreExecute() {
			pd.setMessage("Loading...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// Only a 200 status stores the body in result; any other status leaves result
				// null, which onPostExecute reports as a failure.
				HttpPost httppost = new HttpPost(params[0]);
				// Add your data
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();

					result = EntityUtils.toString(entity);

					Log.d("Response: ", "> " + result);
				} else {
					Log.e("ServiceHandler", "Couldn't get any data from the url" + statusCode);
				}
			} catch (ClientProtocolException e) {
				// Cancelling routes completion to onCancelled instead of onPostExecute.
				cancel(true);
			} catch (IOException e) {
				cancel(true);
			} finally {
				// Runs on success and failure alike, so nameValuePairs is always empty for the
				// next request.
				nameValuePairs.clear();
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// The request failed, so onPostExecute will not run.
			pd.dismiss();
			Constant.createFailedDialog(LoginActivity.this);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			pd.dismiss();

			// A 200 response_code saves the member and opens DrawerActivity; any other code shows
			// response_msg; malformed JSON or a missing key shows the generic failure dialog.
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");

					if (code == 200) {
						obj = jsonObj.getJSONArray("response_data").getJSONObject(0);
						saveUserInfo(obj);
						changeActivity(DrawerActivity.class);
					} else {
						createIsLoginDialog(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Constant.createFailedDialog(LoginActivity.this);
				}
			} else
				Constant.createFailedDialog(LoginActivity.this);
		}
	}
}
