/*
 * Launch screen that first posts the app's version name to a version-check endpoint and only then
 * decides what to show. A 200 response code runs runActivity, which either forwards to
 * LoginActivity when a login is saved or shows the login, register and contact buttons. Any other
 * code shows a blocking dialog that opens the store listing and closes the app. Back must be
 * pressed twice within 1500 ms to exit.
 */
package com.welvevik.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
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

public class MainActivity extends Activity {

	Button btnLogin;
	Button btnRegister;
	Button btnContact;

	private String appVersion;
	/**
	 * Down-time in milliseconds of the back press that showed the exit toast; 0 means no press is
	 * pending.
	 */
	private long downtime;

	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Read from the same "mm99" preferences that LoginActivity writes; 1 sends the user straight
	 * to LoginActivity, which then logs in automatically.
	 */
	private int isLogin;

	/**
	 * Filled by checkVersion and emptied in doInBackground's finally block.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		sharedPreferences = getSharedPreferences("mm99", MODE_PRIVATE);
		editor = sharedPreferences.edit();

		isLogin = sharedPreferences.getInt("is_login", 0);

		// No layout is set here; runActivity sets it only after a successful version check. If the
		// version name cannot be read, the exception is only logged and no request is started.
		checkVersion();
	}

	/**
	 * Called from onPostExecute on the UI thread once the server accepts the version.
	 */
	private void runActivity() {
		if (isLogin == 1)
			changeActivity(LoginActivity.class);
		else {
			setContentView(R.layout.activity_main);

			btnLogin = (Button) findViewById(R.id.btn_login);
			btnRegister = (Button) findViewById(R.id.btn_register);
			btnContact = (Button) findViewById(R.id.btn_contact_us);

			btnLogin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onClickLogin();
				}
			});
			btnRegister.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onClickRegister();
				}
			});
			btnContact.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					changeActivity(ContactUsInMainActivity.class);
				}
			});
		}
	}

	private String getVersionName() throws Exception {
		// get the current version name
		PackageManager packageManager = this.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
		return packInfo.versionName;
	}

	private void checkVersion() {
		try {
			appVersion = this.getVersionName();

			String device = "2";

			nameValuePairs.add(new BasicNameValuePair("version", appVersion));
			nameValuePairs.add(new BasicNameValuePair("device", device));
			nameValuePairs.add(new BasicNameValuePair("website", "26"));
			
			httpPost("http://cp.payhost.example/handle_welvevik/version_check.ashx");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void onClickLogin() {
		changeActivity(LoginActivity.class);
	}

	private void onClickRegister() {
		changeActivity(RegisterActivity.class);
	}

	private void changeActivity(Class<?> _class) {
		Intent intent = new Intent(this, _class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	/**
	 * Not cancelable, so the only way out is Ok, which opens the store page in a viewer and
	 * finishes this activity.
	 */
	private void updateVersionDialog(String status) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(status);
		builder.setCancelable(false);
		builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String url = "https://play.google.com/store/apps/details?id=com.welvevik.payment";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				MainActivity.this.startActivity(i);

				dialog.dismiss();
				finish();
			}
		});

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventConsumed = true;

		// back button pressed
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: a first press at down-time 10000 stores it and shows the toast; a second at
			// 11200 (1200 ms later) finishes; one at 12000 (2000 ms later) stores the new time and
			// shows the toast again.
			if (downtime == 0) {
				downtime = event.getDownTime();
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_exit), 1500).show();
			} else {
				long times = event.getDownTime() - downtime;

				if (times > 1500L) {
					downtime = event.getDownTime();
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.text_exit), 1500).show();
				} else
					this.finish();
			}
		} else
			eventConsumed = false;

		return eventConsumed;
	}

	private void httpPost(String url) {
		new myPostHttp().execute(url);
	}

	/**
	 * Same request flow as in LoginActivity: a per-task client, result left null on a non-200
	 * status, cancel(true) on I/O errors, and the list cleared in finally.
	 */
	private class myPostHttp extends AsyncTask<String, Void, Void> {

		private final HttpClient httpclient = new DefaultHttpClient();
		private String result;
		private ProgressDialog pd;
		private JSONObject obj;

		private int code;
		private String msg;

		public myPostHttp() {
			pd = new ProgressDialog(MainActivity.this);
		}

		@Override
		protected void onPreExecute() {
			pd.setMessage("Check Version...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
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
				cancel(true);
			} catch (IOException e) {
				cancel(true);
			} finally {
				nameValuePairs.clear();
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// The request failed, so onPostExecute will not run.
			pd.dismiss();
			Constant.createFailedDialog(MainActivity.this);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			pd.dismiss();

			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");

					// Any code other than 200 is treated as an outdated version and shows
					// response_msg in the update dialog.
					if (code == 200)
						runActivity();
					else
						updateVersionDialog(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					Constant.createFailedDialog(MainActivity.this);
				}
			} else
				Constant.createFailedDialog(MainActivity.this);
		}
	}
}
