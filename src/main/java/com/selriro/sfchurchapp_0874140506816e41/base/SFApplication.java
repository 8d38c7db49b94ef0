/*
 * Serves as the process-wide Application object. onCreate stores the instance in a static field,
 * prepares the database, loads the font size, builds the audio focus listener, and starts push
 * registration when Play Services are available. Screens share the current post, playlist, sermon,
 * Bible indexes and many playback flags through getInstance and public fields. prepareAudio
 * fetches a stream URL on a worker thread and prepares the shared MediaPlayer. startMediaPlayer
 * installs completion handling that can chain Bible chapters, and releaseMediaPlayer tears the
 * player down and clears the playback flags. getInstance returns null until onCreate runs, and the
 * dialog, toast and launch helpers need setCurrentActivity to have been called first.
 */
package com.selriro.sfchurchapp_0874140506816e41.base;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.cyreza.base.AiDb;
import com.cyreza.base.AiSTr;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFPostAdapter;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFSeriesListAdapter;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFSermonAdapter;
import com.selriro.sfchurchapp_0874140506816e41.models.SFBibleModel;
import com.selriro.sfchurchapp_0874140506816e41.models.SFBookModel;
import com.selriro.sfchurchapp_0874140506816e41.models.SFChapterModel;
import com.selriro.sfchurchapp_0874140506816e41.models.SFNavMenuModel;
import com.selriro.sfchurchapp_0874140506816e41.models.SFPostModel;
import com.selriro.sfchurchapp_0874140506816e41.models.SFSermonModel;
import com.selriro.sfchurchapp_0874140506816e41.models.SFSermonSeriesModel;
import com.selriro.sfchurchapp_0874140506816e41.models.SFVideoStreamModel;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFDownloadsActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFPlaylistActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFSharedUIMethods;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SFApplication extends Application{

	/**
	 * Set at the start of onCreate and static, so code without a Context can reach the shared
	 * state through getInstance.
	 */
	private static SFApplication 			singleton;
	private AudioManager 					sfAudioManager;
	private AudioManager.OnAudioFocusChangeListener			sfOnAudioFocusChangeListener;
	private Dialog									sfDialog;
	private SFNavMenuAdapter						sfNavMenuAdapter;
	private SFNavMenuModel[]						sfAppSections;
	private HashMap<String, String> 				sfConnectContentMeta;
	private SFPostModel 							sfCurrentPost;
	private SFSermonSeriesModel						sfCurrentPlaylist;
	private SFSermonModel							sfCurrentSermon;
	private SFPostAdapter							sfPostAdapter;
	private SFSermonAdapter							sfPlaylistsAdapter;
	private SFSeriesListAdapter						sfSeriesListAdapter;
	private SFSermonModel							sfNowPlayingSermon;
	/**
	 * Created lazily by getSfMediaPlayer and set to null by releaseMediaPlayer, so the first
	 * getter call after a release builds a new player. startMediaPlayer uses the field directly
	 * and relies on it already existing and being prepared.
	 */
	private MediaPlayer 							sfMediaPlayer;
	public SFVideoStreamModel						sfCurrentVideoStream;
	/**
	 * Used as the Context for dialogs, toasts and activity launches, and cast to
	 * SFDownloadsActivity or SFPlaylistActivity in the playback callbacks, so it must be the
	 * screen named by currentViewTag.
	 */
	private Activity								sfCurrentActivity;
	private AiDb									sfDb;

	public boolean				isUpdatingDB = false;
	public boolean				isSyncing = false;
	public boolean				isDoingFullSync = false;
	/**
	 * The four sermon and Bible play and pause flags are all cleared together by
	 * releaseMediaPlayer.
	 */
	public boolean 				isSermonPlaying = false;
	public boolean 				isSermonPaused = false;
	/**
	 * Set to true only by the focus listener, when focus is lost while a player exists. onCreate
	 * resets it to false.
	 */
	public boolean 				wasStoppedInBackground = false;
	public boolean 				isHashTableEmpty = false;
	public boolean 				isInForeground = false;
	/**
	 * Set to true on a focus gain or a granted request in prepareAudio, and to false on a full or
	 * transient loss. prepareAudio asks for focus only while this is false.
	 */
	public boolean 				haveAudioFocus = false;
	public boolean				isNavOpen = false;
	public boolean				isSermonDetailsOpen = false;
	public boolean				stopUpdateTicker = false;
	public boolean				isBibleMenuOpen = true;
	public boolean				isListeningBible = false;
	public boolean				isBiblePlaying = false;
	public boolean 			isBibleAudioPaused = false;
	public boolean				isAtBottomOfChapter = false;
	public boolean				isMediaControlsFooterOpen = false;
	public boolean				isElapseTimerRunning = false;
	public boolean				isAudioPrepared = false;
	public boolean				isAudioLoading = false;
	public boolean				isDownloadingBible = false;
	public boolean				isBookSelectOpen = false;
	public boolean 				isAppRestarting = false;
	public boolean				mHavePush = false;
	public boolean				mOpenedFromNotification = false;
	public boolean				isFacebookShareEnabled = false;
	public int					openDownloadSermon = 0;
	public int					mCurrentNotificationExternalId = 0;
	/**
	 * A value of -1 means the duration is unknown. releaseMediaPlayer resets it to -1, matching
	 * the failure value of durationFromRemote.
	 */
	public long					totalDuration = -1;
	public int					currentPostPosition;
	public int					currentPlaylistPosition;
	public int					currentSectionPosition;
	public int					currentVideoStreamPosition;
	public int					currentConnectPosition;
	public int					currentBiblePosition;
	public int					currentMorePosition;
	public int					currentInboxPosition;
	public int					currentCalendarPosition;
	/**
	 * The getters below index bibleModels and bookModels with these values and do no bounds check,
	 * so the arrays must be loaded and the indexes kept in range.
	 */
	public int					bibleIndex;
	public int					bookIndex;
	public int					chapterIndex;
	/**
	 * Zero-based, while the audio URL sends audioChapterIndex + 1, so index 0 requests chapter 1.
	 */
	public int					audioChapterIndex;
	public SFBibleModel			bibleModels[];
	public SFBookModel			bookModels[];
	public SFChapterModel		chapters[];
	private String				fontSize;
	public int					positionOfOpenBook;
	public int					minMonthIndex;
	public int					minYearIndex;
	public int					maxMonthIndex;
	public int					maxYearIndex;
	public int					currentYearIndex;
	public int					currentMonthIndex;
	public int					currentDayIndex;
	public int					activeYearIndex;
	public int					activeMonthIndex;
	public int					activeDayIndex;
	public String				currentLink;
	/**
	 * Compared with "downloads", "bible" and "sermondetail" in the playback callbacks to decide
	 * which screen to refresh.
	 */
	public String				currentViewTag;
	public GoogleCloudMessaging gcm;
	/**
	 * Request code handed to the Play Services error dialog.
	 */
	private final static int 	PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	public static final 		String PROPERTY_REG_ID = "registration_id";
	/**
	 * The versionCode is stored beside the registration ID so that getRegistrationId can discard
	 * an ID saved by an older build.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public String 				regId;
	/**
	 * Filled in onCreate before registration starts, because registerInBackground sends it as
	 * app_store_id.
	 */
	public static String		PACKAGE_NAME;
	private Tracker 				mTracker;

	public static SFApplication getInstance(){return singleton; }

	public AiDb getDb(){ return sfDb; }

	/**
	 * Lazily creates the player, so after releaseMediaPlayer the next call returns a new player in
	 * the idle state.
	 */
	public MediaPlayer getSfMediaPlayer() {
		if (sfMediaPlayer == null)
			sfMediaPlayer = new MediaPlayer();
		return sfMediaPlayer;
	}

	public SFSermonModel getNowPlayingSermon() {
		return sfNowPlayingSermon;
	}

	public void setNowPlayingSermon(SFSermonModel mNowPlayingSermon) {
		this.sfNowPlayingSermon = mNowPlayingSermon;
	}

	public Activity getCurrentActivity() {
		return sfCurrentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		sfCurrentActivity = currentActivity;
	}

	/**
	 * Cached until nullifyNavMenuAdapter clears it. The next call then rebuilds it through
	 * createNavMenuAdapter, which reloads the sections.
	 */
	public SFNavMenuAdapter getSfNavMenuAdapter() {
		if (sfNavMenuAdapter == null) {
			sfNavMenuAdapter = createNavMenuAdapter();
		}
		return sfNavMenuAdapter;
	}

	public void nullifyNavMenuAdapter() {
		sfNavMenuAdapter = null;
	}

	public AudioManager getSfAudioManager() {
		return sfAudioManager;
	}

	public AudioManager.OnAudioFocusChangeListener getSfOnAudioFocusChangeListener() {
		return sfOnAudioFocusChangeListener;
	}

	/**
	 * Recomputes the map on every call and overwrites the shared field, so the result always
	 * reflects the section asked for last.
	 */
	public HashMap<String, String> getSFConnectContentMeta(int sectionPosition){
		populateConnectMeta(sectionPosition);
		return sfConnectContentMeta;
	}

	public SFPostModel getSfCurrentPost() {
		return sfCurrentPost;
	}

	public void setSfCurrentPost(SFPostModel sfCurrentPost) {
		this.sfCurrentPost = sfCurrentPost;
	}

	public SFSermonSeriesModel getSfCurrentPlaylist() {
		return sfCurrentPlaylist;
	}

	public void setSfCurrentPlaylist(SFSermonSeriesModel sfCurrentPlaylist) {
		this.sfCurrentPlaylist = sfCurrentPlaylist;
	}

	public SFSermonModel getSfCurrentSermon() {return sfCurrentSermon;}

	public void setSfCurrentSermon(SFSermonModel sfCurrentSermon) {this.sfCurrentSermon = sfCurrentSermon;}

	//Bible methods
	public SFBibleModel getSfCurrentBible() { return bibleModels[bibleIndex]; }
	/**
	 * These accessors read the arrays directly, so bookModels must be set before getCurrentBook or
	 * getBook is called.
	 */
	public SFBookModel[] getBooks(){return bookModels;}
	public SFBookModel getCurrentBook(){return bookModels[bookIndex];}
	public SFBookModel getBook(int index){return bookModels[index];}
	public void setChapters(SFChapterModel[] chapterList){chapters = chapterList;}
	public String getFontSize(){return fontSize;}
	/**
	 * Updates the cached value that getFontSize returns and forwards the new size to SFAppData.
	 * onCreate reads the starting value back from SFAppData.
	 */
	public void setFontSize(String mFontSize){
		SFAppData appData = new SFAppData();
		this.fontSize = mFontSize;
		appData.setFontSize(mFontSize);

	}

	/**
	 * Builds one Dialog tied to the current activity and reuses it. releaseSfDialog must be called
	 * before another activity needs one, or the old activity's dialog is returned.
	 */
	public Dialog getSfDialog() {
		if (sfDialog == null) {
			sfDialog = new Dialog(getCurrentActivity());
		}
		return sfDialog;
	}

	public void releaseSfDialog(){ sfDialog = null;}

	@Override
	public void onCreate()	{
		super.onCreate();
		// Assigned before any other setup, so anything reached from onCreate through getInstance
		// sees this instance.
		singleton = this;
		sfDb = new AiDb(this);
		// First-time configuration runs only when the database reports it needs setup, and the
		// flag is then cleared. The upgrade and version checks below run on every start.
		if (sfDb.neededSetup) {
			SFConfig.initialConfig();
			sfDb.neededSetup = false;
		}
		sfDb.doUpgrade();
		sfDb.checkDatabaseForV2();
		SFAppData appData = new SFAppData();
		fontSize = appData.getFontSize();

		wasStoppedInBackground = false;
		sfAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// On a full or transient loss, playback is torn down rather than paused. The now-playing
		// sermon is cleared and wasStoppedInBackground is set so the UI can tell playback was
		// interrupted. A duckable loss halves the player's 0 to 1 volume until focus comes back.
		sfOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
			@Override
			public void onAudioFocusChange(int focusChange) {
				switch (focusChange) {
					// Restores full volume after a duck.
					case AudioManager.AUDIOFOCUS_GAIN:
						haveAudioFocus = true;
						if (sfMediaPlayer != null)
							sfMediaPlayer.setVolume(1.0f, 1.0f);
						break;
					case AudioManager.AUDIOFOCUS_LOSS:
						if (sfMediaPlayer != null) {
							wasStoppedInBackground = true;
							releaseMediaPlayer();
							sfNowPlayingSermon = null;
						}
						// Abandoning focus stops further callbacks, so prepareAudio must request
						// focus again before the next playback.
						sfAudioManager.abandonAudioFocus(sfOnAudioFocusChangeListener);
						haveAudioFocus = false;
						break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						if (sfMediaPlayer != null) {
							wasStoppedInBackground = true;
							releaseMediaPlayer();
							sfNowPlayingSermon = null;
						}
						sfAudioManager.abandonAudioFocus(sfOnAudioFocusChangeListener);
						haveAudioFocus = false;
						break;
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
						if (sfMediaPlayer != null) {
							sfMediaPlayer.setVolume(0.5f, 0.5f);
						}
						break;
					default:
						break;
				}
			}
		};

		PACKAGE_NAME = getPackageName();
		// checkPlayServices returns false for every non-success result, and push registration is
		// then skipped for this process.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regId = getRegistrationId();
			// An empty ID means none is stored, or the stored one belongs to another app version,
			// so a new registration is started.
			if (regId.isEmpty()) {
				registerInBackground();
			}
		} else {
			Log.e("error", "No valid Google Play Services APK found.");
		}
	}

	public SFNavMenuAdapter createNavMenuAdapter() {
		// Passes true so the adapter is always built from freshly loaded sections, not the cached
		// array.
		return new SFNavMenuAdapter(this, getAppSections(true));
	}

	public void prepareAudio() {
		// Stays false until onPrepared runs on the player prepared below.
		isAudioPrepared = false;
		// The URL lookup runs on its own thread, because Android throws
		// NetworkOnMainThreadException for network access on the main thread.
		final Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					String audioURL = "";
					// For example, Bible abbreviation KJV, book Gen and audioChapterIndex 2 give a
					// request for ".../audiourl/KJV/Gen3".
					URL url = new URL(getString(R.string.sf_appbible_url) + "0874140506816e41/audiourl/" + getSfCurrentBible().mAbbreviation + "/" + SFApplication.getInstance().getCurrentBook().mAbbreviation + (SFApplication.getInstance().audioChapterIndex + 1));
					BufferedReader in = new BufferedReader(new InputStreamReader(url.openConnection().getInputStream()));
					String inputLine;
					try {
						// Every line of the response is joined with no separators, and the result
						// is used as the stream URL.
						while ((inputLine = in.readLine()) != null)
							audioURL += inputLine;
					} finally {
						in.close();
					}

					if (!SFApplication.getInstance().haveAudioFocus) {
						int result = SFApplication.getInstance().getSfAudioManager().requestAudioFocus(SFApplication.getInstance().getSfOnAudioFocusChangeListener(), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
						if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
							SFApplication.getInstance().haveAudioFocus = true;
					}
					SFApplication.getInstance().getSfMediaPlayer().setAudioStreamType(AudioManager.STREAM_MUSIC);
					try{
						SFApplication.getInstance().getSfMediaPlayer();
						// setDataSource works only on an idle player. Callers such as the
						// completion handler release the old player first so that getSfMediaPlayer
						// returns a new one. Otherwise the IllegalStateException is caught and
						// printed.
						SFApplication.getInstance().getSfMediaPlayer().setDataSource(audioURL);
						SFApplication.getInstance().getSfMediaPlayer().setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mediaPlayer) {
								// Playback begins as soon as preparation finishes. On the
								// downloads screen the title and controls are rebuilt to show the
								// Bible audio.
								isAudioPrepared = true;
								startMediaPlayer();

								if (SFApplication.getInstance().currentViewTag.equals("downloads")) {
									SFDownloadsActivity dlact = (SFDownloadsActivity)getCurrentActivity();
									dlact.setupTitle();
									dlact.setupPlayControls(null);
								}
							}
						});
						// Returns at once. onPrepared fires later on the player's callback thread.
						SFApplication.getInstance().getSfMediaPlayer().prepareAsync();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		t.start();
	}

	/**
	 * Must run only after preparation. The completion listener is replaced on each start, and the
	 * elapsed-time ticker starts with playback.
	 */
	public void startMediaPlayer(){
		logEvent("audio", "play");
		sfMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				// A sermon that plays to the end has its saved progress reset to 0, so the next
				// play starts from the beginning.
				if ((getNowPlayingSermon() != null) && isSermonPlaying) {
					getNowPlayingSermon().mCurrentAudioProgress = 0;
					getNowPlayingSermon().saveMembers();
					releaseMediaPlayer();
				}
				if (!currentViewTag.equals("downloads") && !currentViewTag.equals("bible"))
					SFSharedUIMethods.setAudioControls();
				if (SFApplication.getInstance().currentViewTag.equals("downloads") && !isBiblePlaying) {
					SFDownloadsActivity dlact = (SFDownloadsActivity) SFApplication.getInstance().getCurrentActivity();
					dlact.setupPlayControls(getNowPlayingSermon());
				}
				if (currentViewTag.equals("sermondetail")) {
					SFPlaylistActivity plact = (SFPlaylistActivity) getCurrentActivity();
					plact.setPlayButton();
				}
				// Continuous Bible playback works like this. In a 50-chapter book, finishing index
				// 48 moves to 49, which is below 50, so chapter 50 is prepared. Finishing index 49
				// moves to 50 and playback stops. releaseMediaPlayer clears isBiblePlaying, so it
				// is set back to true before prepareAudio.
				if (isBiblePlaying) {
					audioChapterIndex++;
					if (audioChapterIndex < getCurrentBook().mNumChapters) {
						releaseMediaPlayer();
						isBiblePlaying = true;
						isBibleAudioPaused = false;
						prepareAudio();
					} else {
						releaseMediaPlayer();
					}
				}
			}
		});
		sfMediaPlayer.start();
		SFSharedUIMethods.startElapseTimer();

	}
	/**
	 * Keeps the player and its position and leaves every flag unchanged. Callers update the paused
	 * flags themselves.
	 */
	public void pauseMediaPlayer(){

		if (sfMediaPlayer != null) {
			sfMediaPlayer.pause();
			logEvent("audio", "pause");
		}

	}

	/**
	 * stop is called only while playing. reset and release then free the native resources, and
	 * nulling the field makes the next getSfMediaPlayer call build a new player. The analytics
	 * event is logged as "pause" even when nothing was playing.
	 */
	public void releaseMediaPlayer(){
		logEvent("audio", "pause");
		if (sfMediaPlayer != null) {
			if (sfMediaPlayer.isPlaying())
				sfMediaPlayer.stop();
			sfMediaPlayer.reset();
			sfMediaPlayer.release();
		}
		sfMediaPlayer = null;
		isSermonPlaying = false;
		isBiblePlaying = false;
		isSermonPaused = false;
		isBibleAudioPaused = false;
		totalDuration = -1;

	}

	/**
	 * Blocks the calling thread while the remote metadata is read. The result is in milliseconds.
	 * Any failure, including missing duration metadata, where parseLong receives null, returns -1.
	 */
	public long durationFromRemote(SFSermonModel sermon) {
		long duration;
		try{
			MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			mmr.setDataSource(sermon.mAudioUrl, new HashMap<String, String>());
			String time = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			mmr.release();
			duration = Long.parseLong(time);
		} catch (Exception e) {
			duration = -1L;
			e.printStackTrace();
		}
		return duration;
	}

	/**
	 * Reloads the sections when forced or on the first call. Otherwise it returns the cached
	 * array.
	 */
	public SFNavMenuModel[] getAppSections(boolean forceNew){
		if ((sfAppSections == null) || forceNew)
			sfAppSections = SFNavMenuModel.getTopLevel();
		return sfAppSections;
	}

	/**
	 * Maps the position to a section id, then takes the first content row of that section and
	 * loads that row's meta. The section must therefore have at least one content row.
	 */
	public void populateConnectMeta(int sectionPosition) {
		SFAppData appData = new SFAppData();
		int contactSectionId = appData.getSectionIdByPosition(sectionPosition);
		ArrayList<HashMap<String,String>> sectionContent = appData.getContentForSectionId(contactSectionId, 0);
		sfConnectContentMeta = appData.getMetaForSectionContentId(Integer.valueOf(sectionContent.get(0).get("id")));
	}

	public static String getMimeType(String url) {
		String type = null;
		// Tries the platform map first, then MimeUtils with the lowercased extension.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		if (type == null) {
			type = MimeUtils.guessMimeTypeFromExtension(extension.toLowerCase());
		}
		return type;

	}

	public void launchVideo(String uri){
		SFUtil.logSiteEvent("Launch video");
		try{
			Intent videoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			logEvent("audio", "watch");
			sfCurrentActivity.startActivity(videoIntent);
		} catch (Exception e) {
			Log.d("URI", "Exception: " + e.getLocalizedMessage());
		}
	}

	/**
	 * Read permission on the FileProvider URI is granted to every app that can view the file, and
	 * goes with the intent to the viewer that is launched. A missing MIME type becomes "".
	 */
	public void showNotesFile(String fileName) {
		try {
			String type = getMimeType(fileName);
			type = (type == null) ? "" : type;
			PackageManager pm = getPackageManager();
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);

			List<IntentFilter> filters = new ArrayList<IntentFilter>();
			filters.add(filter);

			List<ComponentName> prefActivities = new ArrayList<ComponentName>();
			pm.getPreferredActivities(filters, prefActivities, null);

			File incomingFile = new File(fileName);
			// The authority must match a FileProvider declared for the app, and the file must lie
			// under one of its configured paths, or getUriForFile throws IllegalArgumentException.
			Uri uri = FileProvider.getUriForFile(this, "com.selriro.sfchurchapp_0874140506816e41.fileprovider", incomingFile);
			Intent intentUrl = new Intent(android.content.Intent.ACTION_VIEW);
			intentUrl.setDataAndType(uri, type);
			intentUrl.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			List<ResolveInfo> resInfoList = pm.queryIntentActivities(intentUrl, 0);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			sfCurrentActivity.startActivity(intentUrl);
		} catch (android.content.ActivityNotFoundException ex) {
			// Names the file's extension in the toast, for example "notes.pdf" shows "PDF".
			String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
			String message = getString(R.string.no_viewer_preamble) + " " + extension.toUpperCase() + " " + getString(R.string.no_viewer_postamble);
			makeToast(message);
		}
	}

	/**
	 * A null input gives null. Otherwise it returns the non-empty comma-separated entries as ints,
	 * in order. For example, "4,,7,9" gives {4, 7, 9}.
	 */
	public Integer[] parseIncludedIn(String sIncluded){
		if (sIncluded == null)
			return null;

		// split drops trailing empty strings. The first pass counts the non-empty entries to size
		// the array, so "4,,7," gives three pieces, a count of 2, and the result {4, 7}.
		String[] sIncludedarray = sIncluded.split(",");
		int i;
		i = 0;
		for (String e : sIncludedarray) {
			if (!e.equals("")) {
				i++;
			}
		}
		Integer[] returnValue = new Integer[i];
		i = 0;
		for (String currentValue : sIncludedarray) {
			if (!currentValue.equals(""))
				returnValue[i++] = AiSTr.denullifyInt(currentValue);
		}
		return returnValue;
	}

	/**
	 * Logcat truncates long entries, so the text is logged recursively in 1000-character pieces. A
	 * 2500-character string becomes pieces of 1000, 1000 and 500.
	 */
	public void longInfo(String tag, String str) {
		if (str.length() > 1000) {
			Log.d(tag, str.substring(0, 1000));
			longInfo(tag, str.substring(1000));
		} else
			Log.d(tag, str);
	}

	public void clearCaches() {
	}
	// Make toasts from anywhere in code.
	public static void makeToast(String input){
		// Posting to the activity's UI thread lets worker threads call this. It requires a current
		// activity to be set.
		final String message = input;
		final Activity currentActivity = getInstance().getCurrentActivity();
		currentActivity.runOnUiThread(new Runnable(){
			public void run(){
				Toast toast = Toast.makeText(currentActivity, message, Toast.LENGTH_LONG);
				toast.show();
			}
		});


	}

	/**
	 * Rounds to the nearest pixel. At density 2.0, 16 dp gives 32.5 and truncates to 32. At
	 * density 1.5, 15 dp gives 22.5 + 0.5 = 23.
	 */
	public int getDP(int valueInDP) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (valueInDP * scale + 0.5f);
	}

	/**
	 * For 3725 seconds, the hours are 1, leaving 125, which gives 2 minutes and 5 seconds, so the
	 * result is "1:02:05". Minutes and seconds are padded to two digits, hours are not.
	 */
	public String secondsToElapseString(int seconds) {
		final long elapseHour = seconds / 3600;
		seconds -= elapseHour * 3600;
		final long elapseMinute = seconds / 60;
		final long elapseSecond = seconds % 60;
		final String sElapseHour = Long.toString(elapseHour);
		final String sElapseMinute = (elapseMinute < 10) ? "0" + Long.toString(elapseMinute) : Long.toString(elapseMinute);
		final String sElapseSecond = (elapseSecond < 10) ? "0" + Long.toString(elapseSecond) : Long.toString(elapseSecond);
		return sElapseHour + ":" + sElapseMinute + ":" + sElapseSecond;
	}

	/**
	 * Channels 0 to 3 are logged as simple, sermon, newsletter and post. Any other channel is not
	 * logged.
	 */
	public void handlePush(SFPushHandler push) {
		if (push.mChannel == 0)
			logEvent("handle_push", "simple");
		else if (push.mChannel == 1)
			logEvent("handle_push", "sermon");
		else if (push.mChannel == 2)
			logEvent("handle_push", "newsletter");
		else if (push.mChannel == 3)
			logEvent("handle_push", "post");

		// Channel 0 with a payload opens it as a URL. An empty payload on any channel is set to
		// "0" and nothing is launched. Otherwise the payload must be a numeric content id, which
		// is synced on another thread.
		if ((push.mChannel == 0) && (push.mPayload.length() > 0)) {
			launchUrl(push.mPayload);
		} else if (push.mPayload.length() < 1) {
			push.mPayload = "0";
		} else
			launchContentAfterSync(push.mChannel, Integer.valueOf(push.mPayload));
		push.clearPush();
	}

	public void launchUrl(String url){
		SFUtil.logSiteEvent("Launch a URL");
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// The Application is not an Activity, so starting an activity from it needs
			// FLAG_ACTIVITY_NEW_TASK or Android throws.
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(browserIntent);
		} catch (Exception e) {
			Log.d("URI", "Exception: " + e.getLocalizedMessage());
		}
	}

	public void launchContentAfterSync(int channel, final int externalId) {
		// Channels outside 0 to 3 are ignored. The sync for the id runs on a new thread so that
		// the caller does not block.
		if ((channel >= 0) && (channel <= 3)) {
			final SFApplication application = SFApplication.getInstance();
			final Thread t = new Thread(new Runnable() {
				public void run() {
					SFBackgroundSync sync = new SFBackgroundSync(application);
					sync.processNotification(externalId);
				}
			});
			t.start();
		}

	}



	/**
	 * Deletes files recursively but leaves every directory in place, including dir itself. An
	 * empty directory returns true. It stops and returns false at the first file that fails,
	 * leaving later entries untouched.
	 */
	public boolean deleteFilesFromDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteFilesFromDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
			return true;
		} else {
			return dir.delete();
		}
	}

	public boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// The resolution dialog is not shown when the build fingerprint starts with
				// "generic" or "unknown". It needs a current activity to attach to.
				if (!(Build.FINGERPRINT.startsWith("generic")
						|| Build.FINGERPRINT.startsWith("unknown"))) {
					GooglePlayServicesUtil.getErrorDialog(resultCode, getCurrentActivity(),
							PLAY_SERVICES_RESOLUTION_REQUEST).show();
				}
			} else {
				Log.i("mTag", "This device is not supported.");
			}
			return false;
		}
		return true;
	}

	public String getRegistrationId() {
		final SharedPreferences prefs = getGCMPreferences(this);
		// Returns "" when no ID is stored. The Integer.MIN_VALUE default means a missing version
		// never matches, so that case also returns "".
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("mTag", "Registration not found.");
			return "";
		}
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(this);
		if (registeredVersion != currentVersion) {
			Log.i("mTag", "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Registration, notifying the push server and storing the ID all happen in doInBackground, off
	 * the main thread. The server request is sent by reading the response message. The ID is stored
	 * only once the push server has taken it, so a failed request is made again at the next start.
	 */
	public void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			// Holds the outcome text that doInBackground returns. onPostExecute does nothing with
			// it.
			public String msg = "";
			@Override
			protected String doInBackground(Void... params) {
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					}
					// A blocking network call, which is why the whole flow runs in doInBackground.
					regId = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regId;
					// Whitespace is removed from the device name, so "Acme Phone 5" becomes
					// "AcmePhone5".
					String model = getDeviceName().replaceAll("\\s+", "");
					int currentVersion = getAppVersion(getApplicationContext());
					String url_select = getString(R.string.pushserve_url) + "/registerDevice" + "?";
					Map<String, String> url_params = new HashMap<>();

					url_params.put("app_store_id", PACKAGE_NAME);
					url_params.put("key", "YOUR_PUSH_SERVER_KEY");
					url_params.put("channel[0]", "simple");
					url_params.put("channel[1]", "sermon");
					url_params.put("channel[2]", "newsletter");
					url_params.put("channel[3]", "post");
					// The device description is a JSON string built by concatenation and then
					// URL-encoded with the other parameters.
					url_params.put("device", "{\"device_os\":\"Android\",\"device_token\":\"" + regId + "\",\"app_version\":\"" + currentVersion + "\",\"device_model\":\"" + model + "\"}");

					String paramString = AiSTr.getEncodedData(url_params);
					url_select += paramString;
					String response = null;
					try {
						URL url = new URL(url_select);
						HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
						// Reading the response message is what sends the request. Its text is kept
						// for the error log.
						response = urlConnection.getResponseMessage();
						int status = urlConnection.getResponseCode();
						urlConnection.disconnect();
						// Any status other than 200 becomes an exception, so storeRegistrationId
						// is skipped.
						if (status != HttpURLConnection.HTTP_OK)
							throw new IOException("HTTP " + status);
						storeRegistrationId(getApplicationContext(), regId);
					} catch (Exception e) {
						Log.e("ERROR", "Could not register app with GCM server, Response: " + response);
						e.printStackTrace();
					}

				} catch (IOException ex) {
					// Only an IOException from register reaches this outer handler. The server
					// request has its own catch above.
					msg = "Error :" + ex.getMessage();
				}
				return msg;

			}
			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}

	private SharedPreferences getGCMPreferences(Context context) {
		// Uses a private preferences file named after this class.
		return getSharedPreferences(SFApplication.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// Returns the versionCode, or 0 if the app's own package cannot be found.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Saves the ID together with the current versionCode. commit writes synchronously, which is
	 * acceptable here because the caller runs in the background.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}

	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The check is case-sensitive. Manufacturer "Acme" with model "Acme X1" returns "Acme X1",
		// and with model "X1" returns "Acme X1" as well.
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	/**
	 * Synchronized so that concurrent callers cannot create two trackers.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(R.xml.global_tracker);
		}
		return mTracker;
	}

	public void logScreen(String screen) {
		Tracker tracker = getDefaultTracker();
		tracker.setScreenName(screen);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public void logEvent(String category, String action) {
		Tracker tracker = getDefaultTracker();
		// Every event sent through this overload carries the fixed label "label".
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel("label").build());
	}

	public void logEvent(String category, String action, String label) {
		Tracker tracker = getDefaultTracker();
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	}

	public void setCurrentCalendar() {
		// Calendar.MONTH is zero-based. Both the current and the active date are set to today.
		final Calendar calendar = Calendar.getInstance();
		currentDayIndex = calendar.get(Calendar.DAY_OF_MONTH);
		currentMonthIndex = calendar.get(Calendar.MONTH);
		currentYearIndex = calendar.get(Calendar.YEAR);
		activeDayIndex = currentDayIndex;
		activeMonthIndex = currentMonthIndex;
		activeYearIndex = currentYearIndex;
		// The window runs from three months back to twelve months ahead, -3 then +15. If the
		// current month is February, index 1, of year Y, the minimum is November, index 10, of Y-1
		// and the maximum is February of Y+1.
		calendar.add(Calendar.MONTH, -3);
		minMonthIndex = calendar.get(Calendar.MONTH);
		minYearIndex = calendar.get(Calendar.YEAR);
		calendar.add(Calendar.MONTH, 15);
		maxMonthIndex = calendar.get(Calendar.MONTH);
		maxYearIndex = calendar.get(Calendar.YEAR);
	}
}
