package com.selriro.sfchurchapp_0874140506816e41.ui;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFBibleBookAdapter;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFBibleVersionAdapter;
import com.selriro.sfchurchapp_0874140506816e41.adapters.SFNavMenuAdapter;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFBibleDownloader;
import com.selriro.sfchurchapp_0874140506816e41.base.SFBibleWebView;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.models.SFBibleModel;
import com.selriro.sfchurchapp_0874140506816e41.models.SFBookModel;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Bible reader: the chapter at SFApplication's bibleIndex/bookIndex/chapterIndex in an
 * SFBibleWebView, a control bar with the version and book/chapter pickers and the chapter audio,
 * and chapter changes by swiping. Chapters come from the bibles folder, or from the Bible server
 * when the version is not on the device.
 */
public class SFBibleActivity extends Activity {

	/**
	 * Archives are named after their version, so the abbreviation is the file name minus this
	 * suffix: "kjv.tar.bz2" gives "kjv".
	 */
	private static final String ARCHIVE_EXTENSION = ".tar.bz2";
	// Height in dp of the control bar that lies over the bottom of the chapter
	private static final int CONTROL_BAR_HEIGHT = 60;

	public ImageView mPlayButton;

	private SFApplication mApplication;
	private SFAppData mAppData;
	private SFConfig mConfig;
	private GestureDetector mDetector;
	private View.OnTouchListener mGestureListener;
	private ListView mMainNavList;
	private ImageView mRefreshButton;
	private SFBibleWebView mWebView;
	private LinearLayout mControlBar;
	private TextView mVersionText;
	private TextView mChapterText;
	private ListView mBookListView;
	private ListView mVersionListView;
	private SFBibleVersionAdapter mVersionAdapter;
	private boolean mIsVersionSelectOpen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sf_bible_base);
		//Set orientation to portrait if device is a phone
		if(!SFConfig.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		mApplication = SFApplication.getInstance();
		mAppData = new SFAppData();

		//to enable gesture detection: flings on the chapter turn the page
		mDetector = new GestureDetector(this, new SFGestureListener());
		mGestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// A touch the detector reports as handled does not reach the WebView's own touch
				// handling.
				return mDetector.onTouchEvent(event);
			}
		};

		// a new screen starts with both pickers closed
		mApplication.isBookSelectOpen = false;
		mIsVersionSelectOpen = false;

		mWebView = (SFBibleWebView) findViewById(R.id.bible_webView);
		mWebView.setBackgroundColor(Color.parseColor("#272727"));
		mWebView.setOnTouchListener(mGestureListener);

		WebSettings settings = mWebView.getSettings();
		// chapters on the device are loaded as file:// pages
		settings.setAllowFileAccess(true);
		settings.setJavaScriptEnabled(true);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// room under the last verse, so the control bar shown at the end of the chapter
				// does not cover it
				view.loadUrl("javascript:if(document.body){document.body.style.paddingBottom='" + CONTROL_BAR_HEIGHT + "px';}void(0);");
			}
		});

		mControlBar = (LinearLayout) findViewById(R.id.bible_control_bar);
		mBookListView = (ListView) findViewById(R.id.bible_book_listView);
		mVersionListView = (ListView) findViewById(R.id.bible_version_listView);

		mVersionText = (TextView) findViewById(R.id.bible_version_textView);
		mVersionText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleBibleVersion();
			}
		});

		mChapterText = (TextView) findViewById(R.id.bible_chapter_textView);
		mChapterText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleBookSelect();
			}
		});

		mPlayButton = (ImageView) findViewById(R.id.bible_play_imageView);
		mPlayButton.setOnClickListener(audioControlsListener());

		SFUtil.logSiteEvent("Opened Bible");
	}

	@Override
	protected void onResume() {
		super.onResume();
		mApplication.logScreen("bible");
		mApplication.setCurrentActivity(this);
		mApplication.currentViewTag = "bible";

		// restartApp() sets the Bible position to -2
		if(mApplication.currentBiblePosition == -2) {
			finish();
		} else {
			mApplication.currentSectionPosition = mApplication.currentBiblePosition;

			// Read anew on every resume, before loadInterface uses its colors and title.
			mConfig = new SFConfig();

			loadInterface();

			// the menus start shown
			mApplication.isBibleMenuOpen = true;
			// The bar is put back in place by hand because slideMenus does nothing when
			// isBibleMenuOpen already matches.
			mControlBar.setTranslationY(0.f);

			// Versions must be loaded before restorePosition checks bibleIndex against them.
			loadBibles();

			setTextSize();

			if(mApplication.bibleModels.length > 0) {
				restorePosition();
				setVersionText();
				setPlayButton();
				loadWebView();
			} else {
				// a section without versions has nothing to read or play
				mPlayButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		if(mApplication.isDoingFullSync) {
			SFApplication.makeToast("Please wait for sync to finish");
		} else if(mApplication.isNavOpen) { //close menu if we're in it
			SFSharedUIMethods.closeMenu();
		} else if(mApplication.isBookSelectOpen) { //then the pickers
			toggleBookSelect();
		} else if(mIsVersionSelectOpen) {
			toggleBibleVersion();
		} else {
			finish();
			overridePendingTransition(R.anim.sf_activity_slidein_left, R.anim.sf_activity_slideout_right);
		}
	}

//* BIBLE DATA *//

	/**
	 * One SFBibleModel per version of this Bible section, in the order of its version meta rows.
	 */
	private void loadBibles() {
		int sectionId = mAppData.getSectionIdByPosition(mApplication.currentBiblePosition);
		String[] versions = mAppData.getBibleVersions(mAppData.getContentIdBySectionId(sectionId));

		mApplication.bibleModels = new SFBibleModel[versions.length];
		for(int i = 0; i < versions.length; i++) {
			mApplication.bibleModels[i] = new SFBibleModel(versions[i]);
		}

		// Without this, the previous section's books would stay and loadWebView would show them.
		if(versions.length == 0) {
			mApplication.bookModels = new SFBookModel[0];
		}
	}

	/**
	 * Goes back to the stored position ("<version>/<book>/<chapter>.html"). Without one, the
	 * position SFApplication holds is kept.
	 */
	private void restorePosition() {
		// Taken before loadBooks replaces bookModels, while bookIndex still points into the old
		// list.
		String bookAbbreviation = currentBookAbbreviation();
		int chapterIndex = mApplication.chapterIndex;
		String position = "";

		try {
			position = mAppData.getBiblePosition();
		} catch (ArrayIndexOutOfBoundsException e) {
			// config_lookup has no bibleposition row
			Log.d("Bible", "No stored Bible position");
		}

		// With no stored position "" splits into one part, so the block below is skipped.
		String[] parts = position.split("/");

		if(parts.length == 3) {
			for(int i = 0; i < mApplication.bibleModels.length; i++) {
				// There is no break, so the last match wins. An abbreviation not found leaves
				// bibleIndex as it was.
				if(mApplication.bibleModels[i].mAbbreviation.equals(parts[0])) {
					mApplication.bibleIndex = i;
				}
			}
			bookAbbreviation = parts[1];
			// Stored file names are 1-based: "3.html" gives chapterIndex 2.
			chapterIndex = AiSTr.denullifyInt(parts[2].replace(".html", "")) - 1;
		}

		// This covers an index left from a section with more versions than this one.
		if(mApplication.bibleIndex < 0 || mApplication.bibleIndex >= mApplication.bibleModels.length) {
			mApplication.bibleIndex = 0;
		}

		// Set before loadBooks, which brings it inside the chosen book.
		mApplication.chapterIndex = chapterIndex;

		loadBooks(bookAbbreviation);
	}

	private String currentBookAbbreviation() {
		if(mApplication.bookModels != null && mApplication.bookIndex >= 0 && mApplication.bookIndex < mApplication.bookModels.length) {
			return mApplication.getCurrentBook().mAbbreviation;
		}
		return "";
	}

	/**
	 * Builds bookModels for the current version and moves bookIndex to the book with the given
	 * abbreviation when the version has it; the chapter index is kept inside the book.
	 */
	private void loadBooks(String bookAbbreviation) {
		// getSfCurrentBible reads bibleIndex, which must already be in range.
		ArrayList<HashMap<String, String>> booksData = mAppData.getBooksData(mApplication.getSfCurrentBible().mId);
		mApplication.bookModels = new SFBookModel[booksData.size()];
		for(int i = 0; i < booksData.size(); i++) {
			mApplication.bookModels[i] = new SFBookModel(booksData.get(i));
		}

		for(int i = 0; i < mApplication.bookModels.length; i++) {
			if(mApplication.bookModels[i].mAbbreviation.equals(bookAbbreviation)) {
				mApplication.bookIndex = i;
			}
		}

		// bookIndex can come from a version with more books, or be unchanged when no abbreviation
		// matched.
		if(mApplication.bookIndex < 0 || mApplication.bookIndex >= mApplication.bookModels.length) {
			mApplication.bookIndex = 0;
		}

		if(mApplication.bookModels.length > 0) {
			// An index past the end is moved to the last chapter: chapterIndex 49 in a 31-chapter
			// book becomes 30. A book with 0 chapters gives -1, which the next check raises to 0.
			if(mApplication.chapterIndex >= mApplication.getCurrentBook().mNumChapters) {
				mApplication.chapterIndex = mApplication.getCurrentBook().mNumChapters - 1;
			}
			if(mApplication.chapterIndex < 0) {
				mApplication.chapterIndex = 0;
			}
		}
	}

//* CHAPTERS *//

	/**
	 * Shows the chapter at bookIndex/chapterIndex. A chapter missing from the bibles folder is
	 * shown from the Bible server and, unless its version is downloaded, saved to the folder for
	 * next time.
	 */
	public void loadWebView() {
		if(mApplication.bookModels.length == 0) {
			return;
		}

		SFBibleModel bible = mApplication.getSfCurrentBible();
		SFBookModel book = mApplication.getCurrentBook();
		// Chapters are 1-based in file names, server URLs and the title.
		int chapter = mApplication.chapterIndex + 1;

		// This is the same ABBR/BOOK/n.html layout that untarBible writes.
		File chapterFile = new File(getFilesDir() + "/" + getString(R.string.sf_bibles_path) + bible.mAbbreviation + "/" + book.mAbbreviation + "/" + chapter + ".html");

		if(chapterFile.exists()) {
			mWebView.loadUrl("file://" + chapterFile.getAbsolutePath());
		} else {
			String chapterUrl = getString(R.string.sf_appbible_url) + "0874140506816e41/chapter/" + bible.mAbbreviation + "/" + book.mAbbreviation + "/" + chapter;

			mWebView.loadUrl(chapterUrl);

			// a downloaded version's chapters come with its archive; only others are fetched and
			// recorded for purging
			if(!bible.mIsDownloaded) {
				SFBibleDownloader downloader = new SFBibleDownloader();
				downloader.downloadChapter(chapterUrl, mApplication.bookIndex, chapter);
			}
		}

		mChapterText.setText(book.mFullname + " " + chapter);

		// Saved on every chapter shown, so restorePosition can return to it.
		mAppData.setBiblePosition();

		mApplication.isAtBottomOfChapter = false;
		showMenus();
	}

	/**
	 * Swipe right: the chapter before, crossing into the book before at chapter 1. Nothing happens
	 * at the first chapter of the first book.
	 */
	public void previousChapter() {
		if(mApplication.bookModels.length == 0) {
			return;
		}

		if(mApplication.chapterIndex > 0) {
			mApplication.chapterIndex--;
		} else if(mApplication.bookIndex > 0) {
			mApplication.bookIndex--;
			// Going back from chapter 1 of a book lands on the last chapter of the book before.
			mApplication.chapterIndex = mApplication.getCurrentBook().mNumChapters - 1;
		} else {
			return;
		}

		changeChapter();
	}

	/**
	 * Swipe left: the chapter after, crossing into the next book after its last chapter. Nothing
	 * happens at the last chapter of the last book.
	 */
	public void nextChapter() {
		if(mApplication.bookModels.length == 0) {
			return;
		}

		if(mApplication.chapterIndex < mApplication.getCurrentBook().mNumChapters - 1) {
			mApplication.chapterIndex++;
		} else if(mApplication.bookIndex < mApplication.bookModels.length - 1) {
			mApplication.bookIndex++;
			mApplication.chapterIndex = 0;
		} else {
			return;
		}

		changeChapter();
	}

	/**
	 * As a chapter picked in the chapter grid: the chapter is shown and the Bible audio of the one
	 * before stops.
	 */
	private void changeChapter() {
		loadWebView();

		// Only Bible audio is stopped here; other audio is left playing.
		if(mApplication.isBiblePlaying) {
			mApplication.releaseMediaPlayer();
		}

		setPlayButton();
	}

	/**
	 * The chapter text follows the app's font size setting, in the sizes SFUtil.htmlEnvelope gives
	 * posts: any value other than small or large is regular.
	 */
	private void setTextSize() {
		String fontSize;

		if(mApplication.getFontSize().equals("size_small")) {
			fontSize = getString(R.string.sf_font_size_small);
		} else if(mApplication.getFontSize().equals("size_large")) {
			fontSize = getString(R.string.sf_font_size_large);
		} else {
			fontSize = getString(R.string.sf_font_size_regular);
		}

		// The font size resources must hold plain integers, or parseInt throws.
		mWebView.getSettings().setDefaultFontSize(Integer.parseInt(fontSize));
	}

//* PICKERS AND CONTROLS *//

	public void toggleBookSelect() {
		if(mApplication.isBookSelectOpen) {
			mBookListView.setVisibility(View.GONE);
			// The adapter is dropped on close and rebuilt on open, so the list always shows the
			// current bookModels.
			mBookListView.setAdapter(null);
			mApplication.isBookSelectOpen = false;
		} else {
			// Only one picker is open at a time.
			if(mIsVersionSelectOpen) {
				toggleBibleVersion();
			}

			showMenus();

			// no book's chapter grid is open yet
			mApplication.positionOfOpenBook = -1;

			mBookListView.setAdapter(new SFBibleBookAdapter(mApplication.getBooks()));
			// The list is scrolled to the book on screen.
			mBookListView.setSelection(mApplication.bookIndex);
			mBookListView.setVisibility(View.VISIBLE);
			mApplication.isBookSelectOpen = true;
		}
	}

	public void toggleBibleVersion() {
		if(mIsVersionSelectOpen) {
			mVersionListView.setVisibility(View.GONE);
			mIsVersionSelectOpen = false;
		} else {
			if(mApplication.isBookSelectOpen) {
				toggleBookSelect();
			}

			showMenus();

			// A new adapter is built on each open from bibleModels as they are now. It is kept so
			// later changes can notify it.
			mVersionAdapter = new SFBibleVersionAdapter(mApplication.bibleModels);
			mVersionListView.setAdapter(mVersionAdapter);
			mVersionListView.setOnItemClickListener(mVersionAdapter.handleTap(this));
			mVersionListView.setOnItemLongClickListener(mVersionAdapter.handleLongPress(this));
			mVersionListView.setVisibility(View.VISIBLE);
			mIsVersionSelectOpen = true;
		}
	}

	public void setVersionText() {
		mVersionText.setText(mApplication.getSfCurrentBible().mAbbreviation.toUpperCase());
	}

	/**
	 * After the version changed: its books, the same book when it has it, and the chapter again.
	 */
	public void refreshView() {
		// The abbreviation must be read before loadBooks rebuilds bookModels.
		loadBooks(currentBookAbbreviation());
		setPlayButton();
		loadWebView();
	}

	/**
	 * Only versions with audio show the play button; it shows pause while Bible audio plays.
	 */
	private void setPlayButton() {
		if(!mApplication.getSfCurrentBible().mHasAudio) {
			mPlayButton.setVisibility(View.GONE);
			return;
		}

		mPlayButton.setVisibility(View.VISIBLE);

		// each icon has a slightly different width, and they are centered
		if(mApplication.isBiblePlaying && !mApplication.isBibleAudioPaused) {
			mPlayButton.setImageResource(R.drawable.audio_pause);
			mPlayButton.setPadding(mApplication.getDP(18), mApplication.getDP(18), mApplication.getDP(18), mApplication.getDP(18));
		} else {
			mPlayButton.setImageResource(R.drawable.audio_play);
			mPlayButton.setPadding(mApplication.getDP(20), mApplication.getDP(18), mApplication.getDP(16), mApplication.getDP(18));
		}
	}

	/**
	 * Pauses or resumes the Bible audio once it plays; otherwise starts the audio of the chapter
	 * on screen (any sermon audio stops). SFApplication goes on to the next chapters by itself.
	 */
	private View.OnClickListener audioControlsListener() {
		return (new View.OnClickListener() {
			public void onClick(View v) {
				// Pause and resume apply only to a prepared player; a tap before preparation
				// finishes starts the chapter again.
				if(mApplication.isBiblePlaying && mApplication.isAudioPrepared) {
					if(mApplication.isBibleAudioPaused) {
						mApplication.isBibleAudioPaused = false;
						mApplication.startMediaPlayer();
						mApplication.logEvent("bible_audio", "play");
					} else {
						mApplication.isBibleAudioPaused = true;
						mApplication.pauseMediaPlayer();
						mApplication.logEvent("bible_audio", "pause");
					}
				} else {
					mApplication.releaseMediaPlayer();
					mApplication.isBiblePlaying = true;
					mApplication.isBibleAudioPaused = false;
					// Audio starts at the chapter on screen, not at one played earlier.
					mApplication.audioChapterIndex = mApplication.chapterIndex;
					mApplication.prepareAudio();
					mApplication.logEvent("bible_audio", "play");
				}

				setPlayButton();
			}
		});
	}

	/**
	 * Scrolling down hides the control bar, scrolling up or reaching the end of the chapter shows
	 * it (SFBibleWebView). The bar only moves when its state changes.
	 */
	public static void showMenus() {
		slideMenus(true);
	}

	public static void hideMenus() {
		slideMenus(false);
	}

	private static void slideMenus(boolean open) {
		SFApplication application = SFApplication.getInstance();

		// These are static because they are called from outside; they do nothing when another
		// screen is current or the bar is already in the requested state.
		if(!(application.getCurrentActivity() instanceof SFBibleActivity) || application.isBibleMenuOpen == open) {
			return;
		}

		application.isBibleMenuOpen = open;

		View controlBar = application.getCurrentActivity().findViewById(R.id.bible_control_bar);

		// Hiding moves the bar down by its own height. Before layout that height is 0, so the bar
		// stays where it is.
		ObjectAnimator oa = ObjectAnimator.ofFloat(controlBar, "TranslationY", open ? 0.f : controlBar.getHeight());
		oa.setDuration(250);
		oa.start();
	}

//* DOWNLOADED VERSIONS *//

	/**
	 * Asks before a downloaded version is removed from the device (long press in the version list).
	 */
	public void deleteBibleOverlay(final File bibleDir, final int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(mApplication.getString(R.string.alert_confirm_delete_message));
		builder.setNegativeButton(mApplication.getString(R.string.alert_no), null);
		builder.setPositiveButton(mApplication.getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				deleteBible(bibleDir, position);
			}
		});
		builder.show();
	}

	private void deleteBible(File bibleDir, int position) {
		// position indexes bibleModels, in the same order as the version list.
		SFBibleModel bible = mApplication.bibleModels[position];

		deleteRecursively(bibleDir);

		mAppData.setDataForVersionDelete(bible.mAbbreviation);
		// The model is re-read so mIsDownloaded reflects the deletion before refreshView loads the
		// chapter.
		bible.updateMembers();

		if(mVersionAdapter != null) {
			mVersionAdapter.notifyDataSetChanged();
		}

		// the chapter on screen now comes from the server
		if(position == mApplication.bibleIndex) {
			refreshView();
		}
	}

	private static void deleteRecursively(File file) {
		// listFiles gives null for a plain file, which ends the recursion.
		File[] children = file.listFiles();

		if(children != null) {
			for(File child : children) {
				deleteRecursively(child);
			}
		}

		// File.delete removes a folder only when it is empty, so the children go first.
		file.delete();
	}

	/**
	 * The version rows show again what the database says is on the device.
	 */
	private void updateVersions() {
		for(SFBibleModel bible : mApplication.bibleModels) {
			bible.updateMembers();
		}

		if(mVersionAdapter != null) {
			mVersionAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Called when a version archive has been downloaded: every ABBR.tar.bz2 in the bibles folder is
	 * unpacked into ABBR/BOOK/n.html and deleted, on a thread of its own. A version whose archive
	 * cannot be unpacked is marked as not downloaded, so it can be downloaded again. Another
	 * download is allowed once this is done.
	 */
	public static void unzipBible() {
		final SFApplication application = SFApplication.getInstance();
		final File biblesDir = new File(application.getFilesDir() + "/" + application.getString(R.string.sf_bibles_path));

		// Unpacking runs off the main thread; the UI changes are posted back to it.
		Thread t = new Thread(new Runnable() {
			public void run() {
				File[] files = biblesDir.listFiles();

				if(files != null) {
					// Every archive present is unpacked, not only the one just downloaded.
					for(File archive : files) {
						String name = archive.getName();

						if(name.endsWith(ARCHIVE_EXTENSION)) {
							String abbreviation = name.substring(0, name.length() - ARCHIVE_EXTENSION.length());

							if(!untarBible(archive, new File(biblesDir, abbreviation), abbreviation)) {
								new SFAppData().setDataForVersionDelete(abbreviation);
							}

							// The archive is deleted even when unpacking failed, so it is not
							// tried again on the next call.
							archive.delete();
						}
					}
				}

				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						// The download flag is cleared only after all archives are handled, and on
						// the main thread.
						application.isDownloadingBible = false;

						if(application.getCurrentActivity() instanceof SFBibleActivity) {
							((SFBibleActivity) application.getCurrentActivity()).updateVersions();
						}
					}
				});
			}
		});
		t.start();
	}

	/**
	 * Unpacks one version archive into bibleDir. Entries may be BOOK/n.html or ABBR/BOOK/n.html
	 * (also with a leading "./"); both end up as bibleDir/BOOK/n.html. Entries that would land
	 * outside bibleDir, and entries that are neither files nor folders, are skipped.
	 */
	private static boolean untarBible(File archive, File bibleDir, String abbreviation) {
		boolean returnValue = false;
		TarArchiveInputStream tar = null;

		try {
			tar = new TarArchiveInputStream(new BZip2CompressorInputStream(new BufferedInputStream(new FileInputStream(archive))));

			TarArchiveEntry entry;
			byte[] buffer = new byte[8192];
			int count;

			while((entry = tar.getNextEntry()) != null) {
				String name = entry.getName();

				// "./kjv/GEN/1.html" becomes "kjv/GEN/1.html", and "././" is stripped as well.
				while(name.startsWith("./")) {
					name = name.substring(2);
				}

				int slash = name.indexOf('/');
				// The match ignores case, so "KJV/GEN/1.html" with abbreviation "kjv" becomes
				// "GEN/1.html". slash > 0 keeps a leading "/" from counting as a folder.
				if(slash > 0 && name.substring(0, slash).equalsIgnoreCase(abbreviation)) {
					name = name.substring(slash + 1);
				}

				File outFile = new File(bibleDir, name);

				// An empty name is the version folder itself, such as "kjv/".
				if(name.length() == 0 || !SFUtil.isInsideFolder(bibleDir, outFile)) {
					continue;
				}

				if(entry.isDirectory()) {
					outFile.mkdirs();
					continue;
				}

				if(!entry.isFile()) {
					continue;
				}

				// the archive need not hold an entry for each folder
				outFile.getParentFile().mkdirs();

				FileOutputStream output = new FileOutputStream(outFile);
				try {
					// tar.read returns only the current entry's data and gives -1 at its end.
					while((count = tar.read(buffer)) != -1) {
						output.write(buffer, 0, count);
					}
				} finally {
					// The file is closed even when a write fails; the exception still ends the
					// unpacking.
					output.close();
				}
			}

			// True only once every entry is read. After an IOException it stays false, and files
			// already written are kept.
			returnValue = true;
		} catch (IOException e) {
			Log.e("Bible", "Could not unpack " + archive.getName() + ": " + e.getLocalizedMessage());
		} finally {
			if(tar != null) {
				try {
					tar.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return returnValue;
	}

//* INTERFACE HANDLING *//

	private View.OnClickListener navItemListener(final String action) {
		return (new View.OnClickListener() {
			public void onClick(View v) {
				if(action.equals("opennav")) {
					//toggle the nav menu
					if(!mApplication.isNavOpen) {
						SFSharedUIMethods.openMenu();
					} else {
						SFSharedUIMethods.closeMenu();
					}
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

	private void loadInterface() {
		//Set the color for the navbar
		LinearLayout titleBarLayout = (LinearLayout) findViewById(R.id.navMenuContainer);
		// mNavColor holds the hex digits without "#", e.g. "272727".
		titleBarLayout.setBackgroundColor(Color.parseColor("#" + mConfig.mNavColor));

		//set the title from config
		TextView titleBarView = (TextView) findViewById(R.id.navMenuTitle);
		titleBarView.setText(mConfig.mAppTitle);

		//listener for menu button
		ImageButton openNav = (ImageButton) findViewById(R.id.openMenuImageButton);
		openNav.setOnClickListener(navItemListener("opennav"));

		//listener for listen button
		ImageButton listenNav = (ImageButton) findViewById(R.id.openListenImageButton);
		listenNav.setOnClickListener(navItemListener("listennav"));

		mMainNavList = (ListView) findViewById(R.id.mainNavListView);

		SFNavMenuAdapter navMenuAdapter = mApplication.getSfNavMenuAdapter();
		mMainNavList.setOnItemClickListener(navMenuAdapter.handleTap(this));
		mMainNavList.setAdapter(navMenuAdapter);

		openNav.setBackgroundResource(R.drawable.openmenu);

		mRefreshButton = (ImageView) findViewById(R.id.refreshArrows);
		mRefreshButton.setColorFilter(Color.parseColor("#" + mConfig.customFontColorForNavColor()), PorterDuff.Mode.MULTIPLY);

		//a press held longer than five seconds does a full refresh, a shorter one a normal refresh
		mRefreshButton.setOnTouchListener(new View.OnTouchListener() {
			long then = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					then = System.currentTimeMillis();
					// Consuming ACTION_DOWN is what makes the matching ACTION_UP arrive here.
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
			return true;
		}

		super.dispatchTouchEvent(ev);

		return false;
	}
}
