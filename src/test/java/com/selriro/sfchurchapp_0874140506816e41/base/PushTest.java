/*
 * Drives the launched app through AppDriver to check push messaging end to end: registration with
 * the push server at start, a cloud-message broadcast that posts a notification and stores its
 * channel and payload, and the tap on that notification. Each test launches its own driver,
 * injects messages with deliver, reads the posted notification from Robolectric's
 * NotificationManager shadow and reads the stored push back through SFPushHandler. Server data and
 * the server's request log are read and changed through AppDriver.control, which is how requested
 * checks what the app fetched.
 */
package com.selriro.sfchurchapp_0874140506816e41.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.selriro.sfchurchapp_0874140506816e41.AppDriver;
import com.selriro.sfchurchapp_0874140506816e41.R;
import com.selriro.sfchurchapp_0874140506816e41.SFMainActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFBlogBaseActivity;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFInboxActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * Push messages: registration at the app's start, a message's arrival (the test delivers the
 * broadcast Google's messaging would), and the tap on its notification.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/** The host's part: the cloud message's broadcast, ordered, to the app's receiver. */
	private static void deliver(AppDriver driver, String... extras) {
		// The action, the category and the package together address the broadcast to this app's
		// receiver only.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.addCategory(driver.app.getPackageName()).setPackage(driver.app.getPackageName());
		// Extras come as key, value pairs, so an odd count throws ArrayIndexOutOfBoundsException
		// at extras[i + 1].
		for (int i = 0; i < extras.length; i += 2) {
			message.putExtra(extras[i], extras[i + 1]);
		}
		// An ordered broadcast with no permission is used because that is how cloud messages reach
		// a receiver.
		driver.app.sendOrderedBroadcast(message, null);
		driver.settle(() -> true);
	}

	private static Notification notification(AppDriver driver) {
		NotificationManager manager = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Every notification is posted under this one id, so each read gets the most recent
		// message, which replaced any earlier one.
		return shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	private static String text(Notification notification) {
		// Throws NullPointerException if the notification has no text extra.
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static SFPushHandler stored(AppDriver driver) {
		return new SFPushHandler(driver.app).getPush();
	}

	private static boolean requested(String containing) {
		try {
			// The request log is a JSON array of strings, matched by substring; a malformed reply
			// fails the test as an AssertionError instead of a checked exception.
			JSONArray all = new JSONArray(AppDriver.control("GET", "requests", null));
			for (int i = 0; i < all.length(); i++) {
				if (all.getString(i).contains(containing)) {
					return true;
				}
			}
			return false;
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void appStartRegistersTheDeviceWithThePushServer() throws Exception {
		AppDriver driver = AppDriver.launch();
		String token = driver.app.getRegistrationId();
		assertFalse(token.isEmpty());

		JSONArray devices = new JSONArray(driver.devicesAtStart);
		JSONObject registered = null;
		for (int i = 0; i < devices.length(); i++) {
			// Each entry's "device" field is itself a JSON string and is parsed again to reach
			// device_token; the loop does not break, so the last match wins.
			if (new JSONObject(devices.getJSONObject(i).getString("device")).getString("device_token").equals(token)) {
				registered = devices.getJSONObject(i);
			}
		}
		// The whole device list is the failure message, so a missing registration shows what was
		// registered instead.
		assertNotNull(driver.devicesAtStart, registered);
		assertEquals(driver.app.getPackageName(), registered.getString("app_store_id"));
		// The four channels must be registered in this order, because a message's channel number 0
		// to 3 indexes them.
		assertEquals("simple sermon newsletter post", registered.getString("channel[0]") + " " + registered.getString("channel[1]")
				+ " " + registered.getString("channel[2]") + " " + registered.getString("channel[3]"));
		assertEquals("Android", new JSONObject(registered.getString("device")).getString("device_os"));
	}

	@Test
	public void eachChannelsMessageIsShownAndStored() throws Exception {
		AppDriver driver = AppDriver.launch();
		driver.settleOn(SFBlogBaseActivity.class);

		deliver(driver, "message", "Choir practice moves to Thursday");
		Notification shown = notification(driver);
		assertEquals(driver.app.getString(R.string.app_name), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Choir practice moves to Thursday", text(shown));
		// A message with no channel extra stores no channel, which reads as -1.
		assertEquals(-1, stored(driver).mChannel);
		// the receiver's wake lock is let go once the service has handled the message
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Each row holds the channel, the extra's key and its value: channel 0 carries a url, the
		// others an id, and either value becomes the stored payload.
		String[][] messages = {
				{"0", "url", AppDriver.SERVER + "/files/pages/welcome.html"},
				{"1", "id", "303"},
				{"2", "id", "111"},
				{"3", "id", "102"}};
		for (String[] message : messages) {
			deliver(driver, "message", "Message on channel " + message[0], "channel", message[0], message[1], message[2]);
			assertEquals("Message on channel " + message[0], text(notification(driver)));
			SFPushHandler push = stored(driver);
			assertEquals(Integer.parseInt(message[0]), push.mChannel);
			assertEquals(message[2], push.mPayload);
		}
	}

	@Test
	public void tappingAContentPushFetchesItAndOpensTheRefreshedInbox() throws Exception {
		AppDriver driver = AppDriver.launch();
		driver.settleOn(SFBlogBaseActivity.class);
		JSONObject data = new JSONObject(AppDriver.control("GET", "data", null));
		// The sermon with externalid 304 is added to the server's inbox before the push, so the
		// fetch the tap triggers can find it.
		data.getJSONObject("inbox").getJSONArray("messages").put(new JSONObject().put("postdate", 1739900000)
				.put("title", "New sermon: Unless the Lord Builds").put("objecttype", "sermon").put("payload", "")
				.put("externalid", "304").put("image", ""));
		AppDriver.control("POST", "data", data.toString());
		deliver(driver, "message", "New sermon: Unless the Lord Builds", "channel", "1", "id", "304");

		// getSavedIntent reads the Intent wrapped by the PendingIntent without sending it.
		Intent tapped = shadowOf(notification(driver).contentIntent).getSavedIntent();
		assertEquals(SFMainActivity.class.getName(), tapped.getComponent().getClassName());
		notification(driver).contentIntent.send();
		// the hash sync that the app's start runs fetches no unchanged sermon and no inbox: these
		// requests are the push's
		driver.settle(() -> driver.current() instanceof SFInboxActivity && requested("oid=[304]"));
		SFInboxActivity inbox = driver.settleOn(SFInboxActivity.class);
		assertTrue(requested("oid=[\"inbox\"]"));
		assertTrue(AppDriver.texts(inbox.findViewById(R.id.slide_right)).contains("New sermon: Unless the Lord Builds"));
		// Once the tap is handled the stored push is cleared back to channel -1.
		assertEquals(-1, stored(driver).mChannel);
	}

	@Test
	public void tappingASimplePushOpensItsUrlOutsideTheApp() throws Exception {
		AppDriver driver = AppDriver.launch();
		driver.settleOn(SFBlogBaseActivity.class);
		String url = AppDriver.SERVER + "/files/pages/welcome.html";
		deliver(driver, "message", "Welcome", "channel", "0", "url", url);

		notification(driver).contentIntent.send();
		// Waits until the app has started an Activity outside itself, which the driver records in
		// external.
		driver.settle(() -> !driver.external.isEmpty());
		assertEquals(Intent.ACTION_VIEW, driver.external.get(0).getAction());
		assertEquals(url, driver.external.get(0).getDataString());
		assertEquals(-1, stored(driver).mChannel);
		driver.settleOn(SFInboxActivity.class);
	}

	@Test
	public void aMessageTheAppCannotPlaceLeavesTheStoredPush() throws Exception {
		AppDriver driver = AppDriver.launch();
		driver.settleOn(SFBlogBaseActivity.class);

		// a notice that messages were deleted is shown too, with the default text
		deliver(driver, "message_type", "deleted_messages", "default", "Some messages were deleted");
		assertEquals("Some messages were deleted", text(notification(driver)));
		assertEquals(-1, stored(driver).mChannel);

		deliver(driver, "message", "A post", "channel", "3");
		// Channel 3 with no id extra stores the payload "0".
		assertEquals("0", stored(driver).mPayload);
		// Channel 7 lies outside 0 to 3 and "post" is not a number; both are still shown but leave
		// the stored channel 3 and payload "0" in place.
		deliver(driver, "message", "Out of range", "channel", "7", "id", "101");
		deliver(driver, "message", "No number", "channel", "post", "id", "101");
		assertEquals("No number", text(notification(driver)));
		assertEquals(3, stored(driver).mChannel);
		assertEquals("0", stored(driver).mPayload);
	}

	@Test
	public void tapsOnPushesWithNoPlaceOpenTheInboxOrTheFirstSection() throws Exception {
		AppDriver driver = AppDriver.launch();
		driver.settleOn(SFBlogBaseActivity.class);

		// Channel 0 with no url has nowhere outside the app to go, so the tap opens the inbox and
		// starts nothing external.
		deliver(driver, "message", "Welcome", "channel", "0");
		notification(driver).contentIntent.send();
		driver.settleOn(SFInboxActivity.class);
		assertTrue(driver.external.isEmpty());
		assertEquals(-1, stored(driver).mChannel);

		// A message with no channel at all opens the first section instead of the inbox.
		deliver(driver, "message", "Good morning");
		notification(driver).contentIntent.send();
		driver.settleOn(SFBlogBaseActivity.class);
	}

	@Test
	public void aRegistrationThePushServerFailsIsMadeAgainAtTheNextStart() throws Exception {
		AppDriver driver = AppDriver.launch();
		// a fresh install whose request to the push server fails
		driver.app.getSharedPreferences(SFApplication.class.getSimpleName(), Context.MODE_PRIVATE).edit().clear().commit();
		AppDriver.control("GET", "fail?registerDevice", null);
		driver.app.registerInBackground();
		CountDownLatch registered = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in the order given, so this countdown runs
		// only after any task queued on it before, such as work registerInBackground queued there.
		AsyncTask.SERIAL_EXECUTOR.execute(registered::countDown);
		assertTrue(registered.await(60, TimeUnit.SECONDS));
		// the next start finds no ID and registers again
		assertEquals("", driver.app.getRegistrationId());
	}
}
