/*
 * Loads one Bible translation's metadata, looked up by its abbreviation, into public fields. The
 * constructor sets mHasAudio from the abbreviation and then calls updateMembers. updateMembers
 * asks a fresh SFAppData for that abbreviation's stored values and copies each one into a field.
 * Calling it again re-reads the same abbreviation.
 */
package com.selriro.sfchurchapp_0874140506816e41.models;

import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;

import java.util.HashMap;

public class SFBibleModel {

	//Member Variables
	public int mId;
	public String mAbbreviation;
	public String mFullName;
	public String mCopyright;
	public int mSyncVersion;
	public String mLanguage;
	public String mApiProvider;
	public String mApiKey;
	public String mPath;
	public boolean mIsDownloaded;
	public int mAccessTime;
	public boolean mHasAudio;
	
	//Additional Member Variables
	private SFAppData mAppdata = new SFAppData();
	
	//Constructors
	public SFBibleModel(String version_abbrev){
		mAbbreviation = version_abbrev;
		// mAbbreviation must not be null, because equals is called on it. Only the exact lowercase
		// "esv" turns audio on.
		if(mAbbreviation.equals("esv")){
			mHasAudio = true;
		} else {
			mHasAudio = false;
		}
		updateMembers();	
	}
	
	public void updateMembers(){
		
		HashMap<String, String> mData = new HashMap<String, String>();
		
		mData = mAppdata.getBibleContent(mAbbreviation);
		
		// Numeric columns pass through AiSTr.denullifyInt, while string columns are stored exactly
		// as the map returns them.
		mId = AiSTr.denullifyInt(mData.get("id"));
		mFullName = mData.get("full_name");
		mCopyright = mData.get("copyright");
		mSyncVersion = AiSTr.denullifyInt(mData.get("sync_version"));
		mLanguage = mData.get("language");
		mApiProvider = mData.get("api_provider");
		mApiKey = mData.get("api_key");
		mPath = mData.get("path");
		mIsDownloaded = AiSTr.dbToBool(AiSTr.denullifyInt(mData.get("is_downloaded")));
		mAccessTime = AiSTr.denullifyInt(mData.get("access_time"));
		
	}
}
