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
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.adapters.LimitedMapCache;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFSeriesListAdapter;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFProgressDownload;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.models.SFSermonModel;
import com.selriro.sfchurchapp_0874140506816e41.models.SFSermonSeriesModel;

import java.io.File;
import java.util.HashMap;

public class SFPlaylistActivity extends Activity {
	
	private SFApplication mApplication;
	private ListAdapter mAdapter;
	private SFConfig mConfig;
	private ListView mSermonsListView;
	private SFSermonSeriesModel mPlaylist;
	private View.OnTouchListener mGestureListener;
	private WebView mWebView;
	private SFSermonModel mCurrentSermon;
	private int mCurrentPosition;
	private RelativeLayout mSermonDetails;
	private RelativeLayout slideRight;
	private TextView mTitle;
	private ImageView mImage;
	private FrameLayout mPlaceholder;
	private BitmapFactory.Options mOptions;
	private static LimitedMapCache<String, Bitmap> mBitMapCache;
	private SFAppData mAppData;
	private SFSermonModel[] mSermons;
	private Integer[] mSeriesSectionIds;
	private ListView mMainNavList;
	private ImageView mRefreshButton;
	private ImageView mPlayButton;
	private GestureDetector mDetector;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sf_playlist_single);
        //Set orientation to portrait if device is a phone
		if(!SFConfig.isTablet()) {
			this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		mApplication = SFApplication.getInstance();
        
        //initialize sfAppdata
        mAppData = new SFAppData();
        
        //to enable gesture detection
        mDetector = new GestureDetector(this, new SFGestureListener());
        
        mGestureListener = new View.OnTouchListener() {
    	    public boolean onTouch(View v, MotionEvent event) {
    	    	mDetector.onTouchEvent(event);
    	    	//consume scroll events while sermon details are open
    	    	return (event.getAction() == MotionEvent.ACTION_MOVE && mApplication.isSermonDetailsOpen);
    	    }
    	};
    }
	
    
	@Override
	protected void onResume() {
		super.onResume();
		mApplication.logScreen("sermons_in_series_list");

		mApplication.setCurrentActivity(this);
		
		mApplication.currentViewTag = "sermondetail";
		
		//quit if we jumped straight in somehow
		if(mApplication.currentSectionPosition == -2) {
			finish();
			return;
		}
		
		//set active view to non list
		mApplication.currentSectionPosition = -1;
		
		mConfig = new SFConfig();
		
		//get sermons from series layout id
        mSermonsListView = (ListView) findViewById(R.id.sermons_ListView);
        // Each id is one sermon; mSermons is sized to match, so a position in the list maps
        // straight to an index in both arrays.
        mSeriesSectionIds = mAppData.getSermonSectionContentIDByPosition();

        mSermons = new SFSermonModel[mSeriesSectionIds.length];
        
        //some series are too large and freeze the UI so load them in batches
        if(mSeriesSectionIds.length <= 20) {
        	// Series of up to 20 ids are fully built here on the UI thread before the adapter is
        	// set, so every row in mSermons is non-null from the start.
        	for(int i = 0; i < mSeriesSectionIds.length; i++){
        		mSermons[i] = new SFSermonModel(mSeriesSectionIds[i], mApplication.getSfCurrentPlaylist().mId);
    		}
        	
        	mAdapter = new SFSeriesListAdapter(mApplication, mSermons);

    		mSermonsListView.setAdapter(mAdapter);
        } else {
        	//load first 20, then load rest in background
        	for(int i = 0; i < 20; i++){
        		mSermons[i] = new SFSermonModel(mSeriesSectionIds[i], mApplication.getSfCurrentPlaylist().mId);
    		}
    		mAdapter = new SFSeriesListAdapter(mApplication, mSermons);

    		//set adapter to listview
    		mSermonsListView.setAdapter(mAdapter);
    		// For larger series only slots 0 to 19 are filled here and the rest stay null until
    		// this thread reaches them; rows still null are left blank and ignore taps, and the
    		// list is drawn again on the UI thread once the rest are built.
    		Thread t = new Thread(new Runnable() {
    			public void run() {
    				try {
    					// Starts at 20 because the loop above already built indexes 0 to 19.
    					loadSermons(20);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				runOnUiThread(new Runnable() {
    					public void run() {
    						((SFSeriesListAdapter) mAdapter).notifyDataSetChanged();
    					}
    				});
    			}
    		});
    		t.start();
        }
		
		mPlaylist = mApplication.getSfCurrentPlaylist();
		
		mTitle = (TextView) findViewById(R.id.title_textView);
		
		mImage = (ImageView) findViewById(R.id.header_imageView);
		
		setHeader();
		
		slideRight = (RelativeLayout) findViewById(R.id.slide_right);
		
		loadInterface();
		
		mSermonDetails = (RelativeLayout) this.findViewById(R.id.sermon_detals);
		mWebView = (WebView) findViewById(R.id.content_webView);
		mSermonDetails.setOnTouchListener(mGestureListener);
		mSermonsListView.setOnTouchListener(mGestureListener);
		
		mSermonsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				if (mSermons[position] == null) {
					return;
				}
				mCurrentPosition = position;
				mCurrentSermon = mSermons[position];
				
				mApplication.setSfCurrentSermon(mCurrentSermon);
				
				// If the details are closed, open them for the tapped sermon
				if (!mApplication.isSermonDetailsOpen) {
					Animation animationFadeOut = AnimationUtils.loadAnimation(mApplication, R.anim.sf_fade_out);
					animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) { }
						public void onAnimationRepeat(Animation animation) { }
						public void onAnimationEnd(Animation animation) {
							// Runs after the fade-out so the list height change and web content
							// load happen while the list is hidden.
							showSermonDetails(position);
							ImageView playImageView = (ImageView) view.findViewById(R.id.sermonPlayImageView);
							playImageView.setVisibility(View.VISIBLE);
							TextView dateView = (TextView) view.findViewById(R.id.sermonPlayDate);
							dateView.setTextColor(Color.parseColor("#"+mConfig.mNavColor));

							// A stop icon is shown only when this exact sermon is the one playing
							// and it is not paused; every other case shows play.
							if (mApplication.isSermonPlaying && mCurrentSermon.mId == mApplication.getNowPlayingSermon().mId && !mApplication.isSermonPaused) {
								playImageView.setImageResource(R.drawable.audio_stop);
							} else {
								playImageView.setImageResource(R.drawable.audio_play);
							}
							Animation animationDetails = AnimationUtils.loadAnimation(mApplication, R.anim.sf_details_expand_up);
							mSermonDetails.startAnimation(animationDetails);
							Animation animationFadeIn = AnimationUtils.loadAnimation(mApplication, R.anim.sf_fade_in);
							mSermonsListView.startAnimation(animationFadeIn);
						}
					});
					mSermonsListView.startAnimation(animationFadeOut);
				}
				else // If the details are open, close them and restore the list
				{
					Animation animationFadeOut = AnimationUtils.loadAnimation(mApplication, R.anim.sf_fade_out);
					animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) { }
						public void onAnimationRepeat(Animation animation) { }
						public void onAnimationEnd(Animation animation) {
							mSermonsListView.setVisibility(View.INVISIBLE);
						}
					});
					mSermonsListView.startAnimation(animationFadeOut);
					Animation animationDetails = AnimationUtils.loadAnimation(mApplication, R.anim.sf_menu_collapse_up);
					animationDetails.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) { }
						public void onAnimationRepeat(Animation animation) { }
						public void onAnimationEnd(Animation animation) {
							// Resets the layout and flags only after the collapse finishes, so the
							// animation runs on the expanded layout.
							hideSermonDetails();
							mSermonsListView.setVisibility(View.VISIBLE);
							Animation animationFadeIn = AnimationUtils.loadAnimation(mApplication, R.anim.sf_fade_in);
							mSermonsListView.startAnimation(animationFadeIn);
						}
					});
					mSermonDetails.startAnimation(animationDetails);
				}
			}
		});

    	//initialize audio controls
    	SFSharedUIMethods.setAudioControls();
		
		mPlayButton = (ImageView) findViewById(R.id.playcontrol_play_button);
		mPlayButton.setOnClickListener(audioControlsListener("playbutton"));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		//make sure details are closed when leaving this screen
		if(mApplication.isSermonDetailsOpen) {
			hideSermonDetails();
			mApplication.isSermonDetailsOpen = false;
		}
	}
	
	public void onBackPressed() {
		if(mApplication.isDoingFullSync) {
			SFApplication.makeToast("Please wait for sync to finish");
		} else if(mApplication.isNavOpen) { //close menu if we're in it
			SFSharedUIMethods.closeMenu();
		} else if (mApplication.isSermonDetailsOpen) { //close details if we're in it
			hideSermonDetails();
			// Back only closes the details and does not finish the activity.
			return;
		} else {
			this.finish();
			overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
		}
	}
	
	//Show details from Sermon
	public void showSermonDetails(int position) {
		// Set first so the shared touch listener starts consuming moves right away.
		mApplication.isSermonDetailsOpen = true;
		String content = mCurrentSermon.mDescription;
		HashMap<String, String> envelope = SFUtil.htmlEnvelope();
		
		ViewGroup.LayoutParams list = mSermonsListView.getLayoutParams();
		// Shrinks the list to the height of one item so the details panel takes the rest of the
		// screen.
		list.height = (int) mApplication.getResources().getDimension(R.dimen.sf_sermon_list_item_height);	
		mSermonsListView.setLayoutParams(list);
		
		mWebView.setBackgroundColor(Color.BLACK);
		mWebView.setAlpha(1f);
		
		//get current sermon
		final SFSermonModel sermon = mSermons[position];
		
		// A progress of 100 means the audio is fully downloaded, so the download button is shown
		// only for incomplete, downloadable audio.
		if (sermon.mIsDownloadable && sermon.mAudioDownloadProgress != 100) {
			final CircularProgressButton v = (CircularProgressButton) this.findViewById(R.id.download_button);
			v.setTextColor(Color.parseColor("#"+mConfig.customFontColorForNavColor()));
			v.setBackgroundColor(Color.TRANSPARENT);
			v.setStrokeColor(Color.parseColor("#ff"+mConfig.mNavColor));
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(new View.OnClickListener() {
				private SFProgressDownload mDownload;
				public void onClick(View v) {
					
					//log event
					mApplication.logEvent("series_action", "download");

					//log site event
					SFUtil.logSiteEvent("Download audio");
					
					mDownload = new SFProgressDownload();
					mDownload.mProgressButton = (CircularProgressButton) v;
					mDownload.mDownloadType = "sermonaudio";
					mDownload.mSermon = sermon;
					
					try {
						mDownload.downloadFile(sermon.mAudioUrl);
					} catch (Exception e) {
						mDownload.mHadError = true;
						String message = mApplication.getString(R.string.network_error) + e.getLocalizedMessage();
						SFApplication.makeToast(message);
					}
				}
			});
		}
		
		//Notes Button
		if(sermon.mNotesUrl != null && !(sermon.mNotesUrl).equals("")) {
			final CircularProgressButton v = (CircularProgressButton) this.findViewById(R.id.notes_button);
			
			v.setTextColor(Color.parseColor("#"+mConfig.customFontColorForNavColor()));
			v.setBackgroundColor(Color.TRANSPARENT);
			v.setStrokeColor(Color.parseColor("#ff"+mConfig.mNavColor));
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(new View.OnClickListener() {
				private SFProgressDownload mDownload;
				ProgressBar mProgressBar;
				public void onClick(View v) {

					//log event
					mApplication.logEvent("series_action", "notes");

					//log site event
					SFUtil.logSiteEvent("Sermon notes");
					
					mApplication.logScreen("notes");
					//check if notes are on device
					if(sermon.mNotesLocation.length() < 1) {
						mDownload = new SFProgressDownload();
						mDownload.mProgressButton = (CircularProgressButton) v;
						mDownload.mDownloadType = "sermonnotes";
						mDownload.mSermon = sermon;
						
						try {
							mDownload.downloadFile(sermon.mNotesUrl);
						} catch (Exception e) {
							mDownload.mHadError = true;
							String message = mApplication.getString(R.string.network_error) + e.getLocalizedMessage();
							SFApplication.makeToast(message);
						}
					} else {
						mApplication.showNotesFile(mConfig.mCustomAssetPath + sermon.mNotesLocation);
					}
				}
			});
		}

		// Watch button
		if(sermon.mVideoUrl != null && !sermon.mVideoUrl.equals("")) {
			CircularProgressButton v = (CircularProgressButton)this.findViewById(R.id.watch_button);
			
			v.setTextColor(Color.parseColor("#"+mConfig.customFontColorForNavColor()));
			v.setBackgroundColor(Color.TRANSPARENT);
			v.setStrokeColor(Color.parseColor("#ff"+mConfig.mNavColor));
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					//log event
					mApplication.logEvent("series_action", "watch");

					//log site event
					SFUtil.logSiteEvent("Watch sermon");
					
					mApplication.logScreen("watch");
					mApplication.launchVideo(sermon.mVideoUrl);
				}
			});
		}
		
		final int pos = position;
		// Posting delays the content load and scroll until after the layout change above has been
		// applied to the list.
		mSermonsListView.post(new Runnable() {
			@Override
			public void run() {
				// The description goes inside the shared head and tail envelope so it renders as a
				// full HTML page.
				mWebView.loadData(envelope.get("head") + content + envelope.get("tail"), "text/html; charset=UTF-8", null);
				mSermonsListView.setSelection(pos);
				mSermonDetails.invalidate();
			}
		});
	}
	
	public void hideSermonDetails(){
		ViewGroup.LayoutParams list = mSermonsListView.getLayoutParams();
		// Returns the list to the full height of the surrounding container, reversing the one-item
		// height set when details open.
		list.height = slideRight.getHeight();
		mSermonsListView.setLayoutParams(list);
		mApplication.isSermonDetailsOpen = false;
		
		//clear mwebview
		mWebView.loadUrl("");
		
		//clear sermon button states
		this.findViewById(R.id.download_button).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.notes_button).setVisibility(View.INVISIBLE);
		this.findViewById(R.id.watch_button).setVisibility(View.INVISIBLE);
		
		//clear now playing
    	ImageView playImageView = (ImageView) findViewById(R.id.sermonPlayImageView);
		playImageView.setVisibility(View.INVISIBLE);
		
		TextView dateView = (TextView)findViewById(R.id.sermonPlayDate);
		dateView.setTextColor(Color.WHITE);
	}
	
	private View.OnClickListener navItemListener(final String action) {
		return (new View.OnClickListener() {
			public void onClick(View v) {
				//look at action and respond
				if(action.equals("opennav")) {
					//done so finish to open in main screen
					finish();

					//transition
					overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
				} else if (action.equals("listennav")) { //listen button listener
					//close menu if we're in it
					if(mApplication.isNavOpen) { //close menu if we're in it
						SFSharedUIMethods.closeMenu();
					}
					
					//create intent
					Intent intent = new Intent(mApplication.getCurrentActivity(), SFDownloadsActivity.class);
					
					//start the new activity
					startActivity(intent);
					
					//use transition animation
					overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
				}
			}
		});
	}
	
	private View.OnClickListener audioControlsListener (final String action) {
		return (new View.OnClickListener() {
			public void onClick(View v) {
				if(action.equals("playbutton")) {
					// Toggles based on whether the shared player is actually playing, then updates
					// the Bible and sermon pause flags to match.
					if(mApplication.getSfMediaPlayer().isPlaying()) {
						mApplication.pauseMediaPlayer();

						mPlayButton.setImageResource(R.drawable.audio_play);

						if(mApplication.isBiblePlaying) {
							mApplication.isBibleAudioPaused = true;
							
							//log event
						    mApplication.logEvent("bible_audio", "pause");
						}

						if(mApplication.isSermonPlaying) {
							mApplication.isSermonPaused = true;
							setPlayButton();
						}
					} else {
						mApplication.startMediaPlayer();

						mPlayButton.setImageResource(R.drawable.audio_pause);
						
						if(mApplication.isBiblePlaying) {
							mApplication.isBibleAudioPaused = false;
							//log event
						    mApplication.logEvent("bible_audio", "play");
						}

						if(mApplication.isSermonPlaying) {
							mApplication.isSermonPaused = false;
							setPlayButton();
						}
					}
				}
			}});
	}
	
	public void setPlayButton() {
		//if sermon details are open for the playing sermon, set icon on sermon
		if(mApplication.isSermonDetailsOpen && mApplication.getNowPlayingSermon() != null && mApplication.getNowPlayingSermon().mId == mSermons[mCurrentPosition].mId) {
			//set initial icon to play
			String state = "play";
			
			if(mApplication.isSermonPlaying) {
				if(!mApplication.isSermonPaused) {
					state = "stop";
				} else {
					state = "play";
				}
			}

			//get the correct view from the listview
			View view =  mSermonsListView.getChildAt(mCurrentPosition -  mSermonsListView.getFirstVisiblePosition());
			// Builds the drawable name "audio_play" or "audio_stop" from the state string and
			// looks it up by name at runtime.
			int imageId = mApplication.getResources().getIdentifier("audio_"+ state, "drawable", mApplication.getPackageName());

			//get image view
			ImageView playImageView = (ImageView) view.findViewById(R.id.sermonPlayImageView);

			//set the icon
			playImageView.setImageResource(imageId);
			view.refreshDrawableState();
		}
	}
	
	private void loadInterface() {
		SFConfig config = new SFConfig();
		
		//Set the color for the navbar
		LinearLayout titleBarLayout = (LinearLayout) findViewById(R.id.navMenuContainer);			
		titleBarLayout.setBackgroundColor(Color.parseColor("#"+config.mNavColor));
		
		//set the title from config
		TextView titleBarView = (TextView) findViewById(R.id.navMenuTitle);			
		titleBarView.setText(config.mAppTitle);
		
		//listener for close button
		ImageButton openNav = (ImageButton) findViewById(R.id.openMenuImageButton);
		openNav.setOnClickListener(navItemListener("opennav"));
		
		//listener for listen button
		ImageButton listenNav = (ImageButton) findViewById(R.id.openListenImageButton);
		listenNav.setOnClickListener(navItemListener("listennav"));
		
		//get the reference to the Navigation Listview and set onitemClick listener
		mMainNavList = (ListView) findViewById(R.id.mainNavListView);
		
		SFNavMenuAdapter navMenuAdapter = SFApplication.getInstance().getSfNavMenuAdapter();

		//if user taps a menu item -- we handle in single view
		mMainNavList.setOnItemClickListener(navMenuAdapter.handleTap(this));
		
		//set the adapter to the ListView
		mMainNavList.setAdapter(mApplication.getSfNavMenuAdapter());
		
		//set padding and icon of the close button
		layoutSetup();
		
		//set up the refresh button
		mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
		
		//tint the refresh button
		int iconColor = Color.parseColor("#" + mConfig.customFontColorForNavColor());
		mRefreshButton.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);		
		
		//set listener for refresh that differentiates between quick refresh and full refresh
		mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
			long then = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					then = System.currentTimeMillis();
					// Returning true on down is required for this view to receive the matching up
					// event that measures the press.
					return true;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					// A press held longer than 5000 ms between down and up starts a full sync; any
					// shorter press starts a normal sync.
					if(System.currentTimeMillis() - then > 5000) {
						//do full sync
						SFSharedUIMethods.fullrefresh();
					} else { 
						//do normal sync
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
    public boolean onTouchEvent(MotionEvent event){
		//pass all touch to gesture detector
        mDetector.onTouchEvent(event);
        // The gesture detector sees every touch, but the default handling still decides the return
        // value.
        return super.onTouchEvent(event);
    }
	
	private void setHeader() {
		// Layout 0, 1 and 2 pick the header shape; other values leave the image size unchanged.
		int layout = mAppData.getLayout(mApplication.currentPlaylistPosition);
		boolean isTitlesEnabled = mAppData.getIsTitleEnabled(mApplication.currentPlaylistPosition);

		//size the header image for the layout
		setupHeaderImage(layout);
		
		//get resample options for scaled down images
		mOptions = SFUtil.commonImgOpt();
		
		//get background image from Assets
		File currentThumbnail = new File(mConfig.mCustomAssetPath + mPlaylist.mThumbnail);
		
		if (mPlaylist != null) {
			//remove possible html tags
			String showTitle = SFUtil.stripHtml(mPlaylist.mShowSeriesTitle).toString();
			
    		//check if titles are enabled and if they're empty (don't show an empty title)
			if (mTitle != null) {
				if (!showTitle.equals("") && isTitlesEnabled) {
					//set title
					mTitle.setText(showTitle);
					mTitle.setVisibility(View.VISIBLE);
					
				} else if (!showTitle.equals("") && layout == 1) { //force title for square layout
					//set title
					mTitle.setText(showTitle);
					mTitle.setVisibility(View.VISIBLE);
					
				} else if (layout == 0 && !showTitle.equals("") && mPlaylist.mThumbnail.length() < 1) {
					//set title
					mTitle.setText(showTitle);
					mTitle.setVisibility(View.VISIBLE);
				} else {
					
					mTitle.setVisibility(View.GONE);
				}
			}
			
			//check if asset exists and is greater than 0
			if(mPlaylist.mThumbnail.length() > 0 && currentThumbnail.exists()){
				//use image options when decoding
	    		Bitmap bitmap = BitmapFactory.decodeFile(currentThumbnail.getAbsolutePath(), mOptions);
				//set image to imageview
    			mImage.setImageBitmap(bitmap);
	    		mImage.setVisibility(View.VISIBLE);
			} else {
				mImage.setImageBitmap(null);
				mImage.setVisibility(View.GONE);
			}
		}
	}
	
	private void loadSermons(int index) {
		//load batch size 20 at a time
		if((mSeriesSectionIds.length-index) > 20) {
			int n = index;
			for(int i = index; i < (index + 20); i++) {
				mSermons[i] = new SFSermonModel(mSeriesSectionIds[i], mApplication.getSfCurrentPlaylist().mId);
				n++;
			}
			
			// Recursion goes one level deeper per batch of 20, so a series of N ids recurses about
			// N/20 times.
			loadSermons(n);
		} else {
			// Covers the final partial batch; when index equals the length, the loop body never
			// runs.
			for(int i = index; i < mSeriesSectionIds.length; i++){
        		mSermons[i] = new SFSermonModel(mSeriesSectionIds[i], mApplication.getSfCurrentPlaylist().mId);
    		}
		}
	}
	
	private View setupHeaderImage(int layout) {
		
		//adjust height and width depending on layout
		if(layout == 0) {
			mTitle.setVisibility(View.GONE);
			// Layout 0 switches mTitle to a different view, so setHeader writes the title there;
			// this must run before setHeader uses mTitle.
			mTitle = (TextView) findViewById(R.id.gamut_title);
			
		} else if (layout == 1) {
			//square
			ViewGroup.LayoutParams imageParams = mImage.getLayoutParams();
			// Square layout: the width is set equal to the current height.
			imageParams.width = imageParams.height;
			mImage.setLayoutParams(imageParams);
			
			// The margins are set on the same params object retrieved above, so passing that
			// object to setLayoutParams applies both the size and the margins.
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)mImage.getLayoutParams();
			marginParams.topMargin = mApplication.getDP(20);
			marginParams.bottomMargin = mApplication.getDP(10);
			mImage.setLayoutParams(imageParams);
			
		} else if (layout == 2) {
			//rectangle
			ViewGroup.LayoutParams imageParams = mImage.getLayoutParams();
			// Rectangle layout: the width is the height times 1.33, so a 150 px height gives a 199
			// px width.
			imageParams.width = (int) (float) (imageParams.height * 1.33);
			mImage.setLayoutParams(imageParams);
			
			ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)mImage.getLayoutParams();
			marginParams.topMargin = mApplication.getDP(20);
			marginParams.bottomMargin = mApplication.getDP(10);
			mImage.setLayoutParams(imageParams);
		}
		
		return null;
	}
	
	

}
