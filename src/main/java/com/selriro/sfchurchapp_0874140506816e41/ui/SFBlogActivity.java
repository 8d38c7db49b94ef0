package com.selriro.sfchurchapp_0874140506816e41.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.models.SFPostModel;

import java.io.File;
import java.util.HashMap;

/**
 * Post detail screen: the post that SFApplication.getSfCurrentPost() holds, with its header image,
 * title, date and HTML content, a text size picker and audio play controls.
 */
public class SFBlogActivity extends Activity {

	private SFApplication mApplication;
	private SFConfig mConfig;
	private GestureDetector mDetector;
	private View.OnTouchListener mGestureListener;

	private SFPostModel mPost;
	private RelativeLayout mSlideRight;
	private RelativeLayout mTextSizeContainer;
	private TextView mTitle;
	private TextView mDate;
	private TextView mTextSmall;
	private TextView mTextMedium;
	private TextView mTextLarge;
	private TextView mCurrentTextSizeUnderline;
	private ImageView mImage;
	private WebView mWebView;
	private ListView mMainNavList;
	private ImageView mRefreshButton;
	private ImageView mPlayButton;

	private boolean mIsSizePickerOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sf_blog_single);
		//Set orientation to portrait if device is a phone
		if(!SFConfig.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mApplication = SFApplication.getInstance();

		//to enable gesture detection
		mDetector = new GestureDetector(this, new SFGestureListener());
		mGestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returns true only when the detector used the event, so views that share this
				// listener keep their own scrolling and taps otherwise.
				return mDetector.onTouchEvent(event);
			}
		};

		mIsSizePickerOpen = false;
		SFUtil.logSiteEvent("Opened Post");
	}

	@Override
	protected void onResume() {
		super.onResume();
		mApplication.logScreen("post_detail");
		mApplication.setCurrentActivity(this);
		mApplication.currentViewTag = "postdetail";

		mPost = mApplication.getSfCurrentPost();

		// restartApp() sets the post position to -2; a post screen with no post has nothing to show
		if(mApplication.currentPostPosition == -2 || mPost == null) {
			finish();
			return;
		}

		//set active view to non list, so any nav menu tap navigates
		mApplication.currentSectionPosition = -1;

		// Must be set before loadInterface and setHeader, which read the nav colour, title and
		// asset path from it.
		mConfig = new SFConfig();

		loadInterface();

		mSlideRight = (RelativeLayout) findViewById(R.id.slide_right);
		mSlideRight.setOnTouchListener(mGestureListener);

		ScrollView scrollView = (ScrollView) findViewById(R.id.post_scrollView);
		scrollView.setOnTouchListener(mGestureListener);

		mTitle = (TextView) findViewById(R.id.title_textView);
		mDate = (TextView) findViewById(R.id.date_textView);
		mImage = (ImageView) findViewById(R.id.header_imageView);

		// Must run before setContent, which checks the header image's visibility to decide whether
		// to strip the body's images.
		setHeader();

		mWebView = (WebView) findViewById(R.id.content_webView);
		mWebView.setBackgroundColor(Color.parseColor("#272727"));
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				mTextSizeContainer.setVisibility(View.VISIBLE);
				mIsSizePickerOpen = true;
				// Returning false leaves the long press unconsumed, so the WebView's own
				// long-press handling still runs after the picker opens. The picker container is
				// looked up further down, but this only fires after onResume has finished.
				return false;
			}
		});

		mTextSizeContainer = (RelativeLayout) findViewById(R.id.size_container);

		mTextSmall = (TextView) findViewById(R.id.size_small);
		mTextMedium = (TextView) findViewById(R.id.size_medium);
		mTextLarge = (TextView) findViewById(R.id.size_large);

		mTextSmall.setOnClickListener(settingsListener("size_small"));
		mTextMedium.setOnClickListener(settingsListener("size_medium"));
		mTextLarge.setOnClickListener(settingsListener("size_large"));

		// mCurrentTextSizeUnderline outlives a resume, so this call first hides the underline left
		// from the last time.
		setTextSizeUnderline();

		setContent();

		//initialize audio controls
		SFSharedUIMethods.setAudioControls();

		mPlayButton = (ImageView) findViewById(R.id.playcontrol_play_button);
		mPlayButton.setOnClickListener(audioControlsListener("playbutton"));
	}

	@Override
	public void onBackPressed() {
		// The sync check comes first, so while a full sync runs, back closes neither the menu nor
		// the picker.
		if(mApplication.isDoingFullSync) {
			SFApplication.makeToast("Please wait for sync to finish");
		} else if(mApplication.isNavOpen) { //close menu if we're in it
			SFSharedUIMethods.closeMenu();
		} else if(mIsSizePickerOpen) { //close the size picker if it is open
			mTextSizeContainer.setVisibility(View.GONE);
			mIsSizePickerOpen = false;
		} else {
			finish();
			// Slides the opposite way from the opening transition, so leaving looks like going
			// back.
			overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
		}
	}

	/**
	 * Title (HTML stripped), date on one line and, when its file is on the device, the thumbnail as
	 * header image. Empty title or date fields are hidden.
	 */
	private void setHeader() {
		String showTitle = SFUtil.stripHtml(mPost.mTitle).toString();

		if(showTitle.length() > 0) {
			mTitle.setText(showTitle);
			mTitle.setVisibility(View.VISIBLE);
		} else {
			mTitle.setVisibility(View.GONE);
		}

		// mShowDate is "MMMM d\nyyyy", made for the two-line date box of the lists
		if(mPost.mShowDate.length() > 0) {
			// Turns the two-line list form "<month> <day>\n<year>" into "<month> <day>, <year>"
			// for this single line.
			mDate.setText(mPost.mShowDate.replace("\n", ", "));
			mDate.setVisibility(View.VISIBLE);
		} else {
			mDate.setVisibility(View.GONE);
		}

		// With an empty mThumbnail this File is the asset folder itself, which can exist. The
		// length check below keeps a folder from being treated as the image.
		File currentThumbnail = new File(mConfig.mCustomAssetPath + mPost.mThumbnail);

		if(mPost.mThumbnail.length() > 0 && currentThumbnail.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(currentThumbnail.getAbsolutePath(), SFUtil.commonImgOpt());
			mImage.setImageBitmap(bitmap);
			mImage.setVisibility(View.VISIBLE);
		} else {
			mImage.setImageBitmap(null);
			mImage.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the post body into the WebView inside the htmlEnvelope, which carries the app's text
	 * size. When the header image is shown, the images of the body are stripped so the picture
	 * does not appear twice.
	 */
	private void setContent() {
		String body = mPost.mContent;

		if(mImage.getVisibility() == View.VISIBLE) {
			body = SFUtil.stripImg(body);
		}

		HashMap<String, String> envelope = SFUtil.htmlEnvelope();

		// loadDataWithBaseURL takes the HTML as it is; loadData would read '#' and '%' in the post
		// as URL syntax
		mWebView.loadDataWithBaseURL(null, envelope.get("head") + body + envelope.get("tail"), "text/html", "UTF-8", null);
		mWebView.setOnTouchListener(mGestureListener);
	}

	/**
	 * Any stored font size other than small or large shows the medium underline.
	 */
	private void setTextSizeUnderline() {
		// Null on the first call, when no underline has been picked yet.
		if(mCurrentTextSizeUnderline != null) {
			mCurrentTextSizeUnderline.setVisibility(View.INVISIBLE);
		}

		if(mApplication.getFontSize().equals("size_small")) {
			mCurrentTextSizeUnderline = (TextView) findViewById(R.id.size_underline1);
		} else if(mApplication.getFontSize().equals("size_large")) {
			mCurrentTextSizeUnderline = (TextView) findViewById(R.id.size_underline3);
		} else {
			mCurrentTextSizeUnderline = (TextView) findViewById(R.id.size_underline2);
		}

		mCurrentTextSizeUnderline.setVisibility(View.VISIBLE);
	}

	private View.OnClickListener settingsListener(final String action) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action keys "size_small", "size_medium" and "size_large" are stored as they
				// are. setTextSizeUnderline and the envelope read the same values back.
				mApplication.setFontSize(action);

				setTextSizeUnderline();

				// reload the body so the new size is applied to the HTML
				setContent();

				mTextSizeContainer.setVisibility(View.GONE);
				mIsSizePickerOpen = false;
			}
		};
	}

	private View.OnClickListener navItemListener(final String action) {
		return (new View.OnClickListener() {
			public void onClick(View v) {
				if(action.equals("opennav")) {
					//done so finish to go back to the list
					finish();
					overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
				} else if(action.equals("listennav")) {
					if(mApplication.isNavOpen) {
						SFSharedUIMethods.closeMenu();
					}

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
					// The toggle goes by the player's real state, not by the icon shown, so a
					// stale icon can't send the wrong command.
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

		mMainNavList = (ListView) findViewById(R.id.mainNavListView);

		SFNavMenuAdapter navMenuAdapter = mApplication.getSfNavMenuAdapter();
		mMainNavList.setOnItemClickListener(navMenuAdapter.handleTap(this));
		mMainNavList.setAdapter(navMenuAdapter);

		//set padding and icon of the close button
		layoutSetup();

		mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
		mRefreshButton.setColorFilter(Color.parseColor("#" + mConfig.customFontColorForNavColor()), PorterDuff.Mode.MULTIPLY);

		//a press held longer than five seconds does a full refresh, a shorter one a normal refresh
		mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
			// Kept per listener, so each press is timed from its own ACTION_DOWN.
			long then = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					then = System.currentTimeMillis();
					// Consuming ACTION_DOWN is what makes the view send the matching ACTION_UP to
					// this listener.
					return true;
				} else if(event.getAction() == MotionEvent.ACTION_UP) {
					// For example, a press released 6000 ms after going down is over 5000 and does
					// the full refresh, while one of 800 ms does a normal refresh.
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

	private void layoutSetup() {
		ImageButton closeButton = (ImageButton) findViewById(R.id.openMenuImageButton);
		closeButton.setPadding(0, mApplication.getDP(10), 0, mApplication.getDP(10));
		closeButton.setImageResource(R.drawable.sf_control_x_regular);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//pass all touch to gesture detector
		mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Swallow all touches while a full sync is running
		if(mApplication.isDoingFullSync) {
			// Returning without calling super means no view or gesture detector sees the event.
			return true;
		}

		super.dispatchTouchEvent(ev);

		return false;
	}
}
