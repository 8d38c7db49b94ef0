/*
 * Shows the current section's video stream items in a grid, loaded from the app server. onResume
 * reads the section's metadata and closes at once for "Other" link sources. Otherwise it builds
 * the layout and navigation bar, then starts DownloadVideoDataTask, which stores the raw response
 * in mStreamContent and calls loadVideoData on the background thread. loadVideoData parses the
 * items into models and sets up the grid on the UI thread. State shared with other screens lives
 * in the SFApplication singleton: current positions, nav and sync flags, and the media player.
 */
package com.selriro.sfchurchapp_0874140506816e41.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFVideoStreamAdapter;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.models.SFVideoStreamModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* File Description
video stream view that displays the stream items in a row and column layout
*/

public class SFVideoStreamActivity extends Activity{
    private GridView mGridView;
    private ListView mMainNavList;
    private GestureDetector mDetector;
    private OnTouchListener mGestureListener;
    private SFAppData mAppData;

    private SFApplication mApplication;
    private SFConfig mConfig;
    private ListAdapter mAdapter;
    /**
     * Models in grid order; a tapped grid position indexes straight into this array, which also
     * backs the adapter.
     */
    private SFVideoStreamModel[] mVideoStreamModels;
    /**
     * Section metadata keyed by source, streamid, content and url, re-read on every onResume.
     */
    public HashMap<String, String> mStreamData;
    private ProgressBar mLoading;

    private ImageView mPlayButton;
    private ImageView mRefreshButton;
    public String mStreamType;
    public String mStreamId;

    /**
     * Raw feed text, reset to "" in onResume and written by the download task on its background
     * thread only after a full read.
     */
    public String mStreamContent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any content view is set; the layout is only set later, in onResume.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Phones are locked to portrait, while tablets keep free rotation.
        if (!SFConfig.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        mApplication = SFApplication.getInstance();
        mAppData = new SFAppData();

        // One detector serves both the grid's touch listener and this activity's own onTouchEvent.
        mDetector = new GestureDetector(this, new SFGestureListener());
        mGestureListener = new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mDetector.onTouchEvent(event);
            }
        };

        SFUtil.logSiteEvent("Opened VideoStream");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mApplication.logScreen("video stream");
        mApplication.setCurrentActivity(this);
        mApplication.currentViewTag="videoStream";


        // The sentinel -2 closes the screen without building any views or starting a download.
        if(mApplication.currentVideoStreamPosition == -2){
            finish();
        }else {
            // Makes the stream position the current section, so getMetaData and the shared UI
            // methods act on this section.
            mApplication.currentSectionPosition = mApplication.currentVideoStreamPosition;

            String[] keys = {"source", "streamid", "content", "url"};
            mStreamData = mAppData.getMetaData(mApplication.currentSectionPosition, keys);

            // "Other" sources are plain links opened externally; this screen closes without
            // building its list or requesting a feed.
            if (mStreamData.get("source").equals("Other")) {
                SFUtil.logSiteEvent("Opened Link");
                SFSharedUIMethods.launchDonate(mStreamData.get("url"));
                finish();
                return;
            }

            // Cleared before each load, so a failed download leaves "" rather than the previous
            // feed for loadVideoData to parse.
            mStreamContent = "";
            mConfig = new SFConfig();

            // The layout is chosen per section. It must be set before loadInterface, which looks
            // up views in it; mConfig must also be set first, because loadInterface reads the
            // refresh icon colour from it.
            int layout = mAppData.getLayout(mApplication.currentVideoStreamPosition);
            SFSharedUIMethods.setBaseView(this, layout);
            loadInterface();

            mLoading = (ProgressBar) findViewById(R.id.sf_loading_spinner);
            // Stays visible until loadVideoData hides it after either a successful or a failed
            // parse.
            mLoading.setVisibility(View.VISIBLE);

            mStreamType = mStreamData.get("source");
            mStreamId = mStreamData.get("streamid");

            DownloadVideoDataTask videoDownloadTask = new DownloadVideoDataTask(this);
            URL url = null;

            try {
                // The query is built by plain concatenation; for example, source "YouTube" and id
                // "abc" give ...?action=getLiveFeedItems&type=YouTube&id=abc&i=0874140506816e41.
                // If the URL is malformed, the trace is printed, no task runs and the spinner
                // stays shown.
                url = new URL(SFApplication.getInstance().getResources().getString(R.string.appserve_url) + "?action=getLiveFeedItems&type=" + mStreamType + "&id=" + mStreamId + "&i=0874140506816e41");
                videoDownloadTask.execute(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            // Audio controls are prepared by the shared method first, then the play button gets
            // this screen's toggle listener.
            SFSharedUIMethods.setAudioControls();
            mPlayButton = (ImageView) findViewById(R.id.playcontrol_play_button);
            mPlayButton.setOnClickListener(audioControlsListener("playbutton"));
        }
    }


    /**
     * The Long result is never used; doInBackground always returns 0.
     */
    private class DownloadVideoDataTask extends AsyncTask<URL, Integer, Long> {
        public SFVideoStreamActivity mCaller;
        public String mOutputString;

        public DownloadVideoDataTask(SFVideoStreamActivity caller) {
            this.mCaller = caller;
            this.mOutputString = "";
        }

        /**
         * Lines are concatenated without separators, so the response is treated as one JSON text.
         */
        protected Long doInBackground(URL... urls) {
            Log.d("mtag", "url = " + urls[0]);

            long totalSize = 0;
            BufferedReader inBR = null;
            try {
                URL server = urls[0];
                inBR = new BufferedReader(
                        new InputStreamReader(
                                server.openStream()));

                String output;
                while ((output = inBR.readLine()) != null) {

                    // A "bye" line is only logged; it is still appended to the output.
                    if (output.equalsIgnoreCase("bye")) {
                        Log.e("SOCKET ERROR", "Socket said goodbye");
                    }

                    mOutputString += output;
                }

                inBR.close();

                this.mCaller.mStreamContent = this.mOutputString;
            } catch (Exception e) {
                // A failed download is shown to the user; whatever was read is still processed below
                SFApplication.makeToast(mApplication.getString(R.string.network_error) + e.getLocalizedMessage());
            } finally {
                try {
                    if (inBR != null) {
                        inBR.close();
                    }
                } catch (IOException ignored) {
                }
                // Runs even after a failed download, so the loading spinner is always handed on to
                // loadVideoData. If mOutputString is empty or partial, the JSONArray parse throws
                // and the stream data is not stored.
                JSONArray json = null;
                try {
                    json = new JSONArray(this.mOutputString);
                    mAppData.setStreamData(json.toString());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                // Called on the background thread, which is why loadVideoData moves its view work
                // onto the UI thread.
                this.mCaller.loadVideoData();
            }
            Log.d("mtag", "finished second load");

            return totalSize;
        }
    }

    /**
     * Builds one model per array element, then attaches the adapter and tap handling on the UI
     * thread. An empty array gives an empty grid with the spinner hidden.
     */
    public void loadVideoData(){
        Log.d("mtag", "videoStreamData: ");

        //debug
        mApplication.longInfo("mtag", this.mStreamContent);

        try {
            // mStreamContent is parsed as an array, as the task above parsed it before storing
            // it. If it stays "" after a failed download, this throws, the spinner is hidden and
            // the grid stays empty.
            JSONArray streamDataArray = new JSONArray(this.mStreamContent);
            this.mVideoStreamModels = new SFVideoStreamModel [streamDataArray.length()];

            for(int i=0; i<streamDataArray.length(); i++){
                // Each model gets the section's source, not a per-item value, so every item in one
                // grid shares the BoxCast-or-player choice made on tap.
                this.mVideoStreamModels[i] = new SFVideoStreamModel(streamDataArray.getJSONObject(i), mStreamData.get("source"));
            }

            this.mAdapter = new SFVideoStreamAdapter(this.mVideoStreamModels);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mGridView = (GridView) findViewById(R.id.slide_right);
                    mLoading.setVisibility(View.GONE);
                    mGridView.setAdapter(mAdapter);
                    mGridView.setOnTouchListener(mGestureListener);

                    mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Items of type "upcoming" are shown but ignore taps.
                            if(!mVideoStreamModels[position].mType.equals("upcoming")) {

                                // BoxCast items pass their content to the application's
                                // launchVideo. Other items are handed over through the
                                // application's sfCurrentVideoStream before the player activity
                                // starts.
                                if(mVideoStreamModels[position].mSource.equals("BoxCast")){
                                    mApplication.launchVideo(mVideoStreamModels[position].mContent);
                                }else {

                                    mApplication.sfCurrentVideoStream = mVideoStreamModels[position];
                                    // getCurrentActivity is this screen, because onResume
                                    // registered it.
                                    Intent intent = new Intent(mApplication.getCurrentActivity(), SFVideoPlayerActivity.class);
                                    mApplication.getCurrentActivity().startActivity(intent);
                                }
                            }
                        }
                    });

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoading.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {

        // Checked in order: a running full sync blocks leaving, then an open nav menu is closed,
        // and only then does the screen finish with the slide-back animation.
        if (mApplication.isDoingFullSync) {
            mApplication.makeToast("Please wait for sync to finish");
        }else if(mApplication.isNavOpen){
            SFSharedUIMethods.closeMenu();
        } else{
            finish();
            overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
        }
    }

    /**
     * The action string picks the behaviour; any string other than "opennav" or "listennav" makes
     * the click do nothing.
     */
    private OnClickListener navItemListener (final String
                                                     action) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (action.equals("opennav")) {
                    if (!mApplication.isNavOpen) {
                        SFSharedUIMethods.openMenu();
                    } else {
                        SFSharedUIMethods.closeMenu();
                    }
                }
                // The menu is closed before the downloads screen opens, so it is not left open
                // behind the transition.
                if (action.equals("listennav")) {
                    if(mApplication.isNavOpen) {
                        SFSharedUIMethods.closeMenu();
                    }
                    final Intent intent = new Intent(mApplication.getCurrentActivity(),
                            SFDownloadsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.sf_activity_slidein_right,  R.anim.sf_activity_slideout_left);
                }
            }
        };
    }

    /**
     * Toggles the shared media player and swaps the icon. The Bible and sermon paused flags follow
     * the player state only for whichever of them is marked as playing.
     */
    private OnClickListener audioControlsListener (final String
                                                           action) {
        return new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (action.equals("playbutton")) {


                    if(mApplication.getSfMediaPlayer().isPlaying()) {
                        mApplication.pauseMediaPlayer();
                        mPlayButton.setImageResource(R.drawable.audio_play);
                        if(mApplication.isBiblePlaying) {
                            mApplication.isBibleAudioPaused = true;
                            mApplication.logEvent("bible_audio", "pause");
                        }

                        if(mApplication.isSermonPlaying) { mApplication.isSermonPaused = true; }
                    }else{
                        mApplication.startMediaPlayer();
                        mPlayButton.setImageResource(R.drawable.audio_pause);

                        if(mApplication.isBiblePlaying) {
                            mApplication.isBibleAudioPaused = false;
                            mApplication.logEvent("bible_audio", "play");
                        }
                        if(mApplication.isSermonPlaying) { mApplication.isSermonPaused = false; }
                    }
                }
            }
        };
    }

    private void loadInterface()
    {
        SFConfig config = new SFConfig();

        final LinearLayout titleBarLayout = (LinearLayout)findViewById(R.id.navMenuContainer);
        // Config colours are stored without the leading "#"; for example, "336699" is parsed as
        // "#336699".
        titleBarLayout.setBackgroundColor(Color.parseColor("#" + config.mNavColor));

        final TextView titleBarView = (TextView)findViewById(R.id.navMenuTitle);
        titleBarView.setText(config.mAppTitle);

        final ImageButton openNav = (ImageButton) findViewById(R.id.openMenuImageButton);
        openNav.setOnClickListener(navItemListener("opennav"));

        final ImageButton listenNav = (ImageButton) findViewById(R.id.openListenImageButton);
        listenNav.setOnClickListener(navItemListener("listennav"));

        mMainNavList = (ListView) findViewById(R.id.mainNavListView);
        SFNavMenuAdapter navMenuAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
        // Taps go to a listener built by the shared nav adapter for this activity.
        mMainNavList.setOnItemClickListener(navMenuAdapter.handleTap(this));
        mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());

        layoutSetup();

        //setup refresh
        mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
        int iconColor = Color.parseColor("#"+mConfig.customFontColorForNavColor());
        mRefreshButton.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
        // Press length picks the refresh type: a press released after more than 5000 ms calls
        // fullrefresh, and a shorter one calls refresh. For example, down at 0 ms and up at 6200
        // ms gives a full refresh. Returning true on ACTION_DOWN keeps the gesture, so the
        // matching ACTION_UP arrives here.
        mRefreshButton.setOnTouchListener(new OnTouchListener() {
            long then = 0;
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    then = System.currentTimeMillis();
                } else {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (System.currentTimeMillis() - then > 5000){
                            SFSharedUIMethods.fullrefresh();
                        }else {
                            SFSharedUIMethods.refresh();
                        }
                    }
                    return false;
                }
                return true;
            }
        });
        // If a sync is already running when the screen opens, the refresh arrows start animating
        // at once.
        if (mApplication.isSyncing){
            SFSharedUIMethods.animateRefresh();
        }

    }


    private void layoutSetup()
    {
        final ImageButton openNav = (ImageButton) findViewById(R.id.openMenuImageButton);
        openNav.setBackgroundResource(R.drawable.openmenu);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Lets gestures on parts of the screen outside the grid reach the same detector.
        this.mDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        clearCache();
    }


    @Override
    public void onTrimMemory(int trimLevel) {
        super.onTrimMemory(trimLevel);
        clearCache();
    }

    public void clearCache(){

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e)
    {
        // During a full sync every touch is consumed here, so no view on this screen reacts.
        if (this.mApplication.isDoingFullSync)
        {
            return true;
        }
        else
        {
            // Touches are passed on normally, but false is returned whatever the views did with
            // the event.
            super.dispatchTouchEvent(e);
            return false;
        }
    }

}
