package com.selriro.sfchurchapp_0874140506816e41.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.selriro.sfchurchapp_0874140506816e41.adapters.LimitedMapCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * SFImageLoader for a remote image: the download and decode (with the options every adapter
 * uses) run off the UI thread, recent bitmaps are kept by URL, and the view shows only the last
 * URL asked for. A failed load leaves the view empty.
 */
public class SFImageLoaderFromURL {

	/**
	 * The cache is read and filled only on this one thread, so it needs no locking.
	 */
	private static final Executor DOWNLOAD_EXECUTOR = Executors.newSingleThreadExecutor();
	private static final LimitedMapCache<String, Bitmap> BitMapCache = new LimitedMapCache<String, Bitmap>(10);

	public SFImageLoaderFromURL() {
	}

	public void loadImageFromURL(String url, ImageView imageView) {
		imageView.setTag(url);
		// Cleared at once, so a reused row does not show its previous image while this one loads.
		imageView.setImageDrawable(null);
		new UrlDecodeTask(url, imageView).executeOnExecutor(DOWNLOAD_EXECUTOR);
	}

	private static class UrlDecodeTask extends AsyncTask<Void, Void, Bitmap> {
		private String mUrl;
		private ImageView mImageView;

		UrlDecodeTask(String url, ImageView imageView) {
			mUrl = url;
			mImageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = BitMapCache.get(mUrl);
			if (bitmap != null) {
				return bitmap;
			}
			HttpURLConnection connection = null;
			try {
				// Spaces are encoded again, as in SFCustomDownload. Any status other than 200
				// leaves the bitmap null.
				connection = (HttpURLConnection) new URL(mUrl.trim().replace(" ", "%20")).openConnection();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					InputStream input = connection.getInputStream();
					try {
						bitmap = BitmapFactory.decodeStream(input, null, SFUtil.commonImgOpt());
					} finally {
						input.close();
					}
				}
			} catch (Exception e) {
				Log.e("SFImageLoaderFromURL", "Could not load " + mUrl + ": " + e.getLocalizedMessage());
			} catch (OutOfMemoryError e) {
				bitmap = null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			if (bitmap != null) {
				// Only decoded bitmaps are cached, so a URL that failed is fetched again on the
				// next request.
				BitMapCache.add(mUrl, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			SFImageLoader.showBitmap(mImageView, mUrl, result);
		}
	}
}
