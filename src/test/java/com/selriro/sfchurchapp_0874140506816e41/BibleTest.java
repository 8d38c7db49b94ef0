/*
 * Drives the Bible section end to end through AppDriver. Each test launches the app, opens the
 * section from the navigation menu, then taps, swipes, scrolls and long-presses its views,
 * settling the main looper between steps. Assertions read back the control bar labels, the URL
 * last loaded into the chapter WebView, the chapter files under the app's files directory, the
 * app's flags and database, and the requests the content server recorded. Chapter age is set by
 * shifting access times in bible_access_history rather than by waiting.
 */
package com.selriro.sfchurchapp_0874140506816e41;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.selriro.sfchurchapp_0874140506816e41.ui.SFBibleActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFBlogActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFBlogBaseActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFDownloadsActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * The Bible section against the content-server stand-in, reached from the app's start: versions,
 * downloads, the book and chapter pickers, reading, swiping, listening, deleting and text size.
 */
@RunWith(RobolectricTestRunner.class)
public class BibleTest {

	/**
	 * Chapters the app fetches remotely load from this base plus "chapter/<version>/<book>/<n>",
	 * for example chapter/kjv/Gen/1.
	 */
	private static final String BIBLE = AppDriver.SERVER + "/bible/0874140506816e41/";

	/**
	 * A chapter page as tall as a rendered one (Robolectric renders no page).
	 */
	@Implements(WebView.class)
	public static class ChapterPage extends ShadowWebView {
		/**
		 * The scroll test uses this height: the page bottom is 2000 CSS pixels times the display
		 * density.
		 */
		@Implementation
		protected int getContentHeight() {
			return 2000;
		}
	}

	/**
	 * Set by each test, either directly or through openBible, before any helper that reads it
	 * runs.
	 */
	private AppDriver driver;

	/**
	 * The app started and, from the first screen's nav menu, the Bible section opened.
	 */
	private SFBibleActivity openBible() {
		driver = AppDriver.launch();
		driver.settleOn(SFBlogBaseActivity.class);
		// Position 3 of the navigation list is the Bible entry; position 0 leads back to the posts
		// screen.
		return navigateTo(3, SFBibleActivity.class);
	}

	private <T extends Activity> T navigateTo(int section, Class<T> screen) {
		driver.current().findViewById(R.id.openMenuImageButton).performClick();
		((ListView) driver.current().findViewById(R.id.mainNavListView)).performItemClick(null, section, 0);
		// settleOn also waits for any sync to end, so the returned screen is on top and idle.
		return driver.settleOn(screen);
	}

	/**
	 * The version and chapter labels of the control bar.
	 */
	private static List<String> bar(SFBibleActivity bible) {
		// Returns the version label first, then book and chapter, for example ["KJV", "Genesis
		// 1"].
		return AppDriver.texts(bible.findViewById(R.id.bible_control_bar));
	}

	private static String page(SFBibleActivity bible) {
		return shadowOf((WebView) bible.findViewById(R.id.bible_webView)).getLastLoadedUrl();
	}

	private File chapterFile(String chapter) {
		// Stored chapters are laid out as appfiles/bibles/<version>/<book>/<n>.html, for example
		// esv/Gen/2.
		return new File(driver.app.getFilesDir(), "appfiles/bibles/" + chapter + ".html");
	}

	private ListView openVersions(SFBibleActivity bible) {
		bible.findViewById(R.id.bible_version_textView).performClick();
		ListView versions = bible.findViewById(R.id.bible_version_listView);
		// The list's rows exist only once it has been laid out, so row lookups wait for at least
		// one child.
		driver.settle(() -> versions.getChildCount() > 0);
		return versions;
	}

	private static ImageView downloadIcon(ListView versions, int row) {
		return versions.getChildAt(row).findViewById(R.id.download_imageView);
	}

	private static int icon(ImageView image) {
		// Icons are compared by the drawable resource they were created from.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	/**
	 * The book and chapter pickers: the book's row, then its chapter cell.
	 */
	private void pick(SFBibleActivity bible, int book, int chapter) {
		bible.findViewById(R.id.bible_chapter_textView).performClick();
		ListView books = bible.findViewById(R.id.bible_book_listView);
		// Book and chapter are zero-based child positions; pick(bible, 3, 2) picks the fourth
		// book's third chapter, John 3.
		driver.settle(() -> books.getChildCount() > book);
		books.getChildAt(book).findViewById(R.id.book_textView).performClick();
		GridView chapters = books.getChildAt(book).findViewById(R.id.chapter_gridView);
		driver.settle(() -> chapters.getChildCount() > chapter);
		// Picking a chapter closes the pickers and loads the page, which the final settle lets
		// finish.
		chapters.getChildAt(chapter).performClick();
		driver.settle(() -> true);
	}

	/**
	 * A quick horizontal swipe over the chapter (dx > 0: to the right).
	 */
	private void swipe(SFBibleActivity bible, int dx) {
		View page = bible.findViewById(R.id.bible_webView);
		long t = SystemClock.uptimeMillis();
		// The down event, a move halfway at 10 ms and the up event at 20 ms make a fast fling. A
		// negative dx moves to the next chapter, a positive one to the previous chapter.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 300, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 240 + dx / 2, 300, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 240 + dx, 300, 0));
		driver.settle(() -> true);
	}

	/**
	 * A week and a day goes by for every chapter fetched so far.
	 */
	private void ageFetchedChapters() {
		// Access times are in seconds: 8 days × 86400 = 691200, which pushes every chapter fetched
		// so far back by a week and a day.
		driver.app.getDb().noReturnQuery("UPDATE bible_access_history SET access_time = access_time - 691200");
	}

	private static List<String> requests(String containing) throws Exception {
		// The server returns every request it has recorded as a JSON array of strings; only those
		// containing the given text are kept.
		JSONArray all = new JSONArray(AppDriver.control("GET", "requests", null));
		List<String> found = new ArrayList<>();
		for (int i = 0; i < all.length(); i++) {
			if (all.getString(i).contains(containing)) {
				found.add(all.getString(i));
			}
		}
		return found;
	}

	@Test
	public void versionsTheSyncBringsAreListedAndATapChoosesOne() throws Exception {
		driver = AppDriver.launch();
		SFBlogBaseActivity posts = driver.settleOn(SFBlogBaseActivity.class);

		// the church adds a New Testament version
		JSONObject data = new JSONObject(AppDriver.control("GET", "data", null));
		JSONArray versions = data.getJSONObject("bible").getJSONArray("versions");
		// The copy made through toString leaves the KJV entry unchanged; the new version keeps
		// only books 2 and 3, Matthew and John.
		JSONObject web = new JSONObject(versions.getJSONObject(0).toString()).put("abbreviation", "web").put("full_name", "World English Bible");
		JSONArray books = web.getJSONArray("books");
		web.put("books", new JSONArray().put(books.get(2)).put(books.get(3)));
		// versions.put(web) changes the array inside data, so the posted data holds all three
		// versions.
		AppDriver.control("POST", "data", data.put("bible", data.getJSONObject("bible").put("versions", versions.put(web))).toString());
		// A 100 ms hold on the refresh arrows starts a sync that brings in the new version.
		driver.press(posts.findViewById(R.id.refreshArrows), Duration.ofMillis(100));
		driver.settle(() -> !driver.app.isSyncing);

		SFBibleActivity bible = navigateTo(3, SFBibleActivity.class);
		assertEquals(asList("KJV", "Genesis 1"), bar(bible));
		ListView list = openVersions(bible);
		assertEquals(asList("KJV", "King James Version", "ESV", "English Standard Version (placeholder text)", "WEB", "World English Bible"), AppDriver.texts(list));

		list.performItemClick(list.getChildAt(2), 2, 0);
		assertEquals(View.GONE, list.getVisibility());
		// WEB has no Genesis, so choosing it opens its first book at chapter 1.
		assertEquals(asList("WEB", "Matthew 1"), bar(bible));
		assertEquals(BIBLE + "chapter/web/Matt/1", page(bible));

		// its books, each once
		bible.findViewById(R.id.bible_chapter_textView).performClick();
		ListView bookList = bible.findViewById(R.id.bible_book_listView);
		driver.settle(() -> bookList.getChildCount() > 0);
		// Book names are shown in capitals, and each book is listed once.
		assertEquals(asList("MATTHEW", "JOHN"), AppDriver.texts(bookList));
	}

	@Test
	public void theDownloadIconFetchesAndUnpacksTheVersionOneDownloadAtATime() throws Exception {
		SFBibleActivity bible = openBible();
		ListView list = openVersions(bible);
		downloadIcon(list, 1).performClick();
		// The download icon also chooses the version and closes the list.
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(asList("ESV", "Genesis 1"), bar(bible));

		// the list again, laid out without letting the download finish: a second one is refused
		bible.findViewById(R.id.bible_version_textView).performClick();
		// Measuring and laying out by hand rebuilds the rows without running the looper, so the
		// ESV download is still in progress.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		// The version being downloaded already shows the checkmark.
		assertEquals(R.drawable.sf_circle_checkmark, icon(downloadIcon(list, 1)));
		downloadIcon(list, 0).performClick();
		assertEquals("Please wait for the download to finish", ShadowToast.getTextOfLatestToast());
		// The refused tap leaves KJV's icon unchanged.
		assertEquals(R.drawable.sf_circle_download, icon(downloadIcon(list, 0)));

		driver.settle(() -> !driver.app.isDownloadingBible);
		// Only the ESV archive was requested; the refused KJV download sent nothing.
		assertEquals(1, requests("/download/esv").size());
		assertEquals(0, requests("/download/kjv").size());
		for (String book : new String[] {"Gen", "Exod", "Matt", "John"}) {
			for (int n = 1; n <= 3; n++) {
				assertTrue(book + n, chapterFile("esv/" + book + "/" + n).exists());
			}
		}
		// Chapters 1 to 3 of all four books are unpacked, and the archive itself is removed
		// afterwards.
		assertFalse(new File(driver.app.getFilesDir(), "appfiles/bibles/esv.tar.bz2").exists());
		driver.settle(() -> true);
		assertEquals(R.drawable.sf_circle_checkmark, icon(downloadIcon(list, 1)));

		// its chapters are read from the device
		bible.findViewById(R.id.bible_version_textView).performClick();
		swipe(bible, -300);
		// The swipe moves from Genesis 1 to Genesis 2, which now loads from the device rather than
		// the server.
		assertEquals("file://" + chapterFile("esv/Gen/2").getAbsolutePath(), page(bible));

		// a download that fails leaves the version to download again
		AppDriver.control("GET", "fail?/download/kjv", null);
		bible.findViewById(R.id.bible_version_textView).performClick();
		driver.settle(() -> true);
		downloadIcon(list, 0).performClick();
		driver.settle(() -> !driver.app.isDownloadingBible);
		bible.findViewById(R.id.bible_version_textView).performClick();
		driver.settle(() -> true);
		assertEquals(R.drawable.sf_circle_download, icon(downloadIcon(list, 0)));
		// The query returns a table of strings; the flag stays "0", so the version can be
		// downloaded again.
		assertEquals("0", driver.app.getDb().query("SELECT is_downloaded FROM bible_versions WHERE abbreviation = 'kjv'")[0][0]);
	}

	@Test
	public void aChapterPickedIsShownKeptAndFetchedUntilItIsOld() throws Exception {
		SFBibleActivity bible = openBible();
		// The first visit opens KJV Genesis 1 and fetches it from the server, storing the chapter
		// file as it goes.
		assertEquals(BIBLE + "chapter/kjv/Gen/1", page(bible));
		driver.settle(() -> chapterFile("kjv/Gen/1").exists());
		// Genesis 1 now looks eight days old, while Exodus 2, fetched after this, stays recent.
		ageFetchedChapters();

		bible.findViewById(R.id.bible_chapter_textView).performClick();
		ListView books = bible.findViewById(R.id.bible_book_listView);
		driver.settle(() -> books.getChildCount() > 0);
		assertEquals(asList("GENESIS", "EXODUS", "MATTHEW", "JOHN"), AppDriver.texts(books));
		books.getChildAt(1).findViewById(R.id.book_textView).performClick();
		GridView chapters = books.getChildAt(1).findViewById(R.id.chapter_gridView);
		driver.settle(() -> chapters.getChildCount() > 0);
		assertEquals(asList("1", "2", "3"), AppDriver.texts(chapters));
		// Child 1 is the second cell, so this opens Exodus 2.
		chapters.getChildAt(1).performClick();
		assertEquals(View.GONE, books.getVisibility());
		assertEquals(asList("KJV", "Exodus 2"), bar(bible));
		assertEquals(BIBLE + "chapter/kjv/Exod/2", page(bible));
		driver.settle(() -> chapterFile("kjv/Exod/2").exists());

		// the next visit goes back to it, now from the device
		navigateTo(0, SFBlogBaseActivity.class);
		bible = navigateTo(3, SFBibleActivity.class);
		assertEquals(asList("KJV", "Exodus 2"), bar(bible));
		// Leaving the section and coming back reopens the last chapter read, this time from its
		// stored file.
		assertEquals("file://" + chapterFile("kjv/Exod/2").getAbsolutePath(), page(bible));

		// the next start purges the chapter fetched long ago and keeps the recent one
		driver.relaunch();
		driver.settleOn(SFBlogBaseActivity.class);
		driver.settle(() -> !chapterFile("kjv/Gen/1").exists());
		assertTrue(chapterFile("kjv/Exod/2").exists());
	}

	@Test
	public void aDownloadedVersionKeepsItsChaptersThroughThePurge() throws Exception {
		SFBibleActivity bible = openBible();
		downloadIcon(openVersions(bible), 1).performClick();
		// Opening the section also fetched KJV Genesis 1, so both a fetched and a downloaded
		// chapter exist before aging.
		driver.settle(() -> !driver.app.isDownloadingBible && chapterFile("kjv/Gen/1").exists());
		ageFetchedChapters();

		driver.relaunch();
		driver.settleOn(SFBlogBaseActivity.class);
		driver.settle(() -> !chapterFile("kjv/Gen/1").exists());
		// After aging and the purge, the fetched KJV chapter is deleted, while the downloaded ESV
		// one is kept.
		assertTrue(chapterFile("esv/Gen/1").exists());
	}

	@Test
	@Config(shadows = ChapterPage.class)
	public void swipesTurnChaptersAcrossBooksAndScrollingSlidesTheMenus() throws Exception {
		SFBibleActivity bible = openBible();
		// A swipe back from Genesis 1 stays there, because there is no earlier chapter.
		swipe(bible, 300);
		assertEquals(asList("KJV", "Genesis 1"), bar(bible));
		swipe(bible, -300);
		swipe(bible, -300);
		assertEquals(asList("KJV", "Genesis 3"), bar(bible));
		// A forward swipe from Genesis 3, the last chapter, crosses into Exodus 1.
		swipe(bible, -300);
		assertEquals(asList("KJV", "Exodus 1"), bar(bible));
		assertEquals(BIBLE + "chapter/kjv/Exod/1", page(bible));
		swipe(bible, 300);
		assertEquals(asList("KJV", "Genesis 3"), bar(bible));
		pick(bible, 3, 2);
		swipe(bible, -300);
		// John 3 is the last chapter of the last book, so a forward swipe stays on it.
		assertEquals(asList("KJV", "John 3"), bar(bible));

		// down hides the control bar, up shows it, and so does the end of the chapter
		WebView page = bible.findViewById(R.id.bible_webView);
		View controls = bible.findViewById(R.id.bible_control_bar);
		float density = page.getResources().getDisplayMetrics().density;
		page.scrollTo(0, 600);
		// Scrolling down slides the bar out of view, with translationY equal to its height.
		driver.settle(() -> controls.getTranslationY() == controls.getHeight());
		page.scrollTo(0, 300);
		driver.settle(() -> controls.getTranslationY() == 0);
		page.scrollTo(0, 900);
		driver.settle(() -> controls.getTranslationY() == controls.getHeight());
		// With density 1, this scrolls to 1990, within 10 pixels of the 2000 end, which shows the
		// bar and marks the chapter's bottom.
		page.scrollTo(0, (int) (2000 * density) - 10);
		driver.settle(() -> controls.getTranslationY() == 0);
		assertTrue(driver.app.isAtBottomOfChapter);
	}

	@Test
	public void aVersionWithAudioPlaysOnAndTheDownloadsScreenPausesIt() throws Exception {
		for (int n = 1; n <= 3; n++) {
			// Each ESV Genesis audio file gets a 3000 ms duration and a 100 ms preparation delay,
			// so the shadow player can prepare and complete it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AppDriver.SERVER + "/files/bible-audio/esv/Gen/" + n + ".wav"), new ShadowMediaPlayer.MediaInfo(3000, 100));
		}
		SFBibleActivity bible = openBible();
		View play = bible.findViewById(R.id.bible_play_imageView);
		// KJV has no audio, so the play button is hidden until ESV is chosen.
		assertEquals(View.GONE, play.getVisibility());
		ListView list = openVersions(bible);
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(View.VISIBLE, play.getVisibility());

		play.performClick();
		driver.settle(() -> driver.app.isAudioPrepared);
		assertEquals(DataSource.toDataSource(AppDriver.SERVER + "/files/bible-audio/esv/Gen/1.wav"), shadowOf(driver.app.getSfMediaPlayer()).getDataSource());
		assertTrue(driver.app.getSfMediaPlayer().isPlaying());
		assertEquals(R.drawable.audio_pause, icon((ImageView) play));

		// at its end the next chapter plays
		driver.settle(() -> driver.app.audioChapterIndex == 1 && driver.app.isAudioPrepared);
		assertEquals(DataSource.toDataSource(AppDriver.SERVER + "/files/bible-audio/esv/Gen/2.wav"), shadowOf(driver.app.getSfMediaPlayer()).getDataSource());
		assertTrue(driver.app.getSfMediaPlayer().isPlaying());

		bible.findViewById(R.id.openListenImageButton).performClick();
		SFDownloadsActivity downloads = driver.settleOn(SFDownloadsActivity.class);
		assertTrue(AppDriver.texts(downloads.getWindow().getDecorView()).contains("Genesis, 2"));
		ImageView control = downloads.findViewById(R.id.sermonPlayImageView);
		// The downloads screen controls the app's single player, so its button pauses and resumes
		// the Bible audio.
		control.performClick();
		assertFalse(driver.app.getSfMediaPlayer().isPlaying());
		assertEquals(R.drawable.audio_play, icon(control));
		control.performClick();
		assertTrue(driver.app.getSfMediaPlayer().isPlaying());
		assertEquals(R.drawable.audio_pause, icon(control));
	}

	@Test
	public void aLongPressOnADownloadedVersionDeletesItOnceConfirmed() throws Exception {
		SFBibleActivity bible = openBible();
		downloadIcon(openVersions(bible), 1).performClick();
		driver.settle(() -> !driver.app.isDownloadingBible);
		ListView list = openVersions(bible);

		// a version not on the device offers nothing
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
		// KJV is not downloaded, so a long press on it opens no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this download?", shadowOf(dialog).getMessage().toString());
		// The negative button leaves the files in place.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		driver.settle(() -> !dialog.isShowing());
		assertTrue(chapterFile("esv/Exod/1").exists());

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		driver.settle(() -> !confirm.isShowing());
		assertFalse(new File(driver.app.getFilesDir(), "appfiles/bibles/esv/Exod").exists());
		assertEquals(R.drawable.sf_circle_download, icon(downloadIcon(list, 1)));
		// After deletion, ESV is read from the server again, starting at Genesis 1.
		assertEquals(BIBLE + "chapter/esv/Gen/1", page(bible));
	}

	@Test
	public void theChapterTextFollowsTheAppsFontSize() throws Exception {
		SFBibleActivity bible = openBible();
		WebView page = bible.findViewById(R.id.bible_webView);
		// The page starts at the app's default size of 17.
		assertEquals(17, page.getSettings().getDefaultFontSize());

		// larger text chosen on a post, then back to the Bible
		SFBlogBaseActivity posts = navigateTo(0, SFBlogBaseActivity.class);
		GridView grid = posts.findViewById(R.id.slide_right);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		SFBlogActivity post = driver.settleOn(SFBlogActivity.class);
		post.findViewById(R.id.content_webView).performLongClick();
		post.findViewById(R.id.size_large).performClick();
		driver.back();
		driver.back();
		// Two presses of back close the post and the posts screen, returning to the same Bible
		// activity, which now uses the larger size of 21.
		assertEquals(bible, driver.current());
		assertEquals(21, page.getSettings().getDefaultFontSize());
	}
}
