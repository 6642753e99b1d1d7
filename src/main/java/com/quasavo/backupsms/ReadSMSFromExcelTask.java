/*
 * The constructor shows a progress dialog and loads the native spreadsheet library. doInBackground
 * wraps all native reading between beginAccess and endAccess of an AccessSemaphore. Inside that,
 * readSmsesBegin opens the file and reads the header row, readNextSms is called until rows run out
 * or the stop flag is set, and readSmsesEnd closes the file. Cells are matched to SMSObject fields
 * by normalised header name, and messages are grouped into SMSConversationObject threads by
 * address key. readSmsesBegin must run first because it sets the row cursor mRowNo, the headers
 * and the thread collections that readNextSms uses.
 */
package com.quasavo.backupsms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.quasavo.excelcontacts.XlsFuncJNI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads SMS rows from an .xls file through the native library and groups them into conversations
 * by normalised address. Results go to the handler: HANDLER_READ_CANCEL for a user cancel,
 * HANDLER_READ_FAIL for an error with its text in obj, HANDLER_READ_SUCCESS when done with the
 * threads in obj and the SMS count in arg1.
 */
public class ReadSMSFromExcelTask extends AsyncTask<Object, Void, Object> {
	
	private static final String TAG = "ReadSMSFromExcelTask";
	
	/**
	 * mRowNum is the sheet's last row from getLastRow. mColNum is the header row's last column
	 * from getLastCol, and it bounds every row scan.
	 */
	private int mRowNum;
	private int mColNum;
	
	/**
	 * Row cursor shared by readSmsesBegin and readNextSms. It points at the next row to examine.
	 */
	private int mRowNo;
	private String mFileName;
	private String mFilePath;
	/**
	 * Set before each -1 return and sent as obj with HANDLER_READ_FAIL.
	 */
	private String mErrorMessage;
	private int mSmsesCount;
	
	/**
	 * Normalised header text for each column. Empty or non-text headers stay "", so no field
	 * matches that column.
	 */
	private String[] mColumnHeaders;
	
	private ArrayList<SMSConversationObject>mThreads;
	/**
	 * Maps an address key to its thread's index in mThreads, so later rows join an existing thread
	 * instead of creating a new one.
	 */
	private Map<String, Integer> mThreadIndexes;
	
	/**
	 * Puts threads with the larger mRecentTime first. Ties and null entries give 0.
	 */
	private final Comparator<Object> threadComparator = new Comparator<Object>() {
        @Override
        public final int compare(Object a, Object b) {
        	int result = 0;
        	
        	SMSConversationObject entry1 = (SMSConversationObject)a;
        	SMSConversationObject entry2 = (SMSConversationObject)b;
            try {
    	        if(entry1.mRecentTime > entry2.mRecentTime)
    	        	result = -1;
    	        else if(entry1.mRecentTime < entry2.mRecentTime)
    	        	result = 1;
            }
            catch(Exception e)
            {
                result = 0;            	
            }
            
            return result;
        }
    };
	
    private Context mContext;
    private Handler mHandler;
    private final ProgressDialog mDialog;
    
	/**
	 * Volatile so that when cancelTask sets it from another thread, the read loop in
	 * doInBackground sees the change.
	 */
	private volatile Boolean mStopProcess;
	
	private XlsFuncJNI xlsFunc;
		
	public ReadSMSFromExcelTask(Context context, String strFilePath, Handler theHandler) 
	{
		super();
		
	    // The application context is used for strings. The caller's context is used only to theme
	    // the progress dialog.
	    mContext = context.getApplicationContext();	    
		mHandler = theHandler;
		mFilePath = strFilePath;
		
		// Keeps the last path segment for error messages: "/sdcard/a/sms.xls" gives "sms.xls".
		String[] tmp = strFilePath.split("/");
		mFileName = tmp[tmp.length - 1];
		
		mStopProcess = false;
		mErrorMessage = null;
		mSmsesCount = 0;
		
		mDialog = new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault));
		// Back and outside touches cannot close the dialog. The Cancel button does not stop
		// reading itself; it only posts HANDLER_READ_CANCEL.
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setMessage(mContext.getString(R.string.reading_sms));    	
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

		mDialog.setButton(mContext.getString(R.string.cancel), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
				        Message msg = new Message();  
				        // user cancel
				        msg.what = ImportSMSActivity.HANDLER_READ_CANCEL;
				        mHandler.sendMessage(msg);    				
					}
				});
		
        mDialog.show(); 		
		
        // The native library is loaded before XlsFuncJNI is created so that its native methods can
        // be bound.
        System.loadLibrary("javaXlsFunc");

        xlsFunc = new XlsFuncJNI();
	}
	
	/**
	 * Dismisses the dialog and sets the stop flag, so the read loop exits before the next row,
	 * then cancels the AsyncTask.
	 */
	public void cancelTask()
	{
		mDialog.dismiss();
		
		mStopProcess = true;
		cancel(true);		
	}	
	
	/**
	 * Shows the progress dialog again, for example after something else hid it.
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

	@Override
	protected Object doInBackground(Object... params) {
		
        // Each return path below calls readSmsesEnd before endAccess, so the native file is closed
        // before access is released.
        AccessSemaphore accessSema = new AccessSemaphore();
        Log.d(TAG, "begin Access begin");
        accessSema.beginAccess();
        Log.d(TAG, "begin Access end");
		
		if(readSmsesBegin() != 0)
		{
			readSmsesEnd();
			
			Log.d(TAG, "end Access begin");
			accessSema.endAccess();
			Log.d(TAG, "end Access end");			
			
            Message msg = new Message();  
            // error
            msg.what = ImportSMSActivity.HANDLER_READ_FAIL;
            msg.obj = mErrorMessage;
            mHandler.sendMessage(msg);
			
			return null;
		}
		
		// The bar's maximum is the last row number. Progress is shown as the 1-based cursor row.
		mDialog.setMax(mRowNum);
		
		// Each readNextSms call either moves mRowNo past the row it used or to the end, so the
		// loop ends once the rows run out.
		while(mRowNo < mRowNum && !mStopProcess)
		{
			mDialog.setProgress(mRowNo + 1);
	
			if(readNextSms() < 0)
			{
				readSmsesEnd();
				
				Log.d(TAG, "end Access begin");
				accessSema.endAccess();
				Log.d(TAG, "end Access end");						
				
	            Message msg = new Message();  
	            // error
	            msg.what = ImportSMSActivity.HANDLER_READ_FAIL;
	            msg.obj = mErrorMessage;
	            mHandler.sendMessage(msg);
				
				return null;
			}
		}
		
		readSmsesEnd();
		
		Log.d(TAG, "end Access begin");
		accessSema.endAccess();
		Log.d(TAG, "end Access end");					
		
		// A stopped read sends no message from here and does not sort the threads.
		if(mStopProcess)
		{
			mDialog.dismiss();
			
			return null;
		}
		
		// Threads are sorted newest-first before being handed to the handler.
		Collections.sort(mThreads, threadComparator);
		
        Message msg = new Message();  
        msg.obj = mThreads;
        msg.arg1 = mSmsesCount;
        // read finished
        msg.what = ImportSMSActivity.HANDLER_READ_SUCCESS;        
        mHandler.sendMessage(msg);
		
		mDialog.dismiss();
		
		return null;
	}

	
	/**
	 * Returns the non-zero open result, or -1 if row 0 cannot be read. Leading rows whose first
	 * cell gives -1 are skipped: colNo becomes -1 and the loop's increment restarts it at 0 on the
	 * next row. The first row that passes becomes the header row.
	 */
	public int readSmsesBegin()
	{
		int result = -1;
		
		//read rows and cols number
		if((result = xlsFunc.readExcelFileBegin(mFilePath)) != 0)
		{
			String formatstring = mContext.getString(R.string.error_not_97_2003_excel);
			mErrorMessage = String.format(formatstring, mFileName);
			
			return result;
		}
		
		mRowNum = xlsFunc.getLastRow();
		mRowNo = 0;
		
		// The column count is read from row 0, even if header reading later moves past leading
		// rows.
		if(xlsFunc.readExcelFileARowColNum(mRowNo) != 1)
		{
			String formatstring = mContext.getString(R.string.error_not_97_2003_excel);
			mErrorMessage = String.format(formatstring, mFileName);
			
			return -1;
		}
		
		mColNum = xlsFunc.getLastCol();
						
		//get column names, i.e. column Header
		mColumnHeaders = new String[mColNum];
		
		//get column names
		for(int colNo = 0; colNo < mColNum; colNo++)
		{
			mColumnHeaders[colNo] = "";
			
			// Code -2 ends the header scan. Codes other than 0 and 1 leave the column's header as
			// "".
			int cellResult = xlsFunc.readExcelFileACell(mRowNo, colNo);
									
	    	//empty first cell: go to next row
	    	if(cellResult == -1 && colNo == 0)
	    	{
				mRowNo++;
				colNo = -1;
				continue;				
			}
	    	
	    	//reach eol
	    	if(cellResult == -2)
	    	{
	    		break;
	    	}
	    	
	    	if(cellResult != 1 && cellResult != 0)
	    	{
				continue;
	    	}
	    	
			//not empty cell
			String cellType = xlsFunc.getCellType();
    		String cellValue = xlsFunc.getCellValue();
    		
    		String cellName;			
    		
    		if(cellResult == 0) 
    		{
    			//empty cell    				
    			cellName = "";
    		}
    		else if(cellType.compareToIgnoreCase("text") == 0 || cellType.compareToIgnoreCase("unicode") == 0)
    		{
    			cellName = cellValue;
			} 
    		else 
    		{
    			// A header of another cell type, such as a number, stays "", so the column is
    			// ignored later.
    			continue;
			}	
    		
    		// Headers are normalised by trimming and removing spaces, underscores and hyphens: "
    		// Sms_Id " becomes "SmsId". They are matched case-insensitively later.
    		cellName = cellName.trim();
    		cellName = cellName.replaceAll("[ _]", "");    		
    		cellName = cellName.replaceAll("-", "");    		
    		
    		mColumnHeaders[colNo] = cellName;
		}
		
		mThreads = new ArrayList<SMSConversationObject>();
		mThreadIndexes = new HashMap<String, Integer>();
		mSmsesCount = 0;
		
		// Data rows start directly after the header row.
		mRowNo++;
		
		return 0;
	}
	
	

	/**
	 * Scans forward from mRowNo for the next row that has both an Address and a Body and files it
	 * into a thread. Returns 1 with mRowNo past that row, 0 when no rows remain, or -1 after
	 * setting mErrorMessage on a cell read error.
	 */
	public int readNextSms() 
	{
		SMSObject aSms = new SMSObject();
		aSms.mSimSlot = 0;
		
 		String cellType;
 		String cellValue;
		
		//read cell value
		for(; mRowNo < mRowNum; mRowNo++)
		{ 			
			// a skipped row's cells must not carry over into the next row
			aSms = new SMSObject();
			for(int colNo = 0; colNo < mColNum; colNo++)
			{
				// Code -1 on column 0 moves the scan to the next row within this loop. Code -2
				// ends the row, and 0 skips the cell.
				int result = xlsFunc.readExcelFileACell(mRowNo, colNo);
				
		    	//empty first cell: go to next row, unless that was the last row
		    	if(result == -1 && colNo == 0)
		    	{
					mRowNo++;
					colNo = -1;
					if(mRowNo >= mRowNum)
						break;
					continue;
				}
		    	
		    	//reach eol
		    	if(result == -2)
		    	{
					break;
		    	}		    	
		    				
		    	//empty cell
		    	if(result == 0)
		    	{
		    		continue;
				}
		    	else if(result != 1)
				{
					String formatstring = mContext.getString(R.string.error_get_cellvalue);
					// Any other non-1 code is an error. The message shows the cell name and the
					// code made positive, so -5 is shown as 5.
					mErrorMessage = String.format(formatstring, CommonUtil.cellName(mRowNo, colNo), result * (-1));
					
					return -1;
				}					
		    	
				//not empty cell
    			cellType = xlsFunc.getCellType();
        		cellValue = xlsFunc.getCellValue();
        		
        		String strCellValue;
        		
    	  		// Empty text and unicode values are skipped, integers are used as given, and other
    	  		// cell types are ignored.
    	  		if(cellType.compareToIgnoreCase("text") == 0) 
    	  		{ 
    	  			if(cellValue.length() == 0)
    	  			{
    		  			continue;
    	  			}
    	  			
    	  			strCellValue = cellValue;
    			} 
        		else if(cellType.compareToIgnoreCase("unicode") == 0) 
        		{
        			if(cellValue.length() == 0)
        			{
    		  			continue;
        			}

        			strCellValue = cellValue;
    			}
        		else if(cellType.compareToIgnoreCase("integer") == 0) 
        		{
        			strCellValue = cellValue;
    			}
        		else if(cellType.compareToIgnoreCase("decimal") == 0)
        		{
        			// Decimals are printed without a fraction using half-up rounding: "12.6" gives
        			// "13". If parsing fails the value stays "" and the cell is skipped below.
        			strCellValue = "";
        			
        			try {
        				Double val = Double.parseDouble(cellValue);
        				strCellValue = String.format("%.0f", val);
        			}
        			catch(Exception e)
        			{
        				
        			}       			
            	}
    	  		else
    	  		{
    	  			continue;
    	  		}
    	  		
    	  		strCellValue = strCellValue.trim();
    	  		if(strCellValue.length() == 0)
    	  		{
    	  			continue;
    	  		}
    	  		
    	  		// Columns whose header names no known field fall through every branch, so their
    	  		// values are dropped.
    	  		String field = mColumnHeaders[colNo];
    	  		
    	  		if(field.compareToIgnoreCase("Id") == 0) 
    	  		{
    	  			try {
    	  				// Id and Slot values that fail to parse fall back to 0.
    	  				aSms.mSmsId = Long.parseLong(strCellValue);
    	  			}
    	  			catch(Exception e)
    	  			{
    	  				aSms.mSmsId = 0;
    	  			}
    	  		}
    	  		else if(field.compareToIgnoreCase("Slot") == 0)
    	  		{
    	  			try {
    	  				aSms.mSimSlot = Integer.parseInt(strCellValue);
    	  			}
    	  			catch(Exception e)
    	  			{
    	  				aSms.mSimSlot = 0;
    	  			}    	  			
    	  		}
    	  		else if(field.compareToIgnoreCase("Address") == 0)
    	  		{
    	  			aSms.mAddress = strCellValue;
    	  		}
    	  		else if(field.compareToIgnoreCase("Name") == 0)
    	  		{
    	  			aSms.mName = strCellValue;
    	  		}
    	  		else if(field.compareToIgnoreCase("Type") == 0)
    	  		{
    	  			// Only "->" or "Sent" marks a sent message; any other value means inbox.
    	  			if(strCellValue.compareToIgnoreCase("->") == 0
    	  					|| strCellValue.compareToIgnoreCase("Sent") == 0)
    	  			{
    	  				aSms.mFolderType = SMSObject.SMS_FOLDER_SENT;
    	  			}
    	  			else
    	  			{
    	  				aSms.mFolderType = SMSObject.SMS_FOLDER_INBOX;        	  				
    	  			}
    	  		}
    	  		else if(field.compareToIgnoreCase("Date") == 0)
    	  		{
    	  	        // Tries a pattern that includes the weekday first, then one without it. If
    	  	        // both fail, mSmsTime is 0. SimpleDateFormat uses the default locale, so
    	  	        // weekday names must match that locale.
    	  	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd EEE HH:mm:ss");
    	  	        
    	  			try {
    	  				aSms.mSmsTime = sdf.parse(strCellValue).getTime();
    	  			}
    	  			catch(Exception e)
    	  			{
    	  				aSms.mSmsTime = 0;
    	  			}  

        	  		if(aSms.mSmsTime == 0)
        	  		{
        	  	        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        	  				
        	  	        try {    	  				
        	  	        	aSms.mSmsTime = sdf.parse(strCellValue).getTime();
        	  				}
        	  	        catch(Exception e)
        	  	        {
        	  	        	aSms.mSmsTime = 0;
        	  	        } 
        	  		}    	  				
    	  		}
    	  		else if(field.compareToIgnoreCase("Body") == 0)
    	  		{
        	  		aSms.mBody = strCellValue;
    	  		}
			}
			
			// A row without an address or body is skipped. The continue advances mRowNo to the
			// next row.
			if(aSms.mAddress == null || aSms.mAddress.length() == 0) continue;
			if(aSms.mBody == null || aSms.mBody.length() == 0) continue;
			
			// The key drops hyphens, brackets and spaces: "(555) 123-4567" becomes "5551234567".
			// The thread stores this key, not the raw address.
			String key = aSms.mAddress;
			key = key.replaceAll("[-]", "");
			key = key.replaceAll("[(]", "");
			key = key.replaceAll("[)]", "");
			key = key.replaceAll(" ", "");
			
			if(mThreadIndexes.containsKey(key))
			{
				int threadIndex = mThreadIndexes.get(key);
				SMSConversationObject aThread = mThreads.get(threadIndex);
				aThread.mSmses.add(aSms);
				
				// The thread's latest time and body change only for a strictly later time, so on a
				// tie the message read first is kept.
				if(aThread.mRecentTime < aSms.mSmsTime)
				{
					aThread.mRecentTime = aSms.mSmsTime;
					aThread.mRecentBody = aSms.mBody;
				}
			}
			else
			{
				SMSConversationObject aThread = new SMSConversationObject();
				// Thread ids are 1-based in order of first appearance, and sorting later does not
				// renumber them.
				aThread.mThreadId = mThreads.size() + 1;
				aThread.mThreadAddress = key;
				aThread.mSmses = new ArrayList<SMSObject>();
				
				aThread.mSmses.add(aSms);
				
				aThread.mRecentTime = aSms.mSmsTime;
				aThread.mRecentBody = aSms.mBody;
				
				mThreads.add(aThread);
				
				// Indexes refer to the unsorted mThreads, which is sorted only after reading ends.
				mThreadIndexes.put(key, mThreads.size() - 1);
			}
			
			// Counts only rows that became messages. The total is sent as arg1.
			mSmsesCount++;
	
			// At most one message is filed per call.
			break;
		}		
			
		// Returns 0 once every row is used. Otherwise mRowNo steps past the row just filed and the
		// call returns 1.
		if(mRowNo >= mRowNum) return 0;
		
		mRowNo++;
			
		return 1;
	}
	
	/**
	 * Closes the native read opened by readSmsesBegin and always returns 0.
	 */
	public int readSmsesEnd()
	{
		xlsFunc.readExcelFileEnd();
		
		return 0;
	}		

}
