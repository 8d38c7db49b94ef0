/*
 * Describes one cell of a month grid. It parses that day's JSON event array into
 * SFCalendarEventModel objects, one for each element, in order.
 */
package com.selriro.sfchurchapp_0874140506816e41.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFDayModel {

	public int mDayOfMonth;
	public int mDayOfWeek;
	public boolean mIsCurrentMonth;
	public int mMonth;
	public int mYear;
	public JSONArray mEvents;
	public SFCalendarEventModel[] mCalendarEvents;
	private JSONObject mEvent;
	
	public SFDayModel(int day_of_month, int day_of_week, boolean is_current_month, int month, int year, String event_data){
		
		mDayOfMonth = day_of_month;
		mDayOfWeek = day_of_week;
		mIsCurrentMonth = is_current_month;
		mMonth = month;
		mYear = year;
		
		// Null or empty data leaves mCalendarEvents null rather than an empty array, so anything
		// reading it must check for null.
		if(event_data != null && event_data.length() > 0){
			try {
				mEvents = new JSONArray(event_data);
				
				mCalendarEvents = new SFCalendarEventModel[mEvents.length()];
				
				for(int i = 0; i < mEvents.length(); i++){
					mEvent = new JSONObject(mEvents.get(i).toString());
					
					mCalendarEvents[i] = new SFCalendarEventModel(mEvent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			mCalendarEvents = null;
		}
	}
	
}
