/*
 * Shows the sermon series for the section at the application's currentPlaylistPosition as a grid,
 * with the same header, navigation list, refresh arrows and play button as the other section
 * screens. onCreate prepares the window, orientation and gesture detector. onResume builds one
 * SFSermonSeriesModel per content ID from SFAppData, fills the grid and wires all listeners, or
 * finishes at once when the position is -2. Tapping a series stores it on the SFApplication
 * singleton as the current playlist and swaps to the "sermondetail" view. Navigation, sync and
 * playback state are read from and written to that singleton, and touches are held off while a
 * full sync runs.
 */
package com.selriro.sfchurchapp_0874140506816e41.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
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

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFSermonAdapter;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.models.SFSermonSeriesModel;

/**
 * Shell for the list of series and their content.
 */
public class SFPlaylistBaseActivity extends Activity {
    /**
     * Shared singleton holding the current activity, the section and playlist positions, and the
     * drawer, sync and playback flags used throughout.
     */
    private SFApplication mApplication;
    private SFAppData mAppData;
    private GridView mGridView;
    private ImageView mPlayButton;
    private SFConfig mConfig;
    private ListAdapter mAdapter;
    /**
     * Indexed by grid position; rebuilt on each resume from the section's content IDs.
     */
    private SFSermonSeriesModel[] mPlaylists;
    private ImageView mRefreshButton;
    /**
     * Package-private, unlike the other fields; created in onCreate and attached to the grid in
     * onResume.
     */
    View.OnTouchListener mGestureListener;

    private GestureDetector mDetector;

    // Layout Variables
    private ListView mMainNavList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested first because window features cannot be added once content is in the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // If this is not a tablet, make this activity portrait.
        if (!SFConfig.isTablet()) {
            // Phones are locked to portrait, and tablets keep their default orientation handling.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mApplication = SFApplication.getInstance();
        mAppData = new SFAppData();

        mDetector = new GestureDetector(this, new SFGestureListener());
        mGestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // When the detector consumes an event, this returns true and the grid's own
                // scrolling and click handling for that event do not run.
                return mDetector.onTouchEvent(motionEvent);
            }
        };
        SFUtil.logSiteEvent("Opened List of Playlists");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication.logScreen("sermon_series_list");
        // Keeps getCurrentActivity() pointing at this screen, which the listen button's Intent
        // depends on.
        mApplication.setCurrentActivity(this);
        // The view tag is "sermons", while the screen name logged above is "sermon_series_list".
        mApplication.currentViewTag = "sermons";

        // A position of -2 means this screen should close.
        if (mApplication.currentPlaylistPosition == -2) {

            // Sentinel -2 closes the screen before any views are built.
            this.finish();

        } else {
            // Shared code reading currentSectionPosition now sees this playlist section.
            mApplication.currentSectionPosition = mApplication.currentPlaylistPosition;
            // Has to exist before loadInterface, which reads it to colour the refresh arrows.
            mConfig = new SFConfig();
            // Get the layout type and display the correct layout
            int homeLayout = mAppData.getLayout(mApplication.currentPlaylistPosition);
            SFSharedUIMethods.setBaseView(this, homeLayout);

            // Build a model for each series
            Integer[] playlistIds= mAppData.getPlaylistSectionContentIDByPosition(mApplication.currentPlaylistPosition);
            // One slot per content ID; no IDs gives an empty grid.
            mPlaylists = new SFSermonSeriesModel[playlistIds.length];
            for (int i = 0; i < playlistIds.length; i++) {
                mPlaylists[i] = new SFSermonSeriesModel(playlistIds[i]);
            }

            // SET INTERFACE ELEMENTS
            mAdapter = new SFSermonAdapter(mApplication, mPlaylists);
            mGridView = (GridView)findViewById(R.id.slide_right);
            // The adapter holds the same array used in onItemClick, so a position indexes
            // mPlaylists directly.
            mGridView.setAdapter(mAdapter);
            // Header and nav lookups depend on the layout given to setBaseView just above.
            loadInterface();
            mGridView.setOnTouchListener(mGestureListener);

            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    // Stored on the singleton before the swap, so the selection is already set
                    // when the "sermondetail" view is requested.
                    mApplication.setSfCurrentPlaylist(mPlaylists[position]);
                    // Passes the grid position of the tapped series, not currentPlaylistPosition.
                    SFSharedUIMethods.swapToViewWithTag("sermondetail", position);
                }
            });

            // Set up audio controls
            SFSharedUIMethods.setAudioControls();
            mPlayButton = (ImageView)findViewById(R.id.playcontrol_play_button);
            mPlayButton.setOnClickListener(audioControlsListener("playbutton"));


        }
    }

    @Override
    public void onBackPressed() {
        // A full sync blocks back navigation with a toast; an open drawer is closed before the
        // screen can be left.
        if(mApplication.isDoingFullSync){
            SFApplication.makeToast("Please wait for sync to finish");
        } else if(mApplication.isNavOpen) {
            SFSharedUIMethods.closeMenu();
        } else {
            finish();
            // Exit animation slides this screen out to the right after finish.
            overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
        }
    }

    /** Listeners **/
    private View.OnClickListener navItemListener(final String action){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "opennav" toggles the drawer from the shared isNavOpen flag.
                if(action.equals("opennav")){
                    if (!mApplication.isNavOpen) {
                        SFSharedUIMethods.openMenu();
                    } else {
                        SFSharedUIMethods.closeMenu();
                    }
                }
                // "listennav" closes any open drawer, then opens the downloads screen with a
                // slide-in-from-the-right transition.
                if(action.equals("listennav")){
                    if(mApplication.isNavOpen){SFSharedUIMethods.closeMenu();}
                    Intent i = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
                }

            }
        };
    }

    private View.OnClickListener audioControlsListener(final String action){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(action.equals("playbutton")){
                    // Decided by the media player's current state; the play and pause icons then
                    // follow it.
                    if(mApplication.getSfMediaPlayer().isPlaying()){
                        mApplication.pauseMediaPlayer();
                        mPlayButton.setImageResource(R.drawable.audio_play);

                        // The Bible paused flag is tracked and logged; the sermon flag at 477 is
                        // only set.
                        if(mApplication.isBiblePlaying){
                            mApplication.isBibleAudioPaused = true;
                            mApplication.logEvent("bible_audio", "pause");
                        }
                        if(mApplication.isSermonPlaying){
                            mApplication.isSermonPaused = true;
                        }

                    } else {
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
            }
        };
    }

    private void loadInterface(){
        // A fresh SFConfig supplies the nav colour and app title for the header.
        SFConfig config = new SFConfig();
        // Set the Header
        LinearLayout headerBackgroundLayout = (LinearLayout)findViewById(R.id.navMenuContainer);
        // The colour string gets a '#' prefix before parsing; a badly formed value makes
        // parseColor throw IllegalArgumentException.
        headerBackgroundLayout.setBackgroundColor(Color.parseColor("#"+config.mNavColor));
        TextView headerTitle = (TextView)findViewById(R.id.navMenuTitle);
        headerTitle.setText(config.mAppTitle);

        ImageButton menuButton = (ImageButton)findViewById(R.id.openMenuImageButton);
        menuButton.setOnClickListener(navItemListener("opennav"));
        ImageButton listenButton = (ImageButton) findViewById(R.id.openListenImageButton);
        listenButton.setOnClickListener(navItemListener("listennav"));


        mMainNavList = (ListView)findViewById(R.id.mainNavListView);
        SFNavMenuAdapter listAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
        // Item taps in the drawer list are handled by the shared adapter's handleTap, bound to
        // this activity.
        mMainNavList.setOnItemClickListener(listAdapter.handleTap(this));
        mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());

        layoutSetup();

        // REFRESH BTN
        mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
        // The tint colour comes from mConfig, which onResume sets before calling this method.
        final int refreshColor = Color.parseColor("#"+mConfig.customFontColorForNavColor());
        mRefreshButton.setColorFilter(refreshColor, PorterDuff.Mode.MULTIPLY);
        mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
            // Time of the last ACTION_DOWN on the arrows, kept for this listener only.
            long then = 0;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    then = System.currentTimeMillis();
                    // Consuming ACTION_DOWN makes the matching ACTION_UP arrive here.
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    long now = System.currentTimeMillis();
                    // Example: a press from t=2000 to t=8500 lasts 6500 ms, over 5000, so
                    // fullrefresh runs; a 3000 ms press calls refresh.
                    if((now - then) > 5000){
                        // do full refresh
                        SFSharedUIMethods.fullrefresh();
                    } else {
                        // Simple Refresh
                        SFSharedUIMethods.refresh();
                    }
                    return false;
                }
                return false;
            }
        });
        // Starts the arrow animation when the screen is built while a sync is already in progress.
        if(mApplication.isSyncing){
            SFSharedUIMethods.animateRefresh();
        }

    }

    private void layoutSetup() {
        // SET INTERFACE ELEMENTS
        ImageButton menuButton = (ImageButton)findViewById(R.id.openMenuImageButton);
        // Sets only the menu button's image; its listener is wired in loadInterface.
        menuButton.setBackgroundResource(R.drawable.openmenu);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Feeds the detector the touches that no view consumed, then lets the superclass decide
        // the result.
        this.mDetector.onTouchEvent(event);
        // Be sure to call the superclass implementation
        return super.onTouchEvent(event);
    }

    /*******
     * CACHE CLEARING
     */

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Routes to clearCache, which is empty, so only the superclass memory handling has any
        // effect.
        clearCache();
    }

    @Override
    public void onTrimMemory (int level){
        super.onTrimMemory(level);
        clearCache();
    }

    // DO YOUR CACHE CLEARING HERE
    public void clearCache(){

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean touchOff = false;
        // A running full sync swallows every touch by returning true without dispatching;
        // otherwise the event goes through super and false is returned regardless.
        if(mApplication.isDoingFullSync) {
            touchOff = true;
        } else {
            super.dispatchTouchEvent(event);
        }
        return touchOff;
    }
}
