package com.selriro.sfchurchapp_0874140506816e41;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): a fresh install under Robolectric against the content-server
 * stand-in, followed to the first section's screen, whose texts are printed and whose picture is
 * written to target/first-section.png. Not one of the tests: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppDriver driver = AppDriver.launch();
		// First wait until the sync is over and the launcher activity has handed over to another
		// screen.
		driver.settle(() -> !driver.app.isSyncing && !(driver.current() instanceof SFMainActivity));
		// the thumbnails load off the UI thread
		long shown = System.currentTimeMillis() + 2000;
		// The condition depends only on the clock, so settle keeps running the app for two
		// seconds.
		driver.settle(() -> System.currentTimeMillis() > shown);
		Activity screen = driver.current();
		View root = screen.getWindow().getDecorView();

		System.out.println("First section: " + screen.getClass().getSimpleName());
		for (String text : AppDriver.texts(root)) {
			System.out.println("  " + text.replace('\n', ' '));
		}

		// The decor view is laid out by now, and its size sets the bitmap's. A zero width or
		// height would make createBitmap throw.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File file = new File("target/first-section.png");
		// The target directory must exist; FileOutputStream does not create it.
		FileOutputStream output = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, output);
		output.close();
		System.out.println("Picture: " + file.getAbsolutePath());
	}
}
