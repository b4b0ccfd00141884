/*
 * Checks the verification code the user types against the one passed in the launching intent. If
 * it matches, the code is confirmed with the server before moving on to ResetPasswordActivity with
 * the member id. onClickSubmit validates locally, fills the shared nameValuePairs list and starts
 * myPostHttp, which posts the list off the UI thread and clears it afterward. A response_code of
 * 200 opens the reset screen in a fresh task; other codes and network or parse failures show
 * dialogs and keep the user here. Back and the up arrow both return to ForgotPasswordActivity.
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

public class VerifyActivity extends Activity {
	
	/**
	 * Expected code from the intent's "verify" extra; when the extra is absent it is null and no
	 * input can match.
	 */
	String verifyCode;
	/**
	 * Member id from "idn", 0 when absent; it is passed on unchanged to the reset screen.
	 */
	int user_idn;
	EditText inputVerifyCode;
	Button btnSubmit;
	/**
	 * Request fields for a single post, filled on submit and emptied by the task.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		changeActivity(ForgotPasswordActivity.class);
	    		break;
	    }
	    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_layout);
		
		Intent intent = getIntent();
		user_idn = intent.getIntExtra("idn", 0);
		verifyCode = intent.getStringExtra("verify");
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		inputVerifyCode = (EditText)findViewById(R.id.input_verify_code);
		
		btnSubmit = (Button)findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickSubmit();
			}
		});
	}
	
	private void onClickSubmit() {
		if (Constant.connectionAvailable(this)) {
			String member = String.valueOf(user_idn);
			String verify_code = inputVerifyCode.getText().toString();
			String connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
			// MD5 over member id, typed code, timestamp and a fixed suffix, in that order. It is
			// computed before validation runs and sent only if validation passes.
			String encrypt_md5 = Constant.MD5(member + verify_code + connection_time + "SIGNING_SALT_PLACEHOLDER");
			
			if (isInputTrue(verify_code)) {
				nameValuePairs.add(new BasicNameValuePair("member", member));
				nameValuePairs.add(new BasicNameValuePair("verify_code", verify_code));
				nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
				nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
				
				httpPost("http://cp.payment-service.example/handle_app/handle_fp_verify.ashx");
			}
		} else {
			Constant.createDialog(VerifyActivity.this, getResources().getString(R.string.dialog_no_internet_access));
		}
	}
	
	/**
	 * Returns true only when the input is non-blank and equals the expected code exactly,
	 * including any surrounding spaces; otherwise it shows a dialog. Example: with expected
	 * "1234", the input " 1234" is not blank but fails the match.
	 */
	private boolean isInputTrue(String inputVerify) {
		boolean data_validate = false;
		
		if (inputVerify.trim().length() == 0) 
			Constant.createDialog(this, getResources().getString(R.string.dialog_enter_verify_code));
		else {
			if (!inputVerify.equals(verifyCode)) 
				Constant.createDialog(this, getResources().getString(R.string.dialog_invalid_verify_code));
			else 
				data_validate = true;
		}
		
		return data_validate;
	}
	
	/**
	 * Back behaves like the up arrow and consumes the key; other keys are reported as unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			changeActivity(ForgotPasswordActivity.class);
			return true;
		}

		return false;
	}
	
	/**
	 * Unlike changeActivity, it carries the member id as "idn", which ResetPasswordActivity reads
	 * in onCreate.
	 */
	private void goChangePassword(Class<?> targetActivity) {
		Intent intent = new Intent(VerifyActivity.this, targetActivity);
		Bundle bundle = new Bundle();
		bundle.putInt("idn", user_idn);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
				| Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Clears the task, starts the target as its new root and finishes this activity.
	 */
	private void changeActivity(Class<?> targetActivity) {
		Intent intent = new Intent(VerifyActivity.this, targetActivity);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
				| Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
	
	private void httpPost(String baseURL) {
		new myPostHttp().execute(baseURL);
	}
	
	private class myPostHttp extends AsyncTask<String, Void, Void> {
		private final HttpClient httpclient = new DefaultHttpClient();
		/**
		 * Made non-cancelable in onPreExecute, so it stays up until one of the callbacks dismisses
		 * it.
		 */
		private ProgressDialog pd = new ProgressDialog(VerifyActivity.this);
		private String result;

		private int code;
		private String msg;
		
		@Override
		protected void onPreExecute() {
			pd.setMessage("Loading...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Void doInBackground(String... params) {
		
			try {
				// url with the post data
				HttpPost httppost = new HttpPost(params[0]);

				// form-encodes the post data into the request entity
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				// sends the post request to the server
				HttpResponse response = httpclient.execute(httppost);
				
				// reads the response
				int responseStatusCode = response.getStatusLine().getStatusCode();
				
				if (responseStatusCode == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity());
					Log.d("Response: ", "> " + result);
				} else {
					Log.e("ServiceHandler", "Couldn't get any data from the url" + responseStatusCode);
				}
			} catch (ClientProtocolException e) {
				// Cancelling routes the failure to onCancelled, which dismisses the dialog and
				// shows the generic error.
				cancel(true);
			} catch (IOException e) {
				cancel(true);
			} finally {
				// Runs on success and on failure, so a retry starts with an empty field list.
				nameValuePairs.clear();
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			pd.dismiss();
			Constant.createFailedDialog(VerifyActivity.this);
		}

		@Override
		protected void onPostExecute(Void unused) {
			pd.dismiss();
			
			// A null result means a non-200 HTTP reply. A JSON response_code of 200 moves on to
			// the reset screen, while other codes show the server's response_msg. Unparseable JSON
			// shows the generic failure dialog.
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");
					
					if (code == 200) 
						goChangePassword(ResetPasswordActivity.class);
					else 
						Constant.createDialog(VerifyActivity.this, msg);
						
				} catch (JSONException e) {
					e.printStackTrace();
					Constant.createFailedDialog(VerifyActivity.this);
				}
			} else {
				Constant.createFailedDialog(VerifyActivity.this);
			}
		}
    }
}
