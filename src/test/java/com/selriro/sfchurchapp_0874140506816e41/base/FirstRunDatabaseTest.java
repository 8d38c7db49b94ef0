/*
 * Checks the database on first run through the application Robolectric creates: the bundled SQLite
 * file copied under files/databases with its tables, SFConfig settings from config_lookup before
 * and after rows are added, and update scripts applied by doUpgrade.
 */
package com.selriro.sfchurchapp_0874140506816e41.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.cyreza.base.AiDb;

/**
 * On a fresh install the app copies its bundled database, reads its settings and applies update
 * scripts.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunDatabaseTest {

	@Test
	public void databaseComesUpOnFirstRun() throws Exception {
		SFApplication app = (SFApplication) RuntimeEnvironment.getApplication();
		AiDb db = app.getDb();
		assertTrue(new File(app.getFilesDir(), "databases/com.selriro.churchapp.sqlite").isFile());
		assertEquals(1, db.query("SELECT name FROM sqlite_master WHERE name = 'section_content_meta'").length);
		// Query results come back as strings, so 2.5 reads "2.5".
		assertEquals("2.5", db.query("SELECT 2.5")[0][0]);

		// settings: defaults while config_lookup is empty, then what it holds
		SFConfig config = new SFConfig();
		assertEquals(0, config.mLastSync);
		assertEquals("000000", config.mNavColor);
		assertEquals("ffffff", config.customFontColorForNavColor());
		assertEquals("Church App", config.mAppTitle);
		assertTrue(new File(config.mCustomAssetPath).isDirectory());
		// '#F0E68C' is read back lower-case without '#', and this light nav colour switches the
		// font colour from white to black.
		db.noReturnQuery("INSERT INTO config_lookup (lookup_key, lookup_value) VALUES ('navcolor', '#F0E68C'), "
				+ "('last_sync', '1700000000'), ('apptitle', 'Grace Church')");
		config = new SFConfig();
		assertEquals(1700000000, config.mLastSync);
		assertEquals("f0e68c", config.mNavColor);
		assertEquals("000000", config.customFontColorForNavColor());
		assertEquals("Grace Church", config.mAppTitle);

		// an update script above the recorded version runs once
		File script = new File(app.getFilesDir() + config.mDbUpdatesPath + "1.sql");
		FileWriter writer = new FileWriter(script);
		writer.write("CREATE TABLE upgrade_check (id INTEGER);\nINSERT INTO upgrade_check (id) VALUES (1);\n");
		writer.close();
		db.doUpgrade();
		db.doUpgrade();
		assertEquals("1", db.query("SELECT COUNT(*) FROM upgrade_check")[0][0]);
		assertEquals("1", db.query("SELECT MAX(version_number) FROM schema_versions")[0][0]);
	}
}
