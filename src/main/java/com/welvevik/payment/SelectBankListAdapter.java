/*
 * Turns the bank list set by SelectBankActivity into rows showing a logo and a name, and opens
 * BankCashInActivity for the tapped bank. Rows are recycled through ViewHolder. Each getView
 * starts a DownImage task that fetches the logo from its URL and applies it only if the row still
 * expects that URL. Until setData is called the adapter reports zero rows.
 */
package com.welvevik.payment;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvevik.entity.BankEntity;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class SelectBankListAdapter extends BaseAdapter {
	private Context context;
	private List<BankEntity> bankList;
	
	public SelectBankListAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		// Zero rows while no list is set, so the ListView draws nothing before data arrives.
		return bankList != null ? bankList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return bankList != null ? bankList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the bank's server id.
		return bankList.get(position).getId();
	}
		
	/**
	 * Stores the caller's list reference as it is; the caller must call notifyDataSetChanged
	 * afterward for the rows to refresh.
	 */
	public void setData(List<BankEntity> data) {
		bankList = data;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// A new row inflates the layout and caches its two child views once; recycled rows reuse
		// the cached holder from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_bank_item_layout, null);
			
			holder.bankImage = (ImageView)convertView.findViewById(R.id.image_bank);
			holder.bankName = (TextView)convertView.findViewById(R.id.text_bank_name);
						
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		final BankEntity bank = bankList.get(position);
		
		// A recycled row's late download must not show on it: the view keeps the logo that it waits for
		holder.bankImage.setTag(bank.getBankImage());
		// A new download starts on every bind, even when a row shows the same bank again.
		new DownImage(holder.bankImage).execute(bank.getBankImage());
		
		holder.bankName.setText(bank.getBankName());
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeActivity(BankCashInActivity.class, bank);
			}
		});
		
		return convertView;
	}
	
	/**
	 * Passes the id, logo URL, name, account name and account number of the tapped bank as extras
	 * to the target activity.
	 */
	private void changeActivity(Class<?> targetActivity, BankEntity bank) {
		Intent intent = new Intent(context, targetActivity);
		Bundle bundle = new Bundle();
		bundle.putInt("idn", bank.getId());
		bundle.putString("bank_image", bank.getBankImage());
		bundle.putString("bank_name", bank.getBankName());
		bundle.putString("bank_account_name", bank.getAccountName());
		bundle.putString("bank_account_number", bank.getAccountNumber());
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * Null observers are ignored rather than passed to the base class.
	 */
	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null)
			super.unregisterDataSetObserver(observer);
	}
	
    class DownImage extends AsyncTask<String, Bitmap, Bitmap>{
        private ImageView imageView;
        private String url;

        public DownImage(ImageView imageView){
            this.imageView = imageView;
        }

        /**
         * Returns null when the URL is malformed or the read fails, and that null is what the row
         * then receives.
         */
        @Override
        protected Bitmap doInBackground(String... arg) {
            url = arg[0];
            Bitmap bitmap = null;
            try {
                InputStream inputStream = new URL(url).openStream();
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
                  
            return bitmap;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
        	// The tag holds the URL most recently bound to this row; a mismatch means the row was
        	// recycled for another bank, so this bitmap is dropped.
        	if (url.equals(imageView.getTag())) {
        		imageView.setImageBitmap(result);
        		imageView.setVisibility(View.VISIBLE);
        	}
        }
    }

	class ViewHolder {
		ImageView bankImage;
		TextView bankName;
	}
}
