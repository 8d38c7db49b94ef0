/*
 * Turns one calendar event JSON object into display fields, URL-decoding the text values and
 * building mDate from integer HHMM times. Times are converted to 12-hour form in place, so after
 * construction mStartTime and mEndTime hold display values. The raw start is read again from the
 * JSON for the comparison with the end.
 */
package com.selriro.sfchurchapp_0874140506816e41.models;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class SFCalendarEventModel {

	public String mTitle = "";
	public String mDescription = "";
	public String mLocation = "";
	public String mStartDate = "";
	public String mEndDate = "";
	public int mStartTime = 0; //EX: 1200
	public int mEndTime = 0;
	public String mDate = ""; //This should contain the event time formated for display.
	
	public SFCalendarEventModel(JSONObject event){
		try {
			mTitle = URLDecoder.decode(event.get("title").toString(), "UTF-8");
			mDescription = URLDecoder.decode(event.get("description").toString(), "UTF-8");
			mLocation = URLDecoder.decode(event.get("location").toString(), "UTF-8");
			mStartDate = URLDecoder.decode(event.get("start").toString(), "UTF-8");
			mEndDate = event.get("end").toString();
			mStartTime = Integer.valueOf(event.get("startTime").toString());
			mEndTime = Integer.valueOf(event.get("endTime").toString());
			
			// When both times are zero the event is all day, and no formatting is done.
			if(mStartTime == 0 && mEndTime == 0){
				mDate = "\nAll Day";
			} else {
				String type = "";
				String startHour = "";
				String startMinutes = "";
				String endHour = "";
				String endMinutes = "";
				
				// Converts to 12-hour form: 1430 becomes 230 PM, 45 becomes 1245 AM, and values
				// from 1200 to 1259 stay as they are, as PM.
				if(mStartTime < 1200){
					type = " AM ";
					if(mStartTime < 100){
						mStartTime += 1200;
					}
				} else {
					type = " PM ";
					if(mStartTime >= 1300){
						mStartTime -= 1200;
					}
				}
				startHour = String.valueOf(mStartTime);
				// After conversion the value has three or four digits, so 930 splits into 9 and
				// 30, and 1245 splits into 12 and 45.
				if(startHour.length() == 3){
					startMinutes = startHour.substring(1, 3);
					startHour = startHour.substring(0, 1);
				} else {
					startMinutes = startHour.substring(2, 4);
					startHour = startHour.substring(0, 2);
				}
				startHour = startHour + ":" + startMinutes;
				
				// An end time is shown only when it comes after the start, compared in 24-hour
				// form; otherwise only the start is displayed.
				if(Integer.valueOf(event.get("startTime").toString()) < mEndTime && mEndTime != 0){
					mDate = "\nFrom " + startHour + type + " until ";
					
					if(mEndTime < 1200){
						type = " AM ";
						if(mEndTime < 100){
							mEndTime += 1200;
						}
					} else {
						type = " PM ";
						if(mEndTime >= 1300){
							mEndTime -= 1200;
						}
					}
					endHour = String.valueOf(mEndTime);
					if(endHour.length() == 3){
						endMinutes = endHour.substring(1, 3);
						endHour = endHour.substring(0, 1);
					} else {
						endMinutes = endHour.substring(2, 4);
						endHour = endHour.substring(0, 2);
					}
					endHour = endHour + ":" + endMinutes;
					
					mDate += endHour + type;
				} else {
					mDate = "\nStarts at " + startHour + type;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
}
