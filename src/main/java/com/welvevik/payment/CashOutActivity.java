/*
 * Drives a cash-out form. On start it fetches the minimum withdrawal amount from the server. On
 * submit it validates the bank, amount, NRIC and account fields and posts a withdrawal request,
 * then asks the user for a verification code for the returned transaction and posts that code.
 * Each request runs in its own AsyncTask, which encodes the shared nameValuePairs list and clears
 * it when done, so the list must be filled right before each post. Every request carries a
 * connection_time stamp and an MD5 of the sent values plus a fixed suffix, and every response is
 * JSON in which response_code 200 means success.
 */
package com.welvevik.payment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class CashOutActivity extends Fragment {
	
	private EditText inputNRIC, inputBankAccount, inputTotalCashOut;
	private Spinner spinnerSelectBank;
	private Button btnSubmit;
	/**
	 * Form fields for the next POST. getPlatform, onClickSubmit or sendVerifyCode fill it, and
	 * each task empties it in its finally block, so one request's parameters never carry into the
	 * next.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	private ArrayAdapter<?> adapter, adapter2;
	/**
	 * Bank labels from R.array.bank_name, indexed by spinner position; entry 0 is treated as no
	 * bank chosen.
	 */
	private String[] banknames;
	private String[] platforms;
	/**
	 * Lowest allowed amount in whole RM, taken from response_withdrawals. It stays 0 until the
	 * platform request succeeds, so validation before then accepts any amount from 0 upward.
	 */
	private int minWithdrawals;
	
	/**
	 * Member id read from the mm99 preferences, 0 when the user_idn key is absent; being static,
	 * it is shared by every instance of this fragment.
	 */
	static int userIdn;
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.bank_cash_out, container, false);
	}
	
	/**
	 * Views are looked up on the host activity, so the fragment's layout must already be attached
	 * there; setData then starts the platform request.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		inputNRIC = (EditText) getActivity().findViewById(R.id.input_enter_NRIC);
		inputBankAccount = (EditText) getActivity().findViewById(R.id.input_enter_bank_account);
		inputTotalCashOut = (EditText) getActivity().findViewById(R.id.input_total_cash_out);
		spinnerSelectBank = (Spinner) getActivity().findViewById(R.id.spinner_select_bank);
		btnSubmit = (Button) getActivity().findViewById(R.id.btn_submit);
		btnSubmit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickSubmit();
				}
			});
		setData();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * The platform request runs asynchronously, so the spinner is filled here and the amount hint
	 * and minWithdrawals are updated later by myPostHttp.
	 */
	private void setData() {
		getPlatform();
		
		sharedPreferences = getActivity().getSharedPreferences("mm99", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		userIdn = sharedPreferences.getInt("user_idn", 0);
		
		banknames = getResources().getStringArray(R.array.bank_name);
		adapter = ArrayAdapter.createFromResource(getActivity(), R.array.bank_name, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerSelectBank.setAdapter(adapter);
		spinnerSelectBank.setOnItemSelectedListener(new SpinnerSelectedListener());
		spinnerSelectBank.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Signs only the timestamp, as the MD5 of connection_time followed by the fixed suffix, and
	 * sends both. With no connection it shows a dialog and minWithdrawals stays 0.
	 */
	private void getPlatform() {
		if (Constant.connectionAvailable(getActivity())) {
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			String connection_time = formatter.format(new Date(System.currentTimeMillis()));
			String encrypt_md5 = Constant.MD5(connection_time + "MD5_SALT_PLACEHOLDER");
			nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
			nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
			httpPost("http://cp.payment.example/handle_app/handle_platform_list.ashx");
		} else {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_no_internet_access));
		}
	}
	
	private void setPlatform() {
		// Example: minWithdrawals 50 gives the hint RM50 ~ RM99999, the same bounds that
		// isInputTrue enforces.
		inputTotalCashOut.setHint("RM" + minWithdrawals + " ~ RM99999");
	}
	
	/**
	 * Reads the form and builds the signature, then validates. Only valid input adds parameters
	 * and posts, so a rejected form leaves nameValuePairs untouched.
	 */
	private void onClickSubmit() {
		if (Constant.connectionAvailable(getActivity())) {
			String member = String.valueOf(userIdn);
			// The spinner position indexes banknames, which comes from the same R.array.bank_name
			// as the adapter, so the label sent is the one shown.
			String bank = banknames[spinnerSelectBank.getSelectedItemPosition()];
			String amount = inputTotalCashOut.getText().toString();
			String platform = "6";
			String fullname = inputNRIC.getText().toString();
			String account = inputBankAccount.getText().toString();
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			String connection_time = formatter.format(new Date(System.currentTimeMillis()));
			// The hash covers member, bank, amount, platform, fullname, account and
			// connection_time, concatenated in that order and followed by the suffix; changing the
			// order or any value changes the hash.
			String encrypt_md5 = Constant.MD5(member + bank + amount + platform + fullname + account + connection_time + "MD5_SALT_PLACEHOLDER");
			
			if (isInputTrue(bank, amount, platform, fullname, account)) {
				nameValuePairs.add(new BasicNameValuePair("member", member));
				nameValuePairs.add(new BasicNameValuePair("bank", bank));
				nameValuePairs.add(new BasicNameValuePair("amount", amount));
				nameValuePairs.add(new BasicNameValuePair("platform", platform));
				nameValuePairs.add(new BasicNameValuePair("fullname", fullname));
				nameValuePairs.add(new BasicNameValuePair("account", account));
				nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
				nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
				httpPost2("http://cp.payment.example/handle_app/handle_cash_out.ashx");
			}
		} else {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_no_internet_access));
		}
	}
	
	/**
	 * Checks run in a fixed order, and a dialog appears only for the first failure; the result is
	 * true only when every check passes. Example with minWithdrawals 50: "500" passes, "49" and
	 * "100000" (six characters) both give the invalid-amount dialog, and "5a" fails isNumeric.
	 */
	private boolean isInputTrue(String bank, String amount, String platform, String fullname, String account) {
		boolean status = false;
		if (bank.equals(banknames[0])) {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_select_bank_name));
		} else if (amount.trim().length() == 0) {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_enter_cash_out));
		} else if (fullname.trim().length() == 0) {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_enter_NRIC));
		} else if (account.trim().length() == 0) {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_enter_bank_account));
		} else if (isNumeric(amount) && (amount.trim().length() < 6)){
			int cash = Integer.parseInt(amount);
			if (cash >= minWithdrawals && cash <= 99999) {
				// The NRIC text, sent as fullname, must contain none of the listed punctuation,
				// and the account must be digits only.
				if (isNoExString(fullname)) {
					if (isNumeric(account)) {
						status = true;
					} else {
						Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_invalid_bank_account));
					}
				} else {
					Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_invalid_NRIC));
				}
			} else {
				Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_invalid_amount));
			}
		} else {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_invalid_amount));
		}
		return status;
	}
	
	/**
	 * Walks from the last character to the first and returns false at the first non-digit. An
	 * empty string returns true at once, which is why isInputTrue checks for empty text first.
	 * Example: "120" gives true, and "1.5" gives false at the dot.
	 */
	private static boolean isNumeric(String str) {
	    int i = str.length();
	    do {
	        if (--i < 0) {
	            return true;
	        }
	    } while (str.charAt(i) >= '0' && str.charAt(i) <= '9');
	    return false;
	}
	
	/**
	 * Returns true when no character of the class below appears anywhere in the string. The class
	 * covers ASCII punctuation and full-width forms, and find stops at the first match.
	 */
	private boolean isNoExString(String str){
	    boolean flg = false;
	    //在此把需要验证的常用字符加入  
	    String limitEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
	  
	    Pattern pattern = Pattern.compile(limitEx);
	    Matcher m = pattern.matcher(str);
	  
	    if(m.find()){
	        flg = false;
	    }
	    else{
	        flg = true;
	    }
	    return flg;
	}
	
	/**
	 * 验证码按钮
	 */
	private void onClickVerifyCode(JSONObject data) throws JSONException {

		// Builds a dialog that cannot be cancelled, for the transaction id in data's idn. If idn
		// is missing, a JSONException is thrown, and myPostHttp2 turns it into the failure dialog.
		final View view = View.inflate(getActivity().getApplicationContext(), R.layout.verify_code_dialog, null);
		final EditText inputVerifyCode = (EditText) view.findViewById(R.id.input_verify_code);
		final TextView textInvalid = (TextView) view.findViewById(R.id.text_invalid_verify);

		final int verifyIdn = data.getInt("idn");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setView(view);
		builder.setTitle(R.string.dialog_verify_code_label);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				String userVerifyCode = inputVerifyCode.getText().toString();
				
				// Toggling the private mShowing flag keeps the dialog open when no code was entered
				try { 
		            // getDeclaredField searches only the named class, hence getSuperclass. Any
		            // reflection failure is printed and ignored, and in that case the code is not
		            // sent.
		            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing"); 
		            field.setAccessible(true); 
		            // When text was entered, the flag is restored to true so the dialog can close
		            // and the code is sent. Empty or blank text shows the inline error instead.
		            if (userVerifyCode.trim().length() > 0) {
		            	field.set(dialog, true);
		            	sendVerifyCode(verifyIdn, userVerifyCode);
		            } else {
		            	textInvalid.setVisibility(View.VISIBLE);
		            	field.set(dialog, false);
		            }
		        } catch (Exception e) { 
		            e.printStackTrace(); 
		        } 
				
			}
		});
		final AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Signs member, transaction id, entered code and connection_time in that order, followed by
	 * the suffix, then posts through myPostHttp3.
	 */
	private void sendVerifyCode(int verifyIdn, String verifyCode) {
		if (Constant.connectionAvailable(getActivity())) {
			String member = String.valueOf(userIdn);
			String transaction = String.valueOf(verifyIdn);
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
			String connection_time = formatter.format(new Date(System.currentTimeMillis()));
			String encrypt_md5 = Constant.MD5(member+transaction+verifyCode+connection_time+"MD5_SALT_PLACEHOLDER");
			nameValuePairs.add(new BasicNameValuePair("member", member));
			nameValuePairs.add(new BasicNameValuePair("transaction", transaction));
			nameValuePairs.add(new BasicNameValuePair("verify_code", verifyCode));
			nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
			nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
			httpPost3("http://cp.payment.example/handle_app/handle_transaction_verify.ashx");
		} else {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_no_internet_access));
		}
	}
	
	/**
	 * Each helper creates a fresh task, because an AsyncTask instance can be executed only once.
	 */
	private void httpPost(String url) {
		myPostHttp myPost = new myPostHttp();
		myPost.execute(url);
	}
	
	private void httpPost2(String url) {
		myPostHttp2 myPost = new myPostHttp2();
		myPost.execute(url);
	}
	
	private void httpPost3(String url) {
		myPostHttp3 myPost = new myPostHttp3();
		myPost.execute(url);
	}
	
	/**
	 * Fetches platform settings; a response_code of 200 sets minWithdrawals and refreshes the
	 * amount hint.
	 */
	private class myPostHttp extends AsyncTask<String, Void, Void> {
		
		private final HttpClient httpclient = new DefaultHttpClient();
		private String result;
		/**
		 * Built when the task is constructed, so the fragment must be attached to an activity at
		 * that point.
		 */
		private ProgressDialog pd = new ProgressDialog(CashOutActivity.this.getActivity());
		private int code;
		private String msg;
		private JSONArray array;
		
		@Override
		protected void onPreExecute() {
			pd.setMessage("Loading...");
			pd.setCancelable(false);
			pd.show();
		}
		
		@Override
		protected Void doInBackground(String... url) {
			
			try {
				HttpPost httppost = new HttpPost(url[0]);
				// The list is encoded here on the background thread. It is cleared in finally
				// whether the post succeeds, returns a non-200 status or throws.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				int status = response.getStatusLine().getStatusCode();
				
				// A non-200 HTTP status is only logged and leaves result null, so onPostExecute
				// shows the failure dialog. A network exception instead cancels the task, and
				// onCancelled shows that dialog.
				if (status == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity());
					Log.d("Response: ", "> " + result);
				} else {
					Log.e("ServiceHandler", "Couldn't get any data from the url" + status);
				}
			} catch (ClientProtocolException e) {
				cancel(true);
			} catch (IOException e) {
				cancel(true);
			} finally {
				nameValuePairs.clear();
				// Each task owns its client, so shutting down its connection manager affects only
				// this request.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}
		
		@Override
		protected void onCancelled() {
			// The request failed, so onPostExecute will not run.
			pd.dismiss();
			Constant.createFailedDialog(getActivity());
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			pd.dismiss();
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");
					
					if (code == 200) {
						minWithdrawals = jsonObj.getInt("response_withdrawals");
						setPlatform();
					} else {
						Constant.createDialog(getActivity(), msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Constant.createFailedDialog(getActivity());
				}
			} else {
				Constant.createFailedDialog(getActivity());
			}
		}
	}
	
	/**
	 * Posts the cash-out request. On response_code 200, the first element of response_data carries
	 * the transaction idn that opens the verification dialog.
	 */
	private class myPostHttp2 extends AsyncTask<String, Void, Void> {
		
		private final HttpClient httpclient = new DefaultHttpClient();
		private String result;
		private ProgressDialog pd = new ProgressDialog(CashOutActivity.this.getActivity());
		private int code;
		private String msg;
		private JSONObject data;
		
		@Override
		protected void onPreExecute() {
			pd.setMessage("Loading...");
			pd.setCancelable(false);
			pd.show();
		}
		
		@Override
		protected Void doInBackground(String... url) {
			
			try {
				HttpPost httppost = new HttpPost(url[0]);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				int status = response.getStatusLine().getStatusCode();
				
				if (status == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity());
					Log.d("Response: ", "> " + result);
				} else {
					Log.e("ServiceHandler", "Couldn't get any data from the url" + status);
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
			Constant.createFailedDialog(getActivity());
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			pd.dismiss();
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");
					
					if (code == 200) {
						// An empty response_data array makes getJSONObject throw JSONException,
						// which the catch below turns into the failure dialog.
						data = jsonObj.getJSONArray("response_data").getJSONObject(0);
						onClickVerifyCode(data);
					} else {
						Constant.createDialog(getActivity(), msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Constant.createFailedDialog(getActivity());
				}
			} else {
				Constant.createFailedDialog(getActivity());
			}
		}
	}
	
	/**
	 * Posts the verification code and shows response_msg whatever response_code is, so success and
	 * rejection both appear as the server's message.
	 */
	private class myPostHttp3 extends AsyncTask<String, Void, Void> {
		
		private final HttpClient httpclient = new DefaultHttpClient();
		private String result;
		private ProgressDialog pd = new ProgressDialog(CashOutActivity.this.getActivity());
		private int code;
		private String msg;
		
		@Override
		protected void onPreExecute() {
			pd.setMessage("Loading...");
			pd.setCancelable(false);
			pd.show();
		}
		
		@Override
		protected Void doInBackground(String... url) {
			
			try {
				HttpPost httppost = new HttpPost(url[0]);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				int status = response.getStatusLine().getStatusCode();
				
				if (status == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity());
					Log.d("Response: ", "> " + result);
				} else {
					Log.e("ServiceHandler", "Couldn't get any data from the url" + status);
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
			Constant.createFailedDialog(getActivity());
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			pd.dismiss();
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");
					Constant.createDialog(getActivity(), msg);
				} catch (JSONException e) {
					e.printStackTrace();
					Constant.createFailedDialog(getActivity());
				}
			} else {
				Constant.createFailedDialog(getActivity());
			}
		}
	}
	
	private class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener{

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
		
	}
	
}
