package com.selriro.sfchurchapp_0874140506816e41.base;

import android.webkit.MimeTypeMap;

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

	private static final int MAX_REDIRECTS = 5;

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
	 * address, an HTTP status other than 200 or an empty body; nothing is left behind then.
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
	 * Downloads address into folder and returns the file name. The body goes to a temporary file
	 * first, so a failed or concurrent download never leaves a half-written file under the name.
	 */
	String saveUrl(String address, String folder) throws Exception {
		// Addresses arrive URL-decoded from the sync, so spaces are encoded again.
		String location = address.trim().replace(" ", "%20");
		HttpURLConnection connection = open(new URL(location));
		File tempFile = null;
		try {
			int responseCode = connection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + responseCode + " for " + location);
			}

			File dir = new File(folder);
			dir.mkdirs();
			String fileName = SFUtil.md5(location) + extensionFor(location, connection.getContentType());
			tempFile = File.createTempFile("download", ".part", dir);

			long total = connection.getContentLength();
			long received = 0;
			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(tempFile);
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
			if (received == 0) {
				throw new IOException("Empty response for " + location);
			}

			File file = new File(dir, fileName);
			file.delete();
			if (!tempFile.renameTo(file)) {
				throw new IOException("Could not save " + file.getPath());
			}
			tempFile = null;
			return fileName;
		} finally {
			if (tempFile != null) {
				tempFile.delete();
			}
			connection.disconnect();
		}
	}

	/**
	 * HttpURLConnection does not follow a redirect that changes protocol (http to https), so
	 * redirects are followed here.
	 */
	private HttpURLConnection open(URL url) throws IOException {
		for (int i = 0; i <= MAX_REDIRECTS; i++) {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setInstanceFollowRedirects(true);
			int responseCode = connection.getResponseCode();
			String redirect = connection.getHeaderField("Location");
			if (responseCode >= 300 && responseCode < 400 && redirect != null) {
				connection.disconnect();
				url = new URL(url, redirect);
			} else {
				return connection;
			}
		}
		throw new IOException("Too many redirects for " + url);
	}

	/**
	 * The extension of the address's last path segment (query and fragment ignored), or else the
	 * one MimeTypeMap gives for the content type; "" when neither gives one.
	 */
	private static String extensionFor(String address, String contentType) {
		String path = address;
		int end = path.indexOf('#');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		end = path.indexOf('?');
		if (end >= 0) {
			path = path.substring(0, end);
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot >= 0 && dot < name.length() - 1) {
			String extension = name.substring(dot + 1);
			if (extension.matches("[A-Za-z0-9]{1,8}")) {
				return "." + extension.toLowerCase();
			}
		}
		if (contentType != null) {
			String mimeType = contentType.split(";")[0].trim().toLowerCase();
			String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
			if (extension != null && extension.length() > 0) {
				return "." + extension;
			}
		}
		return "";
	}
}
