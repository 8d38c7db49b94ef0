/*
 * Launches the app and checks content syncing against the server: the first download of the images
 * zip, database and images, the hash sync that skips unchanged objects, the short press on the
 * refresh arrows, the long press that starts a full resync, and the restart when theme or sections
 * change. Server state is read and changed through AppDriver.control, whose data the tests edit as
 * JSON and post back, and whose request log requests() filters by substring. The last two tests
 * call SFUtil directly, one on the hashes stored for the connect, donate and location data and one
 * on unpacking a zip.
 */
package com.selriro.sfchurchapp_0874140506816e41;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;

import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFBlogBaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * First launch, refresh, full resync and the restart after a theme or sections change, each
 * against the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	private static List<String> requests(String containing) throws Exception {
		// The log comes back as a JSON array of request strings; every match counts, including
		// requests from earlier syncs in the same test.
		JSONArray all = new JSONArray(AppDriver.control("GET", "requests", null));
		List<String> found = new ArrayList<>();
		for (int i = 0; i < all.length(); i++) {
			if (all.getString(i).contains(containing)) {
				found.add(all.getString(i));
			}
		}
		return found;
	}

	private static List<String> postTitles(SFBlogBaseActivity posts) {
		// The blog screen's slide_right view holds the post list, whose texts come back in display
		// order.
		return AppDriver.texts(posts.findViewById(R.id.slide_right));
	}

	@Test
	public void firstLaunchDownloadsContentAndOpensFirstSection() throws Exception {
		AppDriver driver = AppDriver.launch();
		// Checked right after launch, before any settle, while the first download is under way.
		assertEquals(View.VISIBLE, driver.current().findViewById(R.id.connecting_footer).getVisibility());

		SFBlogBaseActivity posts = driver.settleOn(SFBlogBaseActivity.class);
		// One zip, one database and nine image requests; a file fetched twice would break these
		// counts.
		assertEquals(1, requests("images/inapp.zip").size());
		assertEquals(1, requests("prebaked.sqlite").size());
		assertEquals(9, requests("/files/images/").size());
		assertTrue(postTitles(posts).contains("New Small Groups Forming"));
		assertEquals("Grace Community Church", ((android.widget.TextView) posts.findViewById(R.id.navMenuTitle)).getText().toString());

		// the hash sync that follows fetches no unchanged post, series, sermon, theme or sections
		for (String request : requests("getObjectGroup")) {
			// These ids and names stand for objects unchanged since the database download, so no
			// getObjectGroup request may name them.
			for (String unchanged : new String[] {"101", "102", "103", "201", "301", "theme", "sections"}) {
				assertFalse(request, request.contains(unchanged));
			}
		}
	}

	@Test
	public void refreshShowsChangedPostsAndStopsTheArrows() throws Exception {
		AppDriver driver = AppDriver.launch();
		SFBlogBaseActivity posts = driver.settleOn(SFBlogBaseActivity.class);

		JSONObject data = new JSONObject(AppDriver.control("GET", "data", null));
		JSONArray oldPosts = data.getJSONArray("posts");
		JSONArray newPosts = new JSONArray();
		// Post 102 gets a new title, 103 is dropped, and a copy of 101 becomes post 104 with its
		// own title and date, placed right after 101.
		for (int i = 0; i < oldPosts.length(); i++) {
			JSONObject post = oldPosts.getJSONObject(i);
			if (post.getInt("id") == 102) {
				post.put("title", "Food Drive Extended");
			}
			if (post.getInt("id") == 103) {
				continue;
			}
			newPosts.put(post);
			if (post.getInt("id") == 101) {
				newPosts.put(new JSONObject(post.toString()).put("id", 104).put("title", "Easter Services").put("date", 1742000000));
			}
		}
		AppDriver.control("POST", "data", data.put("posts", newPosts).toString());

		View arrows = posts.findViewById(R.id.refreshArrows);
		// A 100 ms press is short, so it starts an ordinary sync rather than a full one.
		driver.press(arrows, Duration.ofMillis(100));
		assertTrue(driver.app.isSyncing);
		// The arrows animate while the sync runs and lose the animation once it ends.
		assertTrue(arrows.getAnimation() != null);
		driver.settle(() -> !driver.app.isSyncing);
		driver.settle(() -> true);
		assertNull(arrows.getAnimation());

		// the screen shows the change when it is shown again
		driver.stack.get(driver.stack.size() - 1).pause().resume();
		driver.settle(() -> true);
		List<String> titles = postTitles(posts);
		assertEquals("Easter Services", titles.get(0));
		assertTrue(titles.contains("Food Drive Extended"));
		assertFalse(titles.contains("New Small Groups Forming"));
	}

	@Test
	public void aSyncWhoseDownloadsFailEndsAndStopsTheArrows() throws Exception {
		AppDriver driver = AppDriver.launch();
		SFBlogBaseActivity posts = driver.settleOn(SFBlogBaseActivity.class);
		JSONObject data = new JSONObject(AppDriver.control("GET", "data", null));
		// Changing a post gives each sync an object to fetch once its hashes are compared.
		data.getJSONArray("posts").getJSONObject(1).put("title", "Food Drive Extended");
		View arrows = posts.findViewById(R.id.refreshArrows);

		// the hashes can't be had, then the changed objects can't
		for (String failing : new String[] {"action=getHashes", "action=getObjectGroup"}) {
			AppDriver.control("GET", "reset", null);
			AppDriver.control("POST", "data", data.toString());
			AppDriver.control("GET", "fail?" + failing, null);
			driver.press(arrows, Duration.ofMillis(100));
			assertTrue(arrows.getAnimation() != null);
			driver.settle(() -> !driver.app.isSyncing);
			driver.settle(() -> true);
			assertNull(failing, arrows.getAnimation());
		}
	}

	@Test
	public void fullResyncWipesAndFetchesEverythingBehindTheOverlay() throws Exception {
		AppDriver driver = AppDriver.launch();
		SFBlogBaseActivity posts = driver.settleOn(SFBlogBaseActivity.class);

		// A six-second press starts the full resync, which puts a dialog over the screen.
		driver.press(posts.findViewById(R.id.refreshArrows), Duration.ofSeconds(6));
		Dialog overlay = ShadowDialog.getLatestDialog();
		assertTrue(overlay.isShowing());
		assertTrue(driver.app.isDoingFullSync);

		driver.settle(() -> !driver.app.isSyncing && !driver.app.isDoingFullSync);
		assertFalse(overlay.isShowing());
		// The count includes the database fetched at first launch, so 2 means one more fetch.
		assertEquals(2, requests("prebaked.sqlite").size());
		SFBlogBaseActivity reloaded = driver.settleOn(SFBlogBaseActivity.class);
		// The full resync replaces the screen with a new activity instance.
		assertNotSame(posts, reloaded);
		assertTrue(postTitles(reloaded).contains("New Small Groups Forming"));
	}

	@Test
	public void themeOrSectionsChangeRestartsIntoFirstSection() throws Exception {
		AppDriver driver = AppDriver.launch();
		SFBlogBaseActivity posts = driver.settleOn(SFBlogBaseActivity.class);

		JSONObject data = new JSONObject(AppDriver.control("GET", "data", null));
		// The colour is given without '#' or alpha, and the restarted screen's nav background
		// reads it as opaque, 0xff8b1f3a.
		data.getJSONObject("app").put("navcolor", "8b1f3a");
		data.getJSONArray("sections").getJSONObject(1).put("title", "Letters");
		AppDriver.control("POST", "data", data.toString());

		driver.press(posts.findViewById(R.id.refreshArrows), Duration.ofMillis(100));
		// The restart shows as a blog screen other than the old one becoming current after the
		// sync ends.
		driver.settle(() -> !driver.app.isSyncing && driver.current() instanceof SFBlogBaseActivity && driver.current() != posts);

		SFBlogBaseActivity restarted = (SFBlogBaseActivity) driver.current();
		assertEquals(0xff8b1f3a, ((ColorDrawable) restarted.findViewById(R.id.navMenuContainer).getBackground()).getColor());
		assertTrue(AppDriver.texts((ListView) restarted.findViewById(R.id.mainNavListView)).contains("Letters"));
	}

	@Test
	public void contactLocationAndDonateHashesAreStored() throws Exception {
		AppDriver driver = AppDriver.launch();
		driver.settleOn(SFBlogBaseActivity.class);
		// Computes and stores the base hashes directly instead of waiting for a sync to do it.
		new SFUtil().hashOfBase();
		String[][] rows = driver.app.getDb().query("SELECT object_type, hash_value FROM sync_objects"
				+ " WHERE sync_object_id IS NULL ORDER BY object_type");
		// Rows without a sync_object_id hold these hashes; sorted by object type they come out
		// connect, donate, location, each hash 32 characters long.
		assertEquals(3, rows.length);
		assertEquals("connect donate location", rows[0][0] + " " + rows[1][0] + " " + rows[2][0]);
		assertEquals(32, rows[0][1].length());
	}

	@Test
	public void imagesZipWithFilesInFoldersUnpacks() throws Exception {
		String folder = new SFConfig().mCustomAssetPath;
		// the file's folder has no entry of its own, as some zip tools write it
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder + "inapp.zip"))) {
			// A file entry whose name holds a folder but has no directory entry: unpackZip must
			// create icons/ itself, and the 3 bytes written must arrive whole.
			zip.putNextEntry(new ZipEntry("icons/cross.png"));
			zip.write(new byte[] {1, 2, 3});
		}
		assertTrue(SFUtil.unpackZip(folder, "inapp.zip"));
		assertEquals(3, new File(folder + "icons/cross.png").length());
	}
}
