/*
 * Binds newsletter models to rows that show a title with HTML stripped, an excerpt capped at 255
 * characters, and either a thumbnail or the show date. Thumbnails are files under the config's
 * custom asset path, decoded with the common options and kept in a static cache keyed by absolute
 * path. Every new adapter replaces that shared cache, and clearCache empties it.
 */
package com.selriro.sfchurchapp_0874140506816e41.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.models.SFNewsletterModel;

import java.io.File;

public class SFNewsletterAdapter extends BaseAdapter {

	private static LimitedMapCache<String, Bitmap> mBitMapCache;
	private SFNewsletterModel[] mItems;
	public Context mContext;
	private BitmapFactory.Options mOptions;
	public SFConfig mConfig;
	private Typeface headerFace, myFace;
	

	public SFNewsletterAdapter(Context context, SFNewsletterModel[] items) {
		mItems = items;
		mContext = context;
		mConfig = new SFConfig();
		mOptions = SFUtil.commonImgOpt();

		// The bitmap cache gets half of the app's memory class
		ActivityManager am = ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE));
		// For example, a memory class of 192 MB passes 96 to the cache.
		int memMB = (am.getMemoryClass()) / 2;
		mBitMapCache = new LimitedMapCache<String, Bitmap>(memMB);

	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.fragment_sfnewsletter_item, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView.findViewById(R.id.newsletterMenuImageView);
			holder.imgFile = null;
			
			holder.titleView = (TextView) convertView.findViewById(R.id.newsletterTitleTextView);
			holder.excerptView = (TextView) convertView.findViewById(R.id.newsletterExcerptTextView);
			
			holder.dateView = (TextView) convertView.findViewById(R.id.showDateTextView);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SFNewsletterModel currentObject = mItems[position];
		
		File currentThumbnail = new File(mConfig.mCustomAssetPath + currentObject.mThumbnail);
		
		if (currentObject != null) {

				
				String showTitle = SFUtil.stripHtml(currentObject.mTitle).toString();
				if (holder.titleView != null) {
					holder.titleView.setText(showTitle);
				}
				
				if (holder.excerptView != null) {
					String showContent = SFUtil.stripHtml(currentObject.mContent).toString();
					// A 300-character excerpt keeps its first 255 characters, while a
					// 100-character one is kept whole.
					showContent = showContent.substring(0, showContent.length() > 255 ? 255 : showContent.length());
					holder.excerptView.setText(showContent);
				}
				
				
				// mThumbnail must be non-null; an empty path or a missing file falls through to
				// the branch that shows the date.
				if (currentObject.mThumbnail.length() > 0 && currentThumbnail.exists()) {
					// We have an image
					holder.imgFile = currentThumbnail;

					String fileStr = currentThumbnail.getAbsolutePath();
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
							// The bitmap from this retry after garbage collection is displayed but
							// not added to the cache.
							bitmap = BitmapFactory.decodeFile(fileStr, mOptions);
						}
					}
					holder.imageView.setImageBitmap(bitmap);
					// INVISIBLE hides the date but, unlike GONE, keeps the space it takes up in
					// the row.
					holder.dateView.setVisibility(View.INVISIBLE);
				} else {
					// Both branches set the date view's visibility, so a recycled row never
					// carries over the previous item's date state.
					holder.imageView.setImageBitmap(null);
					holder.dateView.setVisibility(View.VISIBLE);
					holder.dateView.setText(currentObject.mShowDate);
				}
	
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

}
