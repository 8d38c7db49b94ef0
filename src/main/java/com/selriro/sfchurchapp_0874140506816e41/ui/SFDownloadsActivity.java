/*
 * Shows the sermons downloaded to the device, plus a now-playing panel (title, thumbnail, elapsed
 * time, seek bar, play button) that drives the shared media player held by SFApplication. onResume
 * rebuilds the list from SFSermonModel.getDownloadedSermons and fills the panel through setupTitle
 * and setupPlayControls, depending on whether a sermon or Bible audio is current. Playback state
 * (isSermonPlaying, isSermonPaused, isBiblePlaying, isBibleAudioPaused, stopUpdateTicker,
 * currentViewTag) lives on the application singleton and is read and written here and by the two
 * inner click listeners. The elapse runnable reposts itself every 500 ms until the ticker flag is
 * set or the view tag changes.
 */
package com.selriro.sfchurchapp_0874140506816e41.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.adapters.LimitedMapCache;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFDownloadsAdapter;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.models.SFSermonModel;

import java.io.File;
import java.lang.reflect.Method;

public class SFDownloadsActivity extends Activity {

	private static LimitedMapCache<String, Bitmap> mBitMapCache;
	private SFAppData mAppData;
	private SFSermonModel[] mSermons;
	private SFApplication mApplication;
	private ListView mSermonsListView;
	private SFDownloadsAdapter mAdapter;
	private SFSermonModel mCurrentSermon;
	private ImageView mImage;
	private ImageView mPlayButton;
	private TextView mElapseText;
	/**
	 * Created with the activity, so it posts to the thread that builds the activity; the
	 * listeners' updateProgressBar reach it through the application's current activity.
	 */
	private Handler mHandler = new Handler();
	private TextView mTitleView;
	private TextView mDate;
	private BitmapFactory.Options mOptions;
	private SeekBar mSeekBar;
	private SFConfig mConfig;
	private GestureDetector mDetector;
	private OnTouchListener mGestureListener;
	private RelativeLayout slideRight;
	private ListView mMainNavList;
	private ImageView mRefreshButton;
	private ListenButtonClickListener playListener;
	private ListenBibleButtonClickListener biblePlayListener;
	
	/**
	 * Reads the player position in milliseconds and shows whole seconds, e.g. 125400 ms becomes
	 * 125 before secondsToElapseString formats it.
	 */
	public Runnable mUpdateElapse = new Runnable() {
		public void run() {
			int currentDuration = mApplication.getSfMediaPlayer().getCurrentPosition();
			// The tag test is a reference comparison against the literal "downloads" that onResume
			// assigns, so the ticker stops once another screen sets its own tag.
			if(mApplication.stopUpdateTicker || mApplication.currentViewTag != "downloads") {
				// Resetting the flag as the ticker stops means a later start is not cancelled on
				// its first tick by the old value.
				mApplication.stopUpdateTicker = false;
				mHandler.removeCallbacks(this);
			} else { 
		           int currentSeconds = currentDuration / 1000; // secs
		           mElapseText.setText(mApplication.secondsToElapseString(currentSeconds));
					// Running this thread every 500 milliseconds
					mHandler.postDelayed(this, 500);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  	super.onCreate(savedInstanceState);
	  	// Android requires window features to be requested before setContentView adds content, so
	  	// this order is fixed.
	  	requestWindowFeature(Window.FEATURE_NO_TITLE);
	  	setContentView(R.layout.sf_downloaded_base);
	  	// Only phones are locked to portrait; tablets may rotate.
	  	if(!SFConfig.isTablet()) {
	  		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);   
	  	}
	  	mApplication = SFApplication.getInstance();
	  	mAppData = new SFAppData();	  	
	  	mDetector = new GestureDetector(this, new SFGestureListener());
	  	// Forwards raw touches to the gesture detector; onResume attaches it to the slide area and
	  	// the sermon list.
	  	mGestureListener = new OnTouchListener() {
	             public boolean onTouch(View v, MotionEvent event) {
	            	 return mDetector.onTouchEvent(event);
	             }
	     };
	     
		SFUtil.logSiteEvent("Opened Downloads");	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Marks this activity as current and tags the view as "downloads", which mUpdateElapse
		// checks on every tick and updateProgressBar relies on when it casts the current activity.
		mApplication.logScreen("sermon_downloads");
		mApplication.setCurrentActivity(SFDownloadsActivity.this);
		mApplication.currentViewTag = "downloads";
		mApplication.currentSectionPosition = -1;
		
		mConfig = new SFConfig();
		mTitleView = (TextView) findViewById(R.id.title_textView);
		mImage = (ImageView) findViewById(R.id.imageView);
		mDate = (TextView) findViewById(R.id.date_textView);
		
		mSermonsListView = (ListView) findViewById(R.id.listView);
		// The list is rebuilt on every resume, so downloads added or removed elsewhere show up
		// here.
		mSermons = SFSermonModel.getDownloadedSermons(true);
		mAdapter = new SFDownloadsAdapter(mApplication, mSermons);
		mSermonsListView.setAdapter(mAdapter);
		// mUpdateElapse halts while the shared stop flag is true, so the flag is cleared before
		// the timer is started.
		if(mApplication.isSermonPlaying){
			mApplication.stopUpdateTicker = false;
			SFSharedUIMethods.startElapseTimer();
		}
		slideRight = (RelativeLayout) findViewById(R.id.slide_right);
		loadInterface();
		
		slideRight.setOnTouchListener(mGestureListener); 
		mSermonsListView.setOnTouchListener(mGestureListener);
		// A now-playing sermon takes precedence over Bible audio; with neither, the panel keeps
		// its layout defaults. mCurrentSermon must be set first because setupTitle reads it.
		if(mApplication.getNowPlayingSermon()!=null)
		{
			mCurrentSermon = mApplication.getNowPlayingSermon();
			setupTitle();
			setupPlayControls(mCurrentSermon);	    	
			mSermonsListView.invalidate();
		}
		else if(mApplication.isBiblePlaying)
		{
			setupTitle();
			// Passing null makes setupPlayControls skip its sermon branch and use the Bible
			// branch.
			setupPlayControls(null);
		}
		
	}
	
	/**
	 * Stores the open row in the application and redraws only when it changes; choosing the same
	 * row again only refreshes mCurrentSermon.
	 */
	public void changeSermon(int position) {		
		mCurrentSermon = mApplication.getSfCurrentSermon();
		if(position != mApplication.openDownloadSermon) {
			mApplication.openDownloadSermon = position;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Switches the panel to the application's current sermon. If a sermon is playing, its position
	 * is saved in whole seconds (83900 ms becomes 83), the ticker is told to stop and the player
	 * is released. The list is then reloaded with the first row open.
	 */
	public void notifySermonChange(){
		mCurrentSermon = mApplication.getSfCurrentSermon();	
		setupTitle();
		SFUtil.logSiteEvent("Pause audio");
		if (mApplication.isSermonPlaying) {

			int showSeconds = mApplication.getSfMediaPlayer()
					.getCurrentPosition();
			showSeconds = showSeconds / 1000; // secs
			// Progress is saved on the previous now-playing sermon, which is why this runs before
			// setNowPlayingSermon replaces it below.
			mApplication.getNowPlayingSermon().saveAudioPlayProgress(showSeconds);
			mApplication.stopUpdateTicker = true;
			mApplication.releaseMediaPlayer();
			
		}
		mApplication.setNowPlayingSermon(mCurrentSermon);
		setupPlayControls(mCurrentSermon);
		
		mSermons = SFSermonModel.getDownloadedSermons(true);
		// Reset to the first row because a fresh adapter is installed next.
		mApplication.openDownloadSermon = 0;
		mAdapter = new SFDownloadsAdapter(mApplication, mSermons);
		mSermonsListView.setAdapter(mAdapter);
	}
	
	/**
	 * Bible audio shows the book name and a one-based chapter, e.g. audioChapterIndex 2 gives
	 * "<book>, 3". For a sermon, the title is shown only if its playlist enables titles. The
	 * series thumbnail is decoded from the custom asset path only when its name is non-empty and
	 * the file exists; otherwise the current image is left unchanged.
	 */
	public void setupTitle(){
		
		if(mApplication.isBiblePlaying)
		{
			String showTitle = mApplication.getCurrentBook().mFullname +", "+ (mApplication.audioChapterIndex+1);
			if(mTitleView!=null)
			{
				mTitleView.setText(showTitle);
			}
		}else{
			mOptions = SFUtil.commonImgOpt();
			
			if (mCurrentSermon != null) {				
				File currentThumbnail = new File(mConfig.mCustomAssetPath + mCurrentSermon.mSeries.mThumbnail);
				if(mAppData.getTitlesEnabledByPlaylistId(mCurrentSermon.mSeries.mId)){
					String showTitle = SFUtil.stripHtml(mCurrentSermon.mTitle).toString();
					if(mTitleView!=null)
					{
						mTitleView.setText(showTitle);
						mTitleView.setVisibility(View.VISIBLE);
					}
				}else{
					mTitleView.setVisibility(View.GONE);
				}
				if (mCurrentSermon.mSeries.mThumbnail.length() > 0) {
					if (currentThumbnail.exists()) {
						Bitmap bitmap = BitmapFactory.decodeFile(currentThumbnail.getAbsolutePath(),
								SFUtil.commonImgOpt());
						mImage.setImageBitmap(bitmap);
						// INVISIBLE rather than GONE keeps the date's space in the layout while
						// the thumbnail is shown.
						mDate.setVisibility(View.INVISIBLE);
						
					}
				}
			}
		}
	}
	
	/**
	 * Looks the views up again on each call, tints the rounded border with the nav colour, and
	 * clears the old click listener before choosing a branch. This leaves the button inert when
	 * neither a sermon nor Bible audio is active.
	 */
	public void setupPlayControls(SFSermonModel sermon){
		mElapseText = (TextView) findViewById(R.id.elapse_textView);
		mPlayButton = (ImageView) findViewById(R.id.sermonPlayImageView);
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		
		Drawable rectangle = mApplication.getResources().getDrawable(R.drawable.borderbox_rounded);
		// mNavColor is stored without a leading '#'; Color.parseColor throws
		// IllegalArgumentException on a malformed value.
		rectangle.setColorFilter(Color.parseColor("#" + mConfig.mNavColor), PorterDuff.Mode.MULTIPLY);
		try {
		    // View.setBackground exists only from API 16; on older platforms getMethod throws
		    // NoSuchMethodException and the catch uses setBackgroundDrawable instead.
		    Method m = View.class.getMethod("setBackground", Drawable.class);
		    m.invoke(mPlayButton, rectangle);
		} catch (Exception e) {
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		    	mPlayButton.setBackground(rectangle);
		    } else {
		    	mPlayButton.setBackgroundDrawable(rectangle);
		    }
		}
		
		mPlayButton.setOnClickListener(null);
		if(sermon != null )
		{		
			playListener =  new ListenButtonClickListener(sermon, mPlayButton);
			mPlayButton.setOnClickListener(playListener);
			
			// The sermon icon shows "stop" only while playing and not paused, and "play"
			// otherwise.
			if (mApplication.isSermonPlaying) {
				if (mApplication.isSermonPaused) {
					mPlayButton.setImageResource(R.drawable.audio_play);
				} else {
					mPlayButton.setImageResource(R.drawable.audio_stop);
				}
			} else {
				mPlayButton.setImageResource(R.drawable.audio_play);
			}
			
			// The seek bar works in seconds: a 2700500 ms duration gives a max of 2700, the saved
			// progress is already in seconds, and user moves are multiplied back by 1000 for
			// seekTo.
			mSeekBar.setMax(mApplication.getSfMediaPlayer().getDuration()/1000);
			mSeekBar.setProgress(sermon.mCurrentAudioProgress);
			mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Programmatic setProgress calls arrive with fromUser false, so only drags by
					// the user move the player.
					if (fromUser)
						// this is when actually seekbar has been seeked to a new
						// position
						mApplication.getSfMediaPlayer().seekTo(progress*1000);
				}
			});
			mElapseText.setText(mApplication.secondsToElapseString(sermon.mCurrentAudioProgress));
			
		}else if(mApplication.isBiblePlaying)
		{
			// Bible audio toggles between pause and play icons, not the sermon's stop icon.
			biblePlayListener =  new ListenBibleButtonClickListener(mPlayButton);
			mPlayButton.setOnClickListener(biblePlayListener);
			if(mApplication.isBibleAudioPaused)
			{
				mPlayButton.setImageResource(R.drawable.audio_play);
			}else{
				mPlayButton.setImageResource(R.drawable.audio_pause);
			}
			
			mSeekBar.setMax(mApplication.getSfMediaPlayer().getDuration()/1000);
			// Bible progress is read live from the player rather than from a saved value.
			mSeekBar.setProgress(mApplication.getSfMediaPlayer().getCurrentPosition()/1000);
			mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser)
						// this is when actually seekbar has been seeked to a new
						// position
						mApplication.getSfMediaPlayer().seekTo(progress*1000);
				}
			});
			mElapseText.setText(mApplication.secondsToElapseString(mApplication.getSfMediaPlayer().getCurrentPosition()/1000));
		}
		else{
			// With nothing active, only the progress is zeroed; the max and listener from an
			// earlier setup stay in place.
			mSeekBar.setProgress(0);
		}
	
	}
	
	/**
	 * Called from onPrepared, after prepareAsync has finished, so getDuration returns the real
	 * length; progress comes from the current sermon's saved seconds, which onPrepared has just
	 * seeked to.
	 */
	public void refreshSeekbar(){
		mSeekBar.setMax(mApplication.getSfMediaPlayer().getDuration()/1000);
		mSeekBar.setProgress(mApplication.getSfCurrentSermon().mCurrentAudioProgress);
		mSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser)
					// this is when actually seekbar has been seeked to a new
					// position
					mApplication.getSfMediaPlayer().seekTo(progress*1000);
			}
		});
	}
	
	/**
	 * Bound to one sermon. mHadError is set when playback fails so the icon is not switched after
	 * a failed attempt; each branch clears it afterwards, so a failure affects only that click.
	 */
	public class ListenButtonClickListener implements OnClickListener {

		SFApplication mApplication;
		SFSermonModel mSermon;
		ImageView mTrigger;
		Handler mListenerHandler;
		SFConfig mConfig;
		boolean mHadError;

		public ListenButtonClickListener(SFSermonModel whichSermon,
				ImageView whichTrigger) {
			mSermon = whichSermon;
			mApplication = SFApplication.getInstance();
			mListenerHandler = new Handler();
			mTrigger = whichTrigger;
			mHadError = false;
			mConfig = new SFConfig();
		}

		/**
		 * State machine: with no now-playing sermon it only shows a toast. For the same sermon:
		 * start if idle, resume if paused, stop if playing. For a different sermon: start if idle;
		 * otherwise stop, then start if the now-playing sermon still differs.
		 */
		public void onClick(View v) {
			if(mApplication.getNowPlayingSermon() == null)
			{
				SFApplication.makeToast("Please select a sermon to play");
				return;
			}
			try{
				if (mApplication.getNowPlayingSermon().mId == mSermon.mId) {
					if (!mApplication.isSermonPlaying) {
						startPlaying(mSermon);
						if(!mHadError)
						{
							setPlayButton("stop");
						}
						mHadError = false;
					} else {
						if (mApplication.isSermonPaused) {
							mApplication.isSermonPaused = false;
							resumePlaying();
							
							if(!mHadError)
							{
								setPlayButton("stop");
							}
							mHadError = false;
						} else {
							stopPlaying();
							
							if(!mHadError)
							{
								setPlayButton("play");
							}
							mHadError = false;
						}
					}
					
				} else {
					if (!mApplication.isSermonPlaying) {
						startPlaying(mSermon);
						if(!mHadError)
						{
							setPlayButton("stop");
						}
						mHadError = false;
						return;
					} else {
						stopPlaying();
						if (mApplication.getNowPlayingSermon().mId != mSermon.mId) {
							startPlaying(mSermon);
							if(!mHadError)
							{
								setPlayButton("stop");
							}
							mHadError = false;
						}
					}
				}
			}catch (Exception e) {
				// Any exception in the branches ends here: the flag suppresses icon changes, the
				// error is shown with the file_error prefix, and the player is released if it
				// exists.
				mHadError = true;
				String msg = mApplication.getString(R.string.file_error) + e.getLocalizedMessage();
				SFApplication.makeToast(msg);
				if(mApplication.getSfMediaPlayer()!= null){
					stopPlaying();
				}
			}
		}
		

		public void startPlaying(SFSermonModel sermon) {
			startPlaying(sermon, false);
		}

		/**
		 * Releases any Bible audio, requests audio focus, picks a source, sets it on the shared
		 * player and prepares asynchronously; onPrepared then seeks to the saved position and
		 * starts. The local file is used only when mAudioLocation is non-empty and forceRemote is
		 * false. Otherwise mAudioUrl is streamed.
		 */
		public void startPlaying(SFSermonModel sermon, boolean forceRemote) {
			SFUtil.logSiteEvent("Play audio");
			mApplication.setNowPlayingSermon(sermon);
			if(mApplication.isBiblePlaying){
				mApplication.isBiblePlaying = false;
				mApplication.isBibleAudioPaused = false;
				mApplication.releaseMediaPlayer();
			}	
			// haveAudioFocus is set only on AUDIOFOCUS_REQUEST_GRANTED, so a denied request is
			// tried again on the next play.
			if(!mApplication.haveAudioFocus) {
		        int result = mApplication.getSfAudioManager().requestAudioFocus(
		        		mApplication.getSfOnAudioFocusChangeListener(), 
		        		AudioManager.STREAM_MUSIC, 
		        		AudioManager.AUDIOFOCUS_GAIN);
		        if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
		        	mApplication.haveAudioFocus = true;
		        }
	        }
			mSermon.refreshMembers();
			boolean mediaIsLocal = false;
			String playableSource = sermon.mAudioUrl;
			
			if(sermon.mAudioLocation.length() > 0 && !forceRemote) {
				playableSource = mConfig.mMediaAssetPath + sermon.mAudioLocation;
				mediaIsLocal = true;
			}

			// The completion handler resets saved progress to 0, so the next play starts from the
			// beginning; it then shows the play icon and releases the player.
			if (mApplication.getSfMediaPlayer() == null) {
				mApplication.getSfMediaPlayer();
				final ListenButtonClickListener listener = this; 
				mApplication.getSfMediaPlayer().setOnCompletionListener(new OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mediaPlayer) {
						mApplication.getNowPlayingSermon().saveAudioPlayProgress(0);
						mApplication.getNowPlayingSermon().refreshMembers();
						listener.setPlayButton("play");
						listener.stopPlaying();
					}

				});
			}
			try {
				mSermon.setNowPlaying();
				mApplication.setNowPlayingSermon(mSermon);
				mApplication.getSfMediaPlayer().setDataSource(playableSource);
				final boolean mediaIsLocalFinal = mediaIsLocal;
				mApplication.getSfMediaPlayer().prepareAsync();
				mApplication.getSfMediaPlayer().setOnPreparedListener(
						new OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mp) {
								mApplication.isAudioPrepared = true;
								// MediaPlayer.getDuration can return -1 when the length is
								// unknown, so a remote source only updates totalDuration with a
								// positive value.
								if(mediaIsLocalFinal || mApplication.getSfMediaPlayer().getDuration() > 0 )
								{
									mApplication.totalDuration = mApplication
										.getSfMediaPlayer().getDuration();
								}

								// Saved progress is in seconds, so 95 seeks to 95000 ms.
								mApplication.getSfMediaPlayer().seekTo(mApplication.getNowPlayingSermon().mCurrentAudioProgress*1000);
								mApplication.startMediaPlayer();
								mApplication.isSermonPlaying = true;
								mApplication.isSermonPaused = false;
								SFSharedUIMethods.startElapseTimer();
								
								refreshSeekbar();
							}
						});
				String currentViewTag = mApplication.currentViewTag;
			
			} catch (Exception e) {
				// One retry at most: the recursive call passes forceRemote true, which leaves
				// mediaIsLocal false, so a second failure takes the else branch.
				if(mediaIsLocal && !forceRemote) {
					// try again, this time from remote
					startPlaying(sermon, true);
				} else {
					mHadError = true;
					String msg = mApplication.getString(R.string.file_error) + e.getLocalizedMessage();
					SFApplication.makeToast(msg);
					stopPlaying();
				}
			}
		}

		/**
		 * Unlike the Bible listener's stopPlaying, this changes no playback flags itself before
		 * releasing the shared player.
		 */
		public void stopPlaying() {
			SFUtil.logSiteEvent("Pause audio");
			mApplication.releaseMediaPlayer();
		}
		
		public void pausePlaying() {
			SFUtil.logSiteEvent("Pause audio");
			mApplication.pauseMediaPlayer();
		}
		
		public void resumePlaying() {
			mApplication.startMediaPlayer();
			mApplication.getNowPlayingSermon().refreshMembers();
		}
		
		/**
		 * Resolves the drawable "audio_" + state by name at runtime, e.g. "stop" gives audio_stop;
		 * getIdentifier returns 0 when no such drawable exists. It sets the activity's
		 * mPlayButton, not mTrigger.
		 */
		public void setPlayButton(String state) {
	            int drawableId = mApplication.getResources().getIdentifier("audio_"
	                              + state, "drawable",
	                              mApplication.getPackageName());
	            mPlayButton.setImageResource(drawableId);
	            
		}
		
		public void hidePlayButton(TextView childView) {
		      // Requires the row's text view to sit directly inside a RelativeLayout; any other
		      // parent throws ClassCastException.
		      ImageView imgView = (ImageView) ((RelativeLayout) childView.getParent())
		                  .findViewById(R.id.sermonPlayImageView);
		      imgView.setVisibility(View.INVISIBLE);
		}
		
		
		
		/**
		 * A totalDuration below 1 is treated as unknown and taken from durationFromRemote. The
		 * cast requires the application's current activity to be this screen, and the ticker is
		 * restarted one second later with its stop flag cleared.
		 */
		public void updateProgressBar() {
			if (mApplication.totalDuration < 1) {
				mApplication.totalDuration = mApplication
						.durationFromRemote(mApplication.getNowPlayingSermon());
			}
			SFSharedUIMethods.startElapseTimer();			
			SFDownloadsActivity currentActivity = (SFDownloadsActivity) mApplication.getCurrentActivity();
			mApplication.stopUpdateTicker = false;
			currentActivity.mHandler.postDelayed(mUpdateElapse, 1000);				
		}
		
	}
	
	/**
	 * Not bound to any content; a click only toggles between pause and resume while isBiblePlaying
	 * is true, and does nothing otherwise.
	 */
	public class ListenBibleButtonClickListener implements OnClickListener {

		SFApplication mApplication;
		ImageView mTrigger;
		Handler mListenerHandler;
		SFConfig mConfig;
		boolean mHadError;

		public ListenBibleButtonClickListener(ImageView whichTrigger) {
			mApplication = SFApplication.getInstance();
			mListenerHandler = new Handler();
			mTrigger = whichTrigger;
			mHadError = false;
			mConfig = new SFConfig();
		}

		public void onClick(View v) {
			try{				
				if(mApplication.isBiblePlaying)
				{
					// The pause flag is flipped inside resumePlaying and pausePlaying before the
					// player is touched, so the icon chosen on the next click follows the flag.
					if(mApplication.isBiblePlaying && mApplication.isBibleAudioPaused)
					{
						mApplication.logEvent("bible_audio", "play");
						resumePlaying();
						
						if(!mHadError)
						{
							setPlayButton("pause");
						}
						mHadError = false;
						
					} else if(mApplication.isBiblePlaying && !mApplication.isBibleAudioPaused) {
						
						mApplication.logEvent("bible_audio", "pause");
						pausePlaying();
						
						if(!mHadError)
						{
							setPlayButton("play");
						}
						mHadError = false;
					}					
				}
			}catch (Exception e) {
				mHadError = true;
				String msg = mApplication.getString(R.string.file_error) + e.getLocalizedMessage();
				SFApplication.makeToast(msg);
				if(mApplication.getSfMediaPlayer()!= null){
					stopPlaying();
				}
			}
		}
		

		/**
		 * Clears both Bible flags before releasing, so later setup and title code no longer treat
		 * Bible audio as active.
		 */
		public void stopPlaying() {
			SFUtil.logSiteEvent("Pause audio");
			mApplication.isBiblePlaying = false;
			mApplication.isBibleAudioPaused = false;
			mApplication.releaseMediaPlayer();
		}
		
		public void pausePlaying() {
			SFUtil.logSiteEvent("Pause audio");
			mApplication.isBibleAudioPaused = true;
			mApplication.pauseMediaPlayer();
		}
		
		public void resumePlaying() {
			mApplication.isBibleAudioPaused = false;
			mApplication.startMediaPlayer();
		}
		
		public void setPlayButton(String state) {
	            int drawableId = mApplication.getResources().getIdentifier("audio_"
	                              + state, "drawable",
	                              mApplication.getPackageName());
	            mPlayButton.setImageResource(drawableId);
	            
		}
		
		public void updateProgressBar() {
			if (mApplication.totalDuration < 1) {
				mApplication.totalDuration = mApplication
						.durationFromRemote(mApplication.getNowPlayingSermon());
			}
			SFSharedUIMethods.startElapseTimer();			
			SFDownloadsActivity currentActivity = (SFDownloadsActivity) mApplication.getCurrentActivity();
			mApplication.stopUpdateTicker = false;
			currentActivity.mHandler.postDelayed(mUpdateElapse, 1000);				
		}
		
	}
	
	/**
	 * Finishing on pause means leaving this screen destroys it, and returning builds a fresh
	 * instance that onResume fills again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		finish();		
	}
	
	/**
	 * A running full sync blocks back navigation; an open nav menu is closed first; only then does
	 * the screen close, with a slide-out animation.
	 */
	@Override
	public void onBackPressed() { 
		 if(mApplication.isDoingFullSync) {
			SFApplication.makeToast("Please wait for sync to finish");
		} else if (mApplication.isNavOpen){
			SFSharedUIMethods.closeMenu();
		} else {
			finish();
			overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);	
		}
		
	}
	
	/**
	 * "opennav" toggles the menu; "listennav" closes the menu if open and leaves this screen; any
	 * other action string does nothing.
	 */
	private OnClickListener navItemListener(final String action) {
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
				if (action.equals("listennav")) {
					if(mApplication.isNavOpen) {
						SFSharedUIMethods.closeMenu();
					}					
					finish();
					overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);						
				}
				
			}
		};
	}
	
	/**
	 * Colours the nav bar and sets its title, wires the menu and listen buttons, and uses the
	 * application's shared nav adapter with a tap handler bound to this activity. It also tints
	 * the refresh arrows and starts their animation if a sync is already running.
	 */
	private void loadInterface() {
		SFConfig config = new SFConfig();
		LinearLayout navMenuContainer = (LinearLayout) findViewById(R.id.navMenuContainer);
		navMenuContainer.setBackgroundColor(Color.parseColor("#" + config.mNavColor));
		TextView navMenuTitle = (TextView) findViewById(R.id.navMenuTitle);
		navMenuTitle.setText(config.mAppTitle);
		ImageButton openMenu = (ImageButton) findViewById(R.id.openMenuImageButton);
		openMenu.setOnClickListener(navItemListener("opennav"));
		final ImageButton listenOpen = (ImageButton) findViewById(R.id.openListenImageButton);
		listenOpen.setOnClickListener(navItemListener("listennav"));
		
		mMainNavList = (ListView) findViewById(R.id.mainNavListView);		
		final SFNavMenuAdapter navMenuAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
		mMainNavList.setOnItemClickListener(navMenuAdapter.handleTap(this));
		mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());
	
		layoutSetup();
		mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
		int refreshColor = Color.parseColor("#" + mConfig.customFontColorForNavColor());
		mRefreshButton.setColorFilter(refreshColor, PorterDuff.Mode.MULTIPLY);
		// a press held longer than five seconds triggers a full refresh
		mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
			long then = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true on ACTION_DOWN is what makes Android deliver the matching
				// ACTION_UP to this listener; a 6000 ms hold then runs fullrefresh and a 1200 ms
				// press runs refresh.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					then = System.currentTimeMillis();
					return true;
				}
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (System.currentTimeMillis() - then > 5000) {
						SFSharedUIMethods.fullrefresh();
					} else {
						SFSharedUIMethods.refresh();
					}
				}
				return false;
			}
		});
		if(mApplication.isSyncing) {
			SFSharedUIMethods.animateRefresh();
		}
	}
	
	private void layoutSetup() {
		ImageButton openMenuBtn = (ImageButton) findViewById(R.id.openMenuImageButton);
		openMenuBtn.setBackgroundResource(R.drawable.openmenu);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector sees every unconsumed touch, and default handling still runs afterwards.
		this.mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);

	}
	
	
	/**
	 * playListener is assigned only when setupPlayControls receives a non-null sermon, so this
	 * depends on that call having happened first.
	 */
	public void playOnListen(SFSermonModel sermon){
		playListener.startPlaying(sermon);
		playListener.setPlayButton("stop");
	}
	
	
	
	/**
	 * "No" just dismisses the dialog; "Yes" deletes the row at the captured position.
	 */
	public void deleteSermonOverlay(final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
	    builder.setMessage(mApplication.getString(R.string.alert_confirm_delete_message)); 
	    builder.setNegativeButton(mApplication.getString(R.string.alert_no), null);
	    builder.setPositiveButton(mApplication.getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	deleteSermon(position); 
	        }
	    });
		builder.show();
	}
	
	private void deleteSermon(int position){
		// The position indexes mSermons, the same array the adapter was built from, so it must be
		// used before the list is reloaded below.
		SFSermonModel sermon = mSermons[position];		
		sermon.removeDownload();		
		mSermons = SFSermonModel.getDownloadedSermons(true);
		mAdapter = new SFDownloadsAdapter(mApplication, mSermons);
		mSermonsListView.setAdapter(mAdapter);
	}
	
	// touches are swallowed while a full sync is running
	public boolean dispatchTouchEvent(MotionEvent e)
	{
		// During a full sync every touch is reported as handled without being dispatched;
		// otherwise it is dispatched normally and false is returned, whatever super reported.
		boolean result = false;
		if(mApplication.isDoingFullSync)
		{
			result = true;
		}else{
			super.dispatchTouchEvent(e);
			result = false;
		}
	    return result;
	}



	
}
