package com.selriro.sfchurchapp_0874140506816e41.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives cloud messages and hands each to GcmIntentService while holding a wake lock, which
 * the service releases through completeWakefulIntent when it has handled the message.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "com.selriro.sfchurchapp_0874140506816e41.wakelockid";
	private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks = new SparseArray<PowerManager.WakeLock>();
	private static int sNextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		// The intent is redirected to this package's GcmIntentService, whatever component it was
		// addressed to.
		intent.setComponent(comp);
		synchronized (sActiveWakeLocks) {
			// Ids start at 1, so completeWakefulIntent can read a missing extra (0) as "no wake
			// lock".
			int id = sNextId++;
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
			// A lock is kept only when the service started, because only the service calls
			// completeWakefulIntent.
			if (context.startService(intent) != null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sfchurchapp:gcm");
				wakeLock.setReferenceCounted(false);
				// Not reference-counted, so one release frees it. The 60-second timeout releases
				// it if the service never does.
				wakeLock.acquire(60 * 1000);
				sActiveWakeLocks.put(id, wakeLock);
			}
		}
		setResultCode(Activity.RESULT_OK);
	}

	/**
	 * Releases the wake lock taken for this intent; false when it held none.
	 */
	public static boolean completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) {
			return false;
		}
		synchronized (sActiveWakeLocks) {
			PowerManager.WakeLock wakeLock = sActiveWakeLocks.get(id);
			// The id is removed even when no lock was stored, so a second call for the same intent
			// returns false.
			sActiveWakeLocks.remove(id);
			if (wakeLock == null) {
				return false;
			}
			wakeLock.release();
			return true;
		}
	}
}
