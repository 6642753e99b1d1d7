package com.quasavo.backupsms;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds one partial wake lock while BackupScheduleService works. release() is safe when nothing
 * is held, so it may be called more than once.
 */
public class WakeLocker {
	private static PowerManager.WakeLock wakeLock;

	public static void acquire(Context context) {
		if (wakeLock != null)
			wakeLock.release();

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "backupsms:WakeLocker");
		wakeLock.acquire();
	}

	public static void release() {
		if (wakeLock != null)
			wakeLock.release();
		wakeLock = null;
	}
}
