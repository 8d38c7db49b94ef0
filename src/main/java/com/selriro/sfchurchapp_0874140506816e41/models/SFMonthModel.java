/*
 * Builds a Sunday-first month grid of SFDayModel cells filling whole weeks: trailing days of the
 * previous month, every day of the month with its events, then leading days of the next month. The
 * passed Calendar is used as a moving cursor and is reset to its original time at the end of the
 * constructor. Only current-month cells receive event data.
 */
package com.selriro.sfchurchapp_0874140506816e41.models;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class SFMonthModel {

	public SFDayModel[] mDayModels;
	private Calendar mCalendar;
	private int mMonthIndex;
	private int mYearIndex;
	public int mPreMonthDays;
	private int mPostMonthDays;
	private String mEventData;
	private HashMap<String, String> monthEvents = new HashMap<String, String>();
	private Date mDate;
	
	/**
	 * Order matters here. getMonthEvents reads the month and year before the day is moved, and
	 * setMonthDays must run before populateMonth because it sizes the array.
	 */
	public SFMonthModel(Calendar month, String event_data){
		mEventData = event_data;
		mCalendar = month;
		mMonthIndex = mCalendar.get(Calendar.MONTH);
		mYearIndex = mCalendar.get(Calendar.YEAR);
		mDate = mCalendar.getTime();
		getMonthEvents();
		setMonthDays();
		populateMonth();
		mCalendar.setTime(mDate);
	}
	
	private void setMonthDays(){
		mCalendar.set(Calendar.DAY_OF_MONTH, 1); //Set to the first day of the month
		// DAY_OF_WEEK is 1 for Sunday, so a month starting on Wednesday (4) gets 3 leading days.
		mPreMonthDays = (mCalendar.get(Calendar.DAY_OF_WEEK) - 1);
		mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)); //Set to the last day of the month
		// A month ending on Thursday (5) gets 2 trailing days; a month ending on Saturday gets
		// none.
		mPostMonthDays = 7 - mCalendar.get(Calendar.DAY_OF_WEEK);
	}
	
	private void populateMonth(){
		// For example, 3 + 31 + 1 gives 35 cells. The total is always a multiple of 7.
		mDayModels = new SFDayModel[mPreMonthDays + mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) + mPostMonthDays];
		populatePreDays();
		populateCurrentMonth();
		populatePostDays();
		
	}
	
	private void populatePreDays(){
		mCalendar.add(Calendar.MONTH, -1); //Set the current month to be one before the month we are displaying
		int total_days = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// With 3 leading days and a 30-day previous month, the cursor starts on day 28.
		mCalendar.set(Calendar.DAY_OF_MONTH, total_days - (mPreMonthDays - 1)); //Now we set it to the beginning of the pre days region
		
		for(int i = 0; i < mPreMonthDays; i++){
			mDayModels[i] = new SFDayModel(mCalendar.get(Calendar.DAY_OF_MONTH),
											(mCalendar.get(Calendar.DAY_OF_WEEK) - 1),
											false,
											mCalendar.get(Calendar.MONTH),
											mCalendar.get(Calendar.YEAR),
											null);
		
		mCalendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		
	}
	
	private void populateCurrentMonth(){
		// populatePreDays left the cursor in the previous month, so the month and year are
		// restored here.
		mCalendar.set(Calendar.MONTH, mMonthIndex);
		mCalendar.set(Calendar.YEAR, mYearIndex);
		mCalendar.set(Calendar.DAY_OF_MONTH, 1);
		int total_days = mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH) + mPreMonthDays;
		
		for(int i = mPreMonthDays; i < total_days; i++){
			mDayModels[i] = new SFDayModel(mCalendar.get(Calendar.DAY_OF_MONTH),
											(mCalendar.get(Calendar.DAY_OF_WEEK) - 1),
											true,
											mCalendar.get(Calendar.MONTH),
											mCalendar.get(Calendar.YEAR),
											monthEvents.get(String.valueOf(mCalendar.get(Calendar.DAY_OF_MONTH))));
			mCalendar.add(Calendar.DAY_OF_MONTH, 1);
			
		}
	}
	
	private void populatePostDays(){
		mCalendar.set(Calendar.YEAR, mYearIndex); //Month index 12 rolls over into January of the next year
		mCalendar.set(Calendar.MONTH, mMonthIndex + 1);
		mCalendar.set(Calendar.DAY_OF_MONTH, 1);
		
		for(int i = mDayModels.length - mPostMonthDays; i < mDayModels.length; i++){
			mDayModels[i] = new SFDayModel(mCalendar.get(Calendar.DAY_OF_MONTH),
											(mCalendar.get(Calendar.DAY_OF_WEEK) - 1),
											false,
											mCalendar.get(Calendar.MONTH),
											mCalendar.get(Calendar.YEAR),
											null);
		
		mCalendar.add(Calendar.DAY_OF_MONTH, 1);
		}
	}
	
	//Collects the events of the displayed month, keyed by day of month
	private void getMonthEvents(){
		try{
			JSONObject mEvents = new JSONObject(mEventData);
			if(mEvents.has("ordereditems")){
				JSONObject mEvent = (JSONObject)mEvents.get("ordereditems");
				int mEventYear;
				int mEventMonth;
				String mEventDay;
				Iterator<String> keys = mEvent.keys();
				
				while(keys.hasNext()){
					String mKey = keys.next();
					// Keys are read as a four-digit year, a two-digit month from index 5, and the
					// day from index 8. The day goes through Integer, so "07" becomes "7".
					mEventYear = Integer.valueOf(mKey.substring(0, 4));
					mEventMonth = Integer.valueOf(mKey.substring(5, 7));
					mEventDay = String.valueOf(Integer.valueOf(mKey.substring(8)));

					// Calendar.MONTH counts from 0, hence the +1. Events outside the displayed
					// month and year are dropped.
					if(mCalendar.get(Calendar.MONTH) + 1 == mEventMonth && mCalendar.get(Calendar.YEAR) == mEventYear){
						monthEvents.put(mEventDay, mEvent.get(mKey).toString());
					}
				}
				
			}
		} catch (Exception e){
			// Malformed JSON or a short key stops collection, keeping the events gathered so far.
			e.printStackTrace();
		}
	}
}
