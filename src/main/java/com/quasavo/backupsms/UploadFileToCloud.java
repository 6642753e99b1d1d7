/*
 * Uploads a list of local files into one remote folder on a background thread, while a modal
 * horizontal progress dialog shows the progress of each file. The constructor records the file
 * sizes, then builds and shows the dialog on the calling thread. doInBackground creates the folder
 * and then uploads the files in order through the shared CloudStorageHelper. For each file it
 * sends the file name to the Handler and passes the helper's progress callbacks on to the dialog.
 * The first failure stops the loop and keeps the helper's error text. onPostExecute dismisses the
 * dialog and sends a success or fail message, and the Cancel button only asks the helper to abort,
 * from a separate thread.
 */
package com.quasavo.backupsms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;

import java.io.File;

public class UploadFileToCloud extends AsyncTask<Void, Long, Boolean> {
	private final ProgressDialog mDialog;
	private String mErrorMsg;
	private long[] mFileLen;
	private File[] mFiles;
	private Context mContext;
	private CloudStorageHelper mCloudHelper;
	private String mPath;
	private Handler mHandler;
	private int mUploadingFileNo;

	public UploadFileToCloud(Context context, CloudStorageHelper cloudHelper,
			String destPath, File[] files, Handler handler) {
		// The stored context is the application one, while the dialog below is built on the
		// caller's context, because a dialog needs a context that has a window.
		mContext = context.getApplicationContext();
		mFileLen = new long[files.length];
		for (int n = 0; n < files.length; n++)
			mFileLen[n] = files[n].length();
		mCloudHelper = cloudHelper;
		mPath = destPath;
		mFiles = files;
		mHandler = handler;

		mDialog = new ProgressDialog(new ContextThemeWrapper(context,
				android.R.style.Theme_DeviceDefault));
		mDialog.setMax(100);
		mDialog.setMessage("");
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setProgress(0);
		// Neither the back key nor a touch outside can close the dialog, so it stays up until
		// onPostExecute dismisses it.
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setButton(mContext.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The abort call runs on its own thread rather than inside the click
						// handler.
						UploadAbortThread thread = new UploadAbortThread();
						thread.start();
					}
				});
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		
		String folderId = mCloudHelper.createFolder(mPath);
		// Folder creation counts as a success when the error code is 0, not by checking the
		// returned id.
		if (mCloudHelper.getLastErrorCode() == 0) {
			mCloudHelper.setUploadProgressListener(new CloudStorageProgressListener() {
				@Override
				public void onProgress(float percentage) {
					// Rounds to the nearest whole percent: 49.6 becomes 50 and 49.4 becomes 49.
					publishProgress((long) (percentage + 0.5));
				}
			});
			// The loop counter is a field, so it always holds the index of the file being sent.
			for (mUploadingFileNo = 0; mUploadingFileNo < mFiles.length; mUploadingFileNo++) {
				Message msg = new Message();
				String formatstring = mContext
						.getString(R.string.uploading_file);
				msg.what = ExportSMSActivity.HANDLER_UPLOAD_CLOUD_MESSAGE;
				msg.obj = String.format(formatstring,
						mFiles[mUploadingFileNo].getName());
				mHandler.sendMessage(msg);
				// Resets the bar to zero before each file, so the bar shows progress for one file,
				// not the whole batch.
				mDialog.setProgress(0);
				int ret = mCloudHelper.uploadFile(mFiles[mUploadingFileNo],
						mFiles[mUploadingFileNo].getName(), folderId);
				
				// Any nonzero return stops the remaining files, and files already uploaded stay in
				// the folder.
				if (ret != 0) {
					mErrorMsg = mCloudHelper.getLastError();
					return false;
				}
			}			
		} else {
			mErrorMsg = mCloudHelper.getLastError();
			return false;
		}
		return true;
	}

	public void setDialogMessage(String message) {
		mDialog.setMessage(message);
	}
	
	class UploadAbortThread extends Thread {
	
		public void run() {
	         mCloudHelper.uploadAbort();
	    }
	}	

	@Override
	protected void onProgressUpdate(Long... progress) {
		// The value falls in 0 to 100, which matches setMax(100).
		int percent = progress[0].intValue();
		mDialog.setProgress(percent);
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		mDialog.dismiss();
		if (result) {
			Message msg = new Message();
			msg.what = ExportSMSActivity.HANDLER_UPLOAD_CLOUD_SUCCESS;
			mHandler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = ExportSMSActivity.HANDLER_UPLOAD_CLOUD_FAIL;
			mHandler.sendMessage(msg);
		}
	}
}
