package com.selriro.sfchurchapp_0874140506816e41.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.models.SFVideoStreamModel;

/**
 * Plays the stream item that SFVideoStreamActivity put in SFApplication.sfCurrentVideoStream, in a
 * WebView wrapped by SFUtil.htmlFullScreenVideoEnvelope. The screen may rotate, and a video can go
 * full screen.
 */
public class SFVideoPlayerActivity extends Activity {

	private SFApplication mApplication;
	private SFConfig mConfig;
	private SFVideoStreamModel mVideoStream;
	private WebView mWebView;
	private WebChromeClient mChromeClient;
	private FrameLayout mFullScreenContainer;
	private View mFullScreenView;
	private WebChromeClient.CustomViewCallback mFullScreenCallback;
	private ImageView mRefreshButton;
	private ImageView mPlayButton;
	private boolean mIsLoaded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sf_video_player);
		// no portrait lock here: a video is watched in landscape too

		mApplication = SFApplication.getInstance();

		mFullScreenContainer = (FrameLayout) findViewById(R.id.video_fullscreen_container);

		mWebView = (WebView) findViewById(R.id.video_webView);
		mWebView.setBackgroundColor(Color.BLACK);

		WebSettings settings = mWebView.getSettings();
		// Embedded players that run their own scripts need JavaScript and DOM storage to start.
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// The setting only exists from API 17 on. Turning it off lets an embed start playing
			// without a tap.
			settings.setMediaPlaybackRequiresUserGesture(false);
		}

		mChromeClient = new WebChromeClient() {
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback) {
				// Only one full-screen view is held at a time. A second request is turned down at
				// once by reporting it hidden.
				if(mFullScreenView != null) {
					callback.onCustomViewHidden();
					return;
				}
				mFullScreenView = view;
				mFullScreenCallback = callback;
				mFullScreenContainer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				mFullScreenContainer.setVisibility(View.VISIBLE);
			}

			@Override
			public void onHideCustomView() {
				// onBackPressed calls this directly as well, so a second call while nothing is
				// full screen must do nothing.
				if(mFullScreenView == null) {
					return;
				}
				mFullScreenContainer.removeView(mFullScreenView);
				mFullScreenContainer.setVisibility(View.GONE);
				mFullScreenView = null;
				// Tells the WebView that full screen has ended. It is called after the view is
				// detached and only once, because the callback is cleared next.
				mFullScreenCallback.onCustomViewHidden();
				mFullScreenCallback = null;
			}
		};
		mWebView.setWebChromeClient(mChromeClient);

		mIsLoaded = false;
		SFUtil.logSiteEvent("Opened Video Player");
	}

	@Override
	protected void onResume() {
		super.onResume();
		mApplication.logScreen("video_player");
		mApplication.setCurrentActivity(this);
		mApplication.currentViewTag = "videoplayer";

		mVideoStream = mApplication.sfCurrentVideoStream;

		// restartApp() sets the stream position to -2; without a chosen item there is nothing to play
		if(mApplication.currentVideoStreamPosition == -2 || mVideoStream == null) {
			finish();
			return;
		}

		//set active view to non list
		mApplication.currentSectionPosition = -1;

		mConfig = new SFConfig();

		loadInterface();

		// Paired with mWebView.onPause in onPause, so a video paused on leaving can go on again.
		mWebView.onResume();

		// The item is loaded once; coming back from another screen keeps the player where it was
		if(!mIsLoaded) {
			// Audio is paused before the video loads, so an autoplaying embed does not sound over
			// a sermon or Bible track.
			pauseAudio();
			loadVideo();
			mIsLoaded = true;
		}

		//initialize audio controls
		SFSharedUIMethods.setAudioControls();

		mPlayButton = (ImageView) findViewById(R.id.playcontrol_play_button);
		mPlayButton.setOnClickListener(audioControlsListener("playbutton"));
	}

	@Override
	protected void onPause() {
		super.onPause();

		// stops the video sound while the screen is not shown
		mWebView.onPause();
	}

	@Override
	protected void onDestroy() {
		// The blank page stops any playing media before the WebView is destroyed. The WebView must
		// not be used after destroy.
		mWebView.loadUrl("about:blank");
		mWebView.destroy();

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Full screen is left before anything else, even during a sync, so back never closes the
		// player while a video covers the screen.
		if(mFullScreenView != null) { //leave full screen first
			mChromeClient.onHideCustomView();
		} else if(mApplication.isDoingFullSync) {
			SFApplication.makeToast("Please wait for sync to finish");
		} else {
			finish();
			overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
		}
	}

	/**
	 * The item's content is an embed (e.g. an iframe) or a bare link; a link is put in an iframe so
	 * that the envelope stretches it over the screen.
	 */
	private void loadVideo() {
		// Trimmed so that leading spaces or line breaks don't hide the http prefix of a bare link.
		String content = mVideoStream.mContent.trim();

		if(content.startsWith("http://") || content.startsWith("https://")) {
			// Quotes are escaped so a quote in the link cannot end the src attribute. For example,
			// a"b becomes a&quot;b.
			content = "<iframe src=\"" + content.replace("\"", "&quot;") + "\" frameborder=\"0\" allowfullscreen></iframe>";
		}

		// The base URL gives relative and scheme-relative addresses in the embed a host and scheme
		// to resolve against.
		mWebView.loadDataWithBaseURL(mApplication.getString(R.string.appserve_url), SFUtil.htmlFullScreenVideoEnvelope(content), "text/html", "UTF-8", null);
	}

	/**
	 * Sermon or Bible audio is paused so it does not play over the video.
	 */
	private void pauseAudio() {
		if(mApplication.getSfMediaPlayer().isPlaying()) {
			mApplication.pauseMediaPlayer();

			if(mApplication.isBiblePlaying) {
				mApplication.isBibleAudioPaused = true;
				mApplication.logEvent("bible_audio", "pause");
			}

			if(mApplication.isSermonPlaying) {
				mApplication.isSermonPaused = true;
			}
		}
	}

	private View.OnClickListener navItemListener(final String action) {
		return (new View.OnClickListener() {
			public void onClick(View v) {
				if(action.equals("opennav")) {
					//close the player
					finish();
					overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
				} else if(action.equals("listennav")) {
					Intent intent = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
				}
			}
		});
	}

	private View.OnClickListener audioControlsListener(final String action) {
		return (new View.OnClickListener() {
			public void onClick(View v) {
				if(action.equals("playbutton")) {
					if(mApplication.getSfMediaPlayer().isPlaying()) {
						mApplication.pauseMediaPlayer();

						mPlayButton.setImageResource(R.drawable.audio_play);

						if(mApplication.isBiblePlaying) {
							mApplication.isBibleAudioPaused = true;
							mApplication.logEvent("bible_audio", "pause");
						}

						if(mApplication.isSermonPlaying) {
							mApplication.isSermonPaused = true;
						}
					} else {
						mApplication.startMediaPlayer();

						mPlayButton.setImageResource(R.drawable.audio_pause);

						if(mApplication.isBiblePlaying) {
							mApplication.isBibleAudioPaused = false;
							mApplication.logEvent("bible_audio", "play");
						}

						if(mApplication.isSermonPlaying) {
							mApplication.isSermonPaused = false;
						}
					}
				}
			}
		});
	}

	private void loadInterface() {
		//Set the color for the navbar
		LinearLayout titleBarLayout = (LinearLayout) findViewById(R.id.navMenuContainer);
		titleBarLayout.setBackgroundColor(Color.parseColor("#" + mConfig.mNavColor));

		//set the title from config
		TextView titleBarView = (TextView) findViewById(R.id.navMenuTitle);
		titleBarView.setText(mConfig.mAppTitle);

		//listener for close button
		ImageButton openNav = (ImageButton) findViewById(R.id.openMenuImageButton);
		openNav.setOnClickListener(navItemListener("opennav"));

		//listener for listen button
		ImageButton listenNav = (ImageButton) findViewById(R.id.openListenImageButton);
		listenNav.setOnClickListener(navItemListener("listennav"));

		//padding and icon of the close button
		openNav.setPadding(0, mApplication.getDP(10), 0, mApplication.getDP(10));
		openNav.setImageResource(R.drawable.sf_control_x_regular);

		mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
		mRefreshButton.setColorFilter(Color.parseColor("#" + mConfig.customFontColorForNavColor()), PorterDuff.Mode.MULTIPLY);

		//a press held longer than five seconds does a full refresh, a shorter one a normal refresh
		mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
			long then = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					then = System.currentTimeMillis();
					return true;
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					if(System.currentTimeMillis() - then > 5000) {
						SFSharedUIMethods.fullrefresh();
					} else {
						SFSharedUIMethods.refresh();
					}
				}
				return false;
			}
		});

		//if we're currently syncing, start the animation again
		if(mApplication.isSyncing) {
			SFSharedUIMethods.animateRefresh();
		}
	}
}
