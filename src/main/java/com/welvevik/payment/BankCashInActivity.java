/*
 * Shows the bank details passed in by intent, asks the server for the minimum deposit, and
 * collects an amount, deposit channel, transfer date and time and a receipt picture from gallery
 * or camera, then posts them as a signed form. onCreate wires the buttons and calls setData, which
 * starts the bank image download and getPlatform, whose myPostHttp response sets minDeposit and
 * the amount hint. onActivityResult records the picked file in filePath, and onClickSubmit encodes
 * that file, validates the fields through isInputTrue and sends them with myPostHttp2. Both
 * requests read the shared nameValuePairs list, which each task clears when it ends, so a request
 * built while another is in flight would share the same list.
 */
package com.welvevik.payment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BankCashInActivity extends Activity {
	
	/**
	 * Read from preferences key "user_idn" in setData, defaulting to 0, and sent as the member
	 * field.
	 */
	static int userIdn;
	private String bank_image, bank_name, bank_account_name, bank_account_number;
	/**
	 * The cashIn fields hold the last date and time confirmed in the picker and seed it when it is
	 * reopened; cashInMonth stays zero-based as DatePicker returns it. minDeposit stays 0 until
	 * the platform response arrives and is the lower bound checked in isInputTrue.
	 */
	private int cashInYear, cashInMonth, cashInDay, cashInHour, cashInMinute, minDeposit;
	private String cashInSymbol;
	private Button btnSubmit, btnSelectTime, btnSelectPicture;
	private EditText inputTotalDeposits, inputUploadPictures, inputDateTime;
	private TextView textBankName, textAccountName, textAccountNumber;
	private ImageView imageBank;
	private Spinner spinnerDepositChannel;
	private String [] depositChannel, platforms;
	private ArrayAdapter adapter, adapter2;
	/**
	 * Form parameters for whichever request runs next; filled on the UI thread and cleared in each
	 * task's finally block, whether the request succeeded or failed.
	 */
	private final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, Charset.forName("UTF-8"));
	private SharedPreferences sharedPreferences;
	private Editor editor;
	/**
	 * imageName and imagePath are set by getTempImage before the camera starts; filePath is the
	 * file encoded on submit and is set only in onActivityResult.
	 */
	private String imagePath, filePath, imageName;
	/**
	 * GALLERY_MODE and CAMERA_MODE also serve as request codes, which is how onActivityResult
	 * tells the picture source apart.
	 */
	private final int NONE = 0, GALLERY_MODE = 1, CAMERA_MODE = 2;
	/**
	 * Set by the picture choice dialog just before the gallery or camera is launched.
	 */
	private int SELECT_PICTURE = 0;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bank_cash_in);

		Intent intent = getIntent();
		bank_image = intent.getStringExtra("bank_image");
		bank_name = intent.getStringExtra("bank_name");
		bank_account_name = intent.getStringExtra("bank_account_name");
		bank_account_number = intent.getStringExtra("bank_account_number");

		getActionBar().setDisplayHomeAsUpEnabled(true);

		imageBank = (ImageView)findViewById(R.id.image_bank);
		textBankName = (TextView)findViewById(R.id.text_bank_name);
		textAccountName = (TextView)findViewById(R.id.text_account_name);
		textAccountNumber = (TextView)findViewById(R.id.text_account_number);
		inputTotalDeposits = (EditText)findViewById(R.id.input_total_deposits);
		spinnerDepositChannel = (Spinner)findViewById(R.id.spinner_deposit_channel);
		inputUploadPictures = (EditText)findViewById(R.id.input_upload_pictures);
		inputDateTime = (EditText)findViewById(R.id.input_date_time);

		depositChannel = getResources().getStringArray(R.array.deposit_channel);

		btnSubmit = (Button)findViewById(R.id.btn_submit);

		btnSelectTime = (Button)findViewById(R.id.btn_select_time);

		btnSelectPicture = (Button)findViewById(R.id.btn_upload_pictures);

		btnSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSubmit();
			}
		});

		btnSelectTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSelectTime();
			}
		});

		btnSelectPicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSelectPictureDialog();
			}
		});

		// Runs after the listeners are set, and starts the platform request that fills minDeposit.
		setData();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or capture leaves filePath and the shown picture name as they were.
		if (resultCode == RESULT_OK) {

			if (requestCode == GALLERY_MODE) {

				// Before KitKat the gallery is opened with ACTION_GET_CONTENT, whose content URI
				// can be queried directly for the file path and display name.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {

					String[] projection = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME };
					Cursor cursor = getContentResolver().query(data.getData(), projection, null, null, null);
					int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
					int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
					cursor.moveToFirst();
					filePath = cursor.getString(column_index);
					inputUploadPictures.setText(cursor.getString(nameIndex));
					cursor.close();

				} else {

					// From KitKat the URI is a document URI; an id such as "image:42" is split on
					// the colon and "42" is looked up by _ID in the external images table.
					String wholeID = DocumentsContract.getDocumentId(data.getData());
					// An id with no "type:" prefix, such as a download's, names no row of the media store
					if (wholeID.contains(":")) {
						String id = wholeID.split(":")[1];
						String[] column = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
						String sel = MediaStore.Images.Media._ID + "=?";
						Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{id}, null);
						int columnIndex = cursor.getColumnIndex(column[0]);
						int nameIndex = cursor.getColumnIndex(column[1]);

						// If no row matches, filePath and the shown name keep their earlier
						// values.
						if (cursor.moveToFirst()) {
							filePath = cursor.getString(columnIndex);
							inputUploadPictures.setText(cursor.getString(nameIndex));
						}

						cursor.close();
					}
				}

			} else if (requestCode == CAMERA_MODE) {
				// The camera writes to the file prepared by getTempImage, so path and name come
				// from the fields set there rather than from the returned intent.
				filePath = imagePath;
				inputUploadPictures.setText(imageName);
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the whole file into one buffer sized from its length and Base64-encodes it with the
	 * URL_SAFE flag, which uses '-' and '_' in place of '+' and '/'. Without NO_WRAP the encoder
	 * breaks lines, which is why onClickSubmit strips newlines. A null path throws when the File
	 * is built, and the caller then keeps an empty string.
	 */
	private String encodeBase64File(String path) throws Exception {
		File file = new File(path);
		FileInputStream inputFile = new FileInputStream(file);
		byte[] buffer = new byte[(int)file.length()];
		inputFile.read(buffer);
		inputFile.close();
		return Base64.encodeToString(buffer, Base64.URL_SAFE);
	}

	/**
	 * Starts the bank image download and the platform request first; both run in the background
	 * while the rest of the screen is filled.
	 */
	private void setData() {
		new DownImage(imageBank).execute(bank_image);
		getPlatform();
		sharedPreferences = getSharedPreferences("mm99", MODE_PRIVATE);
		editor = sharedPreferences.edit();
		userIdn = sharedPreferences.getInt("user_idn", 0);

		textBankName.setText(bank_name);
		textAccountName.setText(bank_account_name);
		textAccountNumber.setText(bank_account_number);

		// The spinner shows the deposit_channel array, and the selected position is sent as
		// deposit_type; isInputTrue rejects position 0.
		adapter = ArrayAdapter.createFromResource(this, R.array.deposit_channel, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerDepositChannel.setAdapter(adapter);
		spinnerDepositChannel.setOnItemSelectedListener(new SpinnerSelectedListener());
		spinnerDepositChannel.setVisibility(View.VISIBLE);
	}

	/**
	 * Signs the request with the MD5 of the current timestamp joined to a fixed suffix, and sends
	 * both the timestamp and the digest; myPostHttp handles the reply.
	 */
	private void getPlatform() {
		if (Constant.connectionAvailable(this)) {
			String connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
			String encrypt_md5     = Constant.MD5(connection_time + "YOUR_SIGNING_SALT");
			nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
			nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
			httpPost("http://cp.payment.example/handle_app/handle_platform_list.ashx");
		} else {
			Constant.createDialog(this, getResources().getString(R.string.dialog_no_internet_access));
		}
	}

	private void setPlatform() {
		// With minDeposit 50 the hint reads "RM50 ~ RM99999", the same bounds isInputTrue
		// enforces.
		inputTotalDeposits.setHint("RM" + minDeposit + " ~ RM99999");
	}

	private void onClickSubmit() {
		if (Constant.connectionAvailable(this)) {
			String imageBase64 = "";
			try {
				// With no picture chosen filePath is null, the exception is caught and imageBase64
				// stays empty.
				imageBase64 = encodeBase64File(filePath);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The local imageName shadows the field and holds the shown picture name. The
			// signature is the MD5 of member, bank, amount, deposit_type, platform,
			// transaction_time and connection_time joined with no separators plus the fixed
			// suffix; the image fields are not part of it.
			String imageName = inputUploadPictures.getText().toString(),
					member = String.valueOf(userIdn),
					bank = bank_name,
					amount = inputTotalDeposits.getText().toString(),
					deposit_type =  String.valueOf(spinnerDepositChannel.getSelectedItemPosition()),
							platform = "6",
							transaction_time = inputDateTime.getText().toString(),
							connection_time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis())),
							encrypt_md5 = Constant.MD5(member + bank + amount + deposit_type + platform + transaction_time + connection_time + "YOUR_SIGNING_SALT");

			// isInputTrue does not require a picture; the picture is checked only when a name is
			// shown.
			if (isInputTrue(amount, platform, deposit_type, transaction_time, imageName)) {
				// The extension is the text after the last dot, so "IMG_1.jpg" gives "jpg" and a
				// name with no dot sends an empty image_type.
				String[] imageType = imageName.split("\\.");
				if (imageName.trim().length() > 0) {
					if (imageBase64.length() == 0) { // the picture's file could not be read
						Constant.createDialog(this, getResources().getString(R.string.dialog_invalid_picture));
						return;
					}
					nameValuePairs.add(new BasicNameValuePair("image_type", imageType.length > 1 ? imageType[imageType.length - 1] : ""));
					// Removes the line breaks the Base64 encoder adds so the value travels as one
					// string.
					nameValuePairs.add(new BasicNameValuePair("image_file", imageBase64.replace("\n", "")));
				}
				nameValuePairs.add(new BasicNameValuePair("member", member));
				nameValuePairs.add(new BasicNameValuePair("bank", bank));
				nameValuePairs.add(new BasicNameValuePair("deposit_type", deposit_type));
				nameValuePairs.add(new BasicNameValuePair("amount", amount));
				nameValuePairs.add(new BasicNameValuePair("platform", platform));
				nameValuePairs.add(new BasicNameValuePair("transaction_time", transaction_time));
				nameValuePairs.add(new BasicNameValuePair("connection_time", connection_time));
				nameValuePairs.add(new BasicNameValuePair("encrypt_md5", encrypt_md5));
				httpPost2("http://cp.payment.example/handle_app/handle_cash_in.ashx");
			}
		} else {
			Constant.createDialog(this, getResources().getString(R.string.dialog_no_internet_access));
		}
	}

	/**
	 * Checks the fields in a fixed order, shows a dialog for the first one that fails and returns
	 * false; it returns true only when the amount is within range.
	 */
	private boolean isInputTrue(String amount, String platform, String deposit_type, String transaction_time, String image) {

		boolean result = false;

		if (amount.trim().length() == 0) {
			Constant.createDialog(this, getResources().getString(R.string.dialog_enter_amount));
		} else if (transaction_time.trim().length() == 0) {
			Constant.createDialog(this, getResources().getString(R.string.dialog_enter_transaction_time));
		} else if (deposit_type.equals("0")) {
			Constant.createDialog(this, getResources().getString(R.string.dialog_select_deposit_type));
		} else if (isNumeric(amount) && amount.trim().length() < 6) { // EditText must only numeric
			int cash = Integer.parseInt(amount);
			if (cash < minDeposit || cash > 99999) {
				Constant.createDialog(this, getResources().getString(R.string.dialog_invalid_deposits));
			} else {
				result = true;
			}
		} else {
			Constant.createDialog(this, getResources().getString(R.string.dialog_invalid_deposits));
		}
		return result;
	}

	/**
	 * Accepts only the ASCII digits 0 to 9, scanning from the end; an empty string returns true,
	 * but isInputTrue rejects empty amounts before it gets here.
	 */
	private static boolean isNumeric(String str) {
		for (int i = str.length();--i>=0;) {
			int chr = str.charAt(i);
			if (chr < 48 || chr > 57) return false;
		}
		return true;
	}

	/**
	 * Choosing an item sets the request code and launches the source at once; Cancel changes
	 * nothing.
	 */
	private void onClickSelectPictureDialog() {
		new AlertDialog.Builder(this)
		.setTitle("Select Picture")
		.setSingleChoiceItems(new String[]{ "Gallery", "Camera" }, 0,  new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				if (which == 0) {
					SELECT_PICTURE = GALLERY_MODE;
					openGallery();
				} else if (which == 1) {
					SELECT_PICTURE = CAMERA_MODE;
					openCamera();
				}

				dialog.dismiss();
			}
		}).setNegativeButton("Cancel", null).show();
	}

	private void openGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");

		// The two actions match the two branches in onActivityResult that resolve the returned
		// URI.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			intent.setAction(Intent.ACTION_GET_CONTENT);
		} else {
			intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
		}

		startActivityForResult(intent, SELECT_PICTURE);
	}

	/**
	 * Passing EXTRA_OUTPUT makes the camera save the full image to the file that getTempImage
	 * prepares.
	 */
	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri photoUri = Uri.fromFile(getTempImage());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		startActivityForResult(intent, SELECT_PICTURE);
	}

	/**
	 * Builds a timestamped name such as IMG_yyyyMMdd_HHmmss.jpg under the external storage folder,
	 * sets imageName and imagePath as a side effect and creates an empty file; it returns null
	 * when storage is not mounted. Two captures in the same second get the same name.
	 */
	private File getTempImage() {
		String state = Environment.getExternalStorageState();
		File file = null;

		if (state.equals(Environment.MEDIA_MOUNTED)) {
			String SDpath = Environment.getExternalStorageDirectory().toString();
			Date date = new Date(System.currentTimeMillis());
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

			String folderPath = SDpath + File.separator + "welvevik" + File.separator + "pitcure";
			imageName = "IMG_" + dateFormat.format(date) + ".jpg";
			imagePath = folderPath + File.separator +imageName;

			File tempPath = new File(folderPath);

			if (!tempPath.exists()) {
				// mkdirs also creates any missing parent folders.
				tempPath.mkdirs();
			}

			file = new File(folderPath + File.separator + imageName);

			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return file;
	}

	/**
	 * Seeds the pickers with the current time when the field is empty, otherwise with the last
	 * confirmed values. Only OK stores new values, so dismissing the dialog leaves the field and
	 * the cashIn fields unchanged.
	 */
	private void onClickSelectTime() {

		View view = View.inflate(getApplicationContext(), R.layout.date_time_picker, null);
		final DatePicker datePicker = (DatePicker)view.findViewById(R.id.date_picker);
		final TimePicker timePicker = (TimePicker)view.findViewById(R.id.time_picker);

		int year, month, day;

		if (TextUtils.isEmpty(inputDateTime.getText().toString())) {
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		} else {
			year = cashInYear;
			month = cashInMonth;
			day = cashInDay;
		}

		datePicker.init(year, month, day, null);

		int hour, minute;

		if (TextUtils.isEmpty(inputDateTime.getText().toString())) {
			Calendar c = Calendar.getInstance();
			hour = c.get(Calendar.HOUR_OF_DAY);
			minute = c.get(Calendar.MINUTE);
		} else {
			hour = cashInHour;
			minute = cashInMinute;
		}

		// The 12-hour view changes only the display; getCurrentHour still returns 0 to 23, which
		// getHour and getSymbol expect.
		timePicker.setIs24HourView(false);
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setView(view);
		builder.setTitle(R.string.dialog_select_time);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				cashInYear = datePicker.getYear();
				cashInMonth = datePicker.getMonth();
				cashInDay = datePicker.getDayOfMonth();
				cashInHour = timePicker.getCurrentHour();
				cashInMinute = timePicker.getCurrentMinute();
				// Builds text in the form MM/dd/yyyy h:mm AM/PM; for example, month 0, hour 14 and
				// minute 5 give "01" for the month and "2:05 PM" for the time.
				inputDateTime.setText(new StringBuilder()
				.append(getMonth(cashInMonth)).append("/")
				.append(getDay(cashInDay)).append("/")
				.append(cashInYear).append(" ")
				.append(getHour(cashInHour)).append(":")
				.append(getMinute(cashInMinute)).append(" ")
				.append(getSymbol(cashInHour)));
			}
		});
		builder.show();
	}

	/**
	 * Adds one because DatePicker months are zero-based, and pads to two digits, so 8 gives "09"
	 * and 11 gives "12".
	 */
	private String getMonth(int month) {
		String monthStr;
		if ((month + 1) < 10) {
			monthStr = "0" + (month + 1);
		} else {
			monthStr = String.valueOf(month + 1);
		}
		return monthStr;
	}

	private String getDay(int day) {
		String dayStr;
		if (day < 10) {
			dayStr = "0" + day;
		} else {
			dayStr = String.valueOf(day);
		}
		return dayStr;
	}

	/**
	 * Maps 0 to 12, keeps 1 to 11, maps 12 to 12 through 24 - 12, and 13 to 23 to 1 to 11; unlike
	 * the other parts, the hour is not zero-padded.
	 */
	private String getHour(int hour) {
		String hourStr;
		if (hour < 12) {
			hourStr = String.valueOf((hour == 0) ? 12 : hour);
		} else {
			hourStr = String.valueOf(((hour == 12) ? 24 : hour) - 12);
		}
		return hourStr;
	}

	private String getMinute(int minute) {
		String minuteStr;
		if (minute < 10) {
			minuteStr = "0" + minute;
		} else {
			minuteStr = String.valueOf(minute);
		}
		return minuteStr;
	}

	/**
	 * Also stores the result in cashInSymbol.
	 */
	private String getSymbol(int hour) {
		if (hour < 12) {
			cashInSymbol = "AM";
		} else {
			cashInSymbol = "PM";
		}
		return cashInSymbol;
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
	    boolean eventConsumed = false;

	    switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK : {
	            finish();
	            eventConsumed = true;
	        }
	    }
	    return eventConsumed;
	}

	private class SpinnerSelectedListener implements OnItemSelectedListener {   
		public void onItemSelected(AdapterView<?> parent,android.view.View v, int position, long id) {}
		public void onNothingSelected(AdapterView<?> parent) {}
	}

	/**
	 * Downloads the bitmap off the UI thread and shows it when done; on failure the result is
	 * null, which clears the image but still makes it visible.
	 */
	class DownImage extends AsyncTask<String, Bitmap, Bitmap> {
		private ImageView imageView;
		public DownImage(ImageView imageView) {
			this.imageView = imageView;
		}
		@Override
		protected Bitmap doInBackground(String... params) {
			String url = params[0];
			Bitmap bitmap = null;
			try {
				InputStream is = new URL(url).openStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			imageView.setImageBitmap(result);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the given activity with the given flags and finishes this one.
	 */
	private void changeActivity(Class<?> _class) {
		Intent intent = new Intent(this, _class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	private void httpPost(String url){
		new myPostHttp().execute(url);
	}

	/**
	 * Fetches the platform data; a successful reply sets minDeposit and updates the amount hint.
	 */
	private class myPostHttp extends AsyncTask<String, Void, Void> {
		/**
		 * A new client is made for each task and shut down in the finally block, so no connection
		 * outlives the request.
		 */
		final HttpClient httpclient = new DefaultHttpClient();
		private ProgressDialog pd = new ProgressDialog(BankCashInActivity.this);
		private String result;
		private JSONArray array;
		private int code;
		private String msg;
		@Override
		protected void onPreExecute() {
			pd.setMessage("Loading...");
			pd.setCancelable(false);
			pd.show();
		}
		@Override
		protected Void doInBackground(String... urls) {
			try {
				HttpPost httppost = new HttpPost(urls[0]);
				// The form is encoded without a charset argument, unlike myPostHttp2, which passes
				// UTF-8.
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				int status = response.getStatusLine().getStatusCode();
				// A status other than 200 leaves result null, so onPostExecute shows the failure
				// dialog.
				if (status == HttpStatus.SC_OK) {
					result = EntityUtils.toString(response.getEntity());
					Log.d("Response: ", "> " + result);
				} else {
					Log.e("ServiceHandler", "Couldn't get any data from the url" + status);
				}
			} catch (ClientProtocolException e) {
				// Cancelling on a network error routes completion to onCancelled instead of
				// onPostExecute.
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
			Constant.createFailedDialog(BankCashInActivity.this);
		}
		@Override
		protected void onPostExecute(Void unused) {
			pd.dismiss();
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					// The reply must carry response_code and response_msg, and a 200 code must
					// also carry response_deposit; a missing key throws JSONException and shows
					// the failure dialog.
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");
					if (code == 200) {
						minDeposit = jsonObj.getInt("response_deposit");
						setPlatform();
					} else {
						Constant.createDialog(BankCashInActivity.this, msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Constant.createFailedDialog(BankCashInActivity.this);
				}
			} else {
				Constant.createFailedDialog(BankCashInActivity.this);
			}
		}
	}
	
	private void httpPost2(String url){
		new myPostHttp2().execute(url);
	}

	/**
	 * Sends the cash-in form encoded as UTF-8 and shows the server's message; its cleanup and
	 * failure handling match myPostHttp.
	 */
	private class myPostHttp2 extends AsyncTask<String, Void, Void> {
		final HttpClient httpclient = new DefaultHttpClient();
		private ProgressDialog pd = new ProgressDialog(BankCashInActivity.this);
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
		protected Void doInBackground(String... urls) {
			try {
				HttpPost httppost = new HttpPost(urls[0]);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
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
			Constant.createFailedDialog(BankCashInActivity.this);
		}
		@Override
		protected void onPostExecute(Void unused) {
			pd.dismiss();
			if (result != null) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					code = jsonObj.getInt("response_code");
					msg = jsonObj.getString("response_msg");


					// Both codes show the server's message, so success and rejection look the same
					// to the user.
					if (code == 200) {
						Constant.createDialog(BankCashInActivity.this, msg);
					} else {
						Constant.createDialog(BankCashInActivity.this, msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Constant.createFailedDialog(BankCashInActivity.this);
				}
			} else {
				Constant.createFailedDialog(BankCashInActivity.this);
			}
		}
	}

} //End of class
