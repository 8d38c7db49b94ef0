/*
 * Holds one inbox entry built from a key/value map, and loads all inbox entries from the local
 * database. getAll finds the section tagged inbox and reads its content rows. For each row it
 * reads the meta pairs into a map and adds the decoded content under "content". The constructor
 * reads keys such as payload and postdate from a map like this.
 */
package com.selriro.sfchurchapp_0874140506816e41.models;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;

public class SFInboxItemModel {
	
	public String mContent;
	public String mObjectType;
	public String mPayload;
	public String mPostDate;
	public String mImage;
	public String mExternalId;
	
	public SFInboxItemModel(HashMap<String, String> data){
		refreshMembers(data);
	}
	
	public void refreshMembers(HashMap<String, String> data){
		mContent = "";
		mObjectType = "";
		mPayload = "";
		mPostDate = "";
		mImage = "";
		mExternalId = "";
		mContent = data.get("content");
		mObjectType = data.get("objecttype");
		try {
			// A missing payload makes URLDecoder throw, and the throw is caught here. So mPayload
			// keeps "", while other missing keys become null.
			mPayload = URLDecoder.decode(data.get("payload"), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		mPostDate = data.get("postdate");
		mImage = data.get("image");
		mExternalId = data.get("externalid");
	}
	
	public static ArrayList<HashMap<String, String>> getAll(){
		AiDb mDb = SFApplication.getInstance().getDb();
		ArrayList<HashMap<String, String>> returnValue = new ArrayList<HashMap<String, String>>();
		
		String mQuery = "SELECT " +
							"id, " +
							"content " +
						" FROM section_content " +
						" WHERE ondevice_section_id =   " +
							" (SELECT id FROM ondevice_sections WHERE sf_tag = 'inbox' ) " +
						" ORDER BY position_index DESC";
		
		String[][] results = mDb.query(mQuery);
		
		if(results.length > 0){
			
			Integer[] sectionIds = new Integer[results.length];
			String[] sectionContent = new String[results.length];
			for(int i = 0; i < results.length; i++){
				sectionIds[i] = AiSTr.denullifyInt(results[i][0]);
				try {
					// If decoding fails, this slot stays null, and that entry's "content" is null.
					sectionContent[i] = URLDecoder.decode(AiSTr.denullifyString(results[i][1]), "UTF-8");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			for(int i = 0; i < sectionIds.length; i++){
				HashMap<String, String> hashMap = new HashMap<String, String>();
				mQuery = "SELECT " +
											"meta_key, " +
											"meta_value " +
										" FROM section_content_meta " +
										" WHERE section_content_id = " + sectionIds[i];
				
				// Reusing results is fine because the first result set has already been copied
				// into the two arrays. One meta query runs for each entry.
				results = mDb.query(mQuery);
				
				for(int j = 0; j < results.length; j++){
					hashMap.put(AiSTr.denullifyString(results[j][0]), AiSTr.denullifyString(results[j][1]));
				}
				// This is put after the meta pairs, so it overrides any meta_key named content.
				hashMap.put("content", sectionContent[i]);
				
				returnValue.add(hashMap);
			}
		}
		
		return returnValue;
	}
	
}
