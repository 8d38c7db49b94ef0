/*
 * Binds an array of video stream models to list rows, using the same three layouts as the sermon
 * list, chosen from the layout setting of the current video stream. Each row shows a stripped
 * title, the description, an image loaded from the model's URL and a status badge derived from the
 * stream type. Recycled rows keep their child views in the shared ViewHolder tag.
 */
package com.selriro.sfchurchapp_0874140506816e41.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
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
import com.selriro.sfchurchapp_0874140506816e41.base.SFImageLoaderFromURL;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.models.SFVideoStreamModel;

public class SFVideoStreamAdapter extends BaseAdapter{ 
	/**
	 * Static and shared by all instances; each constructor replaces it, and clearCache empties
	 * whichever cache was created last.
	 */
	private static LimitedMapCache<String, Bitmap> mBitMapCache;
	
	private SFAppData mAppData;
	private SFApplication mApplication;
	private SFVideoStreamModel[] mItems;
	public SFConfig mConfig;
	private BitmapFactory.Options mOptions;


	public SFVideoStreamAdapter(SFVideoStreamModel[] items) {
		super();
		mAppData = new SFAppData();
		mApplication = SFApplication.getInstance();
		mItems = items;
		mOptions = SFUtil.commonImgOpt();
		mConfig = new SFConfig();
		// The memory class is read through the application instance, so no caller context is
		// needed; for example, 128 MB gives a limit argument of 64.
		int memMB = ((ActivityManager) mApplication.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		mBitMapCache = new LimitedMapCache<String, Bitmap>(memMB / 2);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if (convertView == null) {
			LayoutInflater vi = LayoutInflater.from(mApplication);			
			int layout = mAppData.getLayout(mApplication.currentVideoStreamPosition);		
			convertView = getLayout(vi, layout);
			
			holder = new ViewHolder();
			
			holder.imageView = (ImageView)convertView.findViewById(R.id.imageView);
			holder.imgFile = null;
			holder.titleView = (TextView)convertView.findViewById(R.id.title_textView);
			holder.excerptView = (TextView)convertView.findViewById(R.id.content_textView);
			holder.dateView = (TextView)convertView.findViewById(R.id.date_textView);
			holder.status = (TextView)convertView.findViewById(R.id.sf_textview_status);
			
			convertView.setTag(holder);
		} 
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		SFVideoStreamModel currentObject = mItems[position];
		holder.position = position;
				
		if (currentObject != null) {

			String showTitle = SFUtil.stripHtml(currentObject.mTitle).toString();
			// The date is made visible up front because a recycled row may have had it hidden by
			// an earlier row that had an image.
			holder.dateView.setVisibility(View.VISIBLE);				
					
		    // The title shows when titles are enabled for the current stream position, or when
		    // there is no image URL; otherwise it is hidden.
		    if (holder.titleView != null && mAppData.getIsTitleEnabled(mApplication.currentVideoStreamPosition)) {
		    	holder.titleView.setText(showTitle);	
		    	holder.titleView.setVisibility(View.VISIBLE);
		    }
		    else if (holder.titleView != null && (currentObject.mImageURL.length() < 1)) {

	    		holder.titleView.setText(showTitle);	
		    	holder.titleView.setVisibility(View.VISIBLE);
		    }
		    else if (holder.titleView != null) {
		    	holder.titleView.setVisibility(View.GONE);
		    }
					
			String showContent = currentObject.mDescription;
		    		    
			if (holder.excerptView != null) {
			    holder.excerptView.setText(showContent);
			}
			
			// A non-empty image URL is passed, together with the target view, to a fresh
			// SFImageLoaderFromURL, and the date is then hidden. On an OutOfMemoryError a
			// collection is requested and the error is logged; the hide step is skipped, so the
			// date stays shown.
			if (currentObject.mImageURL.length() > 0) {
				try {
					SFImageLoaderFromURL imageLoader = new SFImageLoaderFromURL();
					imageLoader.loadImageFromURL(currentObject.mImageURL, holder.imageView);
									        
			        holder.dateView.setVisibility(View.GONE);
				} catch (OutOfMemoryError e) {
					System.gc();
					
					Log.e("Error", "Error: OutOfMemory");
				}
		    } 
			else {
				// Without a URL the image is cleared, so a recycled row drops the previous
				// picture.
				holder.imageView.setImageDrawable(null);
				holder.dateView.setVisibility(View.VISIBLE);
			}
			
			// Type 'archive' hides the badge, 'upcoming' shows UPCOMING, and any other type,
			// including unknown ones, shows LIVE.
			if (currentObject.mType.equals("archive")) {
				holder.status.setVisibility(View.GONE);
			}
			else if (currentObject.mType.equals("upcoming")) {
				holder.status.setText("UPCOMING");
				holder.status.setVisibility(View.VISIBLE);			    			    	
			}
			else {
				holder.status.setText("LIVE");
				holder.status.setVisibility(View.VISIBLE);			    	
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
	
	public void clearCache() {
		mBitMapCache.clear();
	}
	
	/**
	 * Uses the same mapping as the sermon adapter: 0, 1 or 2 selects a layout, and any other value
	 * yields null.
	 */
	private View getLayout(LayoutInflater vi, int layout) {
		View view = null;
		
		if(layout == 0) {
			view = vi.inflate(R.layout.sf_gamut_item, null);			
		}
		else if(layout == 1) {
			view = vi.inflate(R.layout.sf_nook_item, null);
		}
		else if(layout == 2) {
			view = vi.inflate(R.layout.sf_reveal_item, null);
		}
		
		return view;
	}
}
