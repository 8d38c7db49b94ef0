package com.selriro.sfchurchapp_0874140506816e41.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Synchronous download of a URL into the custom asset folder; callers run it off the UI thread.
 * The saved file is named after the URL (md5 of the address plus the address's extension), so
 * each URL has one file and the extension survives for unzipping, decoding and MIME lookups.
 */
public class SFCustomDownload {

	private SFBackgroundSync mSync;

	public SFCustomDownload() {
	}

	/**
	 * Each chunk received is reported to the sync's progress count.
	 */
	public SFCustomDownload(SFBackgroundSync sync) {
		mSync = sync;
	}

	/**
	 * Returns the saved file's name relative to SFConfig.mCustomAssetPath. Throws on a bad
	 * address, an HTTP status other than 200 or an empty body.
	 */
	public String downloadFile(String address) throws Exception {
		return saveUrl(address, new SFConfig().mCustomAssetPath);
	}

	/**
	 * Called after each chunk with the bytes of that chunk, the bytes so far and the content
	 * length (-1 when the server did not send one).
	 */
	void onChunk(int count, long received, long total) {
		if (mSync != null) {
			mSync.updateProgress(count);
		}
	}

	/**
	 * Downloads address into folder and returns the file name.
	 */
	String saveUrl(String address, String folder) throws Exception {
		// Addresses arrive URL-decoded from the sync, so spaces are encoded again.
		String location = address.trim().replace(" ", "%20");
		// The status is checked before any file is opened, so a reply other than 200 leaves
		// nothing on disk.
		HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
		try {
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + responseCode + " for " + location);
			}

			File dir = new File(folder);
			dir.mkdirs();
			// For ".../notes/Week1.PDF?v=2" the name is the md5 of the whole address plus ".pdf".
			// The same address always overwrites the same file.
			String fileName = SFUtil.md5(location) + extensionFor(location);
			File file = new File(dir, fileName);

			// -1 when the server sends no length. It is passed on for subclasses to handle.
			long total = connection.getContentLength();
			long received = 0;
			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(file);
			try {
				byte data[] = new byte[8192];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
					received += count;
					onChunk(count, received, total);
				}
			} finally {
				output.close();
				input.close();
			}
			// An empty body would leave a zero-length file, so the file is removed before the
			// throw.
			if (received == 0) {
				file.delete();
				throw new IOException("Empty response for " + location);
			}
			return fileName;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The extension of the address's last path segment (query ignored), or "".
	 */
	private static String extensionFor(String address) {
		String path = address.split("\\?")[0];
		String name = path.substring(path.lastIndexOf('/') + 1);
		// Only the last segment is searched, so a dot in a folder name is ignored. A name with no
		// dot gives "".
		int dot = name.lastIndexOf('.');
		return dot >= 0 ? name.substring(dot).toLowerCase() : "";
	}
}
