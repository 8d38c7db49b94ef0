package com.selriro.sfchurchapp_0874140506816e41.base;

import android.graphics.Bitmap;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.adapters.ImgDecodeTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Shows a local image file in an ImageView without blocking the UI thread. The decode and its
 * shared bitmap cache are ImgDecodeTask's; only the target differs: a bare ImageView instead of a
 * row holder. A list row may be rebound while its image loads, so the view remembers the last
 * path asked for and an older result is dropped.
 */
public class SFImageLoader {

	/**
	 * One thread of its own: ImgDecodeTask's cache is not thread-safe, and other tasks (such as a
	 * Bible download on the serial executor) do not hold the images up.
	 */
	private static final Executor DECODE_EXECUTOR = Executors.newSingleThreadExecutor();

	public SFImageLoader() {
	}

	public void loadImage(String filePath, ImageView imageView) {
		// The tag is set before the task starts, so a later call on the same view makes this
		// result stale.
		imageView.setTag(filePath);
		new ImageViewDecodeTask(filePath, imageView).executeOnExecutor(DECODE_EXECUTOR, filePath);
	}

	/**
	 * Sets the bitmap, fading it in as ImgDecodeTask does, unless the view has since been asked
	 * for another image.
	 */
	static void showBitmap(ImageView imageView, String key, Bitmap bitmap) {
		// The tag holds the path or URL asked for last. A result for any other key is dropped, so
		// a rebound row keeps its new image.
		if (!key.equals(imageView.getTag())) {
			return;
		}
		if (bitmap != null) {
			imageView.startAnimation(AnimationUtils.loadAnimation(imageView.getContext(), R.anim.sf_fade_in));
		}
		// Null clears the view without the fade, so a failed decode leaves it empty rather than
		// showing an older image.
		imageView.setImageBitmap(bitmap);
	}

	private static class ImageViewDecodeTask extends ImgDecodeTask {
		private String mFilePath;
		private ImageView mImageView;

		ImageViewDecodeTask(String filePath, ImageView imageView) {
			// No row holder: the result goes to the ImageView in onPostExecute below.
			super(null);
			mFilePath = filePath;
			mImageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// The caller's OutOfMemoryError catch cannot see this thread.
			try {
				return super.doInBackground(params);
			} catch (OutOfMemoryError e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showBitmap(mImageView, mFilePath, result);
		}
	}
}
