/*
 * Binds an array of "more" section models to rows. The row layout is chosen by the layout setting
 * that SFAppData returns for SFApplication.currentMorePosition. Each row shows a title, depending
 * on that section's title flag and on whether the item has a thumbnail path, plus a thumbnail
 * decoded from a file under the config's custom asset path. Decoded bitmaps are kept in a static
 * cache keyed by absolute path; each new adapter replaces that cache, and clearCache empties it.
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

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.models.SFMoreModel;

import java.io.File;

public class SFMoreAdapter extends BaseAdapter {

	private static LimitedMapCache<String, Bitmap> mBitMapCache;
	private SFMoreModel[] mItems;
	private SFApplication mApplication = SFApplication.getInstance();
	private SFAppData mAppData = new SFAppData();
	private BitmapFactory.Options mOptions;
	private SFConfig mConfig;

	public SFMoreAdapter(SFMoreModel[] items) {
		mItems = items;
		mOptions = SFUtil.commonImgOpt();
		mConfig = new SFConfig();
		// The bitmap cache gets half of the app's memory class
		ActivityManager am = ((ActivityManager)mApplication.getSystemService(Context.ACTIVITY_SERVICE));
		int memMB = (am.getMemoryClass()) / 2;
		mBitMapCache = new LimitedMapCache<String, Bitmap>(memMB);
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater vi = LayoutInflater.from(mApplication);
			// The layout is chosen only when a row is first inflated; recycled views keep the
			// layout they were created with.
			int layout = mAppData.getLayout(mApplication.currentMorePosition);
			
			convertView = getLayout(vi, layout);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.imgFile = null;
			holder.titleView = (TextView) convertView.findViewById(R.id.title_textView);
			holder.excerptView = (TextView) convertView.findViewById(R.id.content_textView);
			holder.dateView = (TextView) convertView.findViewById(R.id.date_textView);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SFMoreModel currentObject = mItems[position];
		
		if (currentObject != null) {				
			// The path is built by plain concatenation, so an empty mThumbnailPath names the asset
			// directory itself; the length check below rules that case out.
			File currentThumbnail = new File(mConfig.mCustomAssetPath + currentObject.mThumbnailPath);
			
			String showTitle = SFUtil.stripHtml(currentObject.mTitle).toString();
			
			// Title only if it exists and there is no thumbnail - or forced to show
			boolean isTitleEnabled = mAppData.getIsTitleEnabled(mApplication.currentMorePosition);
			// The title shows when the section enables it, otherwise only when the item has no
			// thumbnail path, and is hidden in all remaining cases; mThumbnailPath must be
			// non-null.
			if (holder.titleView != null && isTitleEnabled == true) {
				holder.titleView.setText(showTitle); 
				holder.titleView.setVisibility(View.VISIBLE);
			// If the manager doesn't specifically advice for Title - AND there is a photo, we won't show.
			} else if (holder.titleView != null && currentObject.mThumbnailPath.length() < 1){
				holder.titleView.setText(showTitle);
				holder.titleView.setVisibility(View.VISIBLE);
			} else if (holder.titleView != null) {
				holder.titleView.setVisibility(View.GONE);
			}
			
			
			
			// Thumbnail Image
			if (currentObject.mThumbnailPath.length() > 0 && currentThumbnail.exists()) {
				// We have an image
				holder.imgFile = currentThumbnail;

				String fileStr = currentThumbnail.getAbsolutePath();
				// Keying the cache by absolute path means that a file shared by several rows is
				// decoded once.
				Bitmap bitmap = mBitMapCache.get(fileStr); // retrieve from cache
				// Load image
				if(bitmap == null) {
				// not in the cache, fetch from storage
					try {
						bitmap = BitmapFactory.decodeFile(fileStr, mOptions);
						// puts on cache for future use
						mBitMapCache.add(fileStr, bitmap);
					} catch(OutOfMemoryError e) {

						// tries to cleanup on error
						System.gc();
						// After an OutOfMemoryError the retried bitmap is shown but not cached,
						// and if the retry fails as well the error propagates out of getView.
						bitmap = BitmapFactory.decodeFile(fileStr, mOptions);
					}
				}
				holder.imageView.setImageBitmap(bitmap);
				// Rows that show an image hide the date view.
				holder.dateView.setVisibility(View.GONE);
			} else {
				holder.imageView.setImageBitmap(null);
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
		public File imgFile;
	}

	/**
	 * HELPERS
	 * */
	public void clearCache() {
		mBitMapCache.clear();
	}
	
	private View getLayout(LayoutInflater vi, int layout){
		
		View v = null;
		// Layout codes 1 and 2 inflate the same row layout, and any other code returns null.
		if( layout == 0){
			v = vi.inflate(R.layout.sf_gamut_item, null);
		} else if( layout == 1){
			v = vi.inflate(R.layout.sf_nook_item, null);
		} else if( layout == 2){
			v = vi.inflate(R.layout.sf_nook_item, null);
		}
		
		return v;
		
	}

}
