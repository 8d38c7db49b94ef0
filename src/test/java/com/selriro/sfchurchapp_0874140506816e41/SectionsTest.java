/*
 * Walks the app's section screens the way a user would and checks what each one shows, opens and
 * sends out. The screens covered are the navigation menu, post grids, calendar, contact page, More
 * tiles, giving link, video feed and inbox. Most tests first edit the JSON from AppDriver.data
 * with section and find, start with AppDriver.launch, wait for the first SFBlogBaseActivity, then
 * move with menu and tap. Results are read back through text, shown, items, thumbnail and page,
 * and intents sent out of the app are read from driver.external in the order they were sent. Tests
 * that change data mid-run fetch it with AppDriver.control GET and post it back. They then press
 * the refresh arrows and wait for driver.app.isSyncing to turn false before looking again.
 */
package com.selriro.sfchurchapp_0874140506816e41;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFBackgroundSync;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFBlogActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFBlogBaseActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFCalendarActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFContactActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFInboxActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFMessageActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFMoreActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFPlaylistActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFVideoPlayerActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFVideoStreamActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The sections other than sermons and the Bible, each reached from the app's start against the
 * content-server stand-in as a user would. A tall phone screen shows every item of a list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class SectionsTest {

	/**
	 * Builds one entry for the "sections" array with all eight keys set. For example, section(23,
	 * "newsletter", "Bulletins", 12, 2, 0, 0, "") is a top-level (parent 0) newsletter section at
	 * position 12 in layout 2, with titles off and no image.
	 */
	private static JSONObject section(int id, String tag, String title, int position, int layout, int titles, int parent, String image) throws Exception {
		return new JSONObject().put("id", id).put("tag", tag).put("title", title).put("position", position)
				.put("layout", layout).put("titles", titles).put("parent", parent).put("image", image);
	}

	/**
	 * Returns the first element whose key equals the value, compared with equals on the boxed
	 * value, so find(..., "id", 21) matches the Integer 21 but not the string "21". An element
	 * lacking the key makes get throw JSONException.
	 */
	private static JSONObject find(JSONArray array, String key, Object value) throws Exception {
		for (int i = 0; i < array.length(); i++) {
			if (array.getJSONObject(i).get(key).equals(value)) {
				return array.getJSONObject(i);
			}
		}
		// Failing here rather than returning null makes a wrong fixture edit stop the test at
		// setup instead of as a later NullPointerException.
		throw new AssertionError("no " + key + " " + value);
	}

	/** Opens the nav menu with its button and taps the section with the given label. */
	private static void menu(AppDriver driver, String label) {
		// The button is looked up on whichever activity is current, so menu works from any section
		// screen.
		driver.current().findViewById(R.id.openMenuImageButton).performClick();
		ListView nav = driver.current().findViewById(R.id.mainNavListView);
		// Only laid-out rows are searched, and child index equals adapter position only while the
		// list is scrolled to the top; the tall screen qualifier keeps every row on screen.
		for (int i = 0; i < nav.getCount(); i++) {
			View row = nav.getChildAt(i);
			if (((TextView) row.findViewById(R.id.mainMenuItem)).getText().toString().equals(label)) {
				// The row index is passed as both position and id.
				nav.performItemClick(row, i, i);
				driver.settle(() -> true);
				return;
			}
		}
		// Reached when no row has the label, for example a section the menu leaves out.
		throw new AssertionError("no menu item " + label);
	}

	private static void tap(AdapterView<?> list, int position) {
		// Turns the adapter position into a child index by subtracting the first visible position;
		// with the list at the top, position 3 is child 3.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static boolean shown(View root, int id) {
		// Only VISIBLE counts: INVISIBLE and GONE both give false, and an id missing from the view
		// makes this throw NullPointerException.
		return root.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The shown texts of each item of a list. */
	private static List<List<String>> items(AdapterView<?> list) {
		// Only attached children are read, and a row with no visible text gives an empty list, as
		// the title-less tiles of the More test do.
		List<List<String>> items = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			items.add(AppDriver.texts(list.getChildAt(i)));
		}
		return items;
	}

	/** Whether the item at the position shows a picture. */
	private static boolean thumbnail(AdapterView<?> list, int position) {
		// The position is used directly as the child index, with no first-visible offset, so this
		// holds only while the grid sits at the top.
		Drawable picture = ((ImageView) list.getChildAt(position).findViewById(R.id.imageView)).getDrawable();
		// A BitmapDrawable counts only when it holds a bitmap; any other non-null drawable counts
		// as a picture, and null does not.
		return picture instanceof BitmapDrawable ? ((BitmapDrawable) picture).getBitmap() != null : picture != null;
	}

	/** The HTML the web view was last given. */
	private static String page(WebView view) {
		ShadowWebView web = shadowOf(view);
		// Prefers the last loadData call and falls back to loadDataWithBaseURL; if neither was
		// made, this throws NullPointerException.
		return web.getLastLoadData() != null ? web.getLastLoadData().data : web.getLastLoadDataWithBaseURL().data;
	}

	private static Intent lastExternal(AppDriver driver) {
		// Throws IndexOutOfBoundsException when nothing has been sent out yet.
		return driver.external.get(driver.external.size() - 1);
	}

	/** A horizontal swipe across the view in 50 ms. */
	private static void fling(View view, float fromX, float toX) {
		// Every event shares this down time and steps 10 ms later; from 10 to 310 the five moves
		// land at x = 70, 130, 190, 250 and 310 on the fixed y of 100.
		long start = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 100, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 50, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void navigationMenuOpensClosesAndSwitchesSections() throws Exception {
		// The colour is given as six hex digits without '#'; the assertion below expects it back
		// fully opaque as 0xfff5d76e.
		JSONObject data = AppDriver.data();
		data.getJSONObject("app").put("navcolor", "f5d76e");
		// a section whose tag the app does not know stays out of the menu
		data.getJSONArray("sections").put(section(25, "podcast", "Podcast", 12, 0, 1, 0, ""));
		// the giving page as a link of the menu
		data.getJSONObject("donate").put("type", "link");
		// Moving section 21 to the top level (parent 0) with tag "link" gets it listed in the
		// menu; the podcast section added above does not appear in the asserted labels.
		find(data.getJSONArray("sections"), "id", 21).put("tag", "link").put("parent", 0);
		AppDriver driver = AppDriver.launch(data);
		SFBlogBaseActivity news = driver.settleOn(SFBlogBaseActivity.class);
		// The content view's translationX measures how far the menu is slid open: 0 when closed,
		// the left_open_position dimension when open.
		View content = news.findViewById(R.id.slide_right);
		float open = news.getResources().getDimension(R.dimen.left_open_position);

		news.findViewById(R.id.openMenuImageButton).performClick();
		// Exact float equality is awaited, so the slide must end exactly on the dimension value,
		// not merely near it.
		driver.settle(() -> content.getTranslationX() == open);
		news.findViewById(R.id.openMenuImageButton).performClick();
		driver.settle(() -> content.getTranslationX() == 0);
		// A 300 px swipe to the right opens the menu, and the reverse swipe below closes it.
		fling(content, 10, 310);
		driver.settle(() -> content.getTranslationX() == open);
		fling(content, 310, 10);
		driver.settle(() -> content.getTranslationX() == 0);

		ListView nav = news.findViewById(R.id.mainNavListView);
		assertEquals(Arrays.asList("News", "Newsletter", "Sermons", "Bible", "Events", "Contact", "Watch", "Inbox", "More", "Give"), AppDriver.texts(nav));
		assertEquals(Color.BLACK, ((TextView) nav.getChildAt(0).findViewById(R.id.mainMenuItem)).getCurrentTextColor());
		assertEquals(0xfff5d76e, ((ColorDrawable) news.findViewById(R.id.navMenuContainer).getBackground()).getColor());

		// the current section only closes the menu
		menu(driver, "News");
		// Picking the section already shown must close the menu and leave the same activity
		// current.
		driver.settle(() -> content.getTranslationX() == 0);
		assertSame(news, driver.current());

		menu(driver, "Contact");
		SFContactActivity contact = driver.settleOn(SFContactActivity.class);
		// The News content view has slid back to 0 after the switch to Contact.
		assertEquals(0f, content.getTranslationX(), 0f);
		menu(driver, "Contact");
		driver.settle(() -> contact.findViewById(R.id.slide_right).getTranslationX() == 0);
		assertSame(contact, driver.current());
		// Picking Contact again while on Contact added no second Contact to the stack.
		assertEquals(3, driver.stack.size()); // the start screen, News and Contact
		menu(driver, "Give");
		// Give, as a link, first shows the message screen rather than leaving the app at once.
		driver.settleOn(SFMessageActivity.class);
	}

	@Test
	public void postSectionsListNewestFirstInTheirLayoutsAndOpenAPost() throws Exception {
		JSONObject data = AppDriver.data();
		// the newsletters also in a section of layout 2 without titles
		data.getJSONArray("sections").put(section(23, "newsletter", "Bulletins", 12, 2, 0, 0, ""));
		// Posts 111 and 112 now also list section 23, so they fill the Bulletins grid as well as
		// the newsletter one.
		find(data.getJSONArray("posts"), "id", 111).getJSONArray("includedIn").put(23);
		find(data.getJSONArray("posts"), "id", 112).getJSONArray("includedIn").put(23);
		AppDriver driver = AppDriver.launch(data);
		SFBlogBaseActivity news = driver.settleOn(SFBlogBaseActivity.class);
		GridView posts = news.findViewById(R.id.slide_right);
		// Thumbnails arrive after the rows, so the test waits for all three before reading the
		// grid.
		driver.settle(() -> thumbnail(posts, 0) && thumbnail(posts, 1) && thumbnail(posts, 2));
		// News uses one column here; the newsletter section below uses two.
		assertEquals(1, posts.getNumColumns());
		assertEquals(Arrays.asList("New Small Groups Forming", "Food Drive This Month", "Welcome to Grace Community"),
				Arrays.asList(text(posts.getChildAt(0), R.id.title_textView), text(posts.getChildAt(1), R.id.title_textView), text(posts.getChildAt(2), R.id.title_textView)));
		// The second text of the second row is the post's summary.
		assertTrue(items(posts).get(1).get(1).startsWith("Our winter food drive"));
		// In News the first item, which has a thumbnail, hides its date.
		assertFalse(shown(posts.getChildAt(0), R.id.date_textView));

		menu(driver, "Newsletter");
		SFBlogBaseActivity newsletter = driver.settleOn(SFBlogBaseActivity.class);
		GridView letters = newsletter.findViewById(R.id.slide_right);
		// Only row 1 is awaited, because row 0 never gets a picture.
		driver.settle(() -> thumbnail(letters, 1));
		assertEquals(2, letters.getNumColumns());
		// the February newsletter has no thumbnail: its date stands in for it
		assertEquals("February Newsletter", text(letters.getChildAt(0), R.id.title_textView));
		assertFalse(thumbnail(letters, 0));
		assertTrue(text(letters.getChildAt(0), R.id.date_textView).contains("2025"));
		assertEquals("January Newsletter", text(letters.getChildAt(1), R.id.title_textView));

		menu(driver, "Bulletins");
		SFBlogBaseActivity bulletins = driver.settleOn(SFBlogBaseActivity.class);
		GridView tiles = bulletins.findViewById(R.id.slide_right);
		driver.settle(() -> thumbnail(tiles, 1));
		// The layout-2 tile reserves a shorter image area than the same post's tile in the
		// newsletter grid.
		assertTrue(tiles.getChildAt(1).findViewById(R.id.imageView).getLayoutParams().height < letters.getChildAt(1).findViewById(R.id.imageView).getLayoutParams().height);
		// without titles only the tile without a thumbnail names its post
		assertTrue(shown(tiles.getChildAt(0), R.id.title_textView));
		assertFalse(shown(tiles.getChildAt(1), R.id.title_textView));

		tap(tiles, 1);
		SFBlogActivity post = driver.settleOn(SFBlogActivity.class);
		assertEquals("January Newsletter", text(post.getWindow().getDecorView(), R.id.title_textView));
	}

	@Test
	public void calendarMarksTodayAndEventDaysAndOpensADaysEvents() throws Exception {
		JSONObject data = AppDriver.data();
		// an event whose end was entered before its start
		find(data.getJSONArray("calendars"), "id", 910).getJSONArray("events").put(new JSONObject().put("month", 0).put("day", 10)
				.put("title", "Elders Meeting").put("description", "").put("location", "Office").put("startTime", "1400").put("endTime", "1330"));
		AppDriver driver = AppDriver.launch(data);
		driver.settleOn(SFBlogBaseActivity.class);
		menu(driver, "Events");
		SFCalendarActivity events = driver.settleOn(SFCalendarActivity.class);
		GridView days = events.findViewById(R.id.gridview_calendar);
		// Uses the device's current date in the default time zone, the same source the calendar
		// screen is checked against.
		Calendar month = Calendar.getInstance();
		int today = month.get(Calendar.DAY_OF_MONTH);
		month.set(Calendar.DAY_OF_MONTH, 1);
		// DAY_OF_WEEK runs from Sunday = 1, so first is the number of blank cells before day 1.
		// For a month starting on a Wednesday, DAY_OF_WEEK is 4, first is 3, and day 1 sits in
		// cell 3.
		int first = month.get(Calendar.DAY_OF_WEEK) - 1;
		// The month name and year are separated by two spaces.
		assertEquals(month.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + "  " + month.get(Calendar.YEAR), text(events.findViewById(R.id.slide_right), R.id.textView_month_name));
		for (int day = 1; day <= month.getActualMaximum(Calendar.DAY_OF_MONTH); day++) {
			View cell = days.getChildAt(first + day - 1);
			assertEquals(String.valueOf(day), text(cell, R.id.textView_day_number));
			assertEquals(day == today, shown(cell, R.id.imageView_current_day));
			// In the fixture the event marks fall on the 3rd, 10th, 17th and 24th; the meeting
			// added above also falls on the 10th.
			assertEquals(day == 3 || day == 10 || day == 17 || day == 24, shown(cell, R.id.imageView_calendar_notification));
		}

		// Cell first + 9 is day 10.
		days.getChildAt(first + 9).performClick();
		ListView list = events.findViewById(R.id.event_list);
		driver.settle(() -> list.getChildCount() == 2);
		assertTrue(shown(events.getWindow().getDecorView(), R.id.calendar_events));
		// The meeting's empty description leaves its row with a title only.
		assertEquals(Arrays.asList(Arrays.asList("Church Workday", "Painting the fellowship room. Lunch provided."), Arrays.asList("Elders Meeting")), items(list));
		list.getChildAt(1).performClick();
		View details = events.findViewById(R.id.event_details);
		assertTrue(shown(details, R.id.event_details));
		// The text is also the failure message. Only the start time appears, and the 1330 end
		// entered before it is not shown.
		assertTrue(text(details, R.id.textView_date_details), text(details, R.id.textView_date_details).endsWith(" 10, " + month.get(Calendar.YEAR) + "\nStarts at 2:00 PM "));
		// Back closes the details, leaving the same event list to tap again.
		driver.back();
		list.getChildAt(0).performClick();
		assertEquals("Church Workday", text(details, R.id.textView_title_details));
		assertTrue(text(details, R.id.textView_date_details).endsWith("\nAll Day"));
		details.findViewById(R.id.textView_location_details).performClick();
		driver.settle(() -> true);
		assertEquals(Intent.ACTION_VIEW, lastExternal(driver).getAction());
		// The space in the location name is encoded as %20 in the map query.
		assertEquals("http://maps.google.com/maps?q=Fellowship%20Room", lastExternal(driver).getDataString());

		// the months from three before to twelve after this one
		View previous = events.findViewById(R.id.imageView_prevMonth);
		View next = events.findViewById(R.id.imageView_nextMonth);
		// Three steps back reach the earliest month, whose back arrow is hidden.
		for (int i = 0; i < 3; i++) {
			previous.performClick();
		}
		assertFalse(previous.isShown());
		// Fifteen steps forward from there reach twelve months after the current one, a range of
		// sixteen months; the forward arrow is hidden there.
		for (int i = 0; i < 15; i++) {
			assertTrue(next.isShown());
			next.performClick();
		}
		assertFalse(next.isShown());
		month.add(Calendar.MONTH, 12);
		assertEquals(month.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + "  " + month.get(Calendar.YEAR), text(events.findViewById(R.id.slide_right), R.id.textView_month_name));
	}

	@Test
	public void contactOpensItsTargetsDimsMissingOnesAndKeepsTheTextSize() throws Exception {
		AppDriver driver = AppDriver.launch();
		driver.settleOn(SFBlogBaseActivity.class);
		menu(driver, "Contact");
		SFContactActivity contact = driver.settleOn(SFContactActivity.class);
		WebView page = contact.findViewById(R.id.connect_webView);
		assertTrue(page(page).contains("Office hours: Monday to Thursday"));
		// 17px is the starting text size; after choosing the large size below, the page shows
		// 21px.
		assertTrue(page(page).contains("font-size:17px"));

		// Each icon is pressed for 50 ms, and driver.external records the four intents in press
		// order.
		driver.press(contact.findViewById(R.id.sfFacebookImageView), Duration.ofMillis(50));
		driver.press(contact.findViewById(R.id.sfTwitterImageView), Duration.ofMillis(50));
		driver.press(contact.findViewById(R.id.sfEmailImageView), Duration.ofMillis(50));
		driver.press(contact.findViewById(R.id.sfPhoneImageView), Duration.ofMillis(50));
		driver.settle(() -> driver.external.size() == 4);
		assertEquals("https://www.facebook.com/gracecommunitychurch.example", driver.external.get(0).getDataString());
		assertEquals("https://twitter.com/gracecommunity_example", driver.external.get(1).getDataString());
		// The email intent is sent wrapped: its SENDTO intent travels as the EXTRA_INTENT of the
		// recorded one.
		Intent email = driver.external.get(2).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto:office@gracecommunity.example", email.getDataString());
		assertEquals(Intent.ACTION_DIAL, driver.external.get(3).getAction());
		assertEquals("tel:555-010-0142", driver.external.get(3).getDataString());

		// Robolectric's WebView hands a long press to no listener: the page's own is called
		shadowOf(page).getOnLongClickListener().onLongClick(page);
		View sizes = contact.findViewById(R.id.size_container);
		assertTrue(sizes.isShown());
		contact.findViewById(R.id.size_large).performClick();
		// Picking a size hides the size picker again.
		assertFalse(sizes.isShown());
		assertTrue(page(page).contains("font-size:21px"));

		// the church drops its Twitter account and phone number
		JSONObject data = new JSONObject(AppDriver.control("GET", "data", null));
		data.getJSONObject("contact").put("twitter", "").put("phone", "");
		AppDriver.control("POST", "data", data.toString());
		// Refreshing alone does not rebuild the open screen, so the test leaves through News and
		// comes back to see the new data.
		driver.press(contact.findViewById(R.id.refreshArrows), Duration.ofMillis(100));
		driver.settle(() -> !driver.app.isSyncing);
		menu(driver, "News");
		menu(driver, "Contact");
		SFContactActivity again = driver.settleOn(SFContactActivity.class);
		// The large size survives the rebuild: the page keeps 21px, the third underline marks it,
		// and SFAppData stores it as "size_large".
		assertTrue(page((WebView) again.findViewById(R.id.connect_webView)).contains("font-size:21px"));
		assertTrue(shown(again.findViewById(R.id.size_container), R.id.size_underline3));
		assertEquals("size_large", new SFAppData().getFontSize());
		assertEquals(1f, again.findViewById(R.id.sfFacebookImageView).getAlpha(), 0f);
		for (int id : new int[] {R.id.sfTwitterImageView, R.id.sfPhoneImageView}) {
			// Targets emptied by the refresh are dimmed to 0.3 alpha, and pressing them sends
			// nothing, so the count stays 4.
			assertEquals(0.3f, again.findViewById(id).getAlpha(), 0f);
			driver.press(again.findViewById(id), Duration.ofMillis(50));
		}
		driver.settle(() -> true);
		assertEquals(4, driver.external.size());
	}

	@Test
	public void moreShowsSubSectionTilesThatOpenTheirSection() throws Exception {
		JSONObject data = AppDriver.data();
		// titles are off and one sub-section has no image: only that tile is named
		find(data.getJSONArray("sections"), "id", 19).put("titles", 0);
		find(data.getJSONArray("sections"), "id", 22).put("image", "");
		AppDriver driver = AppDriver.launch(data);
		driver.settleOn(SFBlogBaseActivity.class);
		menu(driver, "More");
		SFMoreActivity more = driver.settleOn(SFMoreActivity.class);
		GridView tiles = more.findViewById(R.id.slide_right);
		assertEquals(Arrays.asList(Arrays.asList(), Arrays.asList(), Arrays.asList("Youth Events")), items(tiles));
		assertTrue(thumbnail(tiles, 0) && thumbnail(tiles, 1));
		assertFalse(thumbnail(tiles, 2));

		// Tile 2 opens a calendar that marks day 8 (cell first + 7) and not day 3.
		tap(tiles, 2);
		SFCalendarActivity youth = driver.settleOn(SFCalendarActivity.class);
		Calendar month = Calendar.getInstance();
		month.set(Calendar.DAY_OF_MONTH, 1);
		GridView days = youth.findViewById(R.id.gridview_calendar);
		int first = month.get(Calendar.DAY_OF_WEEK) - 1;
		assertTrue(shown(days.getChildAt(first + 7), R.id.imageView_calendar_notification));
		assertFalse(shown(days.getChildAt(first + 2), R.id.imageView_calendar_notification));
		driver.back();
		assertSame(more, driver.current());

		// the screen builds its grid again when it is shown again
		GridView shown = more.findViewById(R.id.slide_right);
		tap(shown, 0);
		// Tile 0 sends out a map query for the location's address.
		driver.settle(() -> driver.external.size() == 1);
		assertEquals("http://maps.google.com/maps?q=1200+Elm+Street,+Springfield+IL", driver.external.get(0).getDataString());
		tap(shown, 1);
		// Tile 1 opens the message screen that comes before leaving the app.
		driver.settleOn(SFMessageActivity.class);
	}

	@Test
	public void linkPageOpensTheLinkOutsideTheAppOrCloses() throws Exception {
		JSONObject data = AppDriver.data();
		data.getJSONObject("donate").put("type", "link");
		find(data.getJSONArray("sections"), "id", 21).put("tag", "link");
		// a giving section whose link never came
		data.getJSONArray("sections").put(section(24, "donate", "Missions", 12, 0, 1, 19, ""));
		AppDriver driver = AppDriver.launch(data);
		driver.settleOn(SFBlogBaseActivity.class);
		menu(driver, "More");
		SFMoreActivity more = driver.settleOn(SFMoreActivity.class);
		GridView tiles = more.findViewById(R.id.slide_right);
		tap(tiles, 3);
		driver.settle(() -> true);
		assertSame(more, driver.current());

		tap(tiles, 1);
		SFMessageActivity leaving = driver.settleOn(SFMessageActivity.class);
		assertTrue(AppDriver.texts(leaving.getWindow().getDecorView()).contains(leaving.getString(R.string.leaving_app_message)));
		// On the message screen this button goes back to More without sending anything out.
		leaving.findViewById(R.id.openMenuImageButton).performClick();
		driver.settle(() -> true);
		assertSame(more, driver.current());
		assertTrue(driver.external.isEmpty());

		// The grid is fetched again from More after returning to it rather than reusing the
		// earlier reference.
		tap((GridView) more.findViewById(R.id.slide_right), 1);
		// Continue sends the page out and returns to More.
		driver.settleOn(SFMessageActivity.class).findViewById(R.id.continue_button).performClick();
		driver.settle(() -> true);
		assertSame(more, driver.current());
		assertEquals(Intent.ACTION_VIEW, lastExternal(driver).getAction());
		assertEquals("http://localhost:8765/files/pages/give.html", lastExternal(driver).getDataString());
	}

	@Test
	public void locationOpensTheAddressInAMap() throws Exception {
		AppDriver driver = AppDriver.launch();
		driver.settleOn(SFBlogBaseActivity.class);
		menu(driver, "More");
		SFMoreActivity more = driver.settleOn(SFMoreActivity.class);
		GridView tiles = more.findViewById(R.id.slide_right);
		tap(tiles, 0);
		driver.settle(() -> driver.external.size() == 1);
		assertEquals(Intent.ACTION_VIEW, driver.external.get(0).getAction());
		assertEquals("http://maps.google.com/maps?q=1200+Elm+Street,+Springfield+IL", driver.external.get(0).getDataString());

		// the address loses its city: the map is asked for the rest
		JSONObject data = new JSONObject(AppDriver.control("GET", "data", null));
		// With the city empty the query keeps the address and state. Spaces become '+' and '&'
		// becomes %26, giving 1200+Elm+Street+%26+3rd,+IL.
		data.getJSONObject("location").put("city", "").put("address", "1200 Elm Street & 3rd");
		AppDriver.control("POST", "data", data.toString());
		driver.press(more.findViewById(R.id.refreshArrows), Duration.ofMillis(100));
		driver.settle(() -> !driver.app.isSyncing);
		// The grid reference taken before the refresh is tapped again.
		tap(tiles, 0);
		driver.settle(() -> driver.external.size() == 2);
		assertEquals("http://maps.google.com/maps?q=1200+Elm+Street+%26+3rd,+IL", driver.external.get(1).getDataString());
	}

	@Test
	public void streamFeedShowsThumbnailsAndLabelsAndPlaysAllButUpcoming() throws Exception {
		JSONObject data = AppDriver.data();
		// titles are off and one recording has no image: only that one is named
		find(data.getJSONArray("sections"), "id", 17).put("titles", 0);
		// An archive recording with an empty image and its own title and description.
		data.getJSONObject("stream").getJSONArray("items").put(new JSONObject().put("type", "archive").put("title", "Christmas Concert")
				.put("description", "Recorded last year.").put("image", "").put("link", "/files/pages/archive-called-to-serve.html"));
		AppDriver driver = AppDriver.launch(data);
		driver.settleOn(SFBlogBaseActivity.class);
		menu(driver, "Watch");
		SFVideoStreamActivity watch = driver.settleOn(SFVideoStreamActivity.class);
		GridView feed = watch.findViewById(R.id.slide_right);
		// The feed counts as loaded once four rows exist and the first three show pictures.
		driver.settle(() -> feed.getChildCount() == 4 && thumbnail(feed, 0) && thumbnail(feed, 1) && thumbnail(feed, 2));
		assertFalse(watch.findViewById(R.id.sf_loading_spinner).isShown());
		// The live and upcoming items show a label in place of a title. With titles off, the
		// recording that has a picture shows only its description, while the added one without a
		// picture keeps its title.
		assertEquals(Arrays.asList(Arrays.asList("LIVE", "Live from the main hall."), Arrays.asList("UPCOMING", "Streams Wednesday at 6:30 PM."),
				Arrays.asList("Last Sunday's service."), Arrays.asList("Christmas Concert", "Recorded last year.")), items(feed));
		assertFalse(thumbnail(feed, 3));

		// Tapping the upcoming item keeps the feed screen current.
		tap(feed, 1);
		driver.settle(() -> true);
		assertSame(watch, driver.current());
		tap(feed, 0);
		// The live item opens the in-app player, whose page includes the item's link.
		WebView player = driver.settleOn(SFVideoPlayerActivity.class).findViewById(R.id.video_webView);
		assertTrue(page(player).contains("http://localhost:8765/files/pages/live.html"));
		driver.back();
		assertSame(watch, driver.current());
		// The feed is rebuilt after back, so the grid is fetched again and its four rows awaited.
		GridView again = watch.findViewById(R.id.slide_right);
		driver.settle(() -> again.getChildCount() == 4);
		tap(again, 3);
		player = driver.settleOn(SFVideoPlayerActivity.class).findViewById(R.id.video_webView);
		assertTrue(page(player).contains("http://localhost:8765/files/pages/archive-called-to-serve.html"));
		// Both plays stayed inside the app.
		assertTrue(driver.external.isEmpty());
	}

	@Test
	public void boxCastItemsPlayOutsideTheAppAndLinkedStreamsFetchNoFeed() throws Exception {
		JSONObject data = AppDriver.data();
		// With this source, feed items are opened outside the app; the test taps the recording at
		// position 2 and sends it out.
		data.getJSONObject("stream").put("source", "BoxCast");
		AppDriver driver = AppDriver.launch(data);
		driver.settleOn(SFBlogBaseActivity.class);
		menu(driver, "Watch");
		SFVideoStreamActivity watch = driver.settleOn(SFVideoStreamActivity.class);
		GridView feed = watch.findViewById(R.id.slide_right);
		driver.settle(() -> feed.getChildCount() == 3);
		tap(feed, 2);
		driver.settle(() -> driver.external.size() == 1);
		assertSame(watch, driver.current());
		assertEquals(Intent.ACTION_VIEW, driver.external.get(0).getAction());
		assertEquals("http://localhost:8765/files/pages/archive-called-to-serve.html", driver.external.get(0).getDataString());

		// the church links its stream page instead
		data = new JSONObject(AppDriver.control("GET", "data", null));
		// A linked stream page: after the refresh, Watch shows the message screen and Continue
		// sends the page out.
		data.getJSONObject("stream").put("source", "Other").put("url", "/files/pages/live.html");
		AppDriver.control("POST", "data", data.toString());
		driver.press(watch.findViewById(R.id.refreshArrows), Duration.ofMillis(100));
		driver.settle(() -> !driver.app.isSyncing);
		menu(driver, "News");
		menu(driver, "Watch");
		driver.settleOn(SFMessageActivity.class).findViewById(R.id.continue_button).performClick();
		driver.settle(() -> driver.external.size() == 2);
		assertEquals("http://localhost:8765/files/pages/live.html", driver.external.get(1).getDataString());
		driver.settle(() -> true);
		// After sending the page out, the app ends on a blog-style screen rather than staying on
		// the message screen.
		assertTrue(driver.current() instanceof SFBlogBaseActivity);
		JSONArray requests = new JSONArray(AppDriver.control("GET", "requests", null));
		for (int i = 0; i < requests.length(); i++) {
			// No request the app made carried type=Other, so the linked stream fetched no feed.
			assertFalse(requests.getString(i), requests.getString(i).contains("type=Other"));
		}
	}

	@Test
	public void inboxListsMessagesNewestFirstAndOpensWhatTheyPointAt() throws Exception {
		AppDriver driver = AppDriver.launch();
		driver.settleOn(SFBlogBaseActivity.class);
		// a message about a post the app does not hold, fetched by the inbox update a push starts
		JSONObject data = new JSONObject(AppDriver.control("GET", "data", null));
		// The post id 105 is not among the posts the app holds, and this message is expected to
		// sort first as the newest.
		data.getJSONObject("inbox").getJSONArray("messages").put(new JSONObject().put("postdate", 1739900000)
				.put("title", "New post: Spring Retreat").put("objecttype", "post").put("payload", "").put("externalid", "105").put("image", ""));
		AppDriver.control("POST", "data", data.toString());
		driver.app.isSyncing = true; // as refresh() marks its sync, so that its end can be awaited
		// The inbox update is called directly, with no push or refresh button involved.
		new SFBackgroundSync(driver.app).updateInbox();
		driver.settle(() -> !driver.app.isSyncing);

		menu(driver, "Inbox");
		SFInboxActivity inbox = driver.settleOn(SFInboxActivity.class);
		GridView messages = inbox.findViewById(R.id.slide_right);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < messages.getChildCount(); i++) {
			titles.add(text(messages.getChildAt(i), R.id.title_textView));
		}
		assertEquals(Arrays.asList("New post: Spring Retreat", "New sermon: I Lift My Eyes", "New post: Food Drive This Month",
				"Welcome to the Grace Community app"), titles);

		// The welcome message opens a dialog whose Go button sends its page out.
		tap(messages, 3);
		AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Welcome to the Grace Community app", shadowOf(notice).getMessage().toString());
		assertEquals("Go", notice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		driver.settle(() -> driver.external.size() == 1);
		assertEquals("http://localhost:8765/files/pages/welcome.html", driver.external.get(0).getDataString());

		tap(messages, 2);
		SFBlogActivity post = driver.settleOn(SFBlogActivity.class);
		assertEquals("Food Drive This Month", text(post.getWindow().getDecorView(), R.id.title_textView));
		driver.back();
		// The grid is fetched again after each return, since the inbox rebuilds it.
		messages = inbox.findViewById(R.id.slide_right);
		tap(messages, 1);
		// The sermon message opens its series' playlist screen.
		SFPlaylistActivity series = driver.settleOn(SFPlaylistActivity.class);
		assertEquals("Songs of Ascent", text(series.getWindow().getDecorView(), R.id.gamut_title));
		driver.back();
		messages = inbox.findViewById(R.id.slide_right);
		tap(messages, 0);
		notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// A message about a post the app does not hold shows the no-content alert and stays on the
		// inbox.
		assertEquals(inbox.getString(R.string.alert_no_content), shadowOf(notice).getMessage().toString());
		assertSame(inbox, driver.current());
	}

	@Test
	public void aFacebookLinkEndingInASlashOpensTheWebPageWithTheFacebookAppInstalled() throws Exception {
		JSONObject data = AppDriver.data();
		data.getJSONObject("contact").put("facebook", "https://www.facebook.com/gracecommunitychurch.example/");
		AppDriver driver = AppDriver.launch(data);
		// Registering the package with the shadow package manager makes it appear installed. The
		// link, trailing slash included, must still be sent out unchanged.
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(driver.app.getPackageManager()).installPackage(facebook);
		driver.settleOn(SFBlogBaseActivity.class);
		menu(driver, "Contact");
		SFContactActivity contact = driver.settleOn(SFContactActivity.class);
		driver.press(contact.findViewById(R.id.sfFacebookImageView), Duration.ofMillis(50));
		driver.settle(() -> !driver.external.isEmpty());
		assertEquals("https://www.facebook.com/gracecommunitychurch.example/", driver.external.get(0).getDataString());
	}

	@Test
	public void streamFeedThatFailsToLoadStopsTheSpinnerAndSaysSo() throws Exception {
		AppDriver driver = AppDriver.launch();
		driver.settleOn(SFBlogBaseActivity.class);
		// Asks the server to fail the live feed request before Watch is opened.
		AppDriver.control("GET", "fail?getLiveFeedItems", null);
		menu(driver, "Watch");
		SFVideoStreamActivity watch = driver.settleOn(SFVideoStreamActivity.class);
		driver.settle(() -> !watch.findViewById(R.id.sf_loading_spinner).isShown());
		// The spinner is hidden on failure, and the toast text is both the check and its failure
		// message.
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Network error: "));
	}
}
