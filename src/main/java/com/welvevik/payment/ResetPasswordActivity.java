/*
 * Lets a member set a new password after verification: it reads the member id from the launching
 * intent, checks the two typed passwords, and posts them with a timestamp and an MD5 signature on
 * a background task. onClickSubmit fills the shared nameValuePairs list and httpPost starts
 * myPostHttp. That task reads the same list off the UI thread and clears it when done, so each
 * submit must finish before the next one adds fields. A JSON response_code of 200 leads to a
 * dialog whose button restarts LoginActivity in a fresh task; any other outcome shows a dialog and
 * stays here.
 */
package com.welvevik.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

public class ResetPasswordActivity extends Activity  {
	
	/**
	 * Member id from the launching intent's "idn" extra; 0 when the extra is absent.
	 */
	int user_idn;
	EditText inputNewPassword, inputConfirmNewPassword;
	Button btnSubmit;
	
	/**
	 * Form fields for one request, filled on the UI thread by onClickSubmit and emptied in the
	 * task's finally block, so a finished or failed request leaves it empty for the next submit.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	/**
	 * The action bar's up arrow leaves for MainActivity in a cleared task instead of using normal
	 * up navigation.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		changeActivity(MainActivity.class);
	    		break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_layout);
		
		user_idn = getIntent().getIntExtra("idn", 0);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		inputNewPassword = (EditText)findViewById(R.id.input_new_password);
		inputConfirmNewPassword = (EditText)findViewById(R.id.input_confirm_new_password);
		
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
			String new_password = inputNewPassword.getText().toString();
			String confirm_password = inputConfirmNewPassword.getText().toString();
			// Timestamp sent as connection_time; it is also hashed into the signature, so the
			// server can only match the signature from this exact formatted string.
			String connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
			// The signature is MD5 over member id, both passwords, the timestamp and a fixed
			// suffix, joined in that order; changing the order or any field breaks the match. It
			// is computed before validation runs, even when validation then fails.
			String encrypt_md5 = Constant.MD5(member + new_password + confirm_password + connection_time + "SIGNING_SALT_PLACEHOLDER");
			
			// Only valid input adds fields and starts the request; on failure isInputTrue has
			// already shown the reason.
			if (isInputTrue(new_password, confirm_password)) {
				nameValuePairs.add(new BasicNameValuePair("member", member));
				nameValuePairs.add(new BasicNameValuePair("new_password",new_password));
				nameValuePairs.add(new BasicNameValuePair("confirm_password", confirm_password));
				nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
				nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
		
				httpPost("http://cp.payment-service.example/handle_app/handle_fp_change2.ashx");
			}
		} else {
			Constant.createDialog(ResetPasswordActivity.this, getResources().getString(R.string.dialog_no_internet_access));
		}
	}
	
	/**
	 * Returns true only when the password is non-blank, its trimmed length is 6 to 10, and it
	 * equals the confirmation exactly; each failed check shows its own dialog and skips the later
	 * checks. Example: "abc12" (5 characters) fails the format check, while "abc123" passes it.
	 * Length is measured after trimming but the match compares raw strings, so " abc123" and
	 * "abc123" differ.
	 */
	private boolean isInputTrue(String inputPass, String inputConPass) {
		boolean data_validate = false;
		
		if (inputPass.trim().length() == 0) {
			Constant.createDialog(this, getResources().getString(R.string.dialog_enter_password));
		} else {
			if (inputPass.trim().length() <= 5 || inputPass.trim().length() >= 11) {
				Constant.createDialog(this, getResources().getString(R.string.dialog_password_format_wrong));
			} else {
				if (!inputPass.equals(inputConPass))
					Constant.createDialog(this, getResources().getString(R.string.dialog_password_no_match));
				else 
					data_validate = true;
			}
		}
			
		return data_validate;
	}
	
	/**
	 * Returns true when every character is an ASCII digit, scanning from the end; an empty string
	 * yields true.
	 */
	private static boolean isNumeric(String str)  
	{  
	  int sz = str.length();
	  for (int i = sz; --i >= 0;) {  
	    char chr = str.charAt(i);
	    // only ASCII digits count
	    if (chr < '0' || chr > '9') {  
	      return false;  
	    }  
	  }  
	  return true;  
	}
	
	/**
	 * Back goes to MainActivity the same way as the up arrow and consumes the key; other keys
	 * return false, unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			changeActivity(MainActivity.class);
			return true;
		}

		return false;
	}
	
	/**
	 * Starts the target as the root of a new task after clearing the current one, then finishes
	 * this activity so it does not remain behind.
	 */
	private void changeActivity(Class<?> targetActivity) {
		Intent intent = new Intent(ResetPasswordActivity.this, targetActivity);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
				| Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Success dialog: its only button closes it and sends the user to LoginActivity, clearing this
	 * task.
	 */
	private void createChangeDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				
				changeActivity(LoginActivity.class);
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void httpPost(String baseURL) {
		new myPostHttp().execute(baseURL);
	}
	
	/**
	 * Posts nameValuePairs to the given URL off the UI thread. result stays null unless the server
	 * answers HTTP 200, and network errors cancel the task so that onCancelled reports failure
	 * instead of onPostExecute.
	 */
	private class myPostHttp extends AsyncTask<String, Void, Void> {
		private final HttpClient httpclient = new DefaultHttpClient();
		/**
		 * Owned by the activity; onPreExecute makes it non-cancelable so the user cannot dismiss
		 * it mid-request.
		 */
		private ProgressDialog pd = new ProgressDialog(ResetPasswordActivity.this);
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
				// cancel makes AsyncTask deliver onCancelled rather than onPostExecute once this
				// method returns.
				cancel(true);
			} catch (IOException e) {
				cancel(true);
			} finally {
				// Clearing here runs on success and on error, so the next submit starts from an
				// empty form; the client is shut down because each task creates its own.
				nameValuePairs.clear();
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			pd.dismiss();
			Constant.createFailedDialog(ResetPasswordActivity.this);
		}

		@Override
		protected void onPostExecute(Void unused) {
			pd.dismiss();
			
			// A null result covers any non-200 HTTP status. A JSON response_code of 200 means
			// success and other codes show the server's response_msg. Bad JSON or a missing key
			// throws JSONException and shows the generic failure dialog.
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");
					
					if (code == 200) {
						createChangeDialog(getResources().getString(R.string.dialog_password_change));
					} else {
						Constant.createDialog(ResetPasswordActivity.this, msg);
					}	
				} catch (JSONException e) {
					e.printStackTrace();
					Constant.createFailedDialog(ResetPasswordActivity.this);
				}
			} else {
				Constant.createFailedDialog(ResetPasswordActivity.this);
			}
		}
    }
}
