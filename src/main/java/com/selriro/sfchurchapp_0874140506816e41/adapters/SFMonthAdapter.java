/*
 * Fills a calendar grid from an array of day models, one cell per entry. Each cell shows its day
 * number. Days in the displayed month can also show a marker for today, a ring for the selected
 * day and a dot when the day has calendar events, while days outside the month are drawn grey and
 * plain. Today and the selected date are compared against index fields on the SFApplication
 * singleton. A tap, or a call to setActiveDay, writes the selected date there, asks the calendar
 * activity's month adapter to redraw and passes that day's events to the activity's event list.
 */
package com.selriro.sfchurchapp_0874140506816e41.adapters;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.models.SFDayModel;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFCalendarActivity;

public class SFMonthAdapter extends BaseAdapter {

	
	private SFDayModel[] mDayModels;
	private SFApplication mApplication = SFApplication.getInstance();
	private SFConfig mConfig;

	public SFMonthAdapter(SFDayModel[] itemModels) {
		mDayModels = itemModels;
		mConfig = new SFConfig();
		
		
	}

	
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final SFConfig config = new SFConfig();
		// A fresh holder is created on every call, but it is replaced by the tagged holder
		// whenever the view is recycled.
		ViewHolder holder = new ViewHolder();
		
        if (convertView == null) {
        	convertView = LayoutInflater.from(mApplication).inflate(R.layout.sf_calendar_item, parent, false);
        	holder.mDayOfMonth = (TextView) convertView.findViewById(R.id.textView_day_number);
        	holder.mNotification = (ImageView) convertView.findViewById(R.id.imageView_calendar_notification);
        	holder.mCurrentDay = (ImageView) convertView.findViewById(R.id.imageView_current_day);
	        // set view tag
	        convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        if(holder.mDayOfMonth != null) {
        	holder.mDayOfMonth.setText(Integer.toString(mDayModels[position].mDayOfMonth));
        	
        	// graph current month items and go gray for outside month days
        	if(mDayModels[position].mIsCurrentMonth) {
        		
        		// The config color is a six-digit hex string without '#', so '#' is prepended at
        		// each parseColor call below.
        		String assetColor = config.customFontColorForNavColor();
        		// If the custom font color is white, substitute in grey.
				if(assetColor.equals("ffffff")) {
					assetColor = "808080";
				}
				
        		
        		holder.mDayOfMonth.setTextColor(Color.WHITE);
	        	// Today is matched on day, month and year together, so the same day number in
	        	// another month is not marked.
	        	if(mDayModels[position].mDayOfMonth == mApplication.currentDayIndex &&
	        			mDayModels[position].mMonth == mApplication.currentMonthIndex &&
	        			mDayModels[position].mYear == mApplication.currentYearIndex) {
	        		holder.mCurrentDay.setVisibility(View.VISIBLE);
	        		holder.mCurrentDay.setColorFilter(Color.parseColor("#" + assetColor));
	        	} else {
	        		holder.mCurrentDay.setVisibility(View.GONE);
	        	}
	        	
	        	if(mDayModels[position].mDayOfMonth == mApplication.activeDayIndex &&
	        			mDayModels[position].mMonth == mApplication.activeMonthIndex &&
	        			mDayModels[position].mYear == mApplication.activeYearIndex) {
	        		// sf_circle_empty must inflate to a GradientDrawable for this cast to work;
	        		// the ring is drawn as a 2-pixel stroke in the accent color.
	        		holder.mDayOfMonth.setBackgroundResource(R.drawable.sf_circle_empty);
	        		GradientDrawable drawable = (GradientDrawable)holder.mDayOfMonth.getBackground();
	        		drawable.setStroke(2, Color.parseColor("#" + assetColor)); 
	        	} else {
	        		holder.mDayOfMonth.setBackgroundResource(R.drawable.sf_empty);
	        	}
	        	
	        	// The event dot depends on mCalendarEvents, whereas the tap handler below requires
	        	// mEvents to be non-null before it reacts.
	        	if(mDayModels[position].mCalendarEvents != null) {
	        		holder.mNotification.setColorFilter(Color.parseColor("#" + assetColor));
	        		holder.mNotification.setVisibility(View.VISIBLE);
	        	} else {
	        		holder.mNotification.setVisibility(View.GONE);
	        	}
        	} else {
        		// Out-of-month cells reset every decoration, because the view may be recycled from
        		// an in-month day that had them.
        		holder.mDayOfMonth.setTextColor(Color.GRAY);
        		holder.mCurrentDay.setVisibility(View.GONE);
        		holder.mDayOfMonth.setBackgroundResource(R.drawable.sf_empty);
        		holder.mNotification.setVisibility(View.GONE);
        	}
        	
       	
        	
        }
        
        // taps set active day and get the events for that day
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only in-month days with non-null mEvents react; the current activity must be an
				// SFCalendarActivity, or the cast throws.
				if(mDayModels[position].mIsCurrentMonth && mDayModels[position].mEvents != null) {
					SFCalendarActivity activity = (SFCalendarActivity)mApplication.getCurrentActivity();
					mApplication.activeDayIndex = mDayModels[position].mDayOfMonth;
					mApplication.activeMonthIndex = mDayModels[position].mMonth;
					mApplication.activeYearIndex = mDayModels[position].mYear;
					// Redrawing through the activity's adapter moves the ring, because getView
					// reads the active indexes that were just written.
					activity.mMonthAdapter.notifyDataSetChanged();
					
					// Update events for day
					if(mDayModels[position].mCalendarEvents != null) {
						// A tap passes true here, while setActiveDay passes false for the same
						// call.
						activity.populateEventList(mDayModels[position].mCalendarEvents, true);
					}
				}
			}
		});


		return convertView;
	}
    
	/**
	 * Selects a day from code, using pos plus offset as the array index; for example, pos 10 with
	 * offset 3 selects entry 13, and the sum must be a valid index. It applies the same checks and
	 * state changes as a tap.
	 */
	public void setActiveDay(int pos, int offset) {
		int myPos = pos + offset;
		if(mDayModels[myPos].mIsCurrentMonth && mDayModels[myPos].mEvents != null) {
			SFCalendarActivity activity = (SFCalendarActivity)mApplication.getCurrentActivity();
			mApplication.activeDayIndex = mDayModels[myPos].mDayOfMonth;
			mApplication.activeMonthIndex = mDayModels[myPos].mMonth;
			mApplication.activeYearIndex = mDayModels[myPos].mYear;
			activity.mMonthAdapter.notifyDataSetChanged();
			
			// Update events for day
			if(mDayModels[myPos].mCalendarEvents != null) {
				activity.populateEventList(mDayModels[myPos].mCalendarEvents, false);
			}
		}
	}

	
	static class ViewHolder {
    	TextView mDayOfMonth;
    	ImageView mNotification;
    	ImageView mCurrentDay;
    }
	
	@Override
	public int getCount() {
		return mDayModels.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int id) {
		return 0;
	}


}
