/*
 * Runs the calendar screen, which shows a month grid of days with events, plus sliding panels for
 * an event list and one event's details, all driven by state shared through the SFApplication
 * singleton. onCreate only sets up the window and the swipe detector. onResume reads the event
 * data, binds every view, builds the current month through loadCalendar and wires the navigation
 * bar and audio controls. So loadCalendar and the panel methods depend on onResume having run
 * first. The month arrows move mCalendar and rebuild the grid. The two open-panel flags decide
 * what the back button closes first.
 */
package com.selriro.sfchurchapp_0874140506816e41.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFEventAdapter;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFMonthAdapter;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.models.SFCalendarEventModel;
import com.selriro.sfchurchapp_0874140506816e41.models.SFMonthModel;

import java.util.Calendar;
import java.util.Locale;

/**
 * Holds no saved state of its own, so each resume rebuilds the screen from the application
 * singleton and SFAppData.
 */
public class SFCalendarActivity extends Activity {

	private GridView mGridviewCalendar;
	private RelativeLayout mEventDetailsContainer;
	public RelativeLayout mEventListContainer;
	private ListView mEventList;
	private ImageView mCloseEventList;
	
	/**
	 * Replaced with a new adapter on each populateEventList call, so references kept elsewhere can
	 * point at an old list.
	 */
	public SFEventAdapter mEventAdapter;

	private Calendar mCalendar;
	private TextView mTextViewMonth;

	/**
	 * Recreated on each loadCalendar, so a month change leaves any earlier adapter reference
	 * stale.
	 */
	public SFMonthAdapter mMonthAdapter;
	private SFMonthModel mMonthModel;

	private SFApplication mApplication;
	private ImageView mNextMonth;
	private ImageView mPrevMonth;

	private SFAppData mAppData;
	/**
	 * Raw event data handed to SFMonthModel for every month that is built. It starts empty and is
	 * reloaded on each resume.
	 */
	private String mEventData;

	private GestureDetector mDetector;
	private OnTouchListener mGestureListener;

	private TextView mEventDetailsTitle;
	private TextView mEventDetailsDescription;
	private TextView mEventDetailsLocation;
	private TextView mEventDetailsDate;
	private ImageView mCloseEventDetails;
	
	/**
	 * These flags mirror the visibility of the two panels and are changed only by the populate and
	 * close methods and onResume. onBackPressed reads them to choose what to close.
	 */
	public boolean mIsEventDetailsOpen;
	public boolean mIsEventListOpen;
	
	private ImageView mPlayButton;
	private SFConfig mConfig;
	private ImageView mRefreshButton;
	private ListView mMainNavList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// set the layout
		setContentView(R.layout.sf_calendar_base);

		// prevent landscape orientation on smartphones
		if (!SFConfig.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mApplication = SFApplication.getInstance();
		mAppData = new SFAppData();

		// set gesture listener for the view
		mDetector = new GestureDetector(this, new SFGestureListener());

		// Wraps the detector so a view can forward its raw touches to the swipe handling.
		mGestureListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mDetector.onTouchEvent(event);
			}
		};

		// Starts as an empty string so the field is not null before onResume loads the real data.
		mEventData = "";
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Log screen name to analytics
		mApplication.logScreen("calendar");

		// set current activity reference in application
		mApplication.setCurrentActivity(this);
		// reset current view tag
		mApplication.currentViewTag = "calendar";

		// A currentCalendarPosition of -2 makes the screen close at once instead of building its
		// views.
		if (mApplication.currentCalendarPosition == -2) {
			finish();
		} else {

			mApplication.currentSectionPosition = mApplication.currentCalendarPosition;
			mConfig = new SFConfig();

			// Re-read on each resume, so data synced while another screen was shown appears here.
			mEventData = mAppData.getEventData();

			// get current calendar instance
			mCalendar = Calendar.getInstance();
			// store calendar instance with application
			mApplication.setCurrentCalendar();

			// get views
			mTextViewMonth = (TextView) findViewById(R.id.textView_month_name);
			mNextMonth = (ImageView) findViewById(R.id.imageView_nextMonth);
			mNextMonth.setOnClickListener(changeMonthListener("nextMonth"));
			mPrevMonth = (ImageView) findViewById(R.id.imageView_prevMonth);
			mPrevMonth.setOnClickListener(changeMonthListener("prevMonth"));
			mGridviewCalendar = (GridView) findViewById(R.id.gridview_calendar);
			mEventListContainer = (RelativeLayout) findViewById(R.id.calendar_events);
			mEventList = (ListView) findViewById(R.id.event_list);
			mCloseEventList = (ImageView) findViewById(R.id.imageView_close_list);
			mCloseEventList.setOnClickListener(closeEventPanel("list"));
			mEventDetailsContainer = (RelativeLayout) findViewById(R.id.event_details);
			mCloseEventDetails = (ImageView) findViewById(R.id.imageView_close_details);
			mCloseEventDetails.setOnClickListener(closeEventPanel("details"));
			mEventDetailsTitle = (TextView) findViewById(R.id.textView_title_details);
			mEventDetailsDate = (TextView) findViewById(R.id.textView_date_details);
			mEventDetailsDescription = (TextView) findViewById(R.id.textView_description_details);
			mEventDetailsLocation = (TextView) findViewById(R.id.textView_location_details);

			// Both panels count as closed after a resume, whatever their last state was.
			mIsEventListOpen = false;
			mIsEventDetailsOpen = false;

			mApplication.activeYearIndex = 0;

			// set the interface
			loadCalendar();
			loadInterface();

			// set active symbol for current day
			mMonthAdapter.setActiveDay(mApplication.currentDayIndex - 1,
					mMonthModel.mPreMonthDays);

			SFSharedUIMethods.setAudioControls();
			mPlayButton = (ImageView) findViewById(R.id.playcontrol_play_button);
			mPlayButton.setOnClickListener(audioControlsListener("playbutton"));

		}
	}

	/**
	 * Rebuilds the header, model and grid adapter from mCalendar and mEventData. The header is the
	 * long month name, two spaces, then the four-digit year.
	 */
	public void loadCalendar() {

		// set date display
		mTextViewMonth.setText(mCalendar.getDisplayName(Calendar.MONTH,
				Calendar.LONG, Locale.getDefault())
				+ "  " + mCalendar.get(Calendar.YEAR));

		// prepare day models for current month
		mMonthModel = new SFMonthModel(mCalendar, mEventData);

		// set adapter for grid view
		mMonthAdapter = new SFMonthAdapter(mMonthModel.mDayModels);
		mGridviewCalendar.setAdapter(mMonthAdapter);
		
		mMonthAdapter.notifyDataSetChanged();
		mGridviewCalendar.invalidate();
		
		// check for min / max calendar months
		checkMinMaxMonth();
	}

	/**
	 * An arrow is hidden only when both month and year equal the application's bound. A matching
	 * month in a different year keeps the arrow visible.
	 */
	private void checkMinMaxMonth() {

		if ((mCalendar.get(Calendar.MONTH) == mApplication.minMonthIndex)
				&& (mCalendar.get(Calendar.YEAR) == mApplication.minYearIndex)) {
			// hide prev
			mPrevMonth.setVisibility(View.GONE);
		} else {
			// Listeners must be set again here, because a click on either arrow removes both of
			// them.
			mPrevMonth.setOnClickListener(changeMonthListener("prevMonth"));
			mPrevMonth.setVisibility(View.VISIBLE);
		}
		if ((mCalendar.get(Calendar.MONTH) == mApplication.maxMonthIndex)
				&& (mCalendar.get(Calendar.YEAR) == mApplication.maxYearIndex)) {
			// hide next
			mNextMonth.setVisibility(View.GONE);
		} else {
			mNextMonth.setOnClickListener(changeMonthListener("nextMonth"));
			mNextMonth.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both arrows lose their listeners and are hidden before the month changes. This stops a fast
	 * second tap from moving twice during the rebuild. loadCalendar then calls checkMinMaxMonth,
	 * which brings them back.
	 */
	private OnClickListener changeMonthListener(final String action) {
		return new OnClickListener() {
			public void onClick(View v) {

				// remove click listeners immediately
				mNextMonth.setOnClickListener(null);
				mPrevMonth.setOnClickListener(null);
				mNextMonth.setVisibility(View.GONE);
				mPrevMonth.setVisibility(View.GONE);

				if (action.equals("nextMonth")) {
					nextMonth();
				}
				if (action.equals("prevMonth")) {
					prevMonth();
				}
			}
		};
	}

	private OnClickListener closeEventPanel(final String action) {
		return new OnClickListener() {
			public void onClick(View v) {
				if (action.equals("list")) {
					closeEventList();
				}
				if (action.equals("details")) {
					closeEventDetails();
				}
			}
		};
	}

	private void nextMonth() {
		// Calendar.add carries across years, so December plus one month becomes January of the
		// next year.
		mCalendar.add(Calendar.MONTH, 1);
		loadCalendar();
	}

	private void prevMonth() {
		mCalendar.add(Calendar.MONTH, -1);
		loadCalendar();
	}

	/**
	 * Fills the details panel from the given event. The date line comes from the application's
	 * active year, month and day indices, not from the event. The event's own mDate text is
	 * appended right after the year.
	 */
	public void populateEventDetails(SFCalendarEventModel eventModel) {
		mEventDetailsTitle.setText(eventModel.mTitle);
		mEventDetailsDescription.setText(eventModel.mDescription);
		final String location = eventModel.mLocation;
		mEventDetailsLocation.setText(location);
		mEventDetailsLocation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					mApplication.logEvent("leave_app", "location");
					Activity currentActivity = mApplication
							.getCurrentActivity();
					// Uri.encode escapes the location for the query, so a space becomes %20. Any
					// exception from starting the intent is only logged.
					Intent mapIntent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?q="
									+ Uri.encode(location)));
					currentActivity.startActivity(mapIntent);
				} catch (Exception e) {
					Log.d("MAP", "Exception: " + e.getLocalizedMessage());
				}
			}
		});

		// Starts from the current time and overwrites year, month and day. Calendar months are
		// zero-based, and the default lenient mode rolls an out-of-range day into the next month.
		Calendar tempCalendar = Calendar.getInstance();
		tempCalendar.set(Calendar.YEAR, mApplication.activeYearIndex);
		tempCalendar.set(Calendar.MONTH, mApplication.activeMonthIndex);
		tempCalendar.set(Calendar.DATE, mApplication.activeDayIndex);

		mEventDetailsDate.setText(tempCalendar.getDisplayName(
				Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault())
				+ ", "
				+ tempCalendar.getDisplayName(Calendar.MONTH, Calendar.SHORT,
						Locale.getDefault())
				+ " "
				+ tempCalendar.get(Calendar.DAY_OF_MONTH)
				+ ", "
				+ tempCalendar.get(Calendar.YEAR) + eventModel.mDate);

		mEventDetailsContainer.setVisibility(View.VISIBLE);

		// A tap anywhere on the panel closes it, the same as the close icon.
		mEventDetailsContainer.setOnClickListener(closeEventPanel("details"));
		mIsEventDetailsOpen = true;
	}

	/**
	 * Opens the list only when the new adapter has at least one event. With an empty array the old
	 * adapter stays on the ListView and the flags do not change. When setVisible is false the list
	 * stays hidden, but mIsEventListOpen is still set, so the next back press goes to
	 * closeEventList.
	 */
	public void populateEventList(SFCalendarEventModel[] eventModels, boolean setVisible) {
		// set adapter for the list
		mEventAdapter = new SFEventAdapter(eventModels);
		if (mEventAdapter != null && mEventAdapter.getCount() > 0) {
			mEventList.setAdapter(mEventAdapter);

			mEventAdapter.notifyDataSetChanged();
			
			if (setVisible)
			{
				mEventListContainer.setVisibility(View.VISIBLE);
			}

			mEventListContainer.setOnClickListener(closeEventPanel("list"));
			mIsEventListOpen = true;
		}
	}

	private void closeEventList() {
		mEventListContainer.setVisibility(View.GONE);
		mIsEventListOpen = false;
	}
	
	/**
	 * Brings the list panel back, so closing details returns to the list beneath it.
	 */
	private void closeEventDetails() {
		mEventListContainer.setVisibility(View.VISIBLE);
		mEventDetailsContainer.setVisibility(View.GONE);
		mIsEventDetailsOpen = false;
	}

	@Override
	public void onBackPressed() {

		// Checks in order: a running full sync blocks leaving the screen, then the nav menu, the
		// details panel and the list panel close one per press. Only after that does the activity
		// finish with a slide-out.
		if (mApplication.isDoingFullSync) {
			SFApplication.makeToast("Please wait for sync to finish");
		} else if (mApplication.isNavOpen) {
			SFSharedUIMethods.closeMenu();
		} else if (mIsEventDetailsOpen) {
			closeEventDetails();
		} else if (mIsEventListOpen) {
			closeEventList();
		} else {
			finish();
			overridePendingTransition(R.anim.sf_activity_slidein_left,
					R.anim.sf_activity_slideout_right);
		}

	}

	/**
	 * "opennav" toggles the menu, and "listennav" closes any open menu before opening the
	 * downloads screen.
	 */
	private OnClickListener navItemListener(final String action) {
		return new OnClickListener() {
			public void onClick(View v) {

				if (action.equals("opennav")) {
					if (!mApplication.isNavOpen) {
						SFSharedUIMethods.openMenu();
					} else {
						SFSharedUIMethods.closeMenu();
					}
				}

				if (action.equals("listennav")) {
					if (mApplication.isNavOpen) {
						SFSharedUIMethods.closeMenu();
					}
					Intent intent = new Intent(
							mApplication.getCurrentActivity(),
							SFDownloadsActivity.class);
					startActivity(intent);
					overridePendingTransition(
							R.anim.sf_activity_slidein_right,
							R.anim.sf_activity_slideout_left);
				}

			}
		};
	}

	private OnClickListener audioControlsListener(final String action) {
		return new OnClickListener() {
			public void onClick(View v) {

				if (action.equals("playbutton")) {
					// Toggles the shared media player and swaps the button icon. The Bible and
					// sermon pause flags are set only for whichever kind is playing, and only
					// Bible audio is logged.
					if (mApplication.getSfMediaPlayer().isPlaying()) {
						mApplication.pauseMediaPlayer(); // pause if playing
						mPlayButton.setImageResource(R.drawable.audio_play);
						if (mApplication.isBiblePlaying) {
							mApplication.isBibleAudioPaused = true;
							mApplication.logEvent("bible_audio", "pause");
						}
						if (mApplication.isSermonPlaying) {
							mApplication.isSermonPaused = true;
						}
					} else {
						mApplication.startMediaPlayer(); // start if paused
						mPlayButton.setImageResource(R.drawable.audio_pause);
						if (mApplication.isBiblePlaying) {
							mApplication.isBibleAudioPaused = false;
							mApplication.logEvent("bible_audio", "play");
						}
						if (mApplication.isSermonPlaying) {
							mApplication.isSermonPaused = false;
						}

					}
				}
			}
		};
	}

	private void loadInterface() {

		SFConfig config = new SFConfig();
		LinearLayout titleBarLayout = (LinearLayout) findViewById(R.id.navMenuContainer);
		// The configured colour is stored without '#'. Color.parseColor throws
		// IllegalArgumentException if the result is not a valid colour.
		titleBarLayout.setBackgroundColor(Color.parseColor("#"
				+ config.mNavColor));
		TextView titleBarView = (TextView) findViewById(R.id.navMenuTitle);
		titleBarView.setText(config.mAppTitle);
		ImageButton openNav = (ImageButton) findViewById(R.id.openMenuImageButton);
		openNav.setOnClickListener(navItemListener("opennav"));
		ImageButton listenNav = (ImageButton) findViewById(R.id.openListenImageButton);
		listenNav.setOnClickListener(navItemListener("listennav"));

		mMainNavList = (ListView) findViewById(R.id.mainNavListView);
		SFNavMenuAdapter navMenuAdapter = SFApplication.getInstance()
				.getSfNavMenuAdapter();
		// The tap handler comes from the shared nav adapter, bound to this activity.
		mMainNavList.setOnItemClickListener(navMenuAdapter.handleTap(this));
		mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());
		// set menu icon
		layoutSetup();

		mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
		// MULTIPLY tints the refresh icon with the text colour chosen for the nav colour.
		int iconColor = Color.parseColor("#"
				+ mConfig.customFontColorForNavColor());
		mRefreshButton.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);

		// set long click and tap actions for refresh button
		mRefreshButton.setOnTouchListener(new OnTouchListener() {
			// Time of the last ACTION_DOWN, used to measure how long the press lasted.
			long then = 0;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					then = System.currentTimeMillis();
					// Returning true on the down event is what makes the view deliver the matching
					// ACTION_UP.
					return true;
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// A press held longer than 5000 ms, for example 6000 ms, runs fullrefresh. A
					// 300 ms tap runs refresh.
					if (System.currentTimeMillis() - then > 5000) // 5000ms = 5secs
					{
						// if we get here, then long press was successful
						SFSharedUIMethods.fullrefresh();
					} else {
						// if we get here, then a simple quick tap was completed
						SFSharedUIMethods.refresh();
					}
				}
				// Up and all other events return false, so they are not reported as consumed.
				return false;
			}
		});

		// if sync is running when activity loads, animate button
		if (mApplication.isSyncing) {
			SFSharedUIMethods.animateRefresh();
		}
	}

	private void layoutSetup() {

		// set icon
		((ImageButton) findViewById(R.id.openMenuImageButton))
				.setBackgroundResource(R.drawable.openmenu);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Feeds every unhandled touch to the swipe detector before the default handling.
		mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		clearCache();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		clearCache();
	}

	public void clearCache() {
	}

	/**
	 * Returning true during a full sync consumes every touch before any view sees it. Otherwise
	 * touches are dispatched normally, but the method returns false whatever super returned.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {

		// swallow touch events while a full sync is running
		if (mApplication.isDoingFullSync) {
			return true;
		} else {
			super.dispatchTouchEvent(e);
			return false;
		}

	}
}
