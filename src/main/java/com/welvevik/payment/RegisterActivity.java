/*
 * Registers a new account. The register button reads the form and validates it field by field,
 * showing a dialog for the first problem found. If the form passes, it builds a signed parameter
 * list that a background task posts. When the reply's response_code is 200, the first record of
 * response_data is written to the "mm99" preferences with is_login set to 1, and the app switches
 * to DrawerActivity in a fresh task. The Up button and the back key both leave for MainActivity
 * the same way. nameValuePairs is filled on the main thread and emptied by the task when its
 * request ends.
 */
package com.welvevik.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	EditText inputPhone, inputUsername, inputPassword, inputConfirmPassword,inputEmail,inputID;
	Button btnRegister;
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	
	/**
	 * Filled by onClickRegister. The task's worker thread reads it and clears it in its finally
	 * block.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Up navigation starts MainActivity as a new task and finishes this activity, instead
			// of relying on the back stack. The return value still comes from super.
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
		setContentView(R.layout.register_layout);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		sharedPreferences = getSharedPreferences("mm99", MODE_PRIVATE);
        editor = sharedPreferences.edit();
		
		inputID = (EditText) findViewById(R.id.input_id);
		// Pre-fills the id field from a string resource.
		inputID.setText(getResources().getString(R.string.input_id));
		inputPhone = (EditText) findViewById(R.id.input_phone_number);
		inputUsername = (EditText) findViewById(R.id.input_username);
		inputPassword = (EditText) findViewById(R.id.input_password);
		inputConfirmPassword = (EditText) findViewById(R.id.input_confirm_password);
		inputEmail = (EditText) findViewById(R.id.input_email);
		
		btnRegister = (Button) findViewById(R.id.btn_register);
		btnRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickRegister();
			}
		});
	}
	
	private void onClickRegister() {
		if(Constant.connectionAvailable(this)){
			String phone_num = inputPhone.getText().toString();
			String password = inputPassword.getText().toString();
			String confirm_password = inputConfirmPassword.getText().toString();
			String username = inputUsername.getText().toString();
			String useremail = getUserEmail();
			
			if(isInputTrue(phone_num, password, confirm_password, username, useremail)){
				String ip_address = Constant.getLocalIpAddress();
				// device_type is always "2" from this screen.
				String device_type = "2";
				String connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
				// The eight values sent before it are joined in this exact order with no
				// separators, then a fixed salt is added. The "website" value "26" is sent but is
				// not part of the digest.
				String encrypt_md5 = Constant.MD5(phone_num+password+confirm_password+username+useremail+ip_address+device_type+connection_time+"YOUR_SIGNING_SALT");
				
				nameValuePairs.add(new BasicNameValuePair("phone_num", phone_num));
				nameValuePairs.add(new BasicNameValuePair("password", password));
				nameValuePairs.add(new BasicNameValuePair("confirm_password", confirm_password));
				nameValuePairs.add(new BasicNameValuePair("username", username));
				nameValuePairs.add(new BasicNameValuePair("user_email", useremail));
				nameValuePairs.add(new BasicNameValuePair("ip_address", ip_address));
				nameValuePairs.add(new BasicNameValuePair("device_type", device_type));
				nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
				nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
				nameValuePairs.add(new BasicNameValuePair("website", "26"));

				httpPost("http://cp.members-api.example/handle_app/handle_member_register2.ashx");
			}
		}else{
			Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_no_internet_access));
		}
	}
	
	/**
	 * Returns true only when every check passes; each failure shows one dialog and stops. Order:
	 * phone, username and password are not blank. If an email was given, it must match the format.
	 * The phone must be 10–13 digits, the username 4–8 chars with no listed punctuation, no char
	 * in the isChinese range and no blank. The password must be 6–10 chars and equal the
	 * confirmation, and the username must not contain "88". Phone "0123456789", user "abcd",
	 * password "secret" twice and an empty email pass; user "ab88c" fails only at the last step.
	 */
	private boolean isInputTrue(String inputPhone,String inputPass,String inputConPass,String inputUser,String inputEmail){
		boolean isPass=false;
		
		if(inputPhone.trim().length() == 0){
			Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_enter_phone));
		}else if(inputUser.trim().length() == 0){
			Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_enter_username));
		}else if(inputPass.trim().length() == 0){
			Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_enter_password));
		}else if(inputEmail.trim().length() > 0){
			if(!isEmail(inputEmail)){
				Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_invalid_email));
			}else if(!(inputPhone.trim().length() > 9 && inputPhone.trim().length() < 14) || !isNumeric(inputPhone)){
				Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_invalid_phone));
			}else{
				// Lengths are trimmed but isNoBlank checks the raw text, so " abcd" passes the
				// length test and still fails.
				if(!(inputUser.trim().length() > 3 && inputUser.trim().length() < 9) || !isNoExString(inputUser) || containsChinese(inputUser) || !isNoBlank(inputUser)){
					Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_invalid_username));
				}else{
					if(!(inputPass.trim().length() > 5 && inputPass.trim().length() < 11)){
						Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_password_format_wrong));
					}else{
						if(!inputPass.equals(inputConPass)){
							Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_password_no_match));
						}else{
							// Checked last, so a name such as "a88b" gets this dialog only after
							// passing every format rule.
							if(inputUser.contains("88")){
								Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_username_88));
							}else{
								isPass=true;
							}
						}
					}
				}
			}
		}else{
			if(!(inputPhone.trim().length() > 9 && inputPhone.trim().length() < 14) || !isNumeric(inputPhone)){
				Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_invalid_phone));
			}else{
				if(!(inputUser.trim().length() > 3 && inputUser.trim().length() < 9) || !isNoExString(inputUser) || containsChinese(inputUser) || !isNoBlank(inputUser)){
					Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_invalid_username));
				}else{
					if(!(inputPass.trim().length() > 5 && inputPass.trim().length() < 11)){
						Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_password_format_wrong));
					}else{
						if(!inputPass.equals(inputConPass)){
							Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_password_no_match));
						}else{
							if(inputUser.contains("88")){
								Constant.createDialog(RegisterActivity.this, getResources().getString(R.string.dialog_username_88));
							}else{
								isPass=true;
							}
						}
					}
				}
			}
		}
		return isPass;
	}
	
	/**
	 * Scans from the end. Every char must fall in 48..57, so a sign, space or decimal point
	 * returns false, while an empty string returns true. Callers check length first.
	 */
	private static boolean isNumeric(String input) {
		for (int i = input.length(); --i >= 0;) {
			int chr = input.charAt(i);
			if (chr < 48 || chr > 57)
				return false;
		}
		return true;
	}

	/**
	 * Whole-string match. The local part uses letters, digits, underscore, hyphen or dot. Then
	 * comes either a bracketed dotted-number prefix or one or more labels each ending in a dot,
	 * and the string ends in 2–4 letters or 1–3 digits. A domain with no dot therefore fails.
	 */
	public boolean isEmail(String email) {
		String regex = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
	
	private boolean isNoExString(String input) {
		// One character class of ASCII and full-width punctuation; a single occurrence anywhere
		// makes the name fail. Letters, digits, underscore and the ASCII hyphen are not in the
		// class, so they pass.
		String limitEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
		Pattern p = Pattern.compile(limitEx);
		Matcher m = p.matcher(input);
		if (m.find())
			return false;
		else
			return true;
	}
	
	/**
	 * Only space, tab, CR and LF count as blanks. Any other char passes.
	 */
	private boolean isNoBlank(String input) {
		boolean result = true;
		for (int i = 0; i < input.length(); i++) {
			char a = input.charAt(i);
			if (a == ' ' || a == '\t' || a == '\r' || a == '\n'){
				result = false;
				break;
			}
		}
		return result;
	}
	
	private boolean isChinese(char a) {
		// Inclusive char range 19968..40869. Chars outside it pass.
		return (a >= 19968 && a <= 40869);
	}
	
	private boolean containsChinese(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (isChinese(c)){
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and leads to MainActivity, like Up. Other keys return false
		// without calling super.
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			result = true;
			changeActivity(MainActivity.class);
		}
		return result;
	}
	
	private String getUserEmail(){
		return inputEmail.getText().toString().equals("")&&inputEmail.getText()==null?"":inputEmail.getText().toString();
	}
	
	/**
	 * Stores the server's record, except the password, which comes from the form field.
	 * member_point is formatted with two decimals in the default locale, so 12.5 becomes "12.50"
	 * where a dot is the separator. A missing key throws before commit, so nothing is written.
	 */
	private void saveUserInfo(JSONObject data) throws JSONException {
		editor.putInt("is_login", 1);
		editor.putInt("user_idn", data.getInt("idn"));
		editor.putString("username", data.getString("username"));
		editor.putString("phone_num", data.getString("phone_num"));
		editor.putString("password", inputPassword.getText().toString());
		editor.putString("user_email", data.getString("user_email"));
		editor.putString("member_point", String.format("%.2f", data.getDouble("member_point")));
		editor.commit();
	}
	
	private void changeActivity(Class<?> cls) {
		Intent intent = new Intent(RegisterActivity.this, cls);
		// CLEAR_TASK together with NEW_TASK drops the current task, so back cannot return to this
		// screen. finish() also ends this activity directly.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		
		finish();
	}

	private void httpPost(String url) {
		new myPostHttp().execute(url);
	}

	/**
	 * Same request flow as the profile screen, but a successful reply saves the user and moves on.
	 */
	private class myPostHttp extends AsyncTask<String, Void, Void> {
		private final HttpClient httpclient = new DefaultHttpClient();
		private String result;

		/**
		 * Created with this activity as context when the task is constructed.
		 */
		private ProgressDialog pd = new ProgressDialog(RegisterActivity.this);
		private JSONObject data;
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
				HttpPost httppost = new HttpPost(params[0]);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);
				int sc = response.getStatusLine().getStatusCode();

				// A non-200 status leaves result null, which later shows the failure dialog.
				if (sc == HttpStatus.SC_OK) {
					HttpEntity re = response.getEntity();
					result = EntityUtils.toString(re);
					Log.d("Response: ", "> " + result);
				} else {
					Log.e("ServiceHandler", "Couldn't get any data from the url" + sc);
				}
			} catch (ClientProtocolException e) {
				// Cancelling routes completion to onCancelled instead of onPostExecute.
				cancel(true);
			} catch (IOException e) {
				cancel(true);
			} finally {
				// Runs on every outcome, so a retry after a failed attempt starts from an empty
				// list.
				nameValuePairs.clear();
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// The request failed, so onPostExecute will not run.
			pd.dismiss();
			Constant.createFailedDialog(RegisterActivity.this);
		}

		@Override
		protected void onPostExecute(Void unused) {
			pd.dismiss();
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");

					// The body's response_code decides success. result is non-null only if the
					// HTTP status was already 200.
					if (code == 200) {
						JSONArray ja = jsonObj.getJSONArray("response_data");
						data = ja.getJSONObject(0);
						// Saved and committed before changeActivity finishes this activity.
						saveUserInfo(data);
						changeActivity(DrawerActivity.class);
					} else {
						Constant.createDialog(RegisterActivity.this, msg);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Constant.createFailedDialog(RegisterActivity.this);
				}
			} else {
				Constant.createFailedDialog(RegisterActivity.this);
			}
		}
	}
}
