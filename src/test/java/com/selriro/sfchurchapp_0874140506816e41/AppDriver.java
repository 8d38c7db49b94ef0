package com.selriro.sfchurchapp_0874140506816e41;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFSharedUIMethods;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Runs the app under Robolectric the way a device would: it starts the launcher activity, runs
 * the main looper, and runs each activity the app starts (Robolectric does not do that itself),
 * pausing the one below. Talks to the content-server stand-in's control endpoints.
 */
public class AppDriver {

	/**
	 * Control calls and the content URLs the tests expect are all built on this address, and a
	 * server must already listen there.
	 */
	public static final String SERVER = "http://localhost:8765";

	public final SFApplication app = (SFApplication) RuntimeEnvironment.getApplication();
	/**
	 * Activities in start order, with the top one last. Index 0 is the launcher activity, which
	 * closeFinished never removes, so the stack is never empty.
	 */
	public final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents the app sent to other apps (browser, maps, dialer…), oldest first: recorded, not run. */
	public final ArrayList<Intent> external = new ArrayList<>();
	/** The stand-in's push registrations (GET /_control/devices) as the app had started, before the reset. */
	public String devicesAtStart;

	/**
	 * A fresh install against the stand-in's own data: the launcher activity is started.
	 */
	public static AppDriver launch() {
		return launch(null);
	}

	/**
	 * The stand-in's own data (church.json), to be changed for {@link #launch(JSONObject)}.
	 */
	public static JSONObject data() {
		// Reset first, so the answer is the server's own data and not what an earlier test posted.
		control("GET", "reset", null);
		try {
			return new JSONObject(control("GET", "data", null));
		} catch (JSONException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * A fresh install against the given data in place of the stand-in's own.
	 */
	public static AppDriver launch(JSONObject data) {
		// The application registers for push messages as it is created, before the test runs
		// (an AsyncTask, on the serial executor): wait for that, keep what the stand-in recorded,
		// then reset it.
		CountDownLatch started = new CountDownLatch(1);
		// The serial executor runs its tasks one after another, so this one runs only once the
		// registration queued before it has ended.
		AsyncTask.SERIAL_EXECUTOR.execute(started::countDown);
		try {
			if (!started.await(60, TimeUnit.SECONDS)) {
				throw new AssertionError("The app's start-up tasks did not end");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// Read before the reset below, which clears it.
		String devices = control("GET", "devices", null);
		control("GET", "reset", null);
		// With no data given, the server keeps the data the reset restored.
		if (data != null) {
			control("POST", "data", data.toString());
		}
		AppDriver driver = new AppDriver();
		driver.devicesAtStart = devices;
		// Robolectric keeps the app's static fields from test to test, where a device starts a
		// new process: the shared UI methods get this test's application, and the messaging
		// stand-in forgets the context of an earlier test.
		try {
			Field application = SFSharedUIMethods.class.getDeclaredField("mApplication");
			application.setAccessible(true);
			application.set(null, driver.app);
			Field messaging = GoogleCloudMessaging.class.getDeclaredField("sInstance");
			messaging.setAccessible(true);
			messaging.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// A new player without a source answers its duration with 0 on a device, where the shadow
		// throws: it starts with an empty media info until a source is set.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			try {
				Field mediaInfo = ShadowMediaPlayer.class.getDeclaredField("mediaInfo");
				mediaInfo.setAccessible(true);
				mediaInfo.set(shadow, new ShadowMediaPlayer.MediaInfo(0, 0));
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		// setup() creates, starts, resumes and shows the activity, so it is on screen before any
		// settle.
		driver.stack.add(Robolectric.buildActivity(SFMainActivity.class).setup());
		return driver;
	}

	public Activity current() {
		return stack.get(stack.size() - 1).get();
	}

	/**
	 * Runs the app until the condition holds (or fails after a minute): the services and
	 * activities it starts are run, intents for other apps are recorded in external.
	 */
	public void settle(BooleanSupplier until) {
		// Wall-clock deadline. It is checked only when nothing is left to run, so work that keeps
		// arriving delays the failure.
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			// Advances the main looper's clock by 100 ms, so work posted with a delay runs too,
			// not only what is already due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent service = shadowOf(app).getNextStartedService();
			// One service at a time, then round again, since each service can start more work.
			if (service != null) {
				run(service);
				continue;
			}
			// Robolectric hands out the most recent intent first
			ArrayList<Intent> started = new ArrayList<>();
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
				started.add(0, next);
			}
			for (Intent next : started) {
				// Only activities of this package are run. Anything else, an intent without an
				// explicit component included, is only recorded.
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
					start(next);
				} else {
					external.add(next);
				}
			}
			// Started activities may post work or start others, so loop again before testing the
			// condition.
			if (!started.isEmpty()) {
				continue;
			}
			// Finished screens are closed before the condition is tested, so it sees the activity
			// really on top.
			if (closeFinished()) {
				continue;
			}
			if (until.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("The app did not settle; current screen " + current());
			}
			// Real time passes as well, for work the app does on its own threads.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Runs the app until no sync is running and the screen of the given class is on top.
	 */
	public <T extends Activity> T settleOn(Class<T> screen) {
		// Both must hold at once, so a matching screen reached while a sync still runs is not
		// returned yet.
		settle(() -> !app.isSyncing && screen.isInstance(current()));
		return screen.cast(current());
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// The one below is paused before the new one is set up and stopped after it, in the
			// order of an activity switch on a device.
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			below.pause();
			stack.add(Robolectric.buildActivity(screen, intent).setup());
			below.stop();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The app opened again from the launcher while it runs: its launcher activity starts on top.
	 */
	public void relaunch() {
		start(new Intent(app, SFMainActivity.class));
	}

	/**
	 * The back key on the top screen; a screen that finishes is taken off the stack and the one
	 * below is shown again.
	 */
	public void back() {
		current().onBackPressed();
		settle(() -> true);
	}

	/**
	 * Runs a started service as the system runs an IntentService: it handles the intent, then
	 * stops.
	 */
	@SuppressWarnings("unchecked")
	private void run(Intent intent) {
		try {
			// The service runs on the test thread, so its work is done when this returns.
			Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Destroys the activities that finished themselves; when the top one went, the one below comes
	 * back to the front. Returns whether any went.
	 */
	private boolean closeFinished() {
		boolean closed = false;
		// i > 0 keeps the bottom activity. Walking downward keeps the indices still to visit valid
		// after a removal.
		for (int i = stack.size() - 1; i > 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			if (controller.get().isFinishing()) {
				// Only the top activity is still resumed, so only it needs pausing first.
				boolean top = i == stack.size() - 1;
				if (top) {
					controller.pause();
				}
				controller.stop().destroy();
				stack.remove(i);
				if (top) {
					// The activity now on top comes back through restart and resume, as after
					// leaving a screen with back.
					stack.get(stack.size() - 1).restart().resume();
				}
				closed = true;
			}
		}
		return closed;
	}

	/**
	 * Installs another app whose one activity takes the intents of the filter. From then on, as on
	 * a device, an intent that no app takes makes startActivity throw ActivityNotFoundException.
	 */
	public void installApp(String packageName, IntentFilter filter) {
		ComponentName activity = new ComponentName(packageName, packageName + ".Main");
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		packages.addActivityIfNotPresent(activity);
		packages.addIntentFilterForActivity(activity, filter);
		shadowOf(app).checkActivities(true);
	}

	/**
	 * A touch on the view held for the given time, as the finger would give it.
	 */
	public void press(View view, Duration held) {
		// Both events share downTime 0 and fall at (1, 1) inside the view. The up event's
		// eventTime equals the hold, so the gesture's own times show it too.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// the app measures the hold on the wall clock
		try {
			Thread.sleep(held.toMillis());
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// The looper then advances by the same time, so callbacks posted with that delay run
		// before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(held);
		view.dispatchTouchEvent(MotionEvent.obtain(0, held.toMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * The texts of the shown TextViews under root, in layout order.
	 */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		if (root instanceof TextView && root.isShown() && ((TextView) root).getText().length() > 0) {
			texts.add(((TextView) root).getText().toString());
		}
		// Depth first, parent before children, so texts come in the order of the view hierarchy.
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return texts;
	}

	/**
	 * Calls a control endpoint of the content-server stand-in and returns its answer.
	 */
	public static String control(String method, String action, String body) {
		try {
			// The action may carry a query string, as in "fail?/download/kjv".
			HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/_control/" + action).openConnection();
			connection.setRequestMethod(method);
			// setDoOutput must come before getOutputStream. Without a body, the request is sent
			// when the answer is read.
			if (body != null) {
				connection.setDoOutput(true);
				OutputStream output = connection.getOutputStream();
				output.write(body.getBytes("UTF-8"));
				output.close();
			}
			// An error status makes getInputStream throw, which ends in the AssertionError below.
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				answer.write(buffer, 0, count);
			}
			input.close();
			// The answer is decoded as UTF-8 whatever charset the server declares.
			return answer.toString("UTF-8");
		} catch (Exception e) {
			throw new AssertionError("The content-server stand-in does not answer at " + SERVER, e);
		}
	}
}
