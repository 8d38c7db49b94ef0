/*
 * Builds list rows for an array of post models, inflating one of three row layouts picked from app
 * data for the application's current post position. Each new row's child views are found once and
 * kept in a holder stored as the view's tag, so recycled rows skip the lookups. For each post, the
 * title is shown or hidden. If a thumbnail file exists under the custom asset path, the image is
 * loaded. Otherwise the image is cleared and the post date is shown in its place.
 */
package com.selriro.sfchurchapp_0874140506816e41.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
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
import com.selriro.sfchurchapp_0874140506816e41.base.SFImageLoader;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.models.SFPostModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SFPostAdapter extends BaseAdapter {

	/**
	 * Indexed directly by list position. getCount returns its length, and a null entry leaves the
	 * row's views as they were.
	 */
	private SFPostModel[] mItems;
	public Context mContext;
	private BitmapFactory.Options mOptions;
	private SFAppData mAppData = new SFAppData();
	private SFApplication mApplication = SFApplication.getInstance();

	/**
	 * Static, so all adapter instances share it, and each constructor call replaces it with a new
	 * cache.
	 */
	private static LimitedMapCache<String, Bitmap> mBitMapCache;
	public SFConfig mConfig;

	private Typeface myFace;
	private Typeface headerFace;

	public SFPostAdapter(Context context, SFPostModel[] items) {

		mItems = items;
		mContext = context;
		mOptions = SFUtil.commonImgOpt();
		mConfig = new SFConfig();
		
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// getMemoryClass gives the app's heap limit in megabytes; for example, 64 yields a cache
		// limit of 32.
		int memMB = am.getMemoryClass();
		
		// Limit Image Cache to half of the memory class
		mBitMapCache = new LimitedMapCache<String, Bitmap>(memMB/2);
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);
            
            // Read only when a row is first inflated, so recycled rows keep the layout they were
            // created with.
            int layout = mAppData.getLayout(mApplication.currentPostPosition);
            // getLayout maps values 0, 1 and 2 to the three row layouts and returns null for
            // anything else.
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
        
        // Get current Post Object
        SFPostModel currentObject = mItems[position];
        
        // Records which position this row currently shows, because row views are reused for other
        // positions.
        holder.position = position;
        
        if (currentObject != null) {
            // Find Thumb in dir
            File currentThumbnail = new File(mConfig.mCustomAssetPath + currentObject.mThumbnail);
            
            // Display Title
            String showTitle = SFUtil.stripHtml(currentObject.mTitle).toString();
            // The title shows when titles are enabled for the current post position, or when the
            // post has no thumbnail name. Otherwise it is hidden explicitly, since a recycled row
            // may still have it visible.
            if(holder.titleView != null && mAppData.getIsTitleEnabled(mApplication.currentPostPosition)) {
            	holder.titleView.setText(showTitle);
            	holder.titleView.setVisibility(View.VISIBLE);
            }
            else if(holder.titleView != null && currentObject.mThumbnail.length() < 1) {
            	holder.titleView.setText(showTitle);
            	holder.titleView.setVisibility(View.VISIBLE);
            }
            else if (holder.titleView != null) {
            	holder.titleView.setVisibility(View.GONE);
            }
            
            // Display Excerpt
            String showContent = currentObject.mExcerpt;
            if(holder.excerptView != null) {
            	holder.excerptView.setText(showContent);
            }
            
            // If post has a thumbnail, load and render the image
            if(currentObject.mThumbnail.length() > 0 && currentThumbnail.exists()) {
            
                // Reached only when the thumbnail name is non-empty and the file exists. An empty
                // name or a missing file falls through to the date branch.
                holder.imgFile = currentThumbnail;
                
                String fileStr = holder.imgFile.getAbsolutePath();

                // Each bind creates its own SFImageLoader and hands it the absolute path and the
                // target view.
                try {
        			SFImageLoader imageLoader = new SFImageLoader();
        			imageLoader.loadImage(fileStr, holder.imageView);
        		} catch (OutOfMemoryError e) {

        			// Log Error
        			System.gc();
        			Log.e("Error", "Error: OutOfMemory");
        			
        			BitmapFactory.decodeFile(fileStr, mOptions);
        		}
                
            	
            	// Image and date are mutually exclusive: a row with a thumbnail hides the date.
            	holder.dateView.setVisibility(View.GONE);
            	
            }
            else {
            	// Convert Date to nicer format
                Date convertDate = new Date(currentObject.mPostDate * 1000L);
                // mPostDate is in seconds, hence the multiply by 1000 above. The pattern puts the
                // full month name and day on one line and the year on the next, uppercased below.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM d\ny");
            	// Clears any thumbnail left from a previous post shown in this recycled row.
            	holder.imageView.setImageBitmap(null);
            	holder.dateView.setText(dateFormat.format(convertDate).toUpperCase());
            	holder.dateView.setVisibility(View.VISIBLE);
            }
            
            // Set thumb view object as tag
            convertView.setTag(holder);
        }	

        // When the post entry is null, the view is returned with whatever content it already held.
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
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Empties the shared static cache, which affects every adapter instance.
	 */
	public void clearCache() {
        // Clear cache
        mBitMapCache.clear();
    }
	
	/**
	 * Inflates without a parent; any layout value other than 0, 1 or 2 leaves the result null.
	 */
	private View getLayout(LayoutInflater vi, int layout) {
	    View myView = null;
	    
	    if(layout == 0) {
	       myView = vi.inflate(R.layout.sf_gamut_item, null);
	    }
	    else if(layout == 1) {
	       myView = vi.inflate(R.layout.sf_nook_item, null);
	    }
	    
	    else if(layout == 2) {
	        myView = vi.inflate(R.layout.sf_reveal_item, null);
	    }
	    
	    return myView;
	}
}
