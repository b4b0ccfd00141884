/*
 * Fetches the bank list from the server as soon as the host activity is created and shows it
 * through SelectBankListAdapter. loadData signs a timestamp with MD5, adds both to the shared
 * nameValuePairs list and starts myPostHttp. The task posts that list in the background and then
 * clears it. On a response_code of 200 it hands the response_data array to fill, which builds
 * bankList for the adapter. The busy indicator is hidden on both success and failure, and failures
 * show dialogs from Constant.
 */
package com.welvevik.payment;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welvevik.entity.BankEntity;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectBankActivity extends Fragment {
	/**
	 * Request fields, added by loadData and cleared by the task's finally block after each post.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	
	/**
	 * Rebuilt by fill on each successful response and then handed to the adapter.
	 */
	List<BankEntity> bankList = null;
	ListView listView = null;
	SelectBankListAdapter bankAdapter = null;
	ProgressBar progressBar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_bank_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Views are looked up on the host activity, so the layout inflated in onCreateView must
		// already be attached when this runs.
		progressBar = (ProgressBar)getActivity().findViewById(R.id.busy_BusyIndicator);
		
		listView = (ListView) getActivity().findViewById(R.id.bank_list);
		bankAdapter = new SelectBankListAdapter(getActivity());
		listView.setAdapter(bankAdapter);
	    
	    // Loading starts only after the list and adapter exist, because the task's callbacks use
	    // both.
	    loadData();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Turns each array element, taken as a JSON object, into a BankEntity. The opt getters give 0
	 * or an empty string for missing fields. An empty array leaves bankList empty but still shows
	 * the list.
	 */
	private void fill(JSONArray data) {		
		bankList = new ArrayList<BankEntity>();
		
		for (int i = 0; i < data.length(); i++) {
			JSONObject obj = data.optJSONObject(i);
			int idn = obj.optInt("idn");
			String bank_name = obj.optString("bank_name");
			String bank_logo = obj.optString("bank_logo");
			String account_name = obj.optString("account_name");
			String account_num = obj.optString("account_num");
			
			BankEntity bank = new BankEntity();
			bank.setId(idn);
			bank.setBankName(bank_name);
			bank.setBankImage(bank_logo);
			bank.setAccountName(account_name);
			bank.setAccountNumber(account_num);
			
			bankList.add(bank);
		}
		
		// The list is made visible only after a successful parse.
		listView.setVisibility(View.VISIBLE);
	}
	
	private void loadData() {
		if (Constant.connectionAvailable(getActivity())) {
			String connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
			// The signature is MD5 of the timestamp followed by a fixed suffix; the server needs
			// the identical formatted timestamp to match it.
			String encrypt_md5 = Constant.MD5(connection_time + "SIGNING_SALT_PLACEHOLDER");
			
			nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
			nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
				
			httpPost("http://cp.payment-service.example/handle_app/handle_bank_list.ashx");
		} else {
			Constant.createDialog(getActivity(), getResources().getString(R.string.dialog_no_internet_access));
		}
	}
	
	private void httpPost(String baseURL) {
		new myPostHttp().execute(baseURL);
	}
	
	private class myPostHttp extends AsyncTask<String, Void, Void> {
		private final HttpClient httpclient = new DefaultHttpClient();
		private String result;

		private int code;
		private String msg;
		private JSONArray data;
		
		/**
		 * Nothing runs before the request; progressBar is only hidden in the callbacks afterward.
		 */
		@Override
		protected void onPreExecute() {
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
				// Network and protocol errors cancel the task, so onCancelled runs instead of
				// onPostExecute.
				cancel(true);
			} catch (IOException e) {
				cancel(true);
			} finally {
				// Runs whether the post succeeded or failed, leaving the field list empty and
				// releasing this task's own client.
				nameValuePairs.clear();
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// The request failed, so onPostExecute will not run.
			progressBar.setVisibility(View.GONE);
			Constant.createFailedDialog(getActivity());
		}

		@Override
		protected void onPostExecute(Void unused) {
			progressBar.setVisibility(View.GONE);
			
			// A null result means a non-200 HTTP reply. A JSON response_code of 200 refreshes the
			// adapter from response_data, and other codes show response_msg. Malformed JSON or
			// missing keys show the generic failure dialog.
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");
					
					if (code == 200) {
						data = jsonObj.getJSONArray("response_data");
						fill(data);
						
						// setData swaps the adapter's list reference, and notifyDataSetChanged
						// makes the ListView redraw its rows.
						bankAdapter.setData(bankList);
						bankAdapter.notifyDataSetChanged();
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
