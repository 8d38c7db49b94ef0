package com.selriro.sfchurchapp_0874140506816e41.models;

import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * One item of a live-stream feed (getLiveFeedItems), parsed from its JSON object; nothing is
 * stored. Values come URL-encoded, like the other feeds, and a missing key leaves "".
 */
public class SFVideoStreamModel {

	public String mType = "";			// "archive", "upcoming", anything else is live
	public String mSource = "";			// the stream section's source, e.g. "BoxCast"
	public String mContent = "";		// what is played: a URL (BoxCast) or an embed or URL for the video player
	public String mTitle = "";
	public String mImageURL = "";		// thumbnail URL, or ""
	public String mDescription = "";
	
	public SFVideoStreamModel(JSONObject item, String source){
		// The source is used as given and is not URL-decoded.
		mSource = source == null ? "" : source;
		mType = value(item, "type");
		mTitle = value(item, "title");
		mDescription = value(item, "description");
		// Trimming comes after decoding, so encoded spaces such as "%20" at either end are removed
		// too.
		mImageURL = value(item, "image").trim();
		mContent = value(item, "content").trim();
	}
	
	/**
	 * A missing or null key gives ""; a value that is not valid URL encoding is kept as it came.
	 */
	private static String value(JSONObject item, String key){
		// isNull is true both for a missing key and for JSON null, so those never reach optString.
		if (item.isNull(key)) {
			return "";
		}
		String value = item.optString(key, "");
		try {
			// A "+" decodes to a space: "Sunday+Service" becomes "Sunday Service".
			return URLDecoder.decode(value, "UTF-8");
		} catch (Exception e) {
			return value;
		}
	}
}
