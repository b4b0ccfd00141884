/*
 * Shows the signed-in member's profile. When the host activity is created, the fragment reads the
 * stored member number from the "mm99" preferences, signs it with a timestamp and an MD5 digest,
 * and posts it on a background task. The task's JSON reply fills the username, email and phone
 * fields. Request parameters sit in one shared list that loadData fills and the task empties in
 * its finally block, so each request must end before the next one fills the list. Logout asks for
 * confirmation, then deletes the app's database and preference files and ends the process.
 */
package com.welvevik.payment;

import android.app.Activity;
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
import android.widget.Button;
import android.widget.EditText;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends Fragment {
	Button btnLogout;
	EditText inputID,inputPhone,input12WinUsername,inputEmail;
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Form parameters for the next POST. loadData fills this on the main thread, and myPostHttp
	 * reads and clears it on its worker thread.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
	private String appVersion;
	/**
	 * Member number read in loadData, 0 when no "user_idn" key is stored. It is static, so every
	 * instance of this fragment shares it.
	 */
	static int userIdn;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.my_profile_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Views are looked up through the host activity, not this fragment's root, so these ids
		// must be unique in the activity's whole view tree. loadData runs last because its reply
		// writes into these fields.
		super.onActivityCreated(savedInstanceState);
		
		inputPhone = (EditText) getActivity().findViewById(R.id.input_phone_number);
		input12WinUsername = (EditText) getActivity().findViewById(R.id.input_12win_username);
		inputEmail = (EditText) getActivity().findViewById(R.id.input_email);
		inputID = (EditText) getActivity().findViewById(R.id.input_12win_id);
		
		btnLogout = (Button) getActivity().findViewById(R.id.btn_logout);
		btnLogout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickLogout();
			}
		});
		
		loadData();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	private void onClickLogout() {
		createLogoutDialog(getResources().getString(R.string.dialog_logout));
	}
	
	// Wipes the app's local databases and preferences
	private void logoutUser() {
		File storageFolder;
		// Only files directly inside each folder are removed. Subfolders are left, because
		// File.delete fails on a non-empty directory.
		storageFolder = new File("/data/data/" + getActivity().getPackageName() + "/databases");
		deleteFilesByDirectory(storageFolder);
		
		storageFolder = new File("/data/data/" + getActivity().getPackageName() + "/shared_prefs");
		deleteFilesByDirectory(storageFolder);
	}
	
	/**
	 * Deletes each direct child of the folder. A null, missing or non-directory path is ignored,
	 * and a failed delete is not reported.
	 */
	private static void deleteFilesByDirectory(File directory) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				item.delete();
			}
		}
	}
	
	private void loadData(){
    	sharedPreferences = getActivity().getSharedPreferences("mm99", Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();
		
		userIdn = sharedPreferences.getInt("user_idn", 0);
		
		if(Constant.connectionAvailable(getActivity())){
    		String member = String.valueOf(userIdn);
    		// Month/day/year with 24-hour time, in the device's default time zone.
    		String connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
    		// Digest over the member number, then the timestamp, then a fixed salt, joined with no
    		// separators. Member 42 gives MD5 of "42" plus the time plus the salt, and it is sent
    		// beside the two plain values it covers.
    		String encrypt_md5 = Constant.MD5(member + connection_time + "YOUR_SIGNING_SALT");
    		
    		nameValuePairs.add(new BasicNameValuePair("member", member));
    		nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
    		nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
    		
    		// Returns at once. The fields are filled later in onPostExecute.
    		httpPost("http://cp.members-api.example/handle_app/handle_member_detail.ashx");
    	}else{
    		Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_no_internet_access));
    	}
	}
	
	/**
	 * A missing key throws JSONException after any earlier fields are already set. inputID is not
	 * filled here.
	 */
	private void setData(JSONObject data) throws JSONException{
		input12WinUsername.setText(data.getString("username"));
		inputEmail.setText(data.getString("user_email"));
		inputPhone.setText(data.getString("phone_num"));
	}
	
	private void createLogoutDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(msg);
		builder.setNegativeButton(getResources().getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		}).setPositiveButton(getResources().getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				logoutUser();
				// Preference files were deleted just before this, so the stored login values are
				// gone. System.exit ends the whole process, so no later lifecycle step of this
				// fragment runs.
				System.exit(0);
			}
		});
		builder.create().show();
	}
	
	private void httpPost(String url) {
		new myPostHttp().execute(url);
	}

	/**
	 * Posts nameValuePairs off the main thread. The non-cancelable progress dialog stays up from
	 * onPreExecute until onPostExecute or onCancelled dismisses it.
	 */
	private class myPostHttp extends AsyncTask<String, Void, Void> {
		private final HttpClient httpclient = new DefaultHttpClient();
		private String result;

		/**
		 * Built when the task is constructed on the main thread, so getActivity() must be non-null
		 * at that moment.
		 */
		private ProgressDialog pd = new ProgressDialog(getActivity());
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

				// A non-200 status leaves result null, which onPostExecute reports as a failure.
				if (sc == HttpStatus.SC_OK) {
					HttpEntity re = response.getEntity();
					result = EntityUtils.toString(re);
					Log.d("Response: ", "> " + result);
				} else {
					Log.e("ServiceHandler", "Couldn't get any data from the url" + sc);
				}
			} catch (ClientProtocolException e) {
				// Cancelling makes AsyncTask call onCancelled instead of onPostExecute once
				// doInBackground returns.
				cancel(true);
			} catch (IOException e) {
				cancel(true);
			} finally {
				// Runs on success and failure alike, so the list is empty for the next request.
				// Each task creates its own client, so it is shut down here.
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
		protected void onPostExecute(Void unused) {
			pd.dismiss();
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// response_code in the body is separate from the HTTP status. Only 200 counts
					// as success; any other value shows response_msg.
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");

					if (code == 200) {
						JSONArray ja = jsonObj.getJSONArray("response_data");
						// Only the first element of response_data is used. An empty array throws
						// JSONException and shows the failure dialog.
						data = ja.getJSONObject(0);
						setData(data);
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
}
