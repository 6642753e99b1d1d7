/*
 * Runs a cloud download off the main thread behind a progress dialog that shows whole percents and
 * cannot be cancelled. The constructor builds and shows the dialog, so it has to run on the main
 * thread. doInBackground then points the helper's download progress listener at publishProgress
 * and starts the download. onProgressUpdate moves the bar, and onPostExecute dismisses the dialog
 * before posting the outcome.
 */
package com.quasavo.backupsms;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;

import java.io.File;

/**
 * Downloads a cloud file into a local folder under its own name. The result comes back to the
 * handler as HANDLER_DOWNLOAD_CLOUD_SUCCESS with the local path in obj, or
 * HANDLER_DOWNLOAD_CLOUD_FAIL with the error text in obj.
 */
public class DownloadFileFromCloud extends AsyncTask<Void, Long, Boolean> {
	private final ProgressDialog mDialog;
	private String mErrorMsg;
	private Context mContext;
	private CloudStorageHelper mCloudHelper;
	private CloudStorageFile mFile;
	private String mDestPath;
	private Handler mHandler;

	public DownloadFileFromCloud(Context context, CloudStorageHelper cloudHelper,
			CloudStorageFile file, String destFolder, Handler handler) {
		// mContext is used only to read strings; the dialog takes the caller's context, wrapped in
		// the device default theme.
		mContext = context.getApplicationContext();
		mCloudHelper = cloudHelper;
		mFile = file;
		// For example, destFolder "/sdcard/Backup" and fileName "sms.xls" give
		// "/sdcard/Backup/sms.xls".
		mDestPath = new File(destFolder, file.fileName).getAbsolutePath();
		mHandler = handler;

		mDialog = new ProgressDialog(new ContextThemeWrapper(context,
				android.R.style.Theme_DeviceDefault));
		mDialog.setMax(100);
		mDialog.setTitle(file.fileName);
		mDialog.setMessage(mContext.getString(R.string.wait_for));
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setProgress(0);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		mCloudHelper.setDownloadProgressListener(new CloudStorageProgressListener() {
			@Override
			public void onProgress(float percentage) {
				// Adding 0.5 before the cast rounds to the nearest percent, so 42.6 is shown as
				// 43.
				publishProgress((long) (percentage + 0.5));
			}
		});
		// A non-zero return is a failure, and the helper's last error text becomes the FAIL
		// message.
		int ret = mCloudHelper.downloadFile(mFile, mDestPath);
		if (ret != 0) {
			mErrorMsg = mCloudHelper.getLastError();
			return false;
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		int percent = progress[0].intValue();
		mDialog.setProgress(percent);
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		mDialog.dismiss();
		if (result) {
			Message msg = new Message();
			msg.what = ImportSMSActivity.HANDLER_DOWNLOAD_CLOUD_SUCCESS;
			msg.obj = mDestPath;
			mHandler.sendMessage(msg);
		} else {
			Message msg = new Message();
			msg.what = ImportSMSActivity.HANDLER_DOWNLOAD_CLOUD_FAIL;
			msg.obj = mErrorMsg;
			mHandler.sendMessage(msg);
		}
	}
}
