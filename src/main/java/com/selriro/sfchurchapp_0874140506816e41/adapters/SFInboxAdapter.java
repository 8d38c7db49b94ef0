/*
 * Binds an array of inbox item models to list rows, one row per array entry. getView inflates a
 * row once and keeps its text views in a ViewHolder stored as the view tag. It then fills the
 * title, the date and an excerpt; for posts and sermons the excerpt is looked up through SFAppData
 * by external id. The constructor also builds a bitmap cache held in a static field, so each new
 * adapter replaces the cache seen by every instance, and clearCache empties that shared cache.
 */
package com.selriro.sfchurchapp_0874140506816e41.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.models.SFInboxItemModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SFInboxAdapter extends BaseAdapter {

	private static LimitedMapCache<String, Bitmap> mBitMapCache;
	private SFInboxItemModel[] mItems;
	private SFApplication mApplication = SFApplication.getInstance();
	private SFAppData mAppData = new SFAppData();
	private BitmapFactory.Options mOptions;
	private SFConfig mConfig;

	public SFInboxAdapter(SFInboxItemModel[] items) {
		mItems = items;
		mOptions = SFUtil.commonImgOpt();
		mConfig = new SFConfig();
		// The bitmap cache gets half of the app's memory class
		ActivityManager am = ((ActivityManager)mApplication.getSystemService(Context.ACTIVITY_SERVICE));
		// getMemoryClass reports megabytes, so a device with a 256 MB memory class passes 128 to
		// the cache.
		int memMB = (am.getMemoryClass()) / 2;
		mBitMapCache = new LimitedMapCache<String, Bitmap>(memMB);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mApplication).inflate(R.layout.sf_inbox_item, null);
			holder = new ViewHolder();
			
			holder.titleView = (TextView) convertView.findViewById(R.id.title_textView);
			holder.excerptView = (TextView) convertView.findViewById(R.id.content_textView);
			holder.dateView = (TextView) convertView.findViewById(R.id.date_textView);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// position must be a valid index into mItems; a null entry returns the row unchanged,
		// still showing whatever it displayed last.
		SFInboxItemModel currentObject = mItems[position];

		if (currentObject != null) {				
			// The title text is taken from mContent with its HTML stripped.
			String showTitle = SFUtil.stripHtml(currentObject.mContent).toString();
			if (holder.titleView != null) {
				holder.titleView.setText(showTitle);
			}
			if (holder.dateView != null) {
				int date = AiSTr.denullifyInt(currentObject.mPostDate);
				// mPostDate is treated as epoch seconds; the long cast makes the multiply by 1000
				// run in 64 bits, since a value such as 1,700,000,000 times 1000 would overflow an
				// int.
				Date d = new Date((long) date * 1000);
				// The pattern puts the abbreviated month on one line and the day number under it,
				// and the result is then upper-cased.
				SimpleDateFormat formatter = new SimpleDateFormat("MMM\nd");
				holder.dateView.setOnClickListener(null);
				holder.dateView.setText(formatter.format(d).toUpperCase());
			}
			
			if(holder.excerptView != null){
				// mObjectType must be non-null; a type other than simple, post or sermon leaves
				// the excerpt holding the text from the row's previous use.
				if( currentObject.mObjectType.equals("simple")){
					holder.excerptView.setText(currentObject.mPayload);
				} else if( currentObject.mObjectType.equals("post")){
					holder.excerptView.setText(SFUtil.stripHtml(mAppData.getPostContentByExternalId(currentObject.mExternalId)));
				} else if( currentObject.mObjectType.equals("sermon")){
					holder.excerptView.setText(SFUtil.stripHtml(mAppData.getSermonDescriptionByExternalId(currentObject.mExternalId)));
				}
			}

			convertView.setTag(holder);
		}

		return convertView;

	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int id) {
		return 0;
	}

	public class ViewHolder {
		public ImageView imageView;
		public TextView titleView;
		public TextView excerptView;
		public TextView dateView;
		public int position;
	}

	/**
	 * HELPERS
	 * */
	public void clearCache() {
		mBitMapCache.clear();
	}

}
