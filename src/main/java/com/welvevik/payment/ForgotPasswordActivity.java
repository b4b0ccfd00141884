/*
 * Lets a user request a password reset by phone number. onClickSubmit checks connectivity, builds
 * a timestamp and an MD5 digest of the phone, timestamp and a fixed suffix, then validates the
 * number with isInputTrue. Only valid input queues three form fields and starts myPostHttp, which
 * posts them in the background and clears the shared list. On a 200 response_code, the first
 * response_data entry goes to goVerify, which opens VerifyActivity with the idn and verification
 * code. Back and the home icon return to LoginActivity as a new task.
 */
package com.welvevik.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

public class ForgotPasswordActivity extends Activity {
	
	Button btnSubmit;
	EditText inputPhone;
	/**
	 * Shared with myPostHttp and emptied in its finally block, so fields never carry over between
	 * submissions.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			changeActivity(LoginActivity.class);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forgot_password_layout);

		// enable ActionBar app icon to navigate back
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		inputPhone = (EditText) findViewById(R.id.input_phone_number);
		
		btnSubmit = (Button) findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickSubmit();
			}
			
		});
		
		
	}

	private void onClickSubmit() {
		
		if (Constant.connectionAvailable(ForgotPasswordActivity.this)) {
			
			String phone_num = inputPhone.getText()
					.toString();
			// The timestamp follows the device's default time zone and locale. The same string is
			// both sent and hashed, so both must come from this one value.
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"MM/dd/yyyy HH:mm:ss");
			String connection_time = dateFormat.format(new Date(
					System.currentTimeMillis()));
			// The digest is built before validation, so it is computed even when the input is then
			// rejected.
			String encrypt_md5 = Constant.MD5(phone_num
					+ connection_time + "API_SALT_PLACEHOLDER");
			
			// Invalid input gets a dialog inside isInputTrue, and nothing is sent.
			if (isInputTrue(phone_num)) {
				nameValuePairs.add(new BasicNameValuePair("phone_num",
						phone_num));
				nameValuePairs.add(new BasicNameValuePair(
						"connection_time", connection_time));
				nameValuePairs.add(new BasicNameValuePair(
						"encrypt_md5", encrypt_md5));

				httpPost("http://cp.payment.example/handle_app/handle_forgot_password2.ashx");
			}

		} else {
			Constant.createDialog(
					ForgotPasswordActivity.this,
					getResources().getString(
							R.string.dialog_no_internet_access));
		}
		
	}

	private boolean isInputTrue(String phone) {
		boolean isTrue = false;
		// Blank input gets its own message. Otherwise the trimmed length must be 10 to 13: 9
		// digits is rejected and 10 passes. isNumeric checks the untrimmed string, so "0123456789
		// " with a trailing space fails.
		if (phone.trim().length() == 0) {
			Constant.createDialog(ForgotPasswordActivity.this,
					getResources().getString(R.string.dialog_enter_phone));
		} else if (phone.trim().length() <= 9
				|| phone.trim().length() >= 14 || !isNumeric(phone)) {
			Constant.createDialog(ForgotPasswordActivity.this, getResources()
					.getString(R.string.dialog_invalid_phone));
		} else {
			isTrue = true;
		}
		return isTrue;
	}

	/* ChekNumber, see if the input is a number */
	private static boolean isNumeric(String str) {
		// Walks from the last character to the first. Reaching index -1 means every character was
		// '0' to '9', and an empty string returns true at once. The first non-digit ends the loop
		// with false.
		int i = str.length();
		do {
			if (--i < 0)
				return true;
		} while (str.charAt(i) >= '0' && str.charAt(i) <= '9');
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean eventConsumed = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			changeActivity(LoginActivity.class);
			eventConsumed = true;
		}
		return eventConsumed;
	}

	/**
	 * Throws JSONException if data lacks idn or verify_code; onPostExecute catches it and shows
	 * the failure dialog.
	 */
	private void goVerify(Class<?> targetActivity, JSONObject data) throws JSONException {
		Intent i = new Intent(ForgotPasswordActivity.this, targetActivity);
		Bundle bundle = new Bundle();
		bundle.putInt("idn", data.getInt("idn"));
		bundle.putString("verify", data.getString("verify_code"));
		i.putExtras(bundle);
		// VerifyActivity becomes the only activity in a new task and this one finishes, so Back
		// from it cannot come here.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	private void changeActivity(Class<?> targetActivity) {
		/*
		 * Change Activity
		 */
		Intent i = new Intent(ForgotPasswordActivity.this, targetActivity);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	private void httpPost(String url) {
		myPostHttp myPost = new myPostHttp();
		myPost.execute(url);
	}

	/**
	 * One POST per instance. result carries the response body from the background thread to
	 * onPostExecute and stays null on a non-200 status.
	 */
	private class myPostHttp extends AsyncTask<String, Void, Void> {

		private int code;
		private String msg;
		private JSONObject data;
		private String result;
		private final HttpClient httpclient = new DefaultHttpClient();
		private ProgressDialog pd = new ProgressDialog(
				ForgotPasswordActivity.this);

		@Override
		protected void onPreExecute() {
			// Showing progress dialog
			pd.setMessage("Loading...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... urls) {
			try {
				// constructs the POST
				HttpPost httppost = new HttpPost(urls[0]);
				// Add your nameValuePairs as UrlEncodedFormEntity
				httppost.setEntity(new UrlEncodedFormEntity(
						nameValuePairs));
				// Execute HTTP Post Request
				HttpResponse response = httpclient
						.execute(httppost);

				int statusCode = response.getStatusLine()
						.getStatusCode();
				// Only HTTP 200 reads the body; other statuses leave result null, which leads to
				// the failure dialog.
				if (statusCode == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response
							.getEntity());
					// The response carries the verification code, so it is not logged
					Log.d("Response: ", "> received");
				} else {
					Log.e("ServiceHandler",
							"Couldn't get any data from the url"
									+ statusCode);
				}
			} catch (ClientProtocolException e) {
				// Network failures cancel the task, so onCancelled shows the failure dialog
				// instead of onPostExecute.
				cancel(true);
			} catch (IOException e) {
				cancel(true);
			} finally {
				// Removed all the values inside nameValuePair
				nameValuePairs.clear();
				// Releases this task's client once its single request is done.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// The request failed, so onPostExecute will not run.
			pd.dismiss();
			Constant.createFailedDialog(ForgotPasswordActivity.this);
		}

		@Override
		protected void onPostExecute(Void args) {

			pd.dismiss();

			if (result != null) {

				try {
					// Parse the JSON object from the response
					JSONObject jsonObj = new JSONObject(result);

					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");

					if (code == 200) {
						// Only the first element of response_data is used; an empty or missing
						// array throws a JSONException, which is caught below.
						data = jsonObj.getJSONArray("response_data").getJSONObject(0);
						goVerify(VerifyActivity.class, data);
					} else {
						Constant.createDialog(
								ForgotPasswordActivity.this, msg);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Constant.createFailedDialog(ForgotPasswordActivity.this);
				}
			} else {
				Constant.createFailedDialog(ForgotPasswordActivity.this);
			}
		}
	}

}
