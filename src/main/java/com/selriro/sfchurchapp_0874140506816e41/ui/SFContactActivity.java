/*
 * Shows a contact screen whose HTML body and four contact links come from the shared
 * SFApplication, looked up by currentConnectPosition. onCreate builds the gesture detector once,
 * and onResume rebinds the views, reloads the metadata and redraws the page on every return to the
 * screen. A long press on the page opens a text-size picker, a tap on a contact icon leaves the
 * app for a browser, mailer or dialer, and the title bar opens the nav menu or the downloads
 * screen. Menu, sync, audio and font-size state all live on the application object, so other
 * screens see the changes made here.
 */
package com.selriro.sfchurchapp_0874140506816e41.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;

import java.util.HashMap;

public class SFContactActivity extends Activity {
//* INSTANCE VARIABLES *//

	private SFApplication		mApplication;
	/**
	 * Created in onResume before loadInterface runs, because loadInterface and setupButtons both
	 * read it to tint icons.
	 */
	private SFConfig			mConfig;
	private GestureDetector		mDetector;

	private RelativeLayout		mTextSizeContainer;
	private RelativeLayout		mSlideRight;
	private TextView			mTextSmall;
	private TextView			mTextMedium;
	private TextView			mTextLarge;
	/**
	 * Holds whichever of the three underline views is showing, so a size change can hide it before
	 * showing the new one.
	 */
	private TextView			mCurrentTextSizeUnderline;
	private ListView			mMainNavList;
	private WebView				mWebView;
	private ImageView			mRefreshButton;
	private ImageView			mPlayButton;

	/**
	 * Reloaded on each onResume; setContent reads the "content" key and setupButtons and
	 * simpleTapHandler read "facebook", "twitter", "email" and "phone".
	 */
	private HashMap<String, String> mConnectMeta;

	/**
	 * Set by a long press on the page and cleared by choosing a size or pressing back;
	 * onBackPressed checks it to close the picker instead of the screen.
	 */
	private boolean	mIsSizePickerOpen;

	/**
	 * One listener is shared by the slide_right strip and the WebView, so flings over either reach
	 * the same detector.
	 */
	private View.OnTouchListener	mGestureListener;

//* INITIALIZATION & LIFECYCLE *//

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);

		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature (Window.FEATURE_NO_TITLE);

		setContentView (R.layout.sf_contact_base);

		if (!SFConfig.isTablet ()) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		}

		mApplication = SFApplication.getInstance ();

		// SFGestureListener reads currentViewTag, which onResume sets to "contact", so flings here
		// open or close the nav menu at speeds past 4000.
		mDetector = new GestureDetector (this, new SFGestureListener ());
		mGestureListener = new View.OnTouchListener () {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mDetector.onTouchEvent(event);
			}
		};

		mIsSizePickerOpen = false;
		SFUtil.logSiteEvent("Opened Connect");
	}

	@Override
	protected void onResume () {
		super.onResume ();
		
		mApplication.logScreen("connect");
		mApplication.setCurrentActivity (this);
		mApplication.currentViewTag = "contact";

		// With the position at -2, the screen closes without binding any views or loading content.
		if (mApplication.currentConnectPosition == -2) {
			finish ();

		} else {
			mApplication.currentSectionPosition = mApplication.currentConnectPosition;

			// Must come before loadInterface, which reads mConfig for the refresh icon tint.
			mConfig = new SFConfig();

			mConnectMeta = mApplication.getSFConnectContentMeta (mApplication.currentConnectPosition);

			loadInterface ();

			mSlideRight = (RelativeLayout) findViewById (R.id.slide_right);
			mSlideRight.setOnTouchListener (mGestureListener);
			mWebView = (WebView) findViewById (R.id.connect_webView);

			// Drops the page already on screen before the new content is loaded.
			mWebView.clearView();
			mWebView.setOnLongClickListener(new View.OnLongClickListener () {
				@Override
				public boolean onLongClick(View view) {
					mTextSizeContainer.setVisibility (View.VISIBLE);

					mIsSizePickerOpen = true;

					// Returning false leaves the long press unconsumed, so the WebView's own
					// long-press handling still runs.
					return false;
				}
			});

			mTextSmall  = (TextView) findViewById (R.id.size_small);
			mTextMedium = (TextView) findViewById (R.id.size_medium);
			mTextLarge  = (TextView) findViewById (R.id.size_large);

			mTextSmall.setOnClickListener (settingsListener ("size_small"));
			mTextMedium.setOnClickListener(settingsListener("size_medium"));
			mTextLarge.setOnClickListener (settingsListener ("size_large"));

			setContent();
			setupButtons();

			// Assigned after the listeners above; they only dereference it when they fire, which
			// is after onResume has finished.
			mTextSizeContainer = (RelativeLayout) findViewById(R.id.size_container);

			setTextSizeUnderline();

            SFSharedUIMethods.setAudioControls();
			mPlayButton = (ImageView) findViewById(R.id.playcontrol_play_button);
			mPlayButton.setOnClickListener(audioControlsListener("playbutton"));

			setContent();
		}
	}

	/**
	 * Any stored size other than size_small or size_large, medium included, shows the middle
	 * underline.
	 */
	private void setTextSizeUnderline () {
		if (mApplication.getFontSize().equals ("size_small")) {
			mCurrentTextSizeUnderline = (TextView) findViewById(R.id.size_underline1);

			mCurrentTextSizeUnderline.setVisibility(View.VISIBLE);

		} else if (mApplication.getFontSize().equals ("size_large")) {
			mCurrentTextSizeUnderline = (TextView) findViewById (R.id.size_underline3);

			mCurrentTextSizeUnderline.setVisibility (View.VISIBLE);

		} else {
			mCurrentTextSizeUnderline = (TextView) findViewById(R.id.size_underline2);

			mCurrentTextSizeUnderline.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * For example, tapping the large option hides the current underline, stores size_large, shows
	 * underline3, reloads the page and closes the picker. An action matching none of the three
	 * keeps the old underline and stored size.
	 */
	private View.OnClickListener settingsListener (final String action) {
		return new View.OnClickListener () {
			@Override
			public void onClick(View v) {
				mCurrentTextSizeUnderline.setVisibility (View.INVISIBLE);

				if (action.equals ("size_small")) {
					mApplication.setFontSize	("size_small");

					mCurrentTextSizeUnderline = (TextView) findViewById (R.id.size_underline1);

				} else if (action.equals ("size_medium")) {
					mApplication.setFontSize("size_medium");

					mCurrentTextSizeUnderline = (TextView) findViewById (R.id.size_underline2);

				} else if (action.equals ("size_large")) {
					mApplication.setFontSize("size_large");

					mCurrentTextSizeUnderline = (TextView) findViewById (R.id.size_underline3);
				}

				mCurrentTextSizeUnderline.setVisibility(View.VISIBLE);

				setContent();

				mTextSizeContainer.setVisibility(View.GONE);

				mIsSizePickerOpen = false;
			}
		};
	}

	/**
	 * Whether to pause or play is chosen from the player's live state, and the icon is then set to
	 * the opposite action. The bible and sermon pause flags are updated only for whichever source
	 * is marked as playing.
	 */
	private View.OnClickListener audioControlsListener(final String action) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(action.equals("playbutton")) {
					if(mApplication.getSfMediaPlayer().isPlaying()) {
						mApplication.pauseMediaPlayer();

						mPlayButton.setImageResource(R.drawable.audio_play);
						if (mApplication.isBiblePlaying) {
							mApplication.isBibleAudioPaused = true;
                            mApplication.logEvent("bible_audio", "pause");
						}
						if (mApplication.isSermonPlaying) {
							mApplication.isSermonPaused = true;
						}
					}
					else {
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

	/**
	 * Back is handled in priority order: a running full sync blocks it, then an open menu is
	 * closed, then an open size picker, and only then does the screen finish.
	 */
	@Override
	public void onBackPressed() {
		if (mApplication.isDoingFullSync) {
			mApplication.makeToast("Please wait for sync to finish");

		} else if (mApplication.isNavOpen) {
			SFSharedUIMethods.closeMenu();

		} else if (mIsSizePickerOpen) {
			mTextSizeContainer.setVisibility(View.GONE);

			mIsSizePickerOpen = false;

		} else {
			finish();

			// Reverses the slide direction used when a screen is opened from the title bar.
			overridePendingTransition (R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
		}
	}

//* INTERFACE HANDLING *//

	private View.OnClickListener navItemListener (final String action) {
		// "opennav" toggles the menu. "listennav" closes any open menu before opening
		// SFDownloadsActivity, so the menu is not left open behind the new screen.
		return new View.OnClickListener () {
			@Override
			public void onClick (View v) {
				if (action.equals ("opennav")) {
					//Check if nav is visible
					if (!mApplication.isNavOpen) {
						//Open It
						SFSharedUIMethods.openMenu ();

					} else {
						//Close it
						SFSharedUIMethods.closeMenu ();
					}
				}

				if (action.equals ("listennav")) {
					if (mApplication.isNavOpen) {
						SFSharedUIMethods.closeMenu ();
					}

					Intent intent = new Intent (mApplication.getCurrentActivity (), SFDownloadsActivity.class);

					startActivity (intent);
					overridePendingTransition (R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
				}
			}
		};
	}

	private void loadInterface () {
		SFConfig		config = new SFConfig ();

		LinearLayout	titleBarLayout = (LinearLayout) findViewById (R.id.navMenuContainer);

		// The configured nav color is read as hex digits after "#"; Color.parseColor throws
		// IllegalArgumentException if they do not form RRGGBB or AARRGGBB.
		titleBarLayout.setBackgroundColor (Color.parseColor ("#" + config.mNavColor));

		TextView		titleBarView = (TextView) findViewById (R.id.navMenuTitle);

		titleBarView.setText (config.mAppTitle);

		ImageButton		openNav = (ImageButton) findViewById (R.id.openMenuImageButton);

		openNav.setOnClickListener (navItemListener ("opennav"));

		ImageButton		listenNav = (ImageButton) findViewById (R.id.openListenImageButton);

		listenNav.setOnClickListener (navItemListener ("listennav"));

		mMainNavList = (ListView) findViewById (R.id.mainNavListView);

		//Pull nav adapter from SFApplication
		SFNavMenuAdapter	navMenuAdapter = SFApplication.getInstance ().getSfNavMenuAdapter ();

		// The adapter is shared through the application, and its handleTap builds the item click
		// handler for this activity.
		mMainNavList.setOnItemClickListener (navMenuAdapter.handleTap (this));
		mMainNavList.setAdapter (mApplication.getSfNavMenuAdapter ());

		layoutSetup();

		mRefreshButton = (ImageView) findViewById (R.id.refreshArrows);

		int iconColor = Color.parseColor("#" + mConfig.customFontColorForNavColor());

		mRefreshButton.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);
		mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
			// Each refresh listener keeps its own press start time in milliseconds.
			long then = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					then = System.currentTimeMillis();
					// Consuming ACTION_DOWN is what lets this listener receive the matching
					// ACTION_UP.
					return true;
				}
				// A press held longer than five seconds triggers a full refresh
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// For example, a press that lasts 6000 ms triggers fullrefresh, and one that
					// lasts 2000 ms triggers refresh.
					if (System.currentTimeMillis()-then > 5000) {
						SFSharedUIMethods.fullrefresh();

					} else {
						SFSharedUIMethods.refresh();
					}
					return false;
				}
				return false;
			}
		} );

		// If a sync is already running when the screen is built, the refresh icon starts animating
		// straight away.
		if (mApplication.isSyncing) {
			SFSharedUIMethods.animateRefresh();
		}
	}

	private void layoutSetup () {
		ImageButton		openNav = (ImageButton) findViewById (R.id.openMenuImageButton);

		openNav.setBackgroundResource (R.drawable.openmenu);
	}

//* CALLBACKS *//

	@Override
	public boolean onTouchEvent (MotionEvent event) {
		// Touches that reach the activity itself also feed the fling detector before default
		// handling.
		mDetector.onTouchEvent (event);

		return super.onTouchEvent (event);
	}

//* INTERNAL OPERATIONS *//

	private void setContent () {
		// The body stays empty when the metadata has no "content" key.
		@SuppressWarnings("UnusedAssignment") String	bodyContent = "";

		if (mConnectMeta.containsKey("content")) {
			bodyContent = mConnectMeta.get("content");
		}

		HashMap<String, String> contentPair = SFUtil.htmlEnvelope ();

		// The page is the shared head, the body and the shared tail joined into one string; with a
		// null encoding the data is taken as plain text rather than base64.
		mWebView.loadData(contentPair.get("head")+bodyContent+contentPair.get("tail"), "text/html; charset=UTF-8", null);
		mWebView.setAlpha(1);
		// Reattached on every load so that flings over the page reach the gesture detector.
		mWebView.setOnTouchListener(mGestureListener);
	}

	private void setupButtons () {
		SFConfig			config = new SFConfig ();

		Color.parseColor ("#ff"+config.mNavColor);

		// The two arrays are parallel: index 0 facebook, 1 twitter, 2 email, 3 phone, the same
		// keys simpleTagsForViews maps these views to.
		ImageView[] matrixImages = new ImageView[4];
		String[] stringUrls = new String[4];

		matrixImages[0] = (ImageView) findViewById (R.id.sfFacebookImageView);
		matrixImages[1] = (ImageView) findViewById (R.id.sfTwitterImageView);
		matrixImages[2] = (ImageView) findViewById (R.id.sfEmailImageView);
		matrixImages[3] = (ImageView) findViewById(R.id.sfPhoneImageView);

		try {
			stringUrls[0] = this.mConnectMeta.get("facebook");
			stringUrls[1] = this.mConnectMeta.get("twitter");
			stringUrls[2] = this.mConnectMeta.get("email");
			stringUrls[3] = this.mConnectMeta.get("phone");
		} catch (Exception e) {
			e.printStackTrace();
		}

		for(int i = 0; i < matrixImages.length; i++) {
			matrixImages[i].setColorFilter(Color.parseColor("#"+mConfig.customFontColorForNavColor()));
			// A link that is missing or empty dims its icon to 30% opacity and makes it
			// unclickable; any other value restores full opacity.
			if (stringUrls[i] == null || stringUrls[i].length() < 1) {
				matrixImages[i].setAlpha(0.3f);
				matrixImages[i].setClickable(false);
			} else {
				matrixImages[i].setAlpha(1.0f);
				matrixImages[i].setClickable(true);
			}
		}
	}

	/**
	 * The tapped view's id is mapped to an action name. The two vendor actions open a fixed web
	 * page, and every other action opens the link stored under that name in the connect metadata,
	 * returning quietly when none is stored.
	 */
	public void simpleTapHandler (View v) {
		int viewId = v.getId();

		HashMap<Integer, String> mapping = simpleTagsForViews();

		String action = mapping.get(viewId);
		if(action == null) {
			action = "unknown";
		}

		// The == test matches because these literals and the map values in simpleTagsForViews are
		// the same interned string constants.
		if (action == "sfImage" || action == "sfFrame") {
			mApplication.logEvent("leave_app", "vnedor");
			SFUtil.logSiteEvent("Launch Vendor");
			String urlToLoad = "http://www.vendor.example/category/church-websites.html";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoad));
			startActivity(intent);
			return; //Short-Circuit because we're done
		}

		if (action == "sfAppImage" || action == "sfAppFrame")	{
			mApplication.logEvent("leave_app", "vendor");
			SFUtil.logSiteEvent("Launch Vendor App");
			String urlToLoad = "http://www.vendor.example/category/church-app.html";

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoad));
			startActivity(intent);
			return;
		}

		// An unmapped view becomes "unknown", which finds nothing here unless the metadata has
		// that key.
		String urlToLoad = this.mConnectMeta.get(action);
		if (urlToLoad == null) {
			return;
		}

		if (action == "facebook") {
			mApplication.logEvent("leave_app", "facebook");
			SFUtil.logSiteEvent("Launch "+action);
			Intent intent = SFUtil.getFacebookIntent(urlToLoad.trim(), this);

			startActivity (intent);

		} else if (action == "twitter") {
			mApplication.logEvent("leave_app", "twitter");
			SFUtil.logSiteEvent("Launch "+action);
			Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse (urlToLoad.trim()));

			startActivity (intent);
			
		} else if (action == "email") {
			mApplication.logEvent("leave_app", "email");
			SFUtil.logSiteEvent("Launch email");
			// The address is used untrimmed after "mailto:", and the chooser title is the
			// send_email string in upper case.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+urlToLoad));
			startActivity (Intent.createChooser (intent, getString (R.string.send_email).toUpperCase ()));

		} else if(action == "phone") {
			mApplication.logEvent("leave_app", "phone");
			SFUtil.logSiteEvent("Launch phone");
			// ACTION_DIAL only opens the dialer with the trimmed number filled in; it does not
			// place the call.
			Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+urlToLoad.trim()));
			startActivity(callIntent);
		}
	}

	/**
	 * A new map is built on each tap, keyed by view id and holding the action names used by
	 * simpleTapHandler.
	 */
	private static HashMap<Integer, String> simpleTagsForViews () {
		HashMap<Integer, String>		returnValue = new HashMap<Integer, String> ();

		returnValue.put (R.id.sfFacebookImageView, "facebook");
		returnValue.put (R.id.sfTwitterImageView, "twitter");
		returnValue.put (R.id.sfEmailImageView, "email");
		returnValue.put(R.id.sfPhoneImageView, "phone");
		returnValue.put (R.id.sfLogoFrame, "sfFrame");
		returnValue.put (R.id.sfButtonRelativeLayout, "sfAppFrame");
		returnValue.put (R.id.sfLogoImageView, "sfAppImage");

		return returnValue;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Swallow all touches while a full sync is running
		if (mApplication.isDoingFullSync) {
			// Returning true consumes the event before any child view or gesture detector sees it.
			return true;
		}

		super.dispatchTouchEvent(ev);

		return false;
	}
}
