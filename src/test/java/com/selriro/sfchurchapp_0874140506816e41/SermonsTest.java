/*
 * Drives the app from launch to the sermon screens and checks series browsing, sermon details,
 * playback through the app's single player, downloads, notes and video hand-off, and the downloads
 * screen. Each test reaches its screen through openSeries, which launches a driver only when the
 * test has not already launched one with altered data. From there, details, badge and download
 * toggle rows, start or stop audio and fetch files. Before each test, audioDevice registers the
 * sermon audio URLs with ShadowMediaPlayer so that a player given one of them prepares with a
 * known length; downloaded files are registered inside the tests once their paths exist. JUnit
 * makes a new instance per test, so the shared driver field starts null each time.
 */
package com.selriro.sfchurchapp_0874140506816e41;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dd.CircularProgressButton;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFBlogBaseActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFDownloadsActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFPlaylistActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFPlaylistBaseActivity;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Sermons, their audio, downloads and notes, and the downloads screen, each reached from the app's
 * start against the content-server stand-in. The MediaPlayer shadow stands for the audio device.
 */
@RunWith(RobolectricTestRunner.class)
public class SermonsTest {

	/**
	 * Base URL of the sermon audio on the content server; file names are appended to build the
	 * data sources that playable registers and that the tests compare with the player's.
	 */
	private static final String AUDIO = AppDriver.SERVER + "/files/audio/";

	/**
	 * Set by openSeries or directly by a test before any helper runs, since every helper that
	 * touches the app reads it.
	 */
	private AppDriver driver;

	/** The device can play the stand-in's sermon audio (lengths as in its church.json). */
	@Before
	public void audioDevice() {
		playable(AUDIO + "sermon-called-to-serve.wav", 6);
		// The lengths matter later: controlsFollow waits six seconds so that this 5-second sermon
		// runs to its end.
		playable(AUDIO + "sermon-rest-and-work.wav", 5);
		playable(AUDIO + "sermon-i-lift-my-eyes.wav", 6);
		playable(AUDIO + "sermon-unless-the-lord-builds.wav", 4);
	}

	private static void playable(String source, int seconds) {
		// The seconds become a duration in milliseconds (6 gives 6000), and 200 is the shadow's
		// preparation delay in milliseconds, so a player given this source prepares after 200 ms
		// of looper time and reports that length.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 200));
	}

	private MediaPlayer player() {
		// Read from the application on each call instead of being cached, because switching
		// sermons leaves the app with a different MediaPlayer, as badgePlays checks by keeping the
		// old one.
		return driver.app.getSfMediaPlayer();
	}

	private void waitFor(Duration time) {
		// Advances the main looper's clock by the given time, running every task that falls due,
		// and then settles with a condition that already holds.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		driver.settle(() -> true);
	}

	private static View child(AbsListView view, String text) {
		// Looks only at rows the list has laid out (getChildCount), not at every adapter item, and
		// returns the first whose texts contain the text; a miss fails with all the list's texts.
		for (int i = 0; i < view.getChildCount(); i++) {
			if (AppDriver.texts(view.getChildAt(i)).contains(text)) {
				return view.getChildAt(i);
			}
		}
		throw new AssertionError("No " + text + " in " + AppDriver.texts(view));
	}

	private static void tap(AbsListView list, String text) {
		View row = child(list, text);
		// Goes through the list's item-click listener with the row's adapter position; the id
		// passed is 0.
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	/** From a fresh start: the Sermons section in the menu, then the series with that title. */
	private SFPlaylistActivity openSeries(String title) {
		// A test that needs altered server data launches its own driver first, so the default one
		// is launched only when none exists.
		if (driver == null) {
			driver = AppDriver.launch();
		}
		SFBlogBaseActivity news = driver.settleOn(SFBlogBaseActivity.class);
		tap((ListView) news.findViewById(R.id.mainNavListView), "Sermons");
		return openSeries(driver.settleOn(SFPlaylistBaseActivity.class), title);
	}

	private SFPlaylistActivity openSeries(SFPlaylistBaseActivity sermons, String title) {
		// Taps the tile whose texts contain the title in the section screen's grid and waits for
		// the series screen.
		tap((GridView) sermons.findViewById(R.id.slide_right), title);
		return driver.settleOn(SFPlaylistActivity.class);
	}

	private static ListView sermonList(SFPlaylistActivity series) {
		return (ListView) series.findViewById(R.id.sermons_ListView);
	}

	/** A tap on the sermon's row, which opens or closes its details. */
	private void details(SFPlaylistActivity series, String title) {
		// The flag is read before the tap so the wait below can see it flip in either direction;
		// the wait only ends if the tap really toggles a row.
		boolean open = driver.app.isSermonDetailsOpen;
		tap(sermonList(series), title);
		driver.settle(() -> driver.app.isSermonDetailsOpen != open);
		// The extra half second of looper time lets tasks the toggle posted with delays run before
		// the caller reads views.
		waitFor(Duration.ofMillis(500));
	}

	/** The date badge of the sermon, which plays and stops it while its details are open. */
	private void badge(SFPlaylistActivity series, String title) {
		// Clicks the badge view inside the row, not the row itself, so the list's item listener is
		// not involved.
		child(sermonList(series), title).findViewById(R.id.sermonPlayDate).performClick();
	}

	/** The date badge of a sermon date, as the device's calendar shows its day: "JAN\n12". */
	private static String badge(long sermonDate) {
		// Sermon dates are in seconds while Date takes milliseconds, hence the factor 1000; the
		// format uses the default locale and time zone, and toUpperCase puts the month
		// abbreviation in capitals.
		return new SimpleDateFormat("MMM\nd").format(new Date(sermonDate * 1000)).toUpperCase();
	}

	private static boolean showsImage(ImageView view) {
		// A hidden view, a non-bitmap drawable or a bitmap drawable without a bitmap all count as
		// no image.
		return view.isShown() && view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
	}

	private static int icon(ImageView view) {
		// Gives the resource id the shadow recorded for the drawable, so icons can be compared by
		// R.drawable id.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static void back(AppDriver driver) {
		// Sends back to whichever activity the driver treats as current, then settles so the
		// navigation it causes finishes before the next step.
		driver.current().onBackPressed();
		driver.settle(() -> true);
	}

	private void download(SFPlaylistActivity series, String title) {
		// The details must be open first, because the download button belongs to the open details.
		details(series, title);
		CircularProgressButton button = (CircularProgressButton) series.findViewById(R.id.download_button);
		button.performClick();
		// Progress 100 is a finished download and -1 the button's error state, so this returns on
		// success or failure and leaves the caller to assert which.
		driver.settle(() -> button.getProgress() == 100 || button.getProgress() == -1);
	}

	private File[] files(String folder) {
		// Downloads are stored under files/appfiles/<folder>; listFiles gives null while the
		// folder does not exist, which becomes an empty array so counts read 0 before any
		// download.
		File[] files = new File(driver.app.getFilesDir(), "appfiles/" + folder).listFiles();
		return files == null ? new File[0] : files;
	}

	/**
	 * Finds the sermon with the given id in the data's sermons array so a test can change its
	 * fields before launch or before posting the data back; an unknown id fails the test.
	 */
	private static JSONObject sermonData(JSONObject data, int id) throws Exception {
		JSONArray sermons = data.getJSONArray("sermons");
		for (int i = 0; i < sermons.length(); i++) {
			if (sermons.getJSONObject(i).getInt("id") == id) {
				return sermons.getJSONObject(i);
			}
		}
		throw new AssertionError("No sermon " + id);
	}

	private void installPdfViewer() throws Exception {
		// Registers an app answering ACTION_VIEW in the default category for the PDF MIME type, so
		// a notes intent of that type resolves; it must run before the notes button is pressed.
		IntentFilter pdf = new IntentFilter(Intent.ACTION_VIEW);
		pdf.addCategory(Intent.CATEGORY_DEFAULT);
		pdf.addDataType("application/pdf");
		driver.installApp("org.example.pdfviewer", pdf);
	}

	// ------------------------------------------------------------------ the jobs

	@Test
	public void seriesGridOpensSermonsAndTheirDetails() throws Exception {
		// This test opens the grid itself because it checks the section screen that openSeries
		// passes through.
		driver = AppDriver.launch();
		SFBlogBaseActivity news = driver.settleOn(SFBlogBaseActivity.class);
		tap((ListView) news.findViewById(R.id.mainNavListView), "Sermons");
		SFPlaylistBaseActivity sermons = driver.settleOn(SFPlaylistBaseActivity.class);
		GridView grid = (GridView) sermons.findViewById(R.id.slide_right);
		// Grid texts come in display order, each tile giving its series title and then its
		// speaker.
		assertEquals(Arrays.asList("Songs of Ascent", "Pastor Ruth Okafor", "Faith at Work", "Pastor Dan Reyes"), AppDriver.texts(grid));
		for (int i = 0; i < grid.getChildCount(); i++) {
			assertTrue(showsImage((ImageView) grid.getChildAt(i).findViewById(R.id.imageView)));
		}

		SFPlaylistActivity series = openSeries(sermons, "Faith at Work");
		assertEquals("Faith at Work", ((TextView) series.findViewById(R.id.gamut_title)).getText().toString());
		assertTrue(showsImage((ImageView) series.findViewById(R.id.header_imageView)));
		// Each row gives its date badge before its title; Rest and Work, with the larger date,
		// comes first.
		assertEquals(Arrays.asList(badge(1736640000), "Rest and Work", badge(1736035200), "Called to Serve"), AppDriver.texts(sermonList(series)));

		details(series, "Called to Serve");
		// The details page is checked through the last data the WebView shadow recorded as loaded.
		assertTrue(shadowOf((WebView) series.findViewById(R.id.content_webView)).getLastLoadData().data
				.contains("Whatever our work, we do it with all our heart"));
		assertEquals(View.VISIBLE, series.findViewById(R.id.download_button).getVisibility());
		assertEquals(View.VISIBLE, series.findViewById(R.id.notes_button).getVisibility());
		// The visibilities show what this sermon offers: audio to download and notes, but no
		// video.
		assertEquals(View.INVISIBLE, series.findViewById(R.id.watch_button).getVisibility());

		// A second tap on the same row closes its details before another row is opened; the
		// buttons then reflect Rest and Work, which offers neither download nor notes.
		details(series, "Called to Serve");
		details(series, "Rest and Work");
		assertEquals(View.INVISIBLE, series.findViewById(R.id.download_button).getVisibility());
		assertEquals(View.INVISIBLE, series.findViewById(R.id.notes_button).getVisibility());
	}

	@Test
	public void badgePlaysSermonInFooterAndResumesWhereItStopped() throws Exception {
		SFPlaylistActivity series = openSeries("Faith at Work");
		// the badge plays only with the details open
		badge(series, "Called to Serve");
		// A full second of looper time shows that a badge tap with closed details leaves the
		// player idle rather than just slow to start.
		waitFor(Duration.ofSeconds(1));
		assertFalse(driver.app.isSermonPlaying);
		details(series, "Called to Serve");
		badge(series, "Called to Serve");
		driver.settle(() -> driver.app.isSermonPlaying);
		// The player was given the remote URL, since nothing has been downloaded yet.
		assertEquals(DataSource.toDataSource(AUDIO + "sermon-called-to-serve.wav"), shadowOf(player()).getDataSource());

		waitFor(Duration.ofSeconds(3));
		View footer = series.findViewById(R.id.audio_control_footer);
		// The footer is shown by giving it a positive height, not through its visibility.
		assertTrue(footer.getLayoutParams().height > 0);
		// Three seconds of looper time after the start give the elapsed time 0:00:03 in hours,
		// minutes and seconds.
		assertEquals(Arrays.asList("0:00:03", "Called to Serve", "Series: Faith at Work"), AppDriver.texts(footer));

		// stopped, then played again from where it stopped
		badge(series, "Called to Serve");
		assertFalse(driver.app.isSermonPlaying);
		badge(series, "Called to Serve");
		driver.settle(() -> driver.app.isSermonPlaying);
		// At least 2000 ms rather than 0 shows that playback resumed instead of restarting; the
		// margin below the three seconds played allows for the preparation delay.
		assertTrue(player().getCurrentPosition() >= 2000);

		// another sermon stops the first
		MediaPlayer first = player();
		details(series, "Called to Serve");
		details(series, "Rest and Work");
		badge(series, "Rest and Work");
		driver.settle(() -> driver.app.isSermonPlaying);
		// END is the state a MediaPlayer enters after release, so the first player was released,
		// not merely paused.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertEquals(DataSource.toDataSource(AUDIO + "sermon-rest-and-work.wav"), shadowOf(player()).getDataSource());
		assertEquals("Rest and Work", ((TextView) series.findViewById(R.id.playcontrol_title_textView)).getText().toString());
	}

	@Test
	public void downloadLandsInAppFoldersAndPlaysLocallyAndNotesOpenInPdfViewer() throws Exception {
		SFPlaylistActivity series = openSeries("Faith at Work");
		download(series, "Called to Serve");
		CircularProgressButton button = (CircularProgressButton) series.findViewById(R.id.download_button);
		assertEquals(100, button.getProgress());
		assertEquals("Downloaded", button.getText().toString());
		File[] audio = files("media");
		assertEquals(1, audio.length);
		// One file in media, larger than 1000 bytes, shows that the audio body was written.
		assertTrue(audio[0].length() > 1000);

		// the downloaded file plays, and the sermon offers no download any more
		playable(audio[0].getPath(), 6);
		badge(series, "Called to Serve");
		driver.settle(() -> driver.app.isSermonPlaying);
		// The player's source is now the local path, so playback prefers the downloaded file over
		// the URL.
		assertEquals(DataSource.toDataSource(audio[0].getPath()), shadowOf(player()).getDataSource());
		// Closing and reopening the details rebuilds the buttons, and the download button then
		// stays hidden for audio already on the device.
		details(series, "Called to Serve");
		details(series, "Called to Serve");
		assertEquals(View.INVISIBLE, series.findViewById(R.id.download_button).getVisibility());

		installPdfViewer();
		series.findViewById(R.id.notes_button).performClick();
		// The notes intent leaves the app and is recorded in driver.external, which is empty until
		// then.
		driver.settle(() -> !driver.external.isEmpty());
		Intent viewer = driver.external.get(0);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		// The notes go out as a content URI of the app's FileProvider with read permission
		// granted, which lets another app read a file in the app's private storage.
		assertEquals("com.selriro.sfchurchapp_0874140506816e41.fileprovider", viewer.getData().getAuthority());
		assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		byte[] start = new byte[4];
		try (InputStream notes = driver.app.getContentResolver().openInputStream(viewer.getData())) {
			// Reading through the app's own content resolver shows the URI resolves to the stored
			// notes; a PDF file begins with the ASCII bytes %PDF.
			notes.read(start);
		}
		assertEquals("%PDF", new String(start, "US-ASCII"));
	}

	@Test
	public void watchOpensTheVideoOutsideTheApp() throws Exception {
		// Songs of Ascent holds the sermon with a video, which the Faith at Work sermons lack.
		SFPlaylistActivity series = openSeries("Songs of Ascent");
		details(series, "I Lift My Eyes");
		View watch = series.findViewById(R.id.watch_button);
		assertEquals(View.VISIBLE, watch.getVisibility());
		watch.performClick();
		driver.settle(() -> !driver.external.isEmpty());
		assertEquals(Intent.ACTION_VIEW, driver.external.get(0).getAction());
		// The video goes to another app as a view intent for its page URL on the server.
		assertEquals(AppDriver.SERVER + "/files/pages/sermon-i-lift-my-eyes-video.html", driver.external.get(0).getDataString());
	}

	@Test
	public void footerPausesAndResumesOnSectionScreenAndOpensDownloads() throws Exception {
		SFPlaylistActivity series = openSeries("Faith at Work");
		details(series, "Called to Serve");
		badge(series, "Called to Serve");
		driver.settle(() -> driver.app.isSermonPlaying);
		// the open sermon's badge follows the footer
		ImageView badgeIcon = (ImageView) child(sermonList(series), "Called to Serve").findViewById(R.id.sermonPlayImageView);
		series.findViewById(R.id.playcontrol_play_button).performClick();
		// Pausing from the footer turns the badge to play, and resuming turns it back to stop.
		assertEquals(R.drawable.audio_play, icon(badgeIcon));
		series.findViewById(R.id.playcontrol_play_button).performClick();
		assertEquals(R.drawable.audio_stop, icon(badgeIcon));
		// Two back presses lead from the series screen to the Sermons section screen, where the
		// footer must still show for the playing sermon.
		back(driver);
		back(driver);
		SFPlaylistBaseActivity sermons = driver.settleOn(SFPlaylistBaseActivity.class);
		assertTrue(sermons.findViewById(R.id.audio_control_footer).getLayoutParams().height > 0);

		ImageView play = (ImageView) sermons.findViewById(R.id.playcontrol_play_button);
		play.performClick();
		assertFalse(player().isPlaying());
		// The footer's own button shows play while paused and pause while playing, unlike the
		// badge, which shows stop.
		assertEquals(R.drawable.audio_play, icon(play));
		play.performClick();
		assertTrue(player().isPlaying());
		assertEquals(R.drawable.audio_pause, icon(play));

		// Tapping the footer body opens the downloads screen on the playing sermon, even though it
		// was streamed here, not downloaded.
		sermons.findViewById(R.id.audio_control_footer).performClick();
		SFDownloadsActivity downloads = driver.settleOn(SFDownloadsActivity.class);
		assertEquals("Called to Serve", ((TextView) downloads.findViewById(R.id.title_textView)).getText().toString());
	}

	@Test
	public void downloadsScreenListsPlaysSeeksStopsAndDeletes() throws Exception {
		SFPlaylistActivity series = openSeries("Faith at Work");
		download(series, "Called to Serve");
		back(driver);
		back(driver);
		series = openSeries(driver.settleOn(SFPlaylistBaseActivity.class), "Songs of Ascent");
		// The second download is made last, so it is the newest; both files then get media info so
		// they can play.
		download(series, "I Lift My Eyes");
		for (File file : files("media")) {
			playable(file.getPath(), 6);
		}

		// This button on the series screen opens the downloads screen directly.
		series.findViewById(R.id.openListenImageButton).performClick();
		SFDownloadsActivity downloads = driver.settleOn(SFDownloadsActivity.class);
		ListView list = (ListView) downloads.findViewById(R.id.listView);
		// the newest first; the open row shows what its sermon has
		assertEquals(Arrays.asList("I Lift My Eyes", "LISTEN", "WATCH", "Called to Serve"), AppDriver.texts(list));
		// Tapping the other row moves the expanded state to it: I Lift My Eyes shrinks to its
		// title and Called to Serve shows LISTEN and NOTES.
		child(list, "Called to Serve").performClick();
		driver.settle(() -> true);
		assertEquals(Arrays.asList("I Lift My Eyes", "Called to Serve", "LISTEN", "NOTES"), AppDriver.texts(list));

		child(list, "Called to Serve").findViewById(R.id.downloadsListenButton).performClick();
		driver.settle(() -> driver.app.isSermonPlaying);
		MediaPlayer playing = player();
		assertEquals("Called to Serve", ((TextView) downloads.findViewById(R.id.title_textView)).getText().toString());
		// Playing moves the sermon to the top of the list.
		assertEquals(Arrays.asList("Called to Serve", "LISTEN", "NOTES", "I Lift My Eyes"), AppDriver.texts(list));

		SeekBar seekBar = (SeekBar) downloads.findViewById(R.id.seekBar);
		// The maximum is the length in seconds, 6 for this file, so dragging to 4 seeks to 4000
		// ms; the 4500 bound allows for time that passes before the check.
		assertEquals(6, seekBar.getMax());
		drag(seekBar, 4);
		driver.settle(() -> true);
		assertTrue(player().getCurrentPosition() >= 4000 && player().getCurrentPosition() < 4500);

		ImageView playStop = (ImageView) downloads.findViewById(R.id.sermonPlayImageView);
		// The icon shows stop while playing; one tap stops playback and turns it to play.
		assertEquals(R.drawable.audio_stop, icon(playStop));
		playStop.performClick();
		assertFalse(driver.app.isSermonPlaying);
		assertEquals(R.drawable.audio_play, icon(playStop));

		// the now-playing sermon can't be deleted; another one can, after the confirm
		child(list, "Called to Serve").performLongClick();
		// A long press on the sermon loaded in the player opens no confirm dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// The count taken before the delete keeps the check below correct however many files the
		// folder held.
		File[] before = files("media");
		child(list, "I Lift My Eyes").performLongClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this download?", shadowOf(confirm).getMessage().toString());
		// Only the confirm's positive button deletes.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.settle(() -> true);
		assertEquals(Arrays.asList("Called to Serve", "LISTEN", "NOTES"), AppDriver.texts(list));
		// the file that goes is the other one; the one that played, from the device, stays
		assertEquals(before.length - 1, files("media").length);
		// The file left is the one the earlier player was given, so the delete took the other
		// sermon's file.
		assertEquals(DataSource.toDataSource(files("media")[0].getPath()), shadowOf(playing).getDataSource());
	}

	// ------------------------------------------------------------------ rules and error paths

	@Test
	public void controlsFollowThePlayingSermonNotTheOneLookedAtToItsEnd() throws Exception {
		SFPlaylistActivity series = openSeries("Faith at Work");
		// Rest and Work plays while Called to Serve's details are open, so the controls must act
		// on the player, not on the open row.
		details(series, "Rest and Work");
		badge(series, "Rest and Work");
		driver.settle(() -> driver.app.isSermonPlaying);
		// another sermon's details looked at while this one plays
		details(series, "Rest and Work");
		details(series, "Called to Serve");
		View footerPlay = series.findViewById(R.id.playcontrol_play_button);
		// Pause, then resume from the footer: the player plays again, yet the open row keeps its
		// play icon because its sermon is not the one playing.
		footerPlay.performClick();
		footerPlay.performClick();
		assertTrue(player().isPlaying());
		assertEquals(R.drawable.audio_play, icon((ImageView) child(sermonList(series), "Called to Serve").findViewById(R.id.sermonPlayImageView)));

		series.findViewById(R.id.audio_control_footer).performClick();
		SFDownloadsActivity downloads = driver.settleOn(SFDownloadsActivity.class);
		// The downloads screen opens on Rest and Work, the sermon in the player, not the one whose
		// details were open.
		assertEquals("Rest and Work", ((TextView) downloads.findViewById(R.id.title_textView)).getText().toString());
		ImageView playStop = (ImageView) downloads.findViewById(R.id.sermonPlayImageView);
		assertEquals(R.drawable.audio_stop, icon(playStop));

		// Six seconds run past Rest and Work's 5-second length, so playback completes: the flag
		// clears, the icon turns to play and the elapsed time resets.
		waitFor(Duration.ofSeconds(6));
		assertFalse(driver.app.isSermonPlaying);
		assertEquals(R.drawable.audio_play, icon(playStop));
		assertEquals("0:00:00", ((TextView) downloads.findViewById(R.id.elapse_textView)).getText().toString());
	}

	@Test
	public void sermonWithoutAudioShowsFileErrorAndOthersStillPlay() throws Exception {
		JSONObject data = AppDriver.data();
		sermonData(data, 302).put("audio", "");
		// Launched with changed data before openSeries, which then keeps this driver.
		driver = AppDriver.launch(data);
		SFPlaylistActivity series = openSeries("Faith at Work");
		details(series, "Rest and Work");
		badge(series, "Rest and Work");
		driver.settle(() -> ShadowToast.getTextOfLatestToast() != null);
		// The toast is checked by prefix since what follows the colon is the error's detail; the
		// toast text is also the failure message.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("File error: "));
		assertFalse(driver.app.isSermonPlaying);

		details(series, "Rest and Work");
		// The failure leaves the player usable: another sermon in the same series still plays from
		// its URL.
		details(series, "Called to Serve");
		badge(series, "Called to Serve");
		driver.settle(() -> driver.app.isSermonPlaying);
		assertEquals(DataSource.toDataSource(AUDIO + "sermon-called-to-serve.wav"), shadowOf(player()).getDataSource());
	}

	@Test
	public void failedDownloadShowsErrorAndNotesOfUnknownTypeFindNoViewer() throws Exception {
		JSONObject data = AppDriver.data();
		// The notes get a file extension no installed app declares, set before launch so the first
		// sync takes it.
		sermonData(data, 301).put("notes", "/files/notes/sermon-called-to-serve.sfnotes");
		driver = AppDriver.launch(data);
		SFPlaylistActivity series = openSeries("Faith at Work");
		installPdfViewer();

		// the audio is gone from the server since the sync
		sermonData(data, 301).put("audio", "/files/audio/called-to-serve-moved.wav");
		// Only the server's data changes; the app is not synced again, so its download still asks
		// for the old audio path and gets 404.
		AppDriver.control("POST", "data", data.toString());
		download(series, "Called to Serve");
		assertEquals(-1, ((CircularProgressButton) series.findViewById(R.id.download_button)).getProgress());
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Network error: HTTP 404"));
		// The failed download leaves no file in media.
		assertEquals(0, files("media").length);

		series.findViewById(R.id.notes_button).performClick();
		// Even with a PDF viewer installed, no app matches this notes type, so the app shows a
		// toast and sends no intent, while the notes file itself is still saved under custom.
		driver.settle(() -> ShadowToast.getTextOfLatestToast().startsWith("No app"));
		assertEquals("No app on this device can open SFNOTES files", ShadowToast.getTextOfLatestToast());
		assertTrue(driver.external.isEmpty());
		assertEquals(1, Arrays.stream(files("custom")).filter(file -> file.getName().endsWith(".sfnotes")).count());
	}

	/** A user's touch on the seek bar at the given progress. */
	private static void drag(SeekBar seekBar, int progress) {
		// Maps progress to a touch point on the track between the paddings: with a width of 600
		// px, no padding and max 6, progress 4 gives x = 600 * 4 / 6 = 400; the int product
		// divided by a float keeps the fraction, and y is the vertical middle.
		int width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
		float x = seekBar.getPaddingLeft() + width * progress / (float) seekBar.getMax();
		float y = seekBar.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, is a tap on the track, which the
		// SeekBar reports as a change made by the user.
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
