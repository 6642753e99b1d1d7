package com.quasavo.backupsms;

/**
 * Progress is a percentage from 0 to 100.
 */
public abstract class CloudStorageProgressListener {
	public abstract void onProgress(float progress);
}
