/*
 * Abstract base shared by the cloud back ends. getCloudStorageHelper picks the implementation by
 * type, and callers then drive authentication, folder and file operations through the abstract
 * methods. Operations report through mLastErrorCode and mLastError, read afterwards with the
 * getters; 0 means success and the ERROR_ constants give the kind of failure. Progress and
 * end-of-authentication listeners are stored here for the subclasses to call.
 */
package com.quasavo.backupsms;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;

public abstract class CloudStorageHelper {
	public static final int ERROR_UNLINK_ACCOUNT = 1;
	public static final int ERROR_GENERIC = 2;
	public static final int ERROR_FILE_NOT_FOUND = 3;
	/**
	 * Set to null by the constructor. The Drive helper checks for null before reporting progress,
	 * so transfers work without a listener.
	 */
	protected CloudStorageProgressListener mUploadProgressListener;
	protected CloudStorageProgressListener mDownloadProgressListener;
	protected CloudStorageEndAuthListener mEndAuthListener;
	
	Context mContext;
	String mLastError;
	int mLastErrorCode;
	protected int mCloudType;
	public static final int CLOUD_DROPBOX = 1;
	public static final int CLOUD_GOOGLEDRIVE = 2;
	public static final int CLOUD_SINAVDISK = 3;
	
	public CloudStorageHelper(Context context) {
		mContext = context;
		
		mLastError = null;
		mLastErrorCode = 0;
		mDownloadProgressListener = null;
		mUploadProgressListener = null;
	}
	
	/**
	 * Returns null for any other type, CLOUD_SINAVDISK included, so callers must check the result.
	 */
	public static CloudStorageHelper getCloudStorageHelper(int cloudType, Context context) {
		if (cloudType == CloudStorageHelper.CLOUD_DROPBOX) {
			return new CloudDropboxHelper(context);
		} else if (cloudType == CloudStorageHelper.CLOUD_GOOGLEDRIVE) {
			return new CloudGoogleDriveHelper(context);
		}
		
		return null;
	}
	
	public int cloudType() {
		return mCloudType;
	}
	
	/**
	 * Defaults to false; the Drive helper keeps this default.
	 */
	public boolean needEndAuthListener() {
		return false;
	}
	
	public void setUploadProgressListener(CloudStorageProgressListener progressListener) {
		this.mUploadProgressListener = progressListener;
	}
	
	public void setDownloadProgressListener(CloudStorageProgressListener progressListener) {
		this.mDownloadProgressListener = progressListener;
	}
	
	public void setEndAuthListener(CloudStorageEndAuthListener endAuthListener) {
		this.mEndAuthListener = endAuthListener;
	}
	
	public String getLastError() {
		return mLastError;
	}
	
	public int getLastErrorCode() {
		return mLastErrorCode;
	}
	
	public abstract String cloudName();
	public abstract Boolean supported();
	public abstract int unlink();
	public abstract String realFolderPath(String path);   // add '/' to end of the path
	public abstract int initSession();
	public abstract int link();
	public abstract Boolean isLinked();
	public abstract int startAuthentication();
	public abstract Boolean endAuthenticationOnResume();
	public abstract Boolean endAuthenticationOnActivityResult(int requestCode, int resultCode, Intent data);
	public abstract String getAccountName(Boolean autoStartAuthentication);
	public abstract String createFolder(String filePath);
	public abstract ArrayList<CloudStorageFile> getFilesInFolder(String filePath);
	public abstract int deleteFile(String fileId);
	public abstract int uploadFile(File sourceFile, String destFilePath, String destFolderId);
	public abstract int downloadFile(CloudStorageFile sourceFile, String destFilePath);
	public abstract int uploadAbort();
}
