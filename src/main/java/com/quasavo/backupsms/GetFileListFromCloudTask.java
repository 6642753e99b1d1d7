/*
 * Lists a cloud folder in the background while a spinner dialog blocks the screen. The constructor
 * shows the dialog, so it must be called on the main thread. doInBackground fetches the entries,
 * keeps only the wanted ones and sorts them. onPostExecute dismisses the dialog and posts the
 * result.
 */
package com.quasavo.backupsms;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists a cloud folder: its folders and .xls / .zip files, newest first. The list comes back to
 * the handler as HANDLER_GET_CLOUD_FILELIST_SUCCESS with the list in obj, or
 * HANDLER_GET_CLOUD_FILELIST_FAIL with the error text in obj.
 */
public class GetFileListFromCloudTask extends AsyncTask<Void, Long, Boolean> {
	private final ProgressDialog mDialog;
	private String mErrorMsg;
	private Context mContext;
	private CloudStorageHelper mCloudHelper;
	private String mPath;
	private Handler mHandler;
	private ArrayList<CloudStorageFile> mFiles;

	public GetFileListFromCloudTask(Context context, CloudStorageHelper cloudHelper,
			String path, Handler handler) {
		mContext = context.getApplicationContext();
		mCloudHelper = cloudHelper;
		mPath = path;
		mHandler = handler;

		mDialog = new ProgressDialog(new ContextThemeWrapper(context,
				android.R.style.Theme_DeviceDefault));
		mDialog.setMessage(mContext.getString(R.string.wait_for));
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		ArrayList<CloudStorageFile> entries = mCloudHelper.getFilesInFolder(mPath);
		// getFilesInFolder reports failure through the last error code, not through its return
		// value. An empty list can mean either an empty folder or a failure, so the code decides.
		if (mCloudHelper.getLastErrorCode() != 0) {
			mErrorMsg = mCloudHelper.getLastError();
			return false;
		}

		mFiles = new ArrayList<CloudStorageFile>();
		for (CloudStorageFile entry : entries) {
			// endsWith is case-sensitive, so a file named "SMS.XLS" is left out.
			if (entry.isDir || entry.fileName.endsWith(".xls") || entry.fileName.endsWith(".zip"))
				mFiles.add(entry);
		}
		Collections.sort(mFiles, new CloudStorageFile.CompareModified(true));
		return true;
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		mDialog.dismiss();
		if (result) {
			Message msg = new Message();
			msg.what = ImportSMSActivity.HANDLER_GET_CLOUD_FILELIST_SUCCESS;
			// mFiles is set only on the success path, so it is never null when sent here.
			msg.obj = mFiles;
			mHandler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = ImportSMSActivity.HANDLER_GET_CLOUD_FILELIST_FAIL;
			msg.obj = mErrorMsg;
			mHandler.sendMessage(msg);
		}
	}
}
