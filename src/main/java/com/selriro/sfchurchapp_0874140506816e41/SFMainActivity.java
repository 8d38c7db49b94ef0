package com.selriro.sfchurchapp_0874140506816e41;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.Tracker;
import com.selriro.sfchurchapp_0874140506816e41.base.SFAppData;
import com.selriro.sfchurchapp_0874140506816e41.base.SFApplication;
import com.selriro.sfchurchapp_0874140506816e41.base.SFBackgroundSync;
import com.selriro.sfchurchapp_0874140506816e41.base.SFConfig;
import com.selriro.sfchurchapp_0874140506816e41.base.SFPushHandler;
import com.selriro.sfchurchapp_0874140506816e41.base.SFUtil;
import com.selriro.sfchurchapp_0874140506816e41.ui.SFSharedUIMethods;

import java.io.File;

public class SFMainActivity extends Activity {

	SFApplication mApplication;
	SFConfig config = new SFConfig();
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//phones only
		if(!SFConfig.isTablet()) {
			// Phones are locked to portrait; tablets keep their free rotation.
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

	 	// Must come before setContentView, or the window feature request throws.
	 	requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.sf_splash_screen);

		// flags to keep screen from locking
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mApplication = SFApplication.getInstance();
		mTracker = mApplication.getDefaultTracker();

		// add the connecting label below the splash screen
		if (config.mLastSync < 1) {
			RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.connecting_footer);
			relativeLayout.setVisibility(View.VISIBLE);
		}

		// start the Sync in a background thread
		if(!mApplication.isSyncing && !mApplication.isAppRestarting) {

			// set this flag so no other syncs are launched
			mApplication.isSyncing = true;

			Thread t = new Thread(new Runnable() {
				public void run() {
					SFBackgroundSync sync = new SFBackgroundSync(mApplication);
					sync.doSync();
				}
			});

			t.start();
		}

		// this thread will purge bible chapters that are no longer recent
		Thread t = new Thread(new Runnable() {
			public void run() {
				purgeOldBibleChapters();
			}
		});
		t.start();

	}

	/**
	 * Delete the stored bible chapter files that are listed for purging.
	 */
	private void purgeOldBibleChapters() {

		SFAppData appData = new SFAppData();
		String chaptersToPurge[] = appData.getChaptersToPurge();
		String biblePath = mApplication.getFilesDir().toString() + "/appfiles/bibles/";

		// Names with no file on disk are skipped.
		for(int i=0;i<chaptersToPurge.length;i++) {
			File chapter = new File(biblePath + chaptersToPurge[i]);
			if (chapter.exists()) {
				chapter.delete();
			}
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
		// log that the app has started
		SFUtil.logSiteEvent("Start Application");
	}

	@Override
	protected void onResume() {
		super.onResume();

		mApplication.logScreen("main_screen");
		mApplication.logEvent("tracking", "trackuser", "0874140506816e41");

		mApplication.setCurrentActivity(this);
		mApplication.currentViewTag = "main";
		mApplication.isInForeground = true;
		mApplication.isNavOpen = false;

		SFPushHandler push = new SFPushHandler(this);
		push = push.getPush();

		// if we have a push and have not already set it
		if (push.mChannel > -1 && !mApplication.mHavePush) {

			mApplication.mHavePush = true;

			mApplication.handlePush(push);

		}


		// launch the first section once a sync has happened
		// only auto select the first view if no push was received
		if(config.mLastSync > 1) {

			if ( mApplication.mHavePush ) {

				SFBackgroundSync sync = new SFBackgroundSync(mApplication);
				sync.updateInbox();

			} else {
				
				SFAppData appData = new SFAppData();
				String sectionTag = appData.getFirstSectionTag();

				// log the first section, this is where the user is headed
				mApplication.logEvent("first_section", sectionTag);

				// viewing a main section
				mApplication.currentSectionPosition = 0;
				// Position 0 marks the first main section as current.
				SFSharedUIMethods.swapToViewWithTag(sectionTag, 0);
			}

		}

	}

	@Override
	public void onPause() {
		super.onPause();

		mApplication.isInForeground = false;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		mApplication.clearCaches();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.sfmain, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
