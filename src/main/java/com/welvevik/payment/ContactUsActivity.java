/*
 * Shows contact details fetched from the server. onActivityCreated finds the views and calls
 * loadData, which posts a fixed website_id through myPostHttp. A 200 response passes the WeChat id
 * and phone number to setData, which fills the text views, shows the app version and makes the
 * phone number open the dialer. The shared nameValuePairs list is filled just before the post and
 * cleared by the task when it finishes.
 */
package com.welvevik.payment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class ContactUsActivity extends Fragment {
	
	private TextView textCall, textWechat, textVersion;
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(R.layout.contact_us_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		textCall = (TextView) getActivity().findViewById(R.id.text_call_num);
		textWechat = (TextView) getActivity().findViewById(R.id.text_wechat_num);
		textVersion= (TextView) getActivity().findViewById(R.id.text_version);
		loadData();		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Without a connection only a dialog is shown, and the text views keep their layout values.
	 */
	private void loadData() {
		if (Constant.connectionAvailable(getActivity())) {
			String website_id = "26";
			nameValuePairs.add(new BasicNameValuePair("website_id", website_id));
			httpPost("http://cp.payment.example/handle_app/handle_contact_us.ashx");
		} else {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_no_internet_access));
		}
	}
	
	private void setData(String wechatID, String phoneNumber) {
		// Only the dial URI uses the stripped number, while the view shows it as received.
		// Example: "012-345 6789" is displayed as is and dialed as tel:0123456789.
		final String phoneNum = phoneNumber.replace("-", "").replace(" ", "");
		textCall.setText(phoneNumber);
		textWechat.setText(wechatID);
		// If the package info cannot be read, the exception is printed and the version text stays
		// unchanged.
		try {
			textVersion.setText(getVersionName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		textCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ phoneNum));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
			}
		});
	}
	
	/**
	 * Reads versionName of this app's own package and prefixes it with "Version: ". A lookup
	 * failure propagates to setData.
	 */
	private String getVersionName() throws Exception {
		PackageManager packageManager = getActivity().getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
		return "Version: " + packInfo.versionName;
	}
	
	private void httpPost(String url) {
		myPostHttp myPost = new myPostHttp();
		myPost.execute(url);
	}
	
	/**
	 * Runs the contact request. A non-200 HTTP status leaves result null and a network exception
	 * cancels the task; both end in the failure dialog. A 200 response_code also needs
	 * response_wechat and response_phone, and a missing key throws JSONException, which likewise
	 * shows the failure dialog.
	 */
	private class myPostHttp extends AsyncTask<String, Void, Void> {
		
		private final HttpClient httpclient = new DefaultHttpClient();
		private String result;
		/**
		 * Created with the task, so the fragment must be attached when httpPost runs.
		 */
		private ProgressDialog pd = new ProgressDialog(ContactUsActivity.this.getActivity());
		private int code;
		private String msg;
		private String wechatID;
		private String phoneNumber;
		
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
				// Parameters are encoded here before finally clears the list, so loadData must
				// fill the list right before calling httpPost.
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
						wechatID = jsonObj.getString("response_wechat");
						phoneNumber = jsonObj.getString("response_phone");
						setData(wechatID, phoneNumber);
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
