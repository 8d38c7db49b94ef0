/*
 * Holds one entry of a section list, with thumbnail, label, tag and position, filled from a
 * key/value map.
 */
package com.selriro.sfchurchapp_0874140506816e41.models;

import com.cyreza.base.AiSTr;

import java.util.HashMap;

public class SFMoreModel {

	public String mThumbnailURL = "";
	public String mThumbnailPath = "";
	public String mTitle = "";
	public String mType = "";
	public int mPosition;
	
	public SFMoreModel(HashMap<String, String> data){
		refreshMembers(data);
	}
	
	public void refreshMembers(HashMap<String, String> data){
		mThumbnailURL = "";
		mThumbnailPath = "";
		mTitle = "";
		mType = "";
		// These defaults are overwritten at once. A missing key leaves its string field null,
		// because HashMap.get returns null.
		mPosition = -1;
		
		mThumbnailURL = data.get("thumbnailorigin");
		mThumbnailPath = data.get("thumbnail");
		mTitle = data.get("display_label");
		mType = data.get("sf_tag");
		mPosition = AiSTr.denullifyInt(data.get("position_index"));
	}
	
}
