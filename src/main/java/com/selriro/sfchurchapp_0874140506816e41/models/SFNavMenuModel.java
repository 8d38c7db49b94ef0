/*
 * Loads one ondevice_sections row, chosen by id, into public fields, and builds the top-level menu
 * from the ids that SFAppData returns. The constructor clamps the id, takes the database from
 * SFApplication and calls refreshMembers. refreshMembers resets each field to a default, then
 * copies the matching row's columns over them.
 */
package com.selriro.sfchurchapp_0874140506816e41.models;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;

public class SFNavMenuModel {

	//Member Variables
	public int mId;
	public String mSfTag;
	public String mDisplayLabel;
	public int mUiLocation;
	public int mPositionIndex;
	public int mLastUpdate;
	public int mExternalId;
	public boolean mTitlesEnabled;
	public String mCurrentTheme;
	public int mLayout;
	
	//Miscellaneous Variables
	private AiDb mDb;
	
	public SFNavMenuModel(int id){
		// Negative ids become 0, the same id the no-argument constructor uses.
		mId = (id < 0 ? 0 : id);
		mDb = SFApplication.getInstance().getDb();
		refreshMembers();
	}
	
	public SFNavMenuModel(){
		this(0);
	}
	
	public void refreshMembers(){
		mSfTag = "";
		mDisplayLabel = "";
		mUiLocation = 0;
		mPositionIndex = 0;
		mLastUpdate = 0;
		mExternalId = 0;
		mTitlesEnabled = true;
		mLayout = -1;

		if(mDb == null){
			mDb = SFApplication.getInstance().getDb();
		}
		
		SFConfig config = new SFConfig();
		// The theme is taken from SFConfig only when none is set, so later refreshes keep it.
		if(mCurrentTheme == null || mCurrentTheme.length() < 1){
			mCurrentTheme = config.mTheme;
		}
		
		String mQuery = "SELECT " +
					"    sf_tag, " +
		            "display_label, " +
		            "ui_location, " +
		            "position_index, " +
		            "last_update, " +
		            "external_id, " +
		            "titles_enabled, " +
		            "layout " +
		            "FROM       ondevice_sections " +
		            "WHERE      id = " + mId;
		
		String[][] result = mDb.query(mQuery);
		
		// If no row matches, the defaults stay: empty strings, titles enabled and layout -1. If
		// several rows match, the last one wins.
		for(int i = 0; i < result.length; i++){
			mSfTag = AiSTr.denullifyString(result[i][0]);
			mDisplayLabel = AiSTr.denullifyString(result[i][1]);
			mUiLocation = AiSTr.denullifyInt(result[i][2]);
			mPositionIndex = AiSTr.denullifyInt(result[i][3]);
			mLastUpdate = AiSTr.denullifyInt(result[i][4]);
			mExternalId = AiSTr.denullifyInt(result[i][5]);
			mTitlesEnabled = AiDb.fixBoolean(AiSTr.denullifyInt(result[i][6]));
			mLayout = AiSTr.denullifyInt(result[i][7]);
		}
		
	}
	
	/**
	 * Builds one model, and so runs one query, for each top-level id, in the order SFAppData
	 * returns them.
	 */
	public static SFNavMenuModel[] getTopLevel(){
		SFAppData mApp = new SFAppData();
		
		final Integer[] idArray = mApp.getTopLevelSectionIds();
		
		SFNavMenuModel[] mMenuItems = new SFNavMenuModel[idArray.length];
		
		
		for(int i = 0; i < idArray.length; i++){
			mMenuItems[i] = new SFNavMenuModel(idArray[i]);
		}
		return mMenuItems;
	}
}
