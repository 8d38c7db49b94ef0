/*
 * Static helpers that drive the shared chrome of every screen. Each one works on the activity
 * returned by mApplication.getCurrentActivity() and reads or writes flags kept on the application
 * singleton, such as isNavOpen, currentViewTag, the per-section positions, the audio flags and the
 * sync flags. Navigation closes the slide menu, copies currentSectionPosition into the target
 * section's field and starts the next activity with a slide transition. The audio footer is sized
 * and filled from the playing sermon or Bible chapter, and a self-reposting 500 ms runnable keeps
 * its elapsed time current. Refresh runs SFBackgroundSync on a new thread while a spinner
 * animates, and a full refresh first wipes stored data behind a modal overlay.
 */
package com.selriro.sfchurchapp_0874140506816e41.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.SFMainActivity;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFBackgroundSync;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

public class SFSharedUIMethods {

	/**
	 * Captured once, when the class is first loaded, and never re-read, so every method below
	 * works on that single instance.
	 */
	static SFApplication mApplication = SFApplication.getInstance();
	
	/*****
	 * Launch Map
	 * 
	 */		
	public static void launchMap(int position) {
		
		SFAppData app_data = new SFAppData();
		Activity activity = mApplication.getCurrentActivity();				
		
		// log event
		SFUtil.logSiteEvent("Launch map");				

		String[] meta_fields = { "address", "city", "state" };
		// getMetaData looks up the three fields for the given position; a null result skips
		// everything after the log call.
		HashMap<String,String> meta = app_data.getMetaData(position, meta_fields);
		
		if(meta != null)
		{
			String address = meta.get("address");
			String city = meta.get("city");
			String state = meta.get("state");
								
			// If encoding throws, the catch only logs, so the unencoded values are used to build
			// the query.
			try {
				
				address =  URLEncoder.encode(address, "UTF-8");
				city =  URLEncoder.encode(city , "UTF-8");
				state =  URLEncoder.encode(state, "UTF-8");
				
			} catch (Exception e) {
				
				Log.d("Activity","URL encoder caught: " + e.getLocalizedMessage());
			}				
				
			// Empty parts are left out. For example, address "a b", city "c" and state "d" encode
			// to "a+b", "c" and "d", giving the query "a+b,+c+d". With only city and state, the
			// query is "c+d".
			String uri = "http://maps.google.com/maps?q=";

			if(address.length() > 0) uri = uri + address + ",+";
			if(city.length() > 0) uri = uri + city + "+";
			if(state.length() > 0) uri = uri + state;
				
			try {
				
				// The leave_app event is logged before the launch is tried. A failure to start the
				// view intent, such as no app handling it, is caught and only logged.
				mApplication.logEvent("leave_app", "location");
					
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				activity.startActivity(i);
				
			} catch (Exception e) {			
					
				Log.d("MAP","Exception: " + e.getLocalizedMessage());
			}						
		}			
	}

	/*****
	 * Launch Donate
	 * 
	 * Opens the donation link for the given position.
	 * 
	 */											
	public static void launchDonate(int position) {
		
		SFAppData app_data = new SFAppData();
		Activity activity = mApplication.getCurrentActivity();				
		
		// log event
		SFUtil.logSiteEvent("Launch donate");

		// The link is handed over through mApplication.currentLink; the intent itself carries no
		// extras. A null link means nothing is started.
		mApplication.currentLink = app_data.getLinkURL(position);

		if(mApplication.currentLink != null) 
		{
			// The menu is slid shut on the current activity before leaving it, so isNavOpen is
			// false when the next screen reads it.
			closeMenu();
			
			Intent myIntent = new Intent(activity, SFMessageActivity.class);

			activity.startActivity(myIntent);
			activity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);			
		}
	}
	
	/*****
	 * Launch Donate
	 * 
	 * Opens the given donation link.
	 * 
	 */											
	public static void launchDonate(String link) {
		
		// Same flow as the position overload, but takes the link directly instead of looking it
		// up. A null link leaves currentLink null and starts nothing.
		Activity activity = mApplication.getCurrentActivity();				
		
		// log event
		SFUtil.logSiteEvent("Launch donate");

		mApplication.currentLink = link;

		if(mApplication.currentLink != null) 
		{
			closeMenu();
			
			Intent myIntent = new Intent(activity, SFMessageActivity.class);

			activity.startActivity(myIntent);
			activity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);			
		}
	}	
			
	/*****
	 * swapToViewWithTag 
	 * 
	 * takes a string and opens the corresponding navigation intent.
	 * 
	 */										
	public static void swapToViewWithTag(String tag, int position) {

		Activity activity = mApplication.getCurrentActivity();
		
		// log event
		SFUtil.logSiteEvent(tag);
		
		// tag must be non-null. Most branches copy currentSectionPosition into their own section
		// field before starting the activity; postdetail, sermondetail and downloads change no
		// position. A tag that matches no branch only logs the event.
		if(tag.equals("newsletter") || tag.equals("posts")) {
							
			closeMenu();
			
			mApplication.currentPostPosition = mApplication.currentSectionPosition;
			
			Intent myIntent = new Intent(activity, SFBlogBaseActivity.class);
						
			// CLEAR_TOP is set only when leaving the main view. If the target activity is already
			// in the task, the activities above it are finished instead of a new copy being
			// stacked.
			if(mApplication.currentViewTag.equals("main"))
			{
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			}				

	        activity.startActivity(myIntent);
	        activity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);						    	   			    	   			    	   			
		
		} else if(tag.equals("sermons")) {
			
			closeMenu();
			
			mApplication.currentPlaylistPosition = mApplication.currentSectionPosition;
			
			Intent myIntent = new Intent(activity, SFPlaylistBaseActivity.class);
			
			if(mApplication.currentViewTag.equals("main"))
			{
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			}				

	        activity.startActivity(myIntent);
	        activity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
									
		} else if(tag.equals("contact")) {

			closeMenu();
			
			mApplication.currentConnectPosition = mApplication.currentSectionPosition;
			
			Intent myIntent = new Intent(activity, SFContactActivity.class);
			
			if(mApplication.currentViewTag.equals("main"))
			{
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			}				

	        activity.startActivity(myIntent);
	        activity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);						    	   			    	   			    	   			
			
		} else if(tag.equals("postdetail")) {

			closeMenu();
			
			Intent myIntent = new Intent(activity, SFBlogActivity.class);

			if(mApplication.currentViewTag.equals("main"))
			{
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			}				
			
	        activity.startActivity(myIntent);
	        activity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);						    	   			    	   			    	   			

		} else if(tag.equals("sermondetail")) {
				
			closeMenu();
	
			Intent myIntent = new Intent(activity, SFPlaylistActivity.class);
			
			if(mApplication.currentViewTag.equals("main"))
			{
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			}				
			
	        activity.startActivity(myIntent);
	        activity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);							    	   			    	   			    	   			
	
		} else if(tag.equals("downloads")) {
			
			closeMenu();

			Intent myIntent = new Intent(activity, SFDownloadsActivity.class);
			
			if(mApplication.currentViewTag.equals("main"))
			{
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			}				
			
	        activity.startActivity(myIntent);
	        activity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);							    	   			    	   			    	   			

		} else if(tag.equals("inbox")) {

			closeMenu();
			
			mApplication.currentInboxPosition = mApplication.currentSectionPosition;
	
			Intent myIntent = new Intent(activity, SFInboxActivity.class);
			
			if(mApplication.currentViewTag.equals("main"))
			{
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			}				
			
	        activity.startActivity(myIntent);
	        activity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);														    	   			    	   			    	   			
	
		} else if(tag.equals("more")) {

			closeMenu();
			
			mApplication.currentMorePosition = mApplication.currentSectionPosition;
	
			Intent myIntent = new Intent(activity, SFMoreActivity.class);
			
			if(mApplication.currentViewTag.equals("main"))
			{
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			}				
			
	        activity.startActivity(myIntent);
	        activity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);																	    	   			    	   			    	   			
			
		} else if(tag.equals("bible")) {
		
			closeMenu();
			
			mApplication.currentBiblePosition = mApplication.currentSectionPosition;
			
			Intent myIntent = new Intent(activity, SFBibleActivity.class);
			
			if(mApplication.currentViewTag.equals("main"))
			{
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			}									

	        activity.startActivity(myIntent);
	        activity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
			   			    	   			    	   			    	   			
		} else if(tag.equals("calendar")) {
			
			closeMenu();
			
			mApplication.currentCalendarPosition = mApplication.currentSectionPosition;
			
			Intent myIntent = new Intent(activity, SFCalendarActivity.class);
			
			if(mApplication.currentViewTag.equals("main"))
			{
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			}									

	        activity.startActivity(myIntent);
	        activity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
			
		} else if(tag.equals("stream")) {
		
			closeMenu();
			
			mApplication.currentVideoStreamPosition = mApplication.currentSectionPosition;
			
			Intent myIntent = new Intent(activity, SFVideoStreamActivity.class);
			
			if(mApplication.currentViewTag.equals("main"))
			{
				myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);				
			}									

	        activity.startActivity(myIntent);
	        activity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);						
		}					
	}

	public static void restartApp() {
		
		// Every section position that swapToViewWithTag writes is reset to the same -2 value, so
		// the next section visit starts from that value rather than from a stale position.
		mApplication.currentConnectPosition = -2;
		mApplication.currentBiblePosition = -2;
		mApplication.currentPostPosition = -2;
		mApplication.currentInboxPosition = -2;
		mApplication.currentMorePosition = -2;
		mApplication.currentPlaylistPosition = -2;
		mApplication.currentCalendarPosition = -2;
		mApplication.currentVideoStreamPosition = -2;
		
		mApplication.nullifyNavMenuAdapter();
		
		// Set before SFMainActivity is started, so the flag is already true when that activity
		// comes up.
		mApplication.isAppRestarting = true;
		
		Activity activity = mApplication.getCurrentActivity();
		
		Intent myIntent = new Intent(activity, SFMainActivity.class);

        activity.startActivity(myIntent);
        // Uses slide-out-right instead of the slide-out-left used by forward navigation.
        activity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_right);		
	}

	/*****
	 * openMenu 
	 * 
	 * opens navigation panel by animating the top container view 
	 * 
	 * to the dimen defined in left_open_position
	 * 
	 */												
	public static void openMenu() {
		
		Activity activity = mApplication.getCurrentActivity();
		
		// The guard makes repeated calls no-ops. isNavOpen is set as soon as the animation starts,
		// not when it ends.
		if(!mApplication.isNavOpen)
		{						
			// Both the content container and the audio footer are moved to left_open_position over
			// 250 ms, so the footer slides together with the page.
			ObjectAnimator oa = ObjectAnimator.ofFloat(activity.findViewById(R.id.slide_right), "TranslationX", mApplication.getResources().getDimension(R.dimen.left_open_position));
		    oa.setInterpolator(new AccelerateDecelerateInterpolator());
		    oa.setDuration(250);
		    oa.start();
		    
		    // The downloads and Bible views skip the footer animation; closeMenu applies the same
		    // exclusion, so the footer stays put on those screens.
		    if(!mApplication.currentViewTag.equals("downloads") && !mApplication.currentViewTag.equals("bible"))
		    {
				oa = ObjectAnimator.ofFloat(activity.findViewById(R.id.audio_control_footer), "TranslationX", mApplication.getResources().getDimension(R.dimen.left_open_position));
			    oa.setInterpolator(new AccelerateDecelerateInterpolator());
			    oa.setDuration(250);
			    oa.start();			    	
		    }		    
			
			mApplication.isNavOpen = true;						
		}
	}	

	/*****
	 * closeMenu 
	 * 
	 * closes navigation panel by animating the top container view 
	 * 
	 * back to position 0
	 * 
	 */	
	public static void closeMenu() {
		
		Activity activity = mApplication.getCurrentActivity();
		
		if(mApplication.isNavOpen)
		{						
			// No interpolator is set here, so the animator's default is used. The container
			// returns to a translation of 0.
			ObjectAnimator oa = ObjectAnimator.ofFloat(activity.findViewById(R.id.slide_right), "TranslationX", 0.f);
		    oa.setDuration(250);
		    oa.start();
		    
		    if(!mApplication.currentViewTag.equals("downloads") && !mApplication.currentViewTag.equals("bible"))
		    {
				oa = ObjectAnimator.ofFloat(activity.findViewById(R.id.audio_control_footer), "TranslationX", 0.f);
			    oa.setDuration(250);
			    oa.start();	
		    }
				
			mApplication.isNavOpen = false;					
		}		
	}

	public static void setBaseView(Activity activity, int layout_type) {
		
		// Values 0, 1 and 2 pick the gamut, nook and reveal layouts and log which one was chosen.
		// Any other value leaves the content view unset, so the view lookups the other helpers do
		// will find nothing.
		if(layout_type == 0)
		{	
			// log event
			mApplication.logEvent("layout", "gamut");	
			
			activity.setContentView(R.layout.sf_gamut_base);

		} else if(layout_type == 1) {
	
			// log event
			mApplication.logEvent("layout", "nook");
			
			activity.setContentView(R.layout.sf_nook_base);
		
		} else if(layout_type == 2) {
			
			// log event
			mApplication.logEvent("layout", "reveal");
			
			activity.setContentView(R.layout.sf_reveal_base);
		}				
	}
	

	/*****
	 * setAudioControls 
	 * 
	 * determines audio type (sermon or bible) and which state the audio is in
	 * 
	 * and sets action for displaying the appropriate footer
	 * 
	 */							
	public static void setAudioControls() {
		
		Activity activity = mApplication.getCurrentActivity();		
		
		// The dimension is truncated to whole pixels for the layout height.
		int action_height = (int) mApplication.getResources().getDimension(R.dimen.sf_audio_footer_height);
		
		RelativeLayout audio_controls = (RelativeLayout) activity.findViewById(R.id.audio_control_footer);
		
		// Sermon playback is checked first, so if both flags are set the sermon footer wins.
		if(mApplication.isSermonPlaying) 
		{				
	    	// set Sermon controls
	    	setFooterAudioControlsSermon();

	    	// open controls
	    	ViewGroup.LayoutParams params = audio_controls.getLayoutParams();	  
			params.height = action_height;						    	
	    	audio_controls.setLayoutParams(params);
	    	
	    	mApplication.isMediaControlsFooterOpen = true;			    	
		
		} else if(mApplication.isBiblePlaying)
		{
	    	// set Bible controls
	    	setFooterAudioControlsBible();

	    	// open controls
	    	ViewGroup.LayoutParams params = audio_controls.getLayoutParams();	  
			params.height = action_height;						    	
	    	audio_controls.setLayoutParams(params);
	    	
	    	mApplication.isMediaControlsFooterOpen = true;	    	
			    				
		} else {
			
			// close controls
			if(mApplication.isMediaControlsFooterOpen) {					// close if open
						
		    	ViewGroup.LayoutParams params = audio_controls.getLayoutParams();	  
				params.height = 0;						    	
		    	audio_controls.setLayoutParams(params);

		    	mApplication.isMediaControlsFooterOpen = false;					
			}
		}
		
		// The listener is reattached on every call, replacing the previous one. A tap on the
		// footer opens the downloads view.
		audio_controls.setOnClickListener(switchToDownloadsListener());		
	}
	
	private static View.OnClickListener switchToDownloadsListener() {
		
		return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	
            	swapToViewWithTag("downloads", -1);
            }
        };		
	}
	
	public static void setFooterAudioControlsBible() {
		
		Activity activity = mApplication.getCurrentActivity();
		
        ImageView play_button = (ImageView) activity.findViewById(R.id.playcontrol_play_button);
        TextView title_text = (TextView) activity.findViewById(R.id.playcontrol_title_textView);
        TextView content_text = (TextView) activity.findViewById(R.id.playcontrol_content_textView);		        
        TextView elapse_text = (TextView) activity.findViewById(R.id.elapse_textView);
        
        // A running chapter shows the pause icon and starts the elapse loop unless a tick is
        // already pending. Paused audio shows the play icon and does not start the loop.
        if(mApplication.isBibleAudioPaused) {
        	
        	play_button.setImageResource(R.drawable.audio_play);        	
        } else {
        	
        	play_button.setImageResource(R.drawable.audio_pause);
        	
        	if(!mApplication.isElapseTimerRunning)
        	{
        		startElapseTimer();
        	}        	        	        	
        }
        
        // The chapter index is zero-based, so chapterIndex 2 of a book whose full name is
        // "Genesis" shows "Genesis 3".
        title_text.setText(mApplication.getCurrentBook().mFullname + " " + (mApplication.chapterIndex + 1));
        // The second line is hidden, and the 6 dp top padding takes the place of that line's
        // offset for the single title.
        title_text.setPadding(0, mApplication.getDP(6), 0, 0);
        content_text.setVisibility(View.GONE);

		// getCurrentPosition is in milliseconds, so 125400 becomes 125 seconds before formatting.
		elapse_text.setText(mApplication.secondsToElapseString(mApplication.getSfMediaPlayer().getCurrentPosition() / 1000));						
	}

	public static void setFooterAudioControlsSermon() {
		
		// The downloads and Bible views are skipped entirely, which matches the views where the
		// menu helpers leave the footer alone.
		if(!mApplication.currentViewTag.equals("downloads") && !mApplication.currentViewTag.equals("bible"))
		{
			Activity activity = mApplication.getCurrentActivity();		
			
	        ImageView play_button = (ImageView) activity.findViewById(R.id.playcontrol_play_button);
	        TextView title_text = (TextView) activity.findViewById(R.id.playcontrol_title_textView);
	        TextView content_text = (TextView) activity.findViewById(R.id.playcontrol_content_textView);		        
	        TextView elapse_text = (TextView) activity.findViewById(R.id.elapse_textView);
	        
	        // The pause icon shows only while a sermon is playing and not paused; every other
	        // state shows the play icon.
	        if(mApplication.isSermonPlaying && !mApplication.isSermonPaused) {
	        	
	        	play_button.setImageResource(R.drawable.audio_pause);        	
	        	        	        	
	        	if(!mApplication.isElapseTimerRunning)
	        	{
	        		startElapseTimer();
	        	}        	        	        	
	        } else {
	        	
	        	play_button.setImageResource(R.drawable.audio_play);
	        }	
	        
			try {
				// The title is URL-decoded, so "+" and percent escapes become plain text. UTF-8 is
				// always supported, so the catch is not reached for an unknown charset.
				title_text.setText(URLDecoder.decode(mApplication.getNowPlayingSermon().mTitle, "UTF-8"));
				content_text.setText("Series: " + SFUtil.stripHtml(mApplication.getNowPlayingSermon().mSeriesTitle));		
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			             	        	        	        	
	        title_text.setPadding(0, 0, 0, 0);
	        content_text.setVisibility(View.VISIBLE);	
			
			elapse_text.setText(mApplication.secondsToElapseString(mApplication.getSfMediaPlayer().getCurrentPosition() / 1000));			
		}		
	}	
			
	public static Runnable mUpdateElapse = new Runnable() {

		@Override
		public void run() {

			// The flag is cleared first so that the startElapseTimer call below can post the next
			// tick.
			mApplication.isElapseTimerRunning = false;
			int timeElapsed = mApplication.getSfMediaPlayer().getCurrentPosition();
			int elapseSeconds = timeElapsed / 1000;
			
			// On the Bible and main views nothing is updated or reposted, so the loop stops there
			// until a footer setter or startElapseTimer starts it again.
			if(!mApplication.currentViewTag.equals("bible") && !mApplication.currentViewTag.equals("main"))
			{
	        	Activity activity = mApplication.getCurrentActivity();		
			    TextView elapse_text = (TextView) activity.findViewById(R.id.elapse_textView);
			    elapse_text.setText(mApplication.secondsToElapseString(elapseSeconds));			    																							
	    		
	    		if(mApplication.isSermonPlaying)
	    		{
					// save playback progress
		    		mApplication.getNowPlayingSermon().saveAudioPlayProgress(elapseSeconds);	    							    			    		
	    		}
	    		
	    		startElapseTimer();
			}

			// The downloads view also passes the check above, so it gets both the text update and
			// the repost. The seek bar is set in seconds, so its range must be in seconds too.
			if(mApplication.currentViewTag.equals("downloads"))
			{
	        	Activity activity = mApplication.getCurrentActivity();		
				
				// set seek bar
	    		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
	    		seekBar.setProgress(elapseSeconds);										
			}

		}
	};
	
	private Handler mHandler = new Handler();	
	/**
	 * Posts one tick 500 ms ahead, and only while the player is playing and no tick is pending; a
	 * paused or stopped player ends the loop on its own. isElapseTimerRunning marks the pending
	 * tick, so a second loop is not stacked.
	 */
	public static void startElapseTimer() {
		
		if(mApplication.getSfMediaPlayer().isPlaying() && !mApplication.isElapseTimerRunning)
		{
			mApplication.isElapseTimerRunning = true;
			// A new Handler binds to the calling thread's Looper, so this must run on a thread
			// with a Looper, normally the main thread, and mUpdateElapse runs there as well.
			new Handler().postDelayed(mUpdateElapse, 500);
		}				
	}
			
	/*****
	 * Refresh and Full-refresh 
	 * 
	 * Code to perform and display notifications of syncing.
	 * 
	 */		
	public static void fullrefresh() {
		
		mApplication.logEvent("app_action", "full_sync");
		
		// The guard stops a second full sync while one is marked as running. The flag is not
		// cleared in this method.
		if(!mApplication.isDoingFullSync)
		{
			mApplication.isDoingFullSync = true;			
			
			syncingOverlay();
			
			SFAppData app_data = new SFAppData();
			SFConfig config = new SFConfig();
			
			// Stored data is wiped in this order: database rows, the custom asset files, the nav
			// menu adapter, then the saved sync time, which is set to 0.
			app_data.deleteAllDatabaseData();
										
			mApplication.deleteFilesFromDir(new File(config.mCustomAssetPath));
			
			mApplication.nullifyNavMenuAdapter();
			
			SFAppData.saveSyncTime(0);
			
			// isSyncing is forced to false so that refresh starts a new sync even if one is still
			// marked as running. Because isDoingFullSync is already true, refresh skips the
			// manual_sync log.
			mApplication.isSyncing = false;

			refresh();
		}							
	}

	public static void syncingOverlay() {
		
		Dialog dialog = mApplication.getSfDialog();
		
		// The title feature has to be requested before setContentView adds content, so this order
		// must stay.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);			
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));					
		dialog.setContentView(R.layout.sf_sync_notification);
		
		// Only touches outside the dialog are ignored. The dialog stays up until
		// dismissSyncingOverlay is called.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();		
	}	

	public static void dismissSyncingOverlay() {
		
		Dialog dialog = mApplication.getSfDialog();				
		dialog.dismiss();
		
		// The dialog is released after dismissal, so the next getSfDialog call works on whatever
		// dialog the application supplies then.
		mApplication.releaseSfDialog();
	}	

	public static void refresh() {
		
		if(!mApplication.isDoingFullSync)
		{
			// log event
			mApplication.logEvent("app_action", "manual_sync");			
		}
		
		// isSyncing stops a second sync thread from starting. It is not reset in this method.
		if(!mApplication.isSyncing)
		{
			mApplication.isSyncing = true;
			
			// The sync runs on a plain background thread so the caller's thread is not blocked,
			// while the spinner starts on the calling thread.
			Thread t = new Thread(new Runnable() {			
				@Override
				public void run() {
					
					SFBackgroundSync sync = new SFBackgroundSync(mApplication);
					sync.doSync();			
				}
			});
			
			t.start();

			animateRefresh();
		}					
	}

	public static void animateRefresh() {
		
    	Activity activity = mApplication.getCurrentActivity();		
		ImageView imageView = (ImageView) activity.findViewById(R.id.refreshArrows);
		
		// Not every layout has the refresh arrows, so a missing view simply skips the spin.
		if(imageView != null) {
		
			Animation animationSyncing = AnimationUtils.loadAnimation(
			          mApplication, R.anim.sf_clockwise_spin);
			
			imageView.startAnimation(animationSyncing);
		}		
	}

	public static void stopAnimateRefresh() {
		
    	Activity activity = mApplication.getCurrentActivity();		
		ImageView imageView = (ImageView) activity.findViewById(R.id.refreshArrows);
		
		// Clearing the animation stops the spin started by animateRefresh; if the view is absent,
		// nothing happens.
		if(imageView != null) {
				
			imageView.clearAnimation();			
		}		
	}	
	
	/*****
	 * Low-level subroutines  
	 * Code that is called by large generalized processes above
	 */		
	public static void notificationOverlay(String message, final String link) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(mApplication.getCurrentActivity());
		
		// link must be non-null. An empty link shows only a close button; any other link adds a
		// button that opens a browser.
		if(link.equals(""))
		{
		    builder.setMessage(message);
		    builder.setPositiveButton(mApplication.getString(R.string.alert_close), null);
	        	       	        
		    builder.show();
		    	
		} else {
		    
			builder.setMessage(message);
			builder.setNegativeButton(mApplication.getString(R.string.alert_close), null);
			builder.setPositiveButton(mApplication.getString(R.string.alert_go), new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int id) {
			    	  
			    	  	try {
							
			    	  		String final_link = link;
			    	  		
			    	  		if(link.indexOf("http") != 0)
			    	  		{
			    	  			final_link = "http://" + final_link;
			    	  		}
							
							Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(final_link));
							mApplication.getCurrentActivity().startActivity(browser);
							
						} catch (Exception e) {
							
							Log.d("URI","Exception: " + e.getLocalizedMessage());
						}			        		      
			      }
			  });		
			
		    builder.show();
		}					
	}
	
}
