package com.selriro.sfchurchapp_0874140506816e41.base;

import android.os.AsyncTask;

import com.dd.CircularProgressButton;
import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.models.SFSermonModel;

import java.net.URL;
import java.util.HashMap;

/**
 * Downloads a sermon's audio ("sermonaudio", into SFConfig.mMediaAssetPath) or notes
 * ("sermonnotes", into SFConfig.mCustomAssetPath) in the background, the way SFCustomDownload
 * saves files. The file name is recorded on the sermon, so the Listen screen lists downloaded
 * audio and playback and notes use the local file. Downloaded notes are opened once saved.
 */
public class SFProgressDownload {
	/**
	 * When set, shows the progress: 1 to 99 while loading, 100 when done, -1 on error.
	 */
	public CircularProgressButton mProgressButton;
	public String mDownloadType;
	public SFSermonModel mSermon;
	public boolean mHadError = false;

	public SFProgressDownload() {
	}

	/**
	 * Called on the UI thread: checks the address, starts the download and returns. A bad
	 * address throws here; a failure during the transfer sets mHadError and shows a toast.
	 */
	public void downloadFile(String address) throws Exception {
		// Built only so that a malformed address throws here, on the caller's thread. The task
		// opens its own connection.
		new URL(address.trim().replace(" ", "%20"));
		SFConfig config = new SFConfig();
		// Any type other than "sermonaudio" is saved as notes.
		String folder = "sermonaudio".equals(mDownloadType) ? config.mMediaAssetPath : config.mCustomAssetPath;
		// Not on the serial executor, so a long audio download holds up no other task.
		new DownloadTask(folder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
	}

	private void showProgress(int progress) {
		if (mProgressButton != null) {
			mProgressButton.setProgress(progress);
		}
	}

	private class DownloadTask extends AsyncTask<String, Integer, String> {
		private String mFolder;
		private Exception mError;

		DownloadTask(String folder) {
			mFolder = folder;
		}

		private void report(int progress) {
			publishProgress(progress);
		}

		@Override
		protected void onPreExecute() {
			// The button only starts progress from idle, so an earlier error is cleared.
			if (mProgressButton != null && mProgressButton.getProgress() == -1) {
				mProgressButton.setProgress(0);
			}
			showProgress(1);
		}

		@Override
		protected String doInBackground(String... params) {
			SFCustomDownload download = new SFCustomDownload() {
				int mLastProgress = 1;

				@Override
				void onChunk(int count, long received, long total) {
					// For example, 512000 of 2048000 bytes gives 25. The value is held between 1
					// and 99, so only onPostExecute shows 100. Without a content length it stays
					// at 1.
					int progress = total > 0 ? (int) Math.max(1, Math.min(99, received * 100 / total)) : 1;
					// Progress is published only when the percentage changes, not for every 8 KB
					// chunk.
					if (progress != mLastProgress) {
						mLastProgress = progress;
						report(progress);
					}
				}
			};
			try {
				String fileName = download.saveUrl(params[0], mFolder);

				HashMap<String, String> input = new HashMap<String, String>();
				if ("sermonaudio".equals(mDownloadType)) {
					input.put("audiolocation", fileName);
					input.put("audiodownloadprogress", "100");
				} else {
					input.put("noteslocation", fileName);
				}
				// Stored on the background thread only after the file is complete, so a model read
				// later from the database sees the download. A failed download leaves the meta
				// rows unchanged.
				new SFAppData().saveOrUpdateSectionContentMeta(input, mSermon.mId);
				return fileName;
			} catch (Exception e) {
				mError = e;
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int progress = values[0];
			if ("sermonaudio".equals(mDownloadType)) {
				mSermon.mAudioDownloadProgress = progress;
			}
			showProgress(progress);
		}

		@Override
		protected void onPostExecute(String fileName) {
			SFApplication application = SFApplication.getInstance();
			if (fileName == null) {
				mHadError = true;
				if ("sermonaudio".equals(mDownloadType)) {
					// Only the in-memory value is reset. The stored progress was never changed.
					mSermon.mAudioDownloadProgress = 0;
				}
				showProgress(-1);
				// doInBackground returns null only from its catch, so mError is set here.
				SFApplication.makeToast(application.getString(R.string.network_error) + mError.getLocalizedMessage());
				return;
			}

			showProgress(100);
			if ("sermonaudio".equals(mDownloadType)) {
				mSermon.mAudioLocation = fileName;
				mSermon.mAudioDownloadProgress = 100;
			} else {
				mSermon.mNotesLocation = fileName;
				application.showNotesFile(new SFConfig().mCustomAssetPath + fileName);
			}
		}
	}
}
