/*
 * Runs an SMS import as a background task in three phases. It fills the shared SMS helper's phone
 * number list, optionally reads the existing messages when duplicate checking is on, then saves
 * each message of each thread in AppSharedPrefs.mThreads and tallies each outcome in static
 * counters. The volatile stop flag links cancelTask, called from the handler's side, with the
 * loops in doInBackground and readContactsPhonenumbers, which test it before each step. One
 * progress dialog serves every phase, and each phase resets its maximum and progress.
 */
package com.quasavo.backupsms;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.quasavo.excelcontacts.XlsFuncJNI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Imports the SMS threads held in AppSharedPrefs.mThreads on a background thread and shows
 * progress in a dialog. It reports to the handler with message codes: HANDLER_IMPORT_CANCEL when
 * Cancel is pressed, HANDLER_IMPORT_END when finished or cancelled, and HANDLER_IMPORT_MESSAGE
 * with a new status text.
 */
public class ImportSMSTask extends AsyncTask
{
	private Context mContext;
	private Handler mHandler;
	/**
	 * Progress maximum for the save phase. rowNo advances once per message visited, including
	 * skipped and duplicate ones.
	 */
	private int mSmsesCount;
	/**
	 * One of the AppSharedPrefs RANGE_ values. Only the contacts and customized ranges put numbers
	 * into the helper's list.
	 */
	private int mPhoneNumbersRange;
	private Boolean mCheckDuplicates;
	private final ProgressDialog mDialog;
	/**
	 * Volatile because cancelTask writes it on the caller's thread while doInBackground reads it
	 * on the worker thread. This class sets it to false only in the constructor.
	 */
	private volatile Boolean mStopProcess;
	private XlsFuncJNI xlsFunc;
	
	public ImportSMSTask(Context context, int smsesCount, int phoneNumbersRange, Boolean checkDuplicates, Handler handler)
	{		
		// The dialog below is built on the passed context rather than on this application context.
		mContext = context.getApplicationContext();
		mHandler = handler;
		
		mSmsesCount = smsesCount;
		mPhoneNumbersRange = phoneNumbersRange;
		mCheckDuplicates = checkDuplicates;		
		mStopProcess = false;
		
		// Not cancelable and not closed by outside touches, so the Cancel button is the user's
		// only way out.
		mDialog = new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault));
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setMessage(mContext.getString(R.string.reading_sms));
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Cancel stops nothing by itself. It only sends HANDLER_IMPORT_CANCEL, and the handler decides
		// whether to call cancelTask or continueTask.
		mDialog.setButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { 
	            Message msg = new Message();
		        msg.what = ImportSMSActivity.HANDLER_IMPORT_CANCEL;
		        mHandler.sendMessage(msg); 
            } 
        });
		mDialog.show();
		
		// The native library is loaded before the JNI wrapper is created, so the wrapper's native
		// methods are bound when it is used.
		System.loadLibrary("javaXlsFunc");
		//establish connection between java & jni
		xlsFunc = new XlsFuncJNI();
	}

	protected Object doInBackground(Object... obj) 
	{
		AppDBHelper appDBHelper = AppDBHelper.Shared(mContext);
		final SMSDBHelper smsDBHelper = SMSDBHelper.Shared(mContext);
		// The map and the number list are cleared on every run. Any range other than contacts or
		// customized leaves the list empty.
		smsDBHelper.clearPhoneNumberNameMap();
		smsDBHelper.clearPhoneNumberList();
		
		if (mPhoneNumbersRange == AppSharedPrefs.RANGE_CONTACTS_PHONENUMBERS)
			readContactsPhonenumbers();
		else if (mPhoneNumbersRange == AppSharedPrefs.RANGE_CUSTOMIZED_PHONENUMBERS)
		{
			String phonenumbersStr = AppSharedPrefs.getCustomizedPhoneNumbers(mContext);
			// Customized numbers are split on commas, and a single piece is split again on spaces.
			// Example: "123,456" gives two entries, and "123 456" gives one by comma, then two by
			// space. In "1 2,3" the comma split wins, so "1 2" stays one entry.
			String[] phonenumbers = phonenumbersStr.split("[,]");
			
			if (phonenumbers.length == 1)
				phonenumbers = phonenumbersStr.split("[ ]");
			
			for (int n = 0; n < phonenumbers.length; n++)
			{
				String phonenumber = phonenumbers[n].trim();
				// Blank pieces, such as the empty one between ",,", are dropped after trimming.
				if (phonenumber.length() > 0)
					smsDBHelper.addPhoneNumber(phonenumber);
			}
		}
		
		if (mCheckDuplicates)
		{
			Message msg = new Message();
			msg.what = ImportSMSActivity.HANDLER_IMPORT_MESSAGE;
			msg.obj = mContext.getString(R.string.reading_sms);
			mHandler.sendMessage(msg);
			
			// Lets the helper poll the stop flag while it reads, so a cancel can end the read
			// phase early.
			smsDBHelper.setIsCancelledCallable(new Callable<Boolean>() {

	            public Boolean call() {
	            	return getStopFlag();
	            }
	        });
			
			// The helper sets its progress field before calling this. A value of 0 starts a pass
			// and resets the dialog maximum to the helper's SMS count. Any other value is taken as
			// the current row.
			smsDBHelper.setProgressCallable(new Callable<Boolean>() {

	            public Boolean call() {
	            	long rowNo = smsDBHelper.progress;
	            	if (rowNo == 0)
	            	{
	            		mDialog.setMax((int) smsDBHelper.getSMSesCount());
	            		mDialog.setProgress(0);
	            	}
	            	else
	            		mDialog.setProgress((int) rowNo);
	            	
	            	return true;
	            }
	        });
			
			smsDBHelper.readAllSMSes();

			// A cancel during the read phase ends the task here, with nothing saved and saveSMSEnd
			// not called.
			if (mStopProcess)
			{
				mDialog.dismiss();
				return null;
			}
		}
		
		Message msg = new Message();
		msg.what = ImportSMSActivity.HANDLER_IMPORT_MESSAGE;
		msg.obj = mContext.getString(R.string.importing_sms);
		mHandler.sendMessage(msg);	
		
		mDialog.setMax(mSmsesCount);
		mDialog.setProgress(0);
		int rowNo = 0;
        
        // The static counters are zeroed before saving. Each message visited below increments
        // exactly one of the four, so their sum equals rowNo at the end.
        AppSharedPrefs.mImportSucceed = 0;
    	AppSharedPrefs.mImportFailed = 0;
    	AppSharedPrefs.mImportSkipped = 0;
    	AppSharedPrefs.mImportDuplicated = 0;	        
    	// Ids are collected only on API 22 and up, and only when more than one subscription is
    	// active. With one SIM or none, an empty list goes to saveSMS.
    	List<Integer> simSubscriptionIds = new ArrayList<Integer>();
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
    	{
    		List<SubscriptionInfo> subInfoList = SubscriptionManager.from(mContext).getActiveSubscriptionInfoList();
    		if (subInfoList != null && subInfoList.size() > 1)
    		{
    			for (int i = 0; i < subInfoList.size(); i++)
    			{
    				simSubscriptionIds.add(subInfoList.get(i).getSubscriptionId());
    			}
    		}
    	}
                
		// Both loops test the stop flag before each message, so a cancel takes effect after the
		// current one. A thread whose message list is null contributes nothing.
		for (int n = 0; mStopProcess == false && n < AppSharedPrefs.mThreads.size(); n++)
		{
			SMSConversationObject threadObj = AppSharedPrefs.mThreads.get(n);
			for (int m = 0; mStopProcess == false && threadObj.mSmses != null && m < threadObj.mSmses.size(); m++)
			{
				// The bar advances before the skip and duplicate checks, so it counts every
				// message visited, not only the saved ones.
				mDialog.setProgress(rowNo + 1);
		        rowNo++;
		        
				SMSObject smsObj = threadObj.mSmses.get(m);
				
				if (smsDBHelper.skipSMS(smsObj))
				{
					AppSharedPrefs.mImportSkipped++;
					continue;
				}
				
				if (mCheckDuplicates)
				{
					Boolean isDup = appDBHelper.isDuplicated(0L, smsObj);
					if (isDup)
					{
						AppSharedPrefs.mImportDuplicated++;
						continue;
					}
				}
		        
		        // Marks the object held in mThreads itself as read before it is saved.
		        smsObj.mIsRead = true;
		        if (smsDBHelper.saveSMS(smsObj, simSubscriptionIds))
		        	AppSharedPrefs.mImportSucceed++;
		        else
		        	AppSharedPrefs.mImportFailed++;
		        
			}
	        
		}
		
		// Runs whether or not the save loop was stopped.
		smsDBHelper.saveSMSEnd();

	    // On a stop no HANDLER_IMPORT_END is sent here, because cancelTask has already sent one.
	    if (mStopProcess)
	    	mDialog.dismiss();
	    else
	    {
	    	Log.d("DEBUG", "succeed=" + AppSharedPrefs.mImportSucceed + " failed=" + AppSharedPrefs.mImportFailed + " skipped=" + AppSharedPrefs.mImportSkipped
	        		+ " duplicated=" + AppSharedPrefs.mImportDuplicated);			        
	        Message msg1 = new Message();
	        msg1.what = ImportSMSActivity.HANDLER_IMPORT_END;
	        mHandler.sendMessage(msg1);
	        
	        mDialog.dismiss();
	    }		
		
		return null;
	}
	
	/**
	 * Sets the flag that every loop checks, then reports HANDLER_IMPORT_END. The handler receives the
	 * same code on normal completion.
	 */
	public void cancelTask()
	{
		mDialog.dismiss();
		mStopProcess = true;
		// The loops end through the flag set just above.
		this.cancel(true);
		
		Message msg = new Message();
		msg.what = ImportSMSActivity.HANDLER_IMPORT_END;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Shows the dialog again after the handler decides not to cancel, since a dialog button closes
	 * the dialog.
	 */
	public void continueTask()
	{
		mDialog.show();
	}
	
	public void setDialogMessage(String message)
	{
		mDialog.setMessage(message);
	}
	
	public Boolean getStopFlag()
	{
		return mStopProcess;
	}
	
	/**
	 * Adds the number from each row of the contacts phone table to the shared helper's list and
	 * advances the dialog by one per row. It stops early when the flag is set and returns 0 in
	 * every case.
	 */
	public int readContactsPhonenumbers()
	{
		Message msg = new Message();
		msg.what = ImportSMSActivity.HANDLER_IMPORT_MESSAGE;
		msg.obj = mContext.getString(R.string.reading_contacts);
		mHandler.sendMessage(msg);
		
		SMSDBHelper smsDBHelper = SMSDBHelper.Shared(mContext);	
		ContentResolver cr = mContext.getContentResolver();
		
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		Cursor cursor = cr.query(uri, null, null, null, null);
		
		if (cursor != null && cursor.moveToFirst()) 
		{
			mDialog.setMax(cursor.getCount());
			mDialog.setProgress(0);
			
			int row = 0;
			while (mStopProcess == false)
			{				
				String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				@SuppressWarnings("unused")
				String displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				smsDBHelper.addPhoneNumber(phoneNumber);
				row++;
				mDialog.setProgress(row);
				// moveToFirst has already placed the cursor on the first row, so each pass reads
				// the row first and then moves on.
				if (cursor.moveToNext() == false)
					break;			  
			}		
		}
		
		if (cursor!= null)
			cursor.close();	
		
		return 0;
	}
}
