/*
 * Binds an array of sermon series models to list rows and picks one of three row layouts from the
 * layout setting of the current playlist. Recycled rows reuse a nested ViewHolder stored as the
 * view tag. Decoded thumbnails stay in a static LimitedMapCache keyed by absolute path until
 * clearCache runs or a new adapter replaces the cache.
 */
package com.selriro.sfchurchapp_0874140506816e41.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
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
import com.selriro.sfchurchapp_0874140506816e41.models.SFSermonSeriesModel;

import java.io.File;

public class SFSermonAdapter extends BaseAdapter {
	/**
	 * Static, so every adapter instance shares it; each constructor replaces it with a fresh cache
	 * and drops the bitmaps held by the previous one.
	 */
	private static LimitedMapCache<String, Bitmap> mBitMapCache;

	private SFAppData mAppData;
	private SFApplication mApplication = SFApplication.getInstance();
	private BitmapFactory.Options mOptions;
	private SFSermonSeriesModel[] mItems;
	public SFConfig mConfig;

	public SFSermonAdapter(Context context, SFSermonSeriesModel[] items) {
		mItems = items;
		mConfig = new SFConfig();
		mAppData = new SFAppData();
		mOptions = SFUtil.commonImgOpt();
		int memMB = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// The cache limit is half the app's memory class in megabytes; for example, a 64 MB class
		// gives a limit argument of 32.
		mBitMapCache = new LimitedMapCache<String, Bitmap>(memMB / 2);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;

		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(mApplication);
			int layout = mAppData.getLayout(mApplication.currentPlaylistPosition);
			v = getLayout(vi, layout);
			
			holder = new ViewHolder();
							
			holder.imageView = (ImageView)v.findViewById(R.id.imageView);

			holder.dateView = (TextView)v.findViewById(R.id.date_textView);		    	
			
			holder.titleView = (TextView)v.findViewById(R.id.title_textView);
			
			holder.contentView = (TextView)v.findViewById(R.id.content_textView);
		
			v.setTag(holder);
		} 
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		SFSermonSeriesModel currentObject = mItems[position];
		// The holder records which position it was last bound to, so a late image result can tell
		// whether the row has since been reused.
		holder.position = position;
		
		if (currentObject != null) {
			final File imgFile = new File(mConfig.mCustomAssetPath + currentObject.mThumbnail);
			
			// The thumbnail is used only when the model names one and that file exists under the
			// custom asset path; otherwise the image is cleared so a recycled row does not keep
			// the previous row's picture.
			if (currentObject.mThumbnail.length() > 0 && imgFile.exists()) {
		    	holder.imageFile = imgFile;
		    	String fileStr = imgFile.getAbsolutePath();
		    	
		    	Bitmap bitmap = mBitMapCache.get(fileStr);
		    	
		    	// On a cache miss the file is decoded and cached. If decoding runs out of memory,
		    	// a collection is requested and the decode is retried once, and that result is not
		    	// cached.
		    	if (bitmap == null) {
			    	try {
						bitmap = BitmapFactory.decodeFile(fileStr, mOptions);
						
						mBitMapCache.add(fileStr, bitmap);
					} catch (OutOfMemoryError e) {
						System.gc();
						
						bitmap = BitmapFactory.decodeFile(fileStr, mOptions);
					}
		    	}
		    	
		        holder.imageView.setImageBitmap(bitmap); 
				        
				holder.dateView.setVisibility(View.GONE);
		    } 
			else {
				holder.imageView.setImageBitmap(null);				
			}
			
			if (holder.contentView != null) {
				// The content text falls back to the preacher name when the description is the
				// empty string.
				if (!"".equals(currentObject.mDescription)) {
					holder.contentView.setText(currentObject.mDescription);
				}
				else {
					holder.contentView.setText(currentObject.mPreacher);
				}
			}
		
			// The title shows when titles are enabled for the current playlist, or when the row
			// has no thumbnail to stand in for it; otherwise it is hidden.
			if (holder.titleView != null && mAppData.getIsTitleEnabled(mApplication.currentPlaylistPosition)) {
				String showTitle = SFUtil.stripHtml(currentObject.mShowSeriesTitle).toString();

				holder.titleView.setText(showTitle);
				holder.titleView.setVisibility(View.VISIBLE);
			}
		    else if (holder.titleView != null && (currentObject.mThumbnail.length() < 1)) {
		    	String showTitle = SFUtil.stripHtml(currentObject.mShowSeriesTitle).toString();
		    	
		    	holder.titleView.setText(showTitle);
		    	holder.titleView.setVisibility(View.VISIBLE);
		    }
		    else if (holder.titleView != null) {
		    	holder.titleView.setVisibility(View.GONE);
		    }			
				
		}
		
		return v;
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

	private static class ViewHolder {
		public ImageView imageView;
        public TextView dateView, titleView, contentView;
	    public int position;
		public File imageFile;
	}
	
	/**
	 * Decodes one file off the main thread. onPostExecute sets the bitmap only if the holder still
	 * records the same position, so a reused row does not get another row's image.
	 */
	private class LoadImage extends AsyncTask<Void, Void, String> {
		private int mPosition;
		private ViewHolder mHolder;
		private String mFile;
		private Bitmap mBitmap;
		
		public LoadImage(int position, ViewHolder holder, String file) {
			mPosition = position;
			mHolder = holder;
			mFile = file;
		}
		
	    @Override
	    protected String doInBackground(Void... params) {
			mBitmap = BitmapFactory.decodeFile(mFile, SFUtil.commonImgOpt());
	        
	        return null;
	    }

	    @Override
	    protected void onPostExecute(String results) {
			if (mHolder.position == mPosition) {
				mHolder.imageView.setImageBitmap(mBitmap);
			}
	    }
	}
	
	//method for clearing the image cache
	public void clearCache() {
		mBitMapCache.clear();
	}
	
	/**
	 * Maps the layout setting 0, 1 or 2 to a row layout; any other value returns null.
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
