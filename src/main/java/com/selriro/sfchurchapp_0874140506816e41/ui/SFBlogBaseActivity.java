/*
 * Shows a grid of posts for the section picked by the application-wide post position, with a title
 * bar, a slide-out navigation menu, audio play controls and a refresh button. onCreate only builds
 * the gesture detector and its touch listener. onResume does the real work each time the screen
 * returns: it rebuilds the layout, the post models and the adapter from SFAppData, then calls
 * loadInterface to wire up the title bar and menu. Behaviour reads and writes shared flags on the
 * SFApplication singleton, such as isNavOpen, isDoingFullSync and the audio playing and paused
 * flags. While a full sync runs, touches and the back key are held off.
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFPostAdapter;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.models.SFPostModel;

public class SFBlogBaseActivity extends Activity {

	/**
	 * Singleton fetched in onCreate that holds the navigation, sync and media state this screen
	 * reads and changes.
	 */
	private SFApplication mApplication;
	private SFAppData mAppData;

	/**
	 * Rebuilt on every onResume and indexed the same as the grid positions, so a tapped position
	 * maps straight to its post.
	 */
	private SFPostModel[] mPosts;

	private ListView mMainNavList;

	private GridView mGridView;
	private ListAdapter mAdapter;
	private ImageView mPlayButton;
	private ImageView mRefreshButton;
	private GestureDetector mDetector;
	/**
	 * Forwards grid touches to mDetector; it is created once in onCreate and attached again to
	 * each new grid in onResume.
	 */
	private View.OnTouchListener mGestureListener;
	private SFConfig mConfig;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Phones are locked to portrait, while tablets keep the default orientation.
		if (!SFConfig.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mApplication = SFApplication.getInstance();

		mAppData = new SFAppData();

		mDetector = new GestureDetector(this, new SFGestureListener());

		mGestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				return mDetector.onTouchEvent(event);
			}
		};

	}

	@Override
	protected void onResume() {

		super.onResume();

		mApplication.logScreen("post_list");

		mApplication.setCurrentActivity(this);
		mApplication.currentViewTag = "posts";

		// A post position of -2 closes this screen instead of building it.
		if (mApplication.currentPostPosition == -2) {
			finish();
		} else {
			mApplication.currentSectionPosition = mApplication.currentPostPosition;

			mConfig = new SFConfig();

			// The layout resource depends on the position, and setBaseView must run before the
			// findViewById calls below because they look up views from that layout.
			final int layout = mAppData.getLayout(mApplication.currentPostPosition);

			SFSharedUIMethods.setBaseView(this, layout);

			// Builds one SFPostModel per content ID in the same order, so IDs {7, 3} give
			// mPosts[0] for 7 and mPosts[1] for 3.
			final Integer[] postIds = mAppData.getPostSectionContentIDByPosition(mApplication.currentPostPosition);
			mPosts = new SFPostModel[postIds.length];
			for (int c = 0; c < postIds.length; c++) {
				mPosts[c] = new SFPostModel(postIds[c]);
			}

			mAdapter = new SFPostAdapter(mApplication, mPosts);
			mGridView = (GridView) findViewById(R.id.slide_right);
			mGridView.setAdapter(mAdapter);

			// loadInterface reads mConfig, so it must run after mConfig is assigned above.
			loadInterface();

			mGridView.setOnTouchListener(mGestureListener);

			mGridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					// Stores the tapped post on the application, then switches to the view tagged
					// postdetail with the same position.
					mApplication.setSfCurrentPost(mPosts[position]);
					SFSharedUIMethods.swapToViewWithTag("postdetail", position);
				}
			});

			SFSharedUIMethods.setAudioControls();

			mPlayButton = (ImageView) findViewById(R.id.playcontrol_play_button);
			mPlayButton.setOnClickListener(audioControlsListener("playbutton"));

		}
	}

	@Override
	public void onBackPressed() {

		// The checks run in order: a running full sync blocks leaving the screen, then an open
		// menu is closed, and only otherwise does the screen finish with a slide-out animation.
		if (mApplication.isDoingFullSync) {
			SFApplication.makeToast("Please wait for sync to finish");
		} else if (mApplication.isNavOpen) {
			SFSharedUIMethods.closeMenu();
		} else {
			finish();
			overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
		}

		return;

	}

	/**
	 * The action string picks the behaviour: opennav toggles the menu, and listennav closes an
	 * open menu and then opens SFDownloadsActivity. Any other action does nothing.
	 */
	private OnClickListener navItemListener(final String action) {
		return new OnClickListener() {
			@Override
			public void onClick(final View v) {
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
					final Intent intent = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
				}
			}
		};
	}

	private OnClickListener audioControlsListener(final String action) {
		return new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (action.equals("playbutton")) {
					// The toggle follows the player's live state rather than a stored flag, and
					// the icon shows the action the next tap will take. Bible audio changes are
					// also logged as events, while sermon playback only updates its paused flag.
					if (mApplication.getSfMediaPlayer().isPlaying()) {
						mApplication.pauseMediaPlayer();
						mPlayButton.setImageResource(R.drawable.audio_play);
						if (mApplication.isBiblePlaying) {
							mApplication.isBibleAudioPaused = true;
							mApplication.logEvent("bible_audio", "pause");
						}
						if (mApplication.isSermonPlaying) {
							mApplication.isSermonPaused = true;
						}
					} else {
						mApplication.startMediaPlayer();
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

		final SFConfig config = new SFConfig();

		final LinearLayout titleBarLayout = (LinearLayout) findViewById(R.id.navMenuContainer);
		// Config colours are stored without a leading '#', so one is added; Color.parseColor
		// throws IllegalArgumentException for a malformed value.
		titleBarLayout.setBackgroundColor(Color.parseColor("#" + config.mNavColor));

		final TextView titleBarView = (TextView) findViewById(R.id.navMenuTitle);
		titleBarView.setText(config.mAppTitle);

		final ImageButton openNav = (ImageButton) findViewById(R.id.openMenuImageButton);
		openNav.setOnClickListener(navItemListener("opennav"));

		final ImageButton listenNav = (ImageButton) findViewById(R.id.openListenImageButton);
		listenNav.setOnClickListener(navItemListener("listennav"));

		mMainNavList = (ListView) findViewById(R.id.mainNavListView);

		final SFNavMenuAdapter navMenuAdapter = SFApplication.getInstance().getSfNavMenuAdapter();
		// The tap handler and the adapter set on the next line both come from the same shared menu
		// adapter.
		mMainNavList.setOnItemClickListener(navMenuAdapter.handleTap(this));
		mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());

		layoutSetup();

		mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
		final int iconColor = Color.parseColor("#" + mConfig.customFontColorForNavColor());
		mRefreshButton.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
		mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
			// Time of the last press, kept across events by this listener instance.
			long then = 0l;

			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				boolean retValue = false;

				// Returning true only for ACTION_DOWN claims the gesture so that the matching
				// ACTION_UP reaches this listener. A press at 1000 ms released at 7000 ms gives
				// 6000 > 5000 and a full refresh, while exactly 5000 ms gives a plain refresh.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					then = System.currentTimeMillis();
					retValue = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					final long now = System.currentTimeMillis();
					// Holding the button longer than five seconds triggers a full refresh
					if (now - then > 5000l) {
						SFSharedUIMethods.fullrefresh();
					} else {
						SFSharedUIMethods.refresh();
					}
				}

				return retValue;
			}
		});
		// If a sync is already under way when the screen is built, the refresh icon starts
		// animating right away.
		if (mApplication.isSyncing) {
			SFSharedUIMethods.animateRefresh();
		}

	}

	private void layoutSetup() {
		final ImageButton toggleButton = (ImageButton) findViewById(R.id.openMenuImageButton);
		toggleButton.setBackgroundResource(R.drawable.openmenu);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Feeds the event to the gesture detector but leaves the return value to the default
		// handling.
		mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	/**
	 * Both memory callbacks drop the post adapter's cache, if onResume has created the adapter.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		clearCache();
	}

	@Override
	public void onTrimMemory(final int level) {
		super.onTrimMemory(level);
		clearCache();
	}

	public void clearCache() {
		// The adapter is null until the first onResume creates it.
		if (mAdapter != null) {
			((SFPostAdapter) mAdapter).clearCache();
		}
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent e) {
		// During a full sync, every touch is consumed here and never reaches any view. Otherwise
		// the touch is dispatched normally, but false is returned whether or not a view handled
		// it.
		if (mApplication.isDoingFullSync) {
			return true;
		} else {
			super.dispatchTouchEvent(e);
			return false;
		}
	}

}
