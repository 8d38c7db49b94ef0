package com.selriro.sfchurchapp_0874140506816e41.base;

import java.util.HashMap;

/**
 * Extension to MIME type table, asked when android.webkit.MimeTypeMap knows no type for a file,
 * so that downloaded sermon notes and media still open in a matching viewer.
 */
public final class MimeUtils {

	private static final HashMap<String, String> extensionToMimeType = new HashMap<String, String>();

	static {
		// Keys are lower case and have no dot. Lookups are exact, so "PDF" and ".pdf" find
		// nothing.
		String[][] types = {
				{"pdf", "application/pdf"},
				{"doc", "application/msword"},
				{"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
				{"ppt", "application/vnd.ms-powerpoint"},
				{"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
				{"xls", "application/vnd.ms-excel"},
				{"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
				{"odt", "application/vnd.oasis.opendocument.text"},
				{"rtf", "application/rtf"},
				{"epub", "application/epub+zip"},
				{"txt", "text/plain"},
				{"htm", "text/html"},
				{"html", "text/html"},
				{"mp3", "audio/mpeg"},
				{"m4a", "audio/mp4"},
				{"wav", "audio/x-wav"},
				{"mp4", "video/mp4"},
				{"jpg", "image/jpeg"},
				{"jpeg", "image/jpeg"},
				{"png", "image/png"},
				{"gif", "image/gif"},
		};
		for (String[] type : types) {
			// If an extension were listed twice, the later entry would win.
			extensionToMimeType.put(type[0], type[1]);
		}
	}

	private MimeUtils() {
	}

	/**
	 * Returns null for an unknown, empty or null extension.
	 */
	public static String guessMimeTypeFromExtension(String extension) {
		// A null or empty extension returns null without touching the map.
		if (extension == null || extension.isEmpty()) {
			return null;
		}
		return extensionToMimeType.get(extension);
	}
}
