/*
 * Deletes stored SMS messages in the range from 0 to beforeTime through SMSDBHelper on a
 * background thread, while a modal progress dialog shows how many rows are done. The constructor
 * shows the dialog at once. doInBackground counts the matching rows for the bar's maximum and
 * registers callables through which SMSDBHelper polls the stop flag and reports progress. It then
 * deletes the rows and posts the result to the caller's Handler.
 */
package com.quasavo.backupsms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;

import java.util.concurrent.Callable;

public class DeleteSMSTask extends AsyncTask{
	private final ProgressDialog mDialog;
	private Handler mHandler;
	private Context mContext;
	private long mBeforeTime;
	/**
	 * Volatile because cancelTask writes it on the calling thread while SMSDBHelper reads it from
	 * the background thread through getStopFlag.
	 */
	private volatile Boolean mStopProcess;
	private String mErrorMessage;

	public DeleteSMSTask(Context context, long beforeTime, Handler handler) {
		// Strings and the database use the application context, while the dialog is built on the
		// passed context wrapped in the device-default theme.
		mContext = context.getApplicationContext();
		mHandler = handler;
		mBeforeTime = beforeTime;
		mStopProcess = false;
		mErrorMessage = null;

	    //Prepare a loading ProgressDialog to communicate with the user
		mDialog = new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault));
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setMessage(mContext.getString(R.string.deleting_messages));
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Cancel only posts HANDLER_CANCEL. A button click also dismisses the dialog, so the handler
		// must call cancelTask to stop or continueTask to show it again.
		mDialog.setButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Message msg = new Message();
		    	msg.what = AppSharedPrefs.HANDLER_CANCEL;
		    	mHandler.sendMessage(msg);
			}
		});
		mDialog.show();
	}
	
	public void cancelTask() {
		mDialog.dismiss();
		// Setting the flag lets SMSDBHelper stop at its next check; cancel(true) also interrupts
		// the worker thread.
		mStopProcess = true;

		cancel(true);
	}
	
	public void continueTask() {
		mDialog.show();
	}
	
	public void setDialogMessage(String msg) {
		mDialog.setMessage(msg);
	}
	
	public Boolean getStopFlag() {
		return mStopProcess;
	}

	protected Object doInBackground(Object... arg0) {
		final SMSDBHelper smsDBHelper = SMSDBHelper.Shared(mContext);
		final long totalRows;

		smsDBHelper.clearPhoneNumberList();
		totalRows = smsDBHelper.getSMSesCount(0, mBeforeTime);
		smsDBHelper.setIsCancelledCallable(new Callable<Boolean>() {
			public Boolean call() {
				return getStopFlag();
			}
	     });
		smsDBHelper.setProgressCallable(new Callable<Boolean>() {
			public Boolean call() {
				long rowNo = smsDBHelper.progress;
				// A progress of 0 resets the bar to empty, with the counted total as its maximum.
				if(rowNo == 0) {
					mDialog.setMax((int)totalRows);
					mDialog.setProgress(0);
				} else {
					mDialog.setProgress((int)rowNo);
				}
				
				return true;
			}
	     });

		mDialog.setMax((int)totalRows);
		// The bar starts from the helper's current progress value before deletion begins.
		mDialog.setProgress((int)smsDBHelper.progress);
		// The number of deleted rows is sent in arg1 of HANDLER_DELETE_SMS_SUCCESS. The int casts
		// truncate counts above Integer.MAX_VALUE.
		long rowCount = smsDBHelper.deleteAllSMSes(0, mBeforeTime);
		
		// Posted once deleteAllSMSes returns; the dialog is dismissed afterwards from this thread.
		Message msg = new Message();
    	msg.what = AppSharedPrefs.HANDLER_DELETE_SMS_SUCCESS;
    	msg.arg1 = (int)rowCount;

		mHandler.sendMessage(msg);
		mDialog.dismiss();

		return null;
	}
}
