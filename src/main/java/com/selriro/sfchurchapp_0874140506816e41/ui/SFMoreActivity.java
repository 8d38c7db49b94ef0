/*
 * Shows the More screen: a grid of items built from SFAppData's more data, plus the shared header,
 * navigation drawer list, refresh arrows and audio play button. onCreate only sets window and
 * orientation options and builds the gesture detector. onResume does all the view work each time
 * the screen comes forward, unless the application's currentMorePosition is -2, in which case the
 * activity finishes instead. A grid tap either launches a map or link screen, or hands the item's
 * type and position to SFSharedUIMethods.swapToViewWithTag. Navigation, sync and playback state
 * live on the SFApplication singleton and are shared with other screens, and touches and back
 * presses are held off while a full sync runs.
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
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFMoreAdapter;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.models.SFMoreModel;

import java.util.ArrayList;
import java.util.HashMap;

public class SFMoreActivity extends Activity {
    /**
     * Singleton fetched in onCreate; the flags read below (isNavOpen, isDoingFullSync, isSyncing
     * and the playback flags) and the current activity and section position all live on it.
     */
    private SFApplication mApplication;
    private SFAppData mAppData;

    private GridView mGridView;
    private ImageView mPlayButton;
    private SFConfig mConfig;
    private ListAdapter mAdapter;
    /**
     * Raw list rebuilt on every resume; each element is cast to a HashMap when the models are
     * made.
     */
    private ArrayList mMoreData;
    /**
     * Parallel to the grid: index i holds the model for grid position i, which is how the click
     * handler finds the tapped item.
     */
    private SFMoreModel[] mMoreModels;
    private ImageView mRefreshButton;
    /**
     * Single listener built in onCreate and attached to the grid in onResume, forwarding the
     * grid's touches into mDetector.
     */
    private View.OnTouchListener mGestureListener;

    private GestureDetector mDetector;

    // Layout Variables
    private ListView mMainNavList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added to the window, which is
        // why this comes before everything else.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // If this is not a tablet, make this activity portrait.
        if (!SFConfig.isTablet()) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mApplication = SFApplication.getInstance();
        mAppData = new SFAppData();

        // Built once here; both the grid's touch listener and this activity's onTouchEvent feed
        // the same detector.
        mDetector = new GestureDetector(this, new SFGestureListener());
        mGestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning the detector's result means that whenever it reports an event
                // consumed, the grid's own touch handling for that event is skipped.
                return mDetector.onTouchEvent(motionEvent);
            }
        };
        SFUtil.logSiteEvent("Opened More");

    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication.logScreen("more");
        // navItemListener later builds its Intent from getCurrentActivity(), so registering this
        // screen on each resume keeps that reference pointing at the visible screen.
        mApplication.setCurrentActivity(this);
        mApplication.currentViewTag = "more";

        // A position of -2 means this screen should close.
        if (mApplication.currentMorePosition == -2) {

            // With the sentinel -2 the activity finishes without building any views or listeners.
            this.finish();

        } else {
            // Copying the position lets code that reads currentSectionPosition see this screen's
            // section.
            mApplication.currentSectionPosition = mApplication.currentMorePosition;
            // Must be assigned before loadInterface runs, because the refresh button colour there
            // reads mConfig.
            mConfig = new SFConfig();
            // Get the layout type and display the correct layout
            int homeLayout = mAppData.getLayout(mApplication.currentMorePosition);
            // The findViewById lookups below run only after setBaseView has been given the layout
            // chosen for this position.
            SFSharedUIMethods.setBaseView(this, homeLayout);


            /** Update arraylist in base interface **/
            mMoreData = mAppData.getMoreData();
            // An empty list gives a zero-length array and an empty grid.
            mMoreModels = new SFMoreModel[mMoreData.size()];
            /** Apply data to model **/
            for (int i = 0; i < mMoreData.size(); i++) {
                // An element that is not a HashMap throws ClassCastException here.
                mMoreModels[i] = new SFMoreModel((HashMap)mMoreData.get(i));
            }
            // The adapter gets the same array that onItemClick indexes, so a grid position maps
            // straight to mMoreModels[position].
            mAdapter = new SFMoreAdapter(mMoreModels);
            mGridView = (GridView)findViewById(R.id.slide_right);
            mGridView.setAdapter(mAdapter);
            // Must come after mConfig is set and after setBaseView, since it reads the config and
            // looks up header views.
            loadInterface();
            /** Update listener with gesture request **/
            mGridView.setOnTouchListener(mGestureListener);

            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                    SFMoreModel currentItem = mMoreModels[position];
                    // mType is compared with equals on the model field itself, so an item with a
                    // null mType would throw NullPointerException on tap.
                    if(currentItem.mType.equals("location")){
                        SFSharedUIMethods.closeMenu();
                        SFUtil.logSiteEvent("Opened Map");
                        SFSharedUIMethods.launchMap(currentItem.mPosition);
                    } else if(currentItem.mType.equals("donate") || currentItem.mType.equals("link")){
                        SFSharedUIMethods.closeMenu();
                        SFUtil.logSiteEvent("Opened Link");
                        SFSharedUIMethods.launchDonate(currentItem.mPosition);
                    } else {
                        // Switch to the correct view
                        mApplication.currentSectionPosition = currentItem.mPosition;
                        SFSharedUIMethods.swapToViewWithTag(currentItem.mType, currentItem.mPosition);
                    }
                }
            });

            // Set up audio controls
            SFSharedUIMethods.setAudioControls();
            mPlayButton = (ImageView)findViewById(R.id.playcontrol_play_button);
            // Bound after setAudioControls so this click listener is the one attached to the play
            // button.
            mPlayButton.setOnClickListener(audioControlsListener("playbutton"));


        }
    }

    @Override
    public void onBackPressed() {
        // Checked in order: a running full sync blocks leaving, an open drawer is closed, and only
        // otherwise does the screen finish.
        if(mApplication.isDoingFullSync){
            SFApplication.makeToast("Please wait for sync to finish");
        } else if(mApplication.isNavOpen) {
            SFSharedUIMethods.closeMenu();
        } else {
            finish();
            // Applied right after finish so the exit uses the slide-out-to-the-right animation.
            overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
        }
    }

    /** Listeners **/
    private View.OnClickListener navItemListener(final String action){
        // The action string picks the behaviour; the two checks below are independent, so an
        // unknown string makes the click do nothing.
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(action.equals("opennav")){
                    // Toggles the drawer according to the shared isNavOpen flag.
                    if (!mApplication.isNavOpen) {
                        SFSharedUIMethods.openMenu();
                    } else {
                        SFSharedUIMethods.closeMenu();
                    }
                }
                if(action.equals("listennav")){
                    if(mApplication.isNavOpen){SFSharedUIMethods.closeMenu();}
                    // Uses the activity registered in onResume as the Intent's context; the drawer
                    // is closed first so it is not left open behind the downloads screen.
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
                    // The branch follows the player's real state, not the icon, and the icon is
                    // then set to match.
                    if(mApplication.getSfMediaPlayer().isPlaying()){
                        mApplication.pauseMediaPlayer();
                        mPlayButton.setImageResource(R.drawable.audio_play);

                        // Only Bible playback logs an analytics event; sermon playback only
                        // updates its paused flag.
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
        SFConfig config = new SFConfig();
        // Set the Header
        LinearLayout headerBackgroundLayout = (LinearLayout)findViewById(R.id.navMenuContainer);
        // The stored colour has no leading '#'; for example "336699" becomes "#336699".
        // Color.parseColor throws IllegalArgumentException on a malformed value.
        headerBackgroundLayout.setBackgroundColor(Color.parseColor("#"+config.mNavColor));
        TextView headerTitle = (TextView)findViewById(R.id.navMenuTitle);
        headerTitle.setText(config.mAppTitle);

        ImageButton menuButton = (ImageButton)findViewById(R.id.openMenuImageButton);
        menuButton.setOnClickListener(navItemListener("opennav"));
        ImageButton listenButton = (ImageButton) findViewById(R.id.openListenImageButton);
        listenButton.setOnClickListener(navItemListener("listennav"));


        mMainNavList = (ListView)findViewById(R.id.mainNavListView);
        SFNavMenuAdapter listAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
        // The nav adapter is shared through the singleton; handleTap(this) supplies a click
        // handler tied to this activity.
        mMainNavList.setOnItemClickListener(listAdapter.handleTap(this));
        mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());

        layoutSetup();

        // REFRESH BTN
        mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
        // Uses the field mConfig rather than the local config above; the colour is applied as a
        // MULTIPLY tint on the arrows.
        final int refreshColor = Color.parseColor("#"+mConfig.customFontColorForNavColor());
        mRefreshButton.setColorFilter(refreshColor, PorterDuff.Mode.MULTIPLY);
        mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
            // Press start time, kept per listener instance and overwritten on every ACTION_DOWN.
            long then = 0;
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    then = System.currentTimeMillis();
                    // Returning true on ACTION_DOWN is what keeps the rest of the gesture,
                    // including ACTION_UP, coming to this listener.
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Worked example: down at t=1000 and up at t=7000 gives 6000, which is over
                    // 5000, so a full refresh runs; a hold of exactly 5000 ms gives a simple
                    // refresh, since the test is strict.
                    long now = System.currentTimeMillis();
                    // A press held longer than 5000 ms triggers a full refresh; anything shorter
                    // gives a simple refresh.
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
        // If a sync is already running when the screen is built, the refresh animation starts so
        // the arrows show it.
        if(mApplication.isSyncing){
            SFSharedUIMethods.animateRefresh();
        }

    }

    private void layoutSetup() {
        // SET INTERFACE ELEMENTS
        ImageButton menuButton = (ImageButton)findViewById(R.id.openMenuImageButton);
        // Only sets the menu button image; its click listener is set earlier in loadInterface.
        menuButton.setBackgroundResource(R.drawable.openmenu);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // Receives touches that no child view consumed, so swipes outside the grid still reach the
        // detector.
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
        // Both memory callbacks call clearCache, whose body is empty, so they add nothing beyond
        // the superclass handling.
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
        // During a full sync this returns true without dispatching, so no view sees the touch.
        // Otherwise it dispatches through super but returns false whatever super reports.
        boolean touchOff = false;
        if(mApplication.isDoingFullSync) {
            touchOff = true;
        } else {
            super.dispatchTouchEvent(event);
        }
        return touchOff;
    }
}
