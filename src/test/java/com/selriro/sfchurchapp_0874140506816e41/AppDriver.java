package com.selriro.sfchurchapp_0874140506816e41;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric the way a device would: it starts the launcher activity, runs
 * the main looper, and runs each activity the app starts (Robolectric does not do that itself),
 * pausing the one below. Talks to the content-server stand-in's control endpoints.
 */
public class AppDriver {

	public static final String SERVER = "http://localhost:8765";

	public final SFApplication app = (SFApplication) RuntimeEnvironment.getApplication();
	public final ArrayList<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Intents the app sent to other apps (browser, maps, dialer…), oldest first: recorded, not run. */
	public final ArrayList<Intent> external = new ArrayList<>();

	/**
	 * A fresh install against the stand-in's own data: the launcher activity is started.
	 */
	public static AppDriver launch() {
		control("GET", "reset", null);
		return start();
	}

	/**
	 * The stand-in's own data (church.json), to be changed for {@link #launch(JSONObject)}.
	 */
	public static JSONObject data() {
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
		control("GET", "reset", null);
		control("POST", "data", data.toString());
		return start();
	}

	private static AppDriver start() {
		AppDriver driver = new AppDriver();
		// Robolectric keeps the app's static fields from test to test, where a device starts a
		// new process: the shared UI methods get this test's application.
		try {
			Field application = SFSharedUIMethods.class.getDeclaredField("mApplication");
			application.setAccessible(true);
			application.set(null, driver.app);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		driver.stack.add(Robolectric.buildActivity(SFMainActivity.class).setup());
		return driver;
	}

	public Activity current() {
		return stack.get(stack.size() - 1).get();
	}

	/**
	 * Runs the app until the condition holds (or fails after a minute).
	 */
	public void settle(BooleanSupplier until) {
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Robolectric hands out the most recent intent first
			ArrayList<Intent> started = new ArrayList<>();
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
				started.add(0, next);
			}
			for (Intent next : started) {
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
					start(next);
				} else {
					external.add(next);
				}
			}
			if (!started.isEmpty()) {
				continue;
			}
			if (until.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("The app did not settle; current screen " + current());
			}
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
		settle(() -> !app.isSyncing && screen.isInstance(current()));
		return screen.cast(current());
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		try {
			Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			below.pause();
			stack.add(Robolectric.buildActivity(screen, intent).setup());
			below.stop();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * The Back key on the top screen.
	 */
	public void back() {
		current().onBackPressed();
		settle(() -> true);
		closeFinished();
	}

	/**
	 * Closes the screens on top that have finished and shows the one below again.
	 */
	public void closeFinished() {
		if (stack.size() > 1 && current().isFinishing()) {
			ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
			top.pause();
			while (stack.size() > 1 && current().isFinishing()) {
				stack.remove(stack.size() - 1).destroy();
			}
			stack.get(stack.size() - 1).restart().resume();
			top.stop().destroy();
			settle(() -> true);
		}
	}

	/**
	 * A touch on the view held for the given time, as the finger would give it.
	 */
	public void press(View view, Duration held) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// the app measures the hold on the wall clock
		try {
			Thread.sleep(held.toMillis());
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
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
			HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + "/_control/" + action).openConnection();
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				OutputStream output = connection.getOutputStream();
				output.write(body.getBytes("UTF-8"));
				output.close();
			}
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = input.read(buffer)) != -1) {
				answer.write(buffer, 0, count);
			}
			input.close();
			return answer.toString("UTF-8");
		} catch (Exception e) {
			throw new AssertionError("The content-server stand-in does not answer at " + SERVER, e);
		}
	}
}
