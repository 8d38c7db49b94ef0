package com.selriro.sfchurchapp_0874140506816e41.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.models.SFSermonModel;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFDownloadsActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFSharedUIMethods;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Adapter for sermon list
 */
public class SFSeriesListAdapter extends BaseAdapter {

	private static Typeface myFont;
	private SFSermonModel[] mItems;
	public Context mContext;
	public SFConfig mConfig;
	private SFApplication mApplication;

	public SFSeriesListAdapter(Context context, SFSermonModel[] items) {

		mApplication = SFApplication.getInstance();

		mItems = items;
		mContext = context;
		mConfig = new SFConfig();

	}

	public SFSeriesListAdapter() {

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A fresh SFConfig on each bind picks up the current nav colour for newly inflated rows.
		mConfig = new SFConfig();
		ViewHolder holder;
		
		if (convertView == null) {

			convertView = LayoutInflater.from(mContext).inflate(R.layout.sf_sermon_item, null);

			holder = new ViewHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.sermonTitleTextView);
			// Each row gets its own drawable so the colour filter set here is applied to that
			// row's background.
			holder.rectangle = convertView.getResources().getDrawable(R.drawable.borderbox_rounded);
			
			holder.rectangle.setColorFilter(Color.parseColor("#" + mConfig.mNavColor), PorterDuff.Mode.MULTIPLY);
			holder.dateView = (TextView) convertView.findViewById(R.id.sermonPlayDate);
			holder.playImageView = (ImageView) convertView.findViewById(R.id.sermonPlayImageView);
			
			// Association the tag to the View
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SFSermonModel currentObject = mItems[position];

		if (currentObject != null) {

			String showTitle = SFUtil.stripHtml(currentObject.mTitle).toString();
			if (holder.titleView != null) {
				holder.titleView.setText(showTitle);
			}

			// Display Date and Audio
			if(holder.dateView != null) {
				
				try {
					// Looks up View.setBackground by reflection; the catch falls back to the SDK
					// version check and uses setBackgroundDrawable on older platforms.
					Method m = View.class.getMethod("setBackground", Drawable.class);
					m.invoke(holder.dateView, holder.rectangle);
				} catch (Exception e) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						holder.dateView.setBackground(holder.rectangle);
					}
					else {
						holder.dateView.setBackgroundDrawable(holder.rectangle);
					}
				}
				
				// Get Sermon Date
				Date convertDate = new Date(currentObject.mSermonDate * 1000L);
				// Three-letter month above the day number, for example "MAR" then "7"; mSermonDate
				// is in seconds.
				SimpleDateFormat dateFormat = new SimpleDateFormat("MMM\nd");
				
				// Recycled rows replace the listener so a click always refers to the sermon now
				// bound to this row.
				holder.dateView.setOnClickListener(null);
				ListenButtonClickListener playListener = new ListenButtonClickListener(currentObject, holder.dateView);
				holder.dateView.setOnClickListener(playListener);
				
				// Display Play Button
				holder.playImageView.setBackgroundResource(0);
				// The position tag lets other code match the play image back to its list row.
				holder.playImageView.setTag(position);
				
				// Display Date
				holder.dateView.setText(dateFormat.format(convertDate).toUpperCase());
				
			}
		}
		
		// Clear paused status if available
		if(mApplication.wasStoppedInBackground) {
			mApplication.wasStoppedInBackground = false;
		}
	
		
		return convertView;
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/*
	 * Holds the views of a list row
	 */
	static class ViewHolder {

		TextView titleView;
		TextView dateView;
		ImageView playImageView;
		Drawable rectangle;

	}
	
	// Plays or stops a sermon's audio when its date view is clicked
    public class ListenButtonClickListener implements View.OnClickListener {
    	SFSermonModel mSermon;
    	TextView mTrigger;
    	SFApplication mApplication = SFApplication.getInstance();
    	Handler mHandler = new Handler();
    	boolean mHadError = false;
    	SFConfig mConfig;

    	public ListenButtonClickListener(SFSermonModel whichSermon, TextView whichTrigger) {
    		mSermon = whichSermon;
    		mTrigger = whichTrigger;
    		mConfig = new SFConfig();
    	}
    	
		@Override
		public void onClick(View v) {
    	    
        	// Clicks are ignored unless the sermon details are open and no prepare is still in
        	// progress, which stops repeated starts while loading.
        	if(mApplication.isSermonDetailsOpen && !mApplication.isAudioLoading) {
    		
	        	try {

	        		// If the play button for a *different* item is clicked,
	        		// stop current and play the new
	        		if(mApplication.getNowPlayingSermon() != null && mApplication.getNowPlayingSermon().mId != mSermon.mId) {
		        		
	        			// If the audio isn't playing, play the clicked item
	        			if(!mApplication.isSermonPlaying) {
		        			startPlaying(mSermon);
		        			
		        			// Update play button
							if(!mHadError) {
								setPlayButton(mTrigger, "stop");
							}
							
							// Reset error flag
							mHadError = false;
							
		        		}
		    			else {
			    			stopPlaying();
			    			// Now start playback of different file
			    			
			    			// Make sure to compare to the most recent sermon data, which would be global, not the MySermon data in adapter
			    			if(mApplication.getNowPlayingSermon().mId != mSermon.mId) {
			    				mApplication.isSermonPaused = false;
			    				startPlaying(mSermon);
								
								// Update play button
								if(!mHadError) {
									setPlayButton(mTrigger, "stop");
								}
				    			
								// Reset error flag
								mHadError = false;
			    			}
		    			}
	        		
	        		}
	        		
	        		// For the same item, if we aren't playing it, start playing it
	        		else if(!mApplication.isSermonPlaying) {

	        			startPlaying(mSermon);
	        			
	        			// Update play button
						if(!mHadError) {
							setPlayButton(mTrigger, "stop");
						}
						
						// Reset error flag
						mHadError = false;
						
	        		}
	        		
	        		// Resume Playing if it was paused
	        		else if(mApplication.isSermonPaused) {
	        			mApplication.isSermonPaused = false;
	        			resumePlaying();
	        			
	        			// Update play button
						if(!mHadError) {
							setPlayButton(mTrigger, "stop");
						}
						
						// Reset error flag
						mHadError = false;
						
	        		}
	        		
	        		// Otherwise, just stop the audio
	        		else if(mApplication.isAudioPrepared) {
	        			mApplication.isSermonPlaying = false;
		    			mApplication.isSermonPaused = false;
		    			stopPlaying();
		    			
		    			// Update play button
						if(!mHadError) {
							setPlayButton(mTrigger, "play");
						}
						
						// Reset error flag
						mHadError = false;
						
	        		}
		    		
	    		} catch (Exception e) {
	    			// Set so that when a later click starts playback again, the button update is
	    			// skipped only if that start fails.
	    			mHadError = true;
	    			String message = mApplication.getString(R.string.file_error) + e.getLocalizedMessage();
	    			
	    			SFApplication.makeToast(message);
	    			
	    			if(mApplication.getSfMediaPlayer() != null) {
	    				stopPlaying();
	    			}
	    		}	
	        	
	        	SFSharedUIMethods.setAudioControls();
				SFSharedUIMethods.setFooterAudioControlsSermon();
				
        	}
			
		}
		
		public void startPlaying(SFSermonModel sermon) {
			startPlaying(sermon, false);
		}
		
    	public void startPlaying(SFSermonModel sermon, final boolean forceRemote) {
    		
    		// Tracking
      		SFUtil.logSiteEvent("Play audio");
      		
    		// Reset Ready Bool
    		mApplication.isAudioPrepared = false;
    		// isAudioLoading stays true until onPrepared runs, which blocks further clicks; a
    		// failed prepare is handled in the catch below.
    		mApplication.isAudioLoading = true;
    		
    		// Set the now playing sermon
    		mApplication.setNowPlayingSermon(sermon);
    		
    		// Stop reference to Bible since now playing sermon
    		if(mApplication.isBiblePlaying) {
    			mApplication.isBiblePlaying = false;
    			mApplication.isBibleAudioPaused = false;
    			mApplication.releaseMediaPlayer();
    		}
    		
    		// Gain focus if needed
    		if(!mApplication.haveAudioFocus) {
	    		// Request audio focus for playback
	    		int result = mApplication.getSfAudioManager().requestAudioFocus(mApplication.getSfOnAudioFocusChangeListener(),
	        		    									// Use the music stream.
	        		    									AudioManager.STREAM_MUSIC,
	        		                                     	// Request permanent focus.
	        		    									AudioManager.AUDIOFOCUS_GAIN);
	
	    		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
	    			mApplication.haveAudioFocus = true;
	    		}
    		}

    		// Check if media is stored in device, as sermonModel property audioLocation
    		boolean mediaIsLocal = false;
        	
            // Refreshes this listener's sermon, while the local path below is read from the sermon
            // argument.
            mSermon.refreshMembers();
            
            // Default is remote
			String playableSource = sermon.mAudioUrl;
			
        	// Local audio has priority
        	if(sermon.mAudioLocation.length() > 0 && !forceRemote) {
        		mediaIsLocal = true;
        		playableSource = mConfig.mMediaAssetPath + sermon.mAudioLocation;
        	}

        	// Construct mediaPlayer with default listeners
        	if(mApplication.getSfMediaPlayer() == null) {
        		
        		// Initialize the MediaPlayer
        		mApplication.getSfMediaPlayer();
        		
        		// Attach completion listener
        		final ListenButtonClickListener listener = this;
        		// The completion listener is added only when the shared player is first created
        		// and keeps the listener instance that created it.
        		mApplication.getSfMediaPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    				
    				// What we need to do when the clip finishes
    				@Override
    				public void onCompletion(MediaPlayer mediaPlayer) {
    					
    					// Reset position
    					mApplication.getNowPlayingSermon().saveAudioPlayProgress(0);
    					mApplication.getNowPlayingSermon().refreshMembers();
    					
        		        listener.setPlayButton(listener.mTrigger, "play");
    					listener.stopPlaying();
    				}
    				
    			});
        	}
        	
    		// Plays audio file
        	try {
        		
        		// Get now playing data
            	mSermon.setNowPlaying();
            	mApplication.setNowPlayingSermon(mSermon);
            	
            	// Prep audio
        		mApplication.getSfMediaPlayer().setDataSource(playableSource);
        		final boolean mediaIsLocalFinal = mediaIsLocal;
        		
        		// Prepare asynchronously
        		mApplication.getSfMediaPlayer().prepareAsync();
        		 // Call Prepared method on complete
        		mApplication.getSfMediaPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        			
        		    /** Called when MediaPlayer is ready */
        		    public void onPrepared(MediaPlayer p) {
        		    	mApplication.isAudioPrepared = true;
        		    	mApplication.isAudioLoading = false;
        		    	
        		    	// This gets the duration for remote media ASAP 
        		    	if(mediaIsLocalFinal || mApplication.getSfMediaPlayer().getDuration() > 0) {
        		    		mApplication.totalDuration = mApplication.getSfMediaPlayer().getDuration();	
        		    	}
        		    	
        		    	// Resume position
        		    	mApplication.getSfMediaPlayer().seekTo(mApplication.getNowPlayingSermon().mCurrentAudioProgress * 1000);

        		    	// Start
        		    	mApplication.startMediaPlayer();
        		    	mApplication.isSermonPlaying = true;
        		    	mApplication.isSermonPaused = false;
        		    	
        		    	// Update Progress Bar
        		    	updateProgressBar();
        	    		
        		    	// Update UI
        		    	if(!mApplication.currentViewTag.equals("downloads") && !mApplication.currentViewTag.equals("bible")) {
        		    		SFSharedUIMethods.setFooterAudioControlsSermon();
	        				SFSharedUIMethods.setAudioControls();
        		    	} else if(mApplication.currentViewTag.equals("downloads")) {
        		    		
        		    		// Change play/pause button
        		    		SFDownloadsActivity activity = (SFDownloadsActivity) mApplication.getCurrentActivity();
        		    		activity.setupPlayControls(mSermon);
        		    	}
        		    	
        		    }
        		});
        		
        		String tagNow = mApplication.currentViewTag;
            } catch (Exception e) {
            	
            	// Fall back to the remote file if the local one fails
            	if(mediaIsLocal && !forceRemote) {
            		startPlaying(sermon, true);
            	} else {
            		
                	mHadError = true;
                	mApplication.isAudioLoading = false;
            		String message = mApplication.getString(R.string.file_error) + e.getLocalizedMessage();
        			
        			SFApplication.makeToast(message);
        			stopPlaying();
            	}
            }
        	
        }
    	
    	public void stopPlaying() {
    		SFUtil.logSiteEvent("Pause audio");
    		mApplication.releaseMediaPlayer();
    	}
    	
    	public void pausePlaying() {
    		
    		// Tracking
    		SFUtil.logSiteEvent("Pause audio");

    		mApplication.pauseMediaPlayer();
        	
        }
    	
    	public void resumePlaying() {
    		mApplication.startMediaPlayer();
    		mApplication.getNowPlayingSermon().refreshMembers();
    	}
    	
    	public void setPlayButton(TextView childView, String state) {
			// Looks up the drawable named "audio_" plus state, for example audio_stop or
			// audio_play.
			int imageId = mApplication.getResources().getIdentifier("audio_" + state, "drawable", mApplication.getPackageName());
			
			// Requires the date view's parent to be a RelativeLayout that holds
			// sermonPlayImageView.
			RelativeLayout holderView = (RelativeLayout) childView.getParent();
			ImageView playImageView = (ImageView) holderView.findViewById(R.id.sermonPlayImageView);
			playImageView.setImageResource(imageId);
    	}
    	
    	public void hidePlayButton(TextView childView) {
			RelativeLayout holderView = (RelativeLayout) childView.getParent();
			ImageView playImageView = (ImageView) holderView.findViewById(R.id.sermonPlayImageView);
			playImageView.setVisibility(View.INVISIBLE);
    	}
    	
    	public void updateProgressBar() {
    		
    		// Fall back to the remote duration if it is unknown
    		if(mApplication.totalDuration < 1) {
    			mApplication.totalDuration = mApplication.durationFromRemote(mApplication.getNowPlayingSermon());
    		}

    		// First progress save runs two seconds after playback starts.
    		mHandler.postDelayed(mUpdateTimeTask, 2000);
    		
    	}
    	 
    	 // Periodically saves the playback progress
    	 private Runnable mUpdateTimeTask = new Runnable() {
    		 public void run() {
    			 
    			 // The task stops rescheduling itself once the player is released or playback is
    			 // no longer marked as playing.
    			 if(mApplication.getSfMediaPlayer() == null) {
    				 
    				 // Stop Handler preventing new error
    				 mHandler.removeCallbacks(this);
    			 }
    			 
    			 else if(!mApplication.isSermonPlaying) {
    				 
    				 // Stop Handler preventing new error
    				 mHandler.removeCallbacks(this);
    			 }
    			 
    			 else {
    				 // Position is stored in whole seconds, for example 125400 ms is saved as 125.
    				 long positionSeconds = mApplication.getSfMediaPlayer().getCurrentPosition() / 1000;
    	    	     int progressSeconds = (int) positionSeconds;
    	    	        
    	    	     // Put current time into persistent storage
    	    	     mApplication.getNowPlayingSermon().saveAudioPlayProgress(progressSeconds);
    	    	        
    	    	     // Run again in 2 seconds
    	    	     mHandler.postDelayed(this, 2000);
    			 }
    	    }
    	 };
    	
    }
    
}
