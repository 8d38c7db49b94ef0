/*
 * Shows the inbox as a grid of items loaded from SFInboxItemModel.getAll(). A tap on an item opens
 * a notification overlay, a post detail or a sermon detail, depending on the item's object type.
 * onResume rebuilds the whole screen each time it runs: it sets the layout, rebuilds the item
 * array and adapter, then wires the title bar, nav menu, refresh button and play control. Much of
 * the state lives on the shared SFApplication instance, which this activity both reads and writes,
 * such as the nav-open flag, sync flags, current positions and the media player. Touches are
 * swallowed while a full sync runs, and a back press closes an open nav menu before it closes the
 * screen.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFInboxAdapter;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.models.SFInboxItemModel;
import com.selriro.sfchurchapp_0874140506816e41.models.SFPostModel;
import com.selriro.sfchurchapp_0874140506816e41.models.SFSermonSeriesModel;

import java.util.ArrayList;
import java.util.HashMap;

public class SFInboxActivity extends Activity {

	private SFApplication mApplication;
	private SFConfig mConfig;

	private ListAdapter mAdapter;
    /**
     * Raw list from SFInboxItemModel.getAll(); each element is cast to a HashMap and wrapped as
     * one model in mItems.
     */
    private ArrayList inboxItemsData;
    /**
     * Holds the items in the same order the grid adapter was built from, so a grid click position
     * indexes straight into this array.
     */
    private SFInboxItemModel[] mItems;
    private GridView mGridView;

	/**
	 * Put on the grid, this listener only forwards events to mDetector, so swipes over the grid
	 * reach the same gesture detector that onTouchEvent feeds.
	 */
	private View.OnTouchListener mGestureListener;
	private GestureDetector mDetector;
	private ListView mMainNavList;
	private ImageView mRefreshButton;
	private ImageView mPlayButton;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState); 
		// This request must come before any content view is set, which holds because
		// setContentView is only called later in onResume; phones are locked to portrait, while
		// tablets may rotate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(!SFConfig.isTablet()){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	    mApplication = SFApplication.getInstance();
	    mDetector = new GestureDetector(this, new SFGestureListener());
        mGestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	return mDetector.onTouchEvent(event);
            }
        };

        SFUtil.logSiteEvent("Opened Inbox");
	    
	}

	@Override
	protected void onResume(){
		super.onResume();
		mApplication.logScreen("inbox");
    	mApplication.setCurrentActivity(this);
    	mApplication.currentViewTag = "inbox";
   	 
    	// A stored inbox position of -2 closes this screen at once without building it; any other
    	// value becomes the current section position.
    	if(mApplication.currentInboxPosition==-2)
    	{
    		finish();
    	}
    	else
    	{
    		mApplication.currentSectionPosition = mApplication.currentInboxPosition;
    		
    		// mConfig has to be assigned before loadInterface runs, because loadInterface reads it
    		// for the refresh icon colour.
    		mConfig = new SFConfig();
    		// Setting the layout on every resume replaces all views, so every findViewById and
    		// listener below is redone each time the screen comes back.
    		setContentView(R.layout.sf_inbox_base);  		
    		mGridView = (GridView) findViewById(R.id.slide_right);
    		
    		inboxItemsData = SFInboxItemModel.getAll();
    		// For example, three maps from getAll() give an array of length 3, filled at indices 0
    		// to 2.
    		mItems = new SFInboxItemModel[inboxItemsData.size()];
    		
    		for(int c=0; c < mItems.length; c++){
    			mItems[c] = new SFInboxItemModel((HashMap)inboxItemsData.get(c));
    		}
    		
    		mAdapter = new SFInboxAdapter(mItems);
    		mGridView.setAdapter(mAdapter);
    		
    		loadInterface();
    		mGridView.setOnTouchListener(mGestureListener);
    		
    		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view, int position,
    					long id) 
    			{
    				// Object types other than simple, post and sermon match no branch, so the tap
    				// does nothing.
    				SFInboxItemModel item = mItems[position];
    				
    				
    				if(item.mObjectType.equals("simple"))
    				{
    					SFSharedUIMethods.notificationOverlay(item.mContent, item.mPayload);
    				}
    				else if (item.mObjectType.equals("post")) {
						openPost(item.mExternalId);
					}
    				else if (item.mObjectType.equals("sermon")) {
						openSermon(item.mExternalId);
					}
    				
    	    	} 	
    		});

    		SFSharedUIMethods.setAudioControls();
    		
    		mPlayButton = (ImageView) findViewById(R.id.playcontrol_play_button);
    		// The listener toggles playback and swaps this button's icon to match.
    		mPlayButton.setOnClickListener(audioControlsListener("playbutton"));
    	}
	}
	
	/**
	 * Any exception from parsing or starting the view intent, such as no app being able to open
	 * the link, is logged under the tag URI and the screen stays put.
	 */
	public void openLink(String link) {
		try {
		    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		    startActivity(browser);
		    } catch(Exception e) {
			Log.d("URI", "Exception: "+e.getLocalizedMessage());	
		}
		
	}

	public void openPost(String externalId) 
	{
		SFAppData appData = new SFAppData();
		// A section id of -1 means no post section matched the external id, and the user only sees
		// the no-content alert.
		int sectionId = appData.getPostSectionIdByExternalId(AiSTr.denullifyInt(externalId));
		if(sectionId != -1)
		{
			SFPostModel post = new SFPostModel(sectionId);
		
			mApplication.setSfCurrentPost(post);
	  	
			// The post is stored on the application before the parent position is looked up; if
			// that position is -1, the post stays set but no view swap happens.
			mApplication.currentPostPosition = appData.getParentPositionForPostSectionId(sectionId);

			if(mApplication.currentPostPosition != -1)
			{
				SFSharedUIMethods.swapToViewWithTag("postdetail", mApplication.currentPostPosition);
			}
		}
		else
		{
			SFSharedUIMethods.notificationOverlay(mApplication.getString(R.string.alert_no_content), "");
		}
	}	

	/**
	 * Works like openPost, but looks up the playlist that holds the sermon and swaps to the sermon
	 * detail view at that playlist's parent position.
	 */
	public void openSermon(String externalId) 
	{
		SFAppData appData = new SFAppData();
		int sectionId = appData.getPlaylistSectionIdBySermonExternalId(AiSTr.denullifyInt(externalId));
		if(sectionId != -1)
		{
			SFSermonSeriesModel playlist = new SFSermonSeriesModel(sectionId);
		
			mApplication.setSfCurrentPlaylist(playlist);
	  	
			mApplication.currentPlaylistPosition = appData.getParentPositionForPlaylistSectionId(sectionId);

			if(mApplication.currentPlaylistPosition != -1)
			{
			SFSharedUIMethods.swapToViewWithTag("sermondetail", mApplication.currentPlaylistPosition);
			}
		}
		else
		{
			SFSharedUIMethods.notificationOverlay(mApplication.getString(R.string.alert_no_content), "");
		}
	}	

	
	@Override
	public void onBackPressed(){
		// The checks run in order: during a full sync, back only shows a wait toast; otherwise an
		// open nav menu is closed; only when neither applies does the activity finish with a slide
		// to the right.
		if(mApplication.isDoingFullSync)
		{
			SFApplication.makeToast(mApplication.getString(R.string.alert_wait_for_download));
		}
		else if (mApplication.isNavOpen==true){
			SFSharedUIMethods.closeMenu();
		}
		else {
			finish();
			overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
		}

	}
		
	/**
	 * Builds a click listener keyed by an action string: opennav toggles the nav menu by the
	 * isNavOpen flag, listennav closes an open menu and then starts the downloads screen, and any
	 * other string does nothing.
	 */
	private View.OnClickListener navItemListener(final String action){
		
		View.OnClickListener listener = new View.OnClickListener(){

			public void onClick(View v) {
				if(action.equals("opennav")){
					if(mApplication.isNavOpen!=true){
						SFSharedUIMethods.openMenu();
					}
					else{
						SFSharedUIMethods.closeMenu();
					}
			    }
				
				if(action.equals("listennav")){
					if(mApplication.isNavOpen==true){
						SFSharedUIMethods.closeMenu();
					}

					Intent intent = new Intent(mApplication.getCurrentActivity(),SFDownloadsActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
			    }
				
			}
			
		};
		return listener;
	}

	
	private View.OnClickListener audioControlsListener(final String action) {
		
		View.OnClickListener listener = new View.OnClickListener(){

			public void onClick(View v) {
				
				if(action.equals("playbutton")){
			    	// Chooses pause or play from the player's live state rather than a stored
			    	// flag, then keeps the icon and the bible or sermon paused flags in step with
			    	// that choice; bible audio also logs the event.
			    	if(mApplication.getSfMediaPlayer().isPlaying()){
			    		mApplication.pauseMediaPlayer();
			    		mPlayButton.setImageResource(R.drawable.audio_play);
			    		if(mApplication.isBiblePlaying){
			    			mApplication.isBibleAudioPaused = true;
			    			mApplication.logEvent("bible_audio", "pause");
			    		}
			    		if(mApplication.isSermonPlaying){
			    			mApplication.isSermonPaused = true;
			    		}
			    	}
			    	else{
			    		mApplication.startMediaPlayer();
			    		mPlayButton.setImageResource(R.drawable.audio_pause);
			    		if(mApplication.isBiblePlaying){
			    			mApplication.isBibleAudioPaused = false;
			    			mApplication.logEvent("bible_audio", "play");
			    		}
			    		if(mApplication.isSermonPlaying){
			    			mApplication.isSermonPaused = false;
			    		}
			    	}
			    	
				}

			} //end onclick
			
		};
		return listener;
	} // end audio controls listener
	
	/**
	 * 
	 * Method - loadInterface()	
	 * 			Sets the title bar colour and title, the nav buttons,
	 * 			the nav menu list and the refresh button.
	 */
	private void loadInterface()
	{
		
	    SFConfig config = new SFConfig();
	    
		LinearLayout titleBarLayout = (LinearLayout)findViewById(R.id.navMenuContainer);
		// Colours are stored without the leading hash; Color.parseColor throws
		// IllegalArgumentException if the combined string is not a valid colour.
		titleBarLayout.setBackgroundColor(Color.parseColor("#"+config.mNavColor));
	
		TextView titleBarView = (TextView)findViewById(R.id.navMenuTitle);
		titleBarView.setText(config.mAppTitle);
		
		ImageButton openNav = (ImageButton) findViewById(R.id.openMenuImageButton);
		openNav.setOnClickListener(navItemListener("opennav"));
		
		ImageButton listenNav = (ImageButton) findViewById(R.id.openListenImageButton);
		listenNav.setOnClickListener(navItemListener("listennav"));
		
		mMainNavList = (ListView) findViewById(R.id.mainNavListView);
		SFNavMenuAdapter navMenuAdapter = mApplication.getInstance().getSfNavMenuAdapter();
		// The nav menu adapter is shared through the application, so its tap handler is rebuilt
		// with this activity each time the interface loads.
		mMainNavList.setOnItemClickListener(navMenuAdapter.handleTap(this));
		mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());
		
		layoutSetup();
		
		//UI Events
   	 	mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
		
   	 	int iconColor = Color.parseColor("#"+mConfig.customFontColorForNavColor());
		mRefreshButton.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
   	 	
		// a press longer than 5 seconds triggers a full refresh
		mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
			// Time of the last ACTION_DOWN in milliseconds, kept on the listener so it lasts until
			// the matching ACTION_UP.
			long then = 0;
            @Override
            public boolean onTouch(View v, MotionEvent e) {

                if(e.getAction() == MotionEvent.ACTION_DOWN){
                   then = System.currentTimeMillis();
                } else if(e.getAction() == MotionEvent.ACTION_UP){
                   // A 6000 ms hold gives 6000 > 5000 and a full refresh; a hold of 2000 ms, or of
                   // exactly 5000 ms, gives a normal refresh.
                   if(System.currentTimeMillis() - then > 5000){
                	   SFSharedUIMethods.fullrefresh();
                   } else {
                	   SFSharedUIMethods.refresh();
                   }
                   return false;
                }else{
                    return false;
                }
                // Returning true for ACTION_DOWN makes the view keep sending the rest of the
                // gesture, including the ACTION_UP checked above.
                return true;
            }
        });
		
   	 	// Starts the refresh animation again when a sync is already running, since the views were
   	 	// just recreated.
   	 	if(mApplication.isSyncing){
   	 		SFSharedUIMethods.animateRefresh();
   	 	}
   	 	
	} //end loadinterface
	
	/**
	 * 
	 * Method - layoutSetup()	
	 * 			
	 * Sets the background of the menu button.
	 */
	private void layoutSetup(){
		
		ImageButton openMenuImageButton = (ImageButton)findViewById(R.id.openMenuImageButton);
		openMenuImageButton.setBackgroundResource(R.drawable.openmenu);
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Feeds every activity-level touch to the gesture detector without consuming it, then lets
		// the default handling give the return value.
		mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}
	
	/**
	 * 
	 * Method -onLowMemory() and onTrimMemory(int level)
	 * 				
	 * This method calls the clearCache() method whenever the device
	 * 	is low on memory. 
	 */
	
	@Override
    public void onLowMemory(){
		super.onLowMemory();
	    clearCache();
	}

    @Override
    public void onTrimMemory(int level){
    	super.onTrimMemory(level);
    	clearCache();
    }

    /**
	 * 
	 * Method -clearCache()	
	 * 				Hook for releasing cached data; currently does nothing.
	 */    
    public void clearCache() {
    	
    }
    
    @Override
	public boolean dispatchTouchEvent(MotionEvent e)
    {
    	//when doing a full sync taps are disabled
    	boolean consumed = false;

    	// While a full sync runs, the event is reported as consumed and never passed on, so no
    	// view receives it; otherwise it goes through the default dispatch.
    	if(mApplication.isDoingFullSync)
    	{
    		consumed = true;
		}
		else
		{
	    	//continue to use the default touch event handler
			super.dispatchTouchEvent(e);
	     }

    	return consumed;
    }
	

}
