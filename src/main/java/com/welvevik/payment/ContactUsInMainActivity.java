/*
 * Shows the support phone number, messaging ID and app version on a contact screen, fetching the
 * first two from a server. onCreate finds the views and calls loadData. loadData queues a
 * website_id form field in the shared nameValuePairs list and starts myPostHttp. That task posts
 * the list off the UI thread and always clears it afterwards. Back on the UI thread, it either
 * hands the parsed fields to setData or shows an error dialog. Back and the action-bar home icon
 * both leave by restarting MainActivity as a fresh task.
 */
package com.welvevik.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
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

public class ContactUsInMainActivity extends Activity {

	private TextView textCall, textWechat, textVersion;
	
	/**
	 * Form fields for the next POST. loadData fills them and doInBackground's finally block
	 * empties them, so each request carries only its own fields.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			// The switch does not return, so super still receives the item after the restart of
			// MainActivity has begun.
			changeActivity(MainActivity.class);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// enable ActionBar app icon to navigate back
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.contact_us_layout);

		textCall = (TextView) findViewById(R.id.text_call_num);
		textWechat = (TextView) findViewById(R.id.text_wechat_num);
		textVersion = (TextView) findViewById(R.id.text_version);

		// Runs only after the three views are found, because setData later writes into them.
		loadData();
	}

	private void loadData() {

		// With no connection no request is made, and the text views keep whatever the layout gives
		// them.
		if (Constant.connectionAvailable(ContactUsInMainActivity.this)) {
			
			String website_id = "26";
			nameValuePairs.add(new BasicNameValuePair("website_id",website_id));

			// Returns at once; the outcome arrives later in myPostHttp's onPostExecute or
			// onCancelled.
			httpPost("http://cp.payment.example/handle_app/handle_contact_us.ashx");

		} else {
			Constant.createDialog(
					ContactUsInMainActivity.this,
					getResources().getString(
							R.string.dialog_no_internet_access));
		}
	}

	private void changeActivity(Class<?> targetActivity) {
		/*
		 * Change Activity
		 */
		Intent i = new Intent(ContactUsInMainActivity.this, targetActivity);
		// CLEAR_TASK together with NEW_TASK makes the target the only activity in a new task, and
		// finish() closes this one, so Back from the target cannot return here.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed = false;
		// Only Back is consumed; every other key returns false without reaching super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			changeActivity(MainActivity.class);
			eventConsumed = true;
		}
		return eventConsumed;
	}

	private void setData(String wechatID, String phoneNumber) {

		// The dial URI gets the number with dashes and spaces removed, e.g. "012-345 678" dials
		// "012345678", while the label keeps the server's formatting.
		final String phoneNum = phoneNumber.replace("-", "")
				.replace(" ", "");
		textCall.setText(phoneNumber);
		textWechat.setText(wechatID);
		// A failed version lookup is only printed, so the phone and messaging fields still appear.
		try {
			textVersion.setText(getVersionName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		textCall.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri
						.parse("tel:"
								+ phoneNum));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
	}

	private String getVersionName() throws Exception {
		// getPackageName()是你当前类的包名，0代表是获取版本信息
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(
				getPackageName(), 0);
		// Uses the versionName of this app's installed package, read with no extra flags.
		return "Version: " + packInfo.versionName;
	}

	private void httpPost(String url) {
		myPostHttp myPost = new myPostHttp();
		myPost.execute(url);
	}

	/**
	 * An AsyncTask instance runs only once, so httpPost builds a new one per request. The response
	 * body travels from doInBackground to onPostExecute through the result field.
	 */
	private class myPostHttp extends AsyncTask<String, Void, Void> {

		private int code;
		private String msg;
		private String wechatID;
		private String phoneNumber;
		private String result;
		private final HttpClient httpclient = new DefaultHttpClient();
		/**
		 * Shown in onPreExecute and not cancelable by the user; every path dismisses it, in either
		 * onCancelled or onPostExecute.
		 */
		private ProgressDialog pd = new ProgressDialog(
				ContactUsInMainActivity.this);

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
				// A non-200 status leaves result null, which onPostExecute turns into the generic
				// failure dialog.
				if (statusCode == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response
							.getEntity());
					Log.d("Response: ", "> " + result);
				} else {
					Log.e("ServiceHandler",
							"Couldn't get any data from the url"
									+ statusCode);
				}
			} catch (ClientProtocolException e) {
				// Cancelling makes AsyncTask call onCancelled instead of onPostExecute once this
				// method returns.
				cancel(true);
			} catch (IOException e) {
				cancel(true);
			} finally {
				// Removed all the values inside nameValuePair
				nameValuePairs.clear();
				// Shuts down this task's own client after its single request.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// The request failed, so onPostExecute will not run.
			pd.dismiss();
			Constant.createFailedDialog(ContactUsInMainActivity.this);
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

					// The HTTP status and the JSON response_code are checked separately. Only code
					// 200 reads the two contact fields; any other code shows the server's
					// response_msg.
					if (code == 200) {
						wechatID = jsonObj.getString("response_wechat");
						phoneNumber = jsonObj.getString("response_phone");
						setData(wechatID, phoneNumber);
					} else {
						Constant.createDialog(ContactUsInMainActivity.this, msg);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// Malformed JSON or a missing key lands here and shows the same failure dialog
					// as a failed request.
					Constant.createFailedDialog(ContactUsInMainActivity.this);
				}
			} else {
				Constant.createFailedDialog(ContactUsInMainActivity.this);
			}
		}
	}

}
