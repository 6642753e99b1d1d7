/*
 * Callback with one method, endAuthentication, held by a helper through setEndAuthListener.
 */
package com.quasavo.backupsms;

public abstract class CloudStorageEndAuthListener {
	public abstract void endAuthentication();
}
