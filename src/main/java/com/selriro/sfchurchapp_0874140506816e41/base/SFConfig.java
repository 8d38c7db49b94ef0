package com.selriro.sfchurchapp_0874140506816e41.base;

import android.content.res.AssetManager;
import android.util.Log;

import com.cyreza.base.AiSTr;
import com.selriro.sfchurchapp_0874140506816e41.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's settings as config_lookup holds them when the instance is made, and the folders under
 * the files directory where the app keeps its content. Every construction reads the table again.
 */
public class SFConfig {

	// bundled schema update scripts (N.sql) are copied from this assets folder
	private static final String DB_UPDATES_ASSETS = "dbupdates";

	public String mAppTitle;
	/**
	 * Six lower-case hex digits without '#'. customFontColorForNavColor parses it in that form.
	 */
	public String mNavColor = "000000";
	public String mTheme = "inspire";
	public String mCustomAssetPath;
	public String mMediaAssetPath;
	public String mDbUpdatesPath = "/appfiles/dbupdates/";	// relative to the files directory
	public int mLastSync = 0;
	public boolean demoIdsRearranged = false;

	/**
	 * Both asset paths end in '/', so callers append a file name directly.
	 */
	public SFConfig() {
		SFApplication application = SFApplication.getInstance();
		String files = application.getFilesDir().getPath();
		mCustomAssetPath = files + "/appfiles/custom/";
		mMediaAssetPath = files + "/appfiles/media/";
		mAppTitle = application.getString(R.string.app_name);

		// Unknown keys are ignored, and an empty table keeps the defaults above. If a key repeats,
		// the last row read wins. An empty apptitle or theme is skipped.
		String[][] result = application.getDb().query("SELECT lookup_key, lookup_value FROM config_lookup");
		for (String[] row : result) {
			String key = AiSTr.denullifyString(row[0]);
			String value = AiSTr.denullifyString(row[1]).trim();
			if (key.equals("last_sync")) {
				mLastSync = AiSTr.denullifyInt(value);
			} else if (key.equals("apptitle") && value.length() > 0) {
				mAppTitle = value;
			} else if (key.equals("navcolor")) {
				// Accepts "#1A2B3C" or "1a2b3c". Any other form, such as three digits, keeps the
				// current colour.
				value = value.startsWith("#") ? value.substring(1) : value;
				if (value.matches("[0-9a-fA-F]{6}")) {
					mNavColor = value.toLowerCase();
				}
			} else if (key.equals("theme") && value.length() > 0) {
				mTheme = value;
			} else if (key.equals("demoidsrearranged")) {
				demoIdsRearranged = value.equals("1");
			}
		}
	}

	/**
	 * Black text on a light nav colour, white on a dark one, as six hex digits without '#'.
	 */
	public String customFontColorForNavColor() {
		int color = Integer.parseInt(mNavColor, 16);
		// Weights are per thousand. For "3366cc": (51*299 + 102*587 + 204*114) / 1000 = 98, which
		// is below 128, so the text is white.
		int brightness = (((color >> 16) & 0xff) * 299 + ((color >> 8) & 0xff) * 587 + (color & 0xff) * 114) / 1000;
		return brightness >= 128 ? "000000" : "ffffff";
	}

	public static boolean isTablet() {
		// Uses the smaller screen side, so the answer does not change when the device is turned.
		return SFApplication.getInstance().getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * Runs once after the bundled database was copied: makes the folders that the downloads write
	 * into.
	 */
	public static void initialConfig() {
		SFApplication application = SFApplication.getInstance();
		SFConfig config = new SFConfig();
		new File(config.mCustomAssetPath).mkdirs();
		new File(config.mMediaAssetPath).mkdirs();
		// mDbUpdatesPath starts with '/', so no separator is added after the files directory.
		new File(application.getFilesDir() + config.mDbUpdatesPath).mkdirs();
		new File(application.getFilesDir() + "/" + application.getString(R.string.sf_bibles_path)).mkdirs();
	}

	/**
	 * Copies the bundled update scripts into the folder where AiDb.doUpgrade looks for them.
	 */
	public static void databaseFileSync() {
		SFApplication application = SFApplication.getInstance();
		File updatesDir = new File(application.getFilesDir() + new SFConfig().mDbUpdatesPath);
		updatesDir.mkdirs();
		AssetManager assets = application.getAssets();
		try {
			// Each bundled file overwrites the copy on disk. An exception ends the loop, so later
			// files are not copied.
			for (String name : assets.list(DB_UPDATES_ASSETS)) {
				InputStream input = assets.open(DB_UPDATES_ASSETS + "/" + name);
				OutputStream output = new FileOutputStream(new File(updatesDir, name));
				byte[] buffer = new byte[1024];
				int length;
				while ((length = input.read(buffer)) > 0) {
					output.write(buffer, 0, length);
				}
				output.close();
				input.close();
			}
		} catch (Exception e) {
			Log.d("SFConfig", "Exception copying db updates: " + e.getLocalizedMessage());
		}
	}
}
