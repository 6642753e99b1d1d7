/*
 * Runs one scheduled SMS backup for each start and then books the next one. onStartCommand loads
 * the task row named by the "taskid" extra, marks it as backing up, sets an AlarmManager alarm for
 * a new ready task, and starts ExportSMSTask. The export result comes back to mHandler. On
 * success, mHandler starts SaveThread, which copies the files to a device folder, uploads them to
 * Dropbox and Google Drive as the settings choose, and then posts HANDLER_SAVE_END so that
 * backupEnd writes the final status, error text and collected log. The per-run fields are written
 * on the main thread and in SaveThread, mRunning queues overlapping starts, and a wake lock is
 * taken on every start.
 */
package com.quasavo.backupsms;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BackupScheduleService extends Service {
	public static final int HANDLER_SAVE_END = 101;
	public static final String TAG = "BackupScheduleService";
	
    /**
     * Parallel arrays with one entry per exported file, filled by mHandler from the paths
     * ExportSMSTask reports; SaveThread reads mExportFilePath from them.
     */
    long []mExportFileLength;
    String []mExportFilePath;
    String [] mExportFileName;
    private String mErrorMessage;
    /**
     * Task row of the current run, loaded in onStartCommand and loaded again in backupEnd;
     * SaveThread's SD error path writes its error text through this object.
     */
    private ScheduleObject mTask;
    /**
     * Id from the "taskid" extra, or -1 when the extra is absent; SaveThread and backupEnd reload
     * the row by this id.
     */
    private long mTaskId;
    /**
     * Set by SaveThread from the scheduled-backup prefix setting; it names the saved files and
     * also selects which existing files count as old backups.
     */
    private String mFileNamePrefix;
    /**
     * Lines added by addLog; null until the first addLog and reset to null at each start, so each
     * run's description holds only its own lines.
     */
    private ArrayList<String> mLogs;
    /**
     * Set in onStartCommand; uploadToCloud uses it for the Wi-Fi error text.
     */
    private Context mContext;
    // A run keeps its state in the fields above, so one runs at a time: a start that comes while
    // a run is on waits here until backupEnd.
    private boolean mRunning = false;
    /**
     * Intents of starts that arrived during a run, in arrival order; backupEnd resends only the
     * oldest one.
     */
    private ArrayList<Intent> mWaitingStarts = new ArrayList<Intent>();

    /**
     * Receives results from ExportSMSTask and from SaveThread. HANDLER_EXPORT_SUCCESS carries the
     * exported file paths, HANDLER_EXPORT_FAIL carries an error text, and HANDLER_SAVE_END marks
     * the end of saving.
     */
    final Handler mHandler = new Handler() {  
          
        public void handleMessage(Message msg) {  
        	switch (msg.what) {
        	case ExportSMSActivity.HANDLER_EXPORT_SUCCESS:
            	// The array is copied into the three fields before SaveThread starts, so the
            	// thread reads a fixed list of paths.
            	String[] filePaths = (String[])msg.obj;
        	
                mExportFilePath = new String[filePaths.length];
                mExportFileName = new String[filePaths.length];
                mExportFileLength = new long[filePaths.length];
            	
                for (int n = 0; n < filePaths.length; n++) {
                	mExportFilePath[n] = filePaths[n];
                	File file = new File(mExportFilePath[n]);
                	mExportFileName[n] = file.getName();
                	// File.length gives 0 for a file that does not exist.
                	mExportFileLength[n] = file.length();
                } // for
            	mErrorMessage = null;
            	// Saving runs on its own thread because uploads block, and retries sleep for
            	// minutes.
            	SaveThread thread = new SaveThread();
            	thread.start();

            	break;
        	case ExportSMSActivity.HANDLER_EXPORT_FAIL:
            	// The failure path skips saving; backupEnd stores this text, so no success
            	// notification is shown.
            	mErrorMessage = (String)msg.obj;
            	backupEnd();
        		break;
        	case HANDLER_SAVE_END:
            	backupEnd();
            	break;
        	} // switch
        }     
    };  
    
	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
	
	@SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void toastOnStatusBar(String title, String message) {
        // The fixed id means each new notification replaces the previous one from this service.
        int NOTIFICATION_ID = 1;
        
        Context context = getApplicationContext();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(Intent.ACTION_MAIN, null);  
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
        String packageName = context.getPackageName();  
        // The package's launcher activity is looked up at run time so that tapping the
        // notification opens it, with "tabname" set to "schedule".
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);  
        String className = launchIntent.getComponent().getClassName();  
        Log.d(TAG, "packagename=" + packageName);  
        Log.d(TAG, "classname=" + className);  
        ComponentName cn = new ComponentName(packageName, className);  
        notificationIntent.setComponent(cn);  
        
        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the activity, and NEW_TASK is
        // required because a service, not an activity, starts it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.putExtra("tabname", "schedule");
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0, so the new
        // extras take effect.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);  
        
    	// Notification.Builder.build exists only from API 16, so devices at API 15 or lower build
    	// through the support library's getNotification instead.
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
          Notification.Builder mBuilder = new Notification.Builder(context);
          mBuilder.setAutoCancel(false)
            .setContentIntent(pendingIntent)
            .setContentText(message)
            .setContentTitle(title)
            .setOngoing(false)
            .setSmallIcon(MyApp.appIcon)
            .setWhen(System.currentTimeMillis());
          Notification notification = mBuilder.build();
          // Setting this flag on the built notification overrides setAutoCancel(false), so a tap
          // dismisses it.
          notification.flags |= Notification.FLAG_AUTO_CANCEL;
          mNotificationManager.notify(NOTIFICATION_ID, notification);    		
    	}
        else {
    		Log.d(TAG, "API 15 and earlier");
    		
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
            mBuilder.setAutoCancel(false)
              .setContentIntent(pendingIntent)
              .setContentText(message)
              .setContentTitle(title)
              .setOngoing(false)
              .setSmallIcon(MyApp.appIcon)
              .setWhen(System.currentTimeMillis());
            Notification notification = mBuilder.getNotification();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(NOTIFICATION_ID, notification);

        }
    }

	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        
        // The lock is taken before the running check, so even a queued start holds one until a
        // later release.
        WakeLocker.acquire(this);
        
        // START_REDELIVER_INTENT asks the system to hand the last intent back if the process is
        // killed, and the status check below makes a repeat delivery harmless.
        if (mRunning) {
        	mWaitingStarts.add(intent);
        	return START_REDELIVER_INTENT;
        }

        Log.e(TAG, "start onStart~~~");
        mTaskId = intent.getLongExtra("taskid", -1);

        Log.e(TAG, "taskid=" + mTaskId);
        
        AppDBHelper dbHelper = AppDBHelper.Shared(this);

        mTask =dbHelper.fetchTask(mTaskId);
        // Only a task still ready runs. StatusBackuping is set on start and StatusDone in backupEnd,
        // so a redelivered intent for a task that has already started returns at this point,
        // letting go of the wake lock and stopping the service unless a later start came.
        if (mTask == null || mTask.mStatus != ScheduleObject.StatusReady) {
        	WakeLocker.release();
        	stopSelf(startId);
        	return START_REDELIVER_INTENT;
        }

        mContext = this;
        // StatusBackuping is saved before anything else, so a later redelivery of the same intent
        // hits the check above.
        mTask.mStatus = ScheduleObject.StatusBackuping;
        dbHelper.updateTaskStatus(mTask);
        // The ordered broadcast lets listeners refresh their task status display.
        sendRefreshBoardcast();
        
        // The next alarm is booked before the export starts, so a failed export still leaves the
        // schedule running.
        startNextSchedule();

        // Per-run state is reset before mRunning is set, because the previous run may have left
        // error text and log lines behind.
        mErrorMessage = null;
        mLogs = null;
        mRunning = true;
        // backupSMSes only starts the export; the run finishes later in backupEnd, which mHandler
        // reaches.
        backupSMSes();

        return START_REDELIVER_INTENT;
    }
    
    @Override
    public void onDestroy() { 
    	Log.e(TAG, "start onDestroy~~~");
    	// Releasing here as well covers a service that is destroyed while a run still holds the
    	// lock.
    	WakeLocker.release();
    	super.onDestroy();
    }
    
    
    public void sendRefreshBoardcast() {
        String action = "SMS2ExcelSendTask_Status";
        Intent intent = new Intent();   
        intent.setAction(action);    

        // Sent with RESULT_OK as the initial code, with no permission and no final receiver, so
        // any receiver registered for the action gets it.
        sendOrderedBroadcast(intent, null, null, null, Activity.RESULT_OK, null, null);
    }
    
    /**
     * Reloads the task, because SaveThread may have written to it. It then stores the error text
     * and the collected log, marks the task done (status 2), and shows a notification only when
     * there is no error text. The wake lock is let go even when the task row is gone, and a start
     * that waited for this run goes on.
     */
    public void backupEnd() {
    	AppDBHelper dbHelper = AppDBHelper.Shared(this);
		
		if (mErrorMessage != null && mErrorMessage.length() > 0)
			Log.d(TAG, "backupSMS " + mErrorMessage);
		mTask = dbHelper.fetchTask(mTaskId);
		if (mTask != null) {
			mTask.mErrorMessage = mErrorMessage;
			// The task description receives every line addLog gathered during this run, joined by
			// logToString.
			mTask.mDescription = logToString();
			mTask.mStatus = ScheduleObject.StatusDone;
			dbHelper.updateTaskStatus(mTask);

			Log.d(TAG, "backup done.");
          
			sendRefreshBoardcast();          
			
			if (mErrorMessage == null || mErrorMessage.length() == 0) {
				toastOnStatusBar(getString(R.string.succeed_save_backups), getString(R.string.backup_success));
			}
		} // if
		WakeLocker.release();
		mRunning = false;
		// Only one waiting intent is resent, and it passes through onStartCommand again; the rest
		// stay queued until that run ends in turn.
		if (!mWaitingStarts.isEmpty())
			startService(mWaitingStarts.remove(0));
    }
    
    public void startNextSchedule() {
    	AppDBHelper dbHelper = AppDBHelper.Shared(this);
    	
    	// The next run is a new row with the same name and ready status; this run's row is left as
    	// it is.
    	ScheduleObject nextTask = new ScheduleObject();
    	nextTask.mTaskName = mTask.mTaskName;
    	nextTask.mStatus = ScheduleObject.StatusReady;
    	nextTask.mErrorMessage = null;
    	nextTask.mDescription = null;
    	nextTask.mModified = new Date();
    			
    	// The period is (interval + 1) units, where frequency 0 means days, 1 means weeks, 2 means
    	// hours and any other value means 10-minute steps. For example, frequency 1 with interval
    	// 1 gives 14 days, and frequency 3 with interval 2 gives 30 minutes.
    	int repeat_interval =  AppSharedPrefs.getBackupInterval(this);
		int repeat_frequency =  AppSharedPrefs.getBackupFrequency(this);
		
    	int days = 0;
    	int hours = 0;
    	int minutes = 0;
		if (repeat_frequency == 0) {
		  days =  repeat_interval + 1;
		}
		else if (repeat_frequency == 1) {
		  days = (repeat_interval + 1) * 7;
		}
		else if (repeat_frequency == 2) {
		  hours = repeat_interval + 1;
		}
		else {
		  minutes = (repeat_interval + 1) * 10;
		}
		
    	// Integer division keeps only the hundreds, so a stored 730 gives hour 7 and the minutes
    	// are dropped.
    	int startat = AppSharedPrefs.getBackupStartAt(this) / 100; 
		Calendar startDateTime = Calendar.getInstance();
	    // Only the hour of this fixed date is used later, through mStartTime.
	    startDateTime.set(1970, 1, 1, startat, 0, 0);
	    nextTask.mStartTime = startDateTime.getTime();
	    Date curDate = new Date();
	    Calendar nextStartCalendar = Calendar.getInstance();
	    // The current time is truncated to a whole hour of epoch time, so 10:47:12 becomes
	    // 10:00:00.
	    long milliseconds = nextStartCalendar.getTime().getTime() / (1000 * 60 * 60) * (1000 * 60 * 60);
	    nextStartCalendar.setTimeInMillis(milliseconds);
	    // The period is added at least once, and again until the result is no longer before now.
	    // With a 2-hour period at 10:47, 10:00 becomes 12:00; with a daily period, 10:00 becomes
	    // 10:00 the next day.
	    do {
		   nextStartCalendar.add(Calendar.HOUR, days * 24 + hours);
		   nextStartCalendar.add(Calendar.MINUTE, minutes);
	    } while(nextStartCalendar.getTime().getTime() < curDate.getTime());
	    
	    nextTask.mStartDate = nextStartCalendar.getTime();
	    // For hour and 10-minute periods the time of day comes from the computed point; for day
	    // and week periods it stays at the configured hour.
	    if (repeat_frequency == 2 || repeat_frequency == 3)
	  		 nextTask.mStartTime = nextStartCalendar.getTime();
	    // A negative id from createTask is taken as failure, and then no alarm is set.
	    nextTask.mTaskId = dbHelper.createTask(nextTask);
	
	    if(nextTask.mTaskId >= 0) {
	        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		    Intent i = new Intent(this, BackupScheduleService.class);
		    i.putExtra("taskid", nextTask.mTaskId);
		    Log.d(TAG, "Created backup schedule, taskid = " + nextTask.mTaskId);
		    // The task id serves as the request code, so each task gets its own PendingIntent and
		    // booking a new task does not replace an older task's alarm.
		    PendingIntent pi = PendingIntent.getService(this, (int)nextTask.mTaskId, i, 0);
		    // Schedule the alarm!
		    Calendar currentDateTime = Calendar.getInstance();
		    Calendar pickerDateTime = Calendar.getInstance();
		    // The alarm combines the date of mStartDate with the hour and minute of mStartTime.
		    // For a daily schedule at hour 7, that is 7:00 on the computed day.
		    pickerDateTime.set(nextTask.mStartDate.getYear() + 1900,
		    		nextTask.mStartDate.getMonth(), nextTask.mStartDate.getDate(),
		    		nextTask.mStartTime.getHours(), nextTask.mStartTime.getMinutes(), 0);
		    long deltaTime = pickerDateTime.getTimeInMillis() - currentDateTime.getTimeInMillis();
		    // A time already in the past is moved to one second from now, so the alarm still
		    // fires.
		    if (deltaTime < 1000)
		    	deltaTime = 1000;
		    currentDateTime.setTimeInMillis(currentDateTime.getTimeInMillis() + deltaTime);
		    Log.d(TAG, "Backup schedule will start at " + currentDateTime.getTime());
		    // RTC_WAKEUP wakes the device when the alarm goes off, and the service receives the
		    // alarm intent with the new task id.
		    am.set(AlarmManager.RTC_WAKEUP, currentDateTime.getTimeInMillis(), pi);
		    
		    sendRefreshBoardcast();      
	    } 	
    }
    
    public Boolean backupSMSes() {
    	int orderBy = AppSharedPrefs.getMessagesOrderby(this);
		 
		// The range covers every phone number, from epoch 0 to now, so the export holds all
		// messages.
		int phoneNumberRange = AppSharedPrefs.RANGE_ALL_PHONENUMBERS;
		Date toDate = new Date();
		Date fromDate = new Date(0);
	
		Log.d(TAG, "excute ExportSMSTask");
		// mHandler is passed in so that the result arrives as HANDLER_EXPORT_SUCCESS or
		// HANDLER_EXPORT_FAIL messages.
		ExportSMSTask task = new ExportSMSTask(this, phoneNumberRange, orderBy, fromDate, toDate, false, mHandler);
	    task.execute();   
	    
	    // The return value is always true and does not wait for the export.
	    return true;
    }

    public void addLog(String message) {
    	if (mLogs == null)
    		mLogs = new ArrayList<String>();
    	
    	Date nowDate = new Date();
        // SimpleDateFormat with no pattern uses the locale's default short date and time form.
        SimpleDateFormat sdf = new SimpleDateFormat();
        String stringDate = sdf.format(nowDate);
        mLogs.add(stringDate + " " + message);
        	
    }
        
    public String logToString() {
    	String message = "";
    	
    	if (mLogs == null)
    		return message;
    	
    	// Lines are joined with "\n" and no trailing newline, so ["a", "b"] gives "a\nb", and no
    	// lines give "".
    	for (String log : mLogs) {
    		if (message.length() > 0) {
    			message += "\n";
    			message += log;
    		} else {
    			message = log;
    		}
    	} //for
    	return message;
    }
    
    /**
     * As an inner class, it reads and writes the service's run fields directly.
     */
    class SaveThread extends Thread {
    	
        public SaveThread() {
        }
   
    	public void run() {
    		saveExportFile();
    	}
		
	    public void saveExportFile() {
			
	    	AppDBHelper dbHelper = AppDBHelper.Shared(BackupScheduleService.this);
	 		
	 		// If the task row no longer exists, nothing is saved; the end message is still posted.
	 		ScheduleObject task = dbHelper.fetchTask(mTaskId);
			if (task == null) {
				mHandler.sendEmptyMessage(HANDLER_SAVE_END);
				return;
			}

			// The prefix is read once here, so saveToSD and uploadToCloud name and match files
			// with the same value.
			mFileNamePrefix = AppSharedPrefs.getScheduledBackupPrefix(BackupScheduleService.this);
			 
			// The keep setting decides naming and cleanup. A value of 0 reuses one undated name so
			// each run overwrites the last, 1 keeps every dated copy, and a larger value keeps
			// dated copies newer than a cutoff.
			int keepupBackups = AppSharedPrefs.getBackupKeepOldBackups(BackupScheduleService.this);
			   
			Boolean savetoSD = AppSharedPrefs.getBackupSaveToSD(BackupScheduleService.this);
			int repeat_interval = AppSharedPrefs.getBackupInterval(BackupScheduleService.this);
			int repeat_frequency =	AppSharedPrefs.getBackupFrequency(BackupScheduleService.this);
			
			Calendar keepupFromCalendar = Calendar.getInstance();
			// The cutoff moves back only for day and week schedules; otherwise it stays at the
			// current time.
			if (keepupBackups != 0 && keepupBackups != 1 && 
					(repeat_frequency == 0 || repeat_frequency == 1)) {
				//delete old backups
				int days = 0;
				if (repeat_frequency == 0) { //day
					// For example, a daily schedule with interval 0 and a keep value of 3 gives 3
					// days, plus 1 makes 4, so the cutoff lies 96 hours back. A weekly schedule
					// with interval 1 and a keep value of 2 gives 28 + 1 = 29 days.
					days = keepupBackups * (repeat_interval + 1);
				}
				else { //week
					days = keepupBackups * (repeat_interval + 1) * 7;
				}
				days = days + 1;
				keepupFromCalendar.add(Calendar.HOUR, - 1 * days * 24);
			    
			    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	            // This suffix is only logged here; saveToSD and uploadToCloud derive it again from
	            // the same date.
	            String fileSuffix = dateFormat.format(keepupFromCalendar.getTime());
				
	            Log.d(TAG, "Have to delete old backups, suffix = " + fileSuffix);
			} // if
				
			// Starting from "" lets errors be appended; backupEnd treats an empty text as success.
			mErrorMessage = "";
			ArrayList<File> sourceFiles = new ArrayList<File>();
			for (String filePath : mExportFilePath)
			   sourceFiles.add(new File(filePath));
			
			// An SD failure is reported and recorded, but the cloud uploads still run.
			if (savetoSD) {
				String errorMsg = saveToSD(sourceFiles, keepupBackups, keepupFromCalendar.getTime());
				if (errorMsg != null) {
					toastOnStatusBar(getString(R.string.error_save_backups), errorMsg);
					addLog(errorMsg);
					
					if (mErrorMessage.length() > 0)
	        		    mErrorMessage += "\n";
	                mErrorMessage += errorMsg;
					mTask.mErrorMessage = mErrorMessage;
					AppDBHelper.Shared(BackupScheduleService.this).updateTaskStatus(mTask);
	
					sendRefreshBoardcast();
				}
			} // if
			
			Boolean isDropboxEnable = AppSharedPrefs.getBackupSaveToDropbox(BackupScheduleService.this);
				
			if (isDropboxEnable) {
				// Each cloud gets at most two tries: after a failure it waits five minutes and
				// tries once more. Only the last failure text is added to mErrorMessage.
				int retryTimes = 0;
				String errorMsg = null;
				do {
			    	// The row is reloaded on each try and its description refreshed with the log
			    	// so far. If the row is gone, the loop ends with the previous error text, if
			    	// any.
			    	task = dbHelper.fetchTask(mTaskId);
					if (task != null) {
					   task.mDescription = logToString();
					   dbHelper.updateTaskStatus(task);
	
					   Log.d(TAG, "upload to Dropbox ");
						
					   String dropboxDefaultFolder = AppSharedPrefs.getDropboxDefaultFolder(BackupScheduleService.this);
					   errorMsg = uploadToCloud(CloudStorageHelper.CLOUD_DROPBOX, sourceFiles, dropboxDefaultFolder, keepupBackups, keepupFromCalendar.getTime());
					   if (errorMsg != null) {
						   toastOnStatusBar(getString(R.string.error_save_backups), errorMsg);
						   addLog(errorMsg);
						   Log.d(TAG, "upload to Dropbox fails. " + errorMsg);
							
			               retryTimes++;
			               if (retryTimes < 2) {
		                       doSomeWork(300000); //5 minutes
		                       continue;
			               }
					   }
					}
					
					if (errorMsg != null) {
	        		    if (mErrorMessage.length() > 0)
	        		        mErrorMessage += "\n";
	                    mErrorMessage += errorMsg;
					}
					
					break;
				} while(true);
			}

			// Google Drive follows the same two-try pattern and runs whatever the Dropbox result
			// was.
			Boolean isGoogleDriveEnable = AppSharedPrefs.getBackupSaveToGoogleDrive(BackupScheduleService.this);
			
			if (isGoogleDriveEnable) {
			    int retryTimes = 0;
				String errorMsg = null;
			    do {
			    	task = dbHelper.fetchTask(mTaskId);
					if (task != null) {
					   task.mDescription = logToString();
					   dbHelper.updateTaskStatus(task);
	
					   Log.d(TAG, "upload to Google Drive");
						
					   String googleDrivePath = AppSharedPrefs.getGoogleDriveDefaultFolder(BackupScheduleService.this);
					   errorMsg = uploadToCloud(CloudStorageHelper.CLOUD_GOOGLEDRIVE, sourceFiles, googleDrivePath, keepupBackups, keepupFromCalendar.getTime());
					   if (errorMsg != null) {
						   toastOnStatusBar(getString(R.string.error_save_backups), errorMsg);
						   addLog(errorMsg);
						   Log.d(TAG, "upload to Google Drive fails. " + errorMsg);
						   
			               retryTimes++;
			               if (retryTimes < 2) {
		                       doSomeWork(300000); //5 minutes
		                       continue;
			               }
					   }
					}
					
					if (errorMsg != null) {
	        		    if (mErrorMessage.length() > 0)
	        		        mErrorMessage += "\n";
	                    mErrorMessage += errorMsg;
					}

	                break;
			    } while(true);
			}

			
			// The end is posted through mHandler, which was created on the service's main thread,
			// so backupEnd runs there and not on this thread.
			Message msg = new Message();  
			msg.what = BackupScheduleService.HANDLER_SAVE_END;
    		mHandler.sendMessage(msg);
	    }
		
	    /**
	     * Blocks only this thread; an interrupt ends the wait early, and the return value is
	     * always 0.
	     */
	    private int doSomeWork(int milliseconds){
	    	try {
			  Thread.sleep(milliseconds);
	    	} catch (InterruptedException e) {
			  e.printStackTrace();
	    	}
	    	return 0;
	    }


	    private String saveToSD(ArrayList<File> sourceFiles, int keepupBackups, Date keepupFromDate) {
			
	        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            // Names carry the date as eight year-month-day digits, so comparing strings against
            // this suffix orders by date.
            String fileSuffix = dateFormat.format(keepupFromDate);
            
			int fileNum = sourceFiles.size();
						 
			String defaultFolder = AppSharedPrefs.getDefaultExportFolder(BackupScheduleService.this); 
			 
			File folderFile = new File(defaultFolder);
			// When the configured folder is not a directory, the external storage root is used
			// instead.
			if (!folderFile.isDirectory()) {
			    folderFile = new File(CommonUtil.getExternalStoragePath());
			}
	
			// The listing is null when the folder cannot be read, as when storage is unavailable.
			File[] oldFiles = folderFile.listFiles();
			if (keepupBackups != 0 && keepupBackups != 1 && oldFiles != null) { //delete backups older than the keep-up date
				for (File afile : oldFiles) {
					String fileName = afile.getName();
					// Hidden entries, entries starting with "LOST" and directories are never
					// treated as backups.
					if (fileName.startsWith(".") || fileName.startsWith("LOST") || afile.isDirectory())
						continue;
					if (!fileName.startsWith(mFileNamePrefix))
	    	    		continue;
	    	    	if (!fileName.endsWith(".xls") && !fileName.endsWith(".zip"))
	    	    		continue;
	    	    	// A candidate name must be at least the prefix plus 8 date digits plus a
	    	    	// 4-character extension.
	    	    	if (fileName.length() < mFileNamePrefix.length() + 8 + 4)
	    	    		continue;
	                
	    	    	// This takes the 8 characters just before the extension; for a name such as
	    	    	// prefix_DDDDDDDD.xls, that is DDDDDDDD.
	    	    	String fileDateMark = fileName.substring(fileName.length() - 8 - 4, fileName.length() - 4);
	               	if (fileDateMark.compareTo(fileSuffix) < 0) {
	              		Log.d(TAG, "Delete old backup " + afile.getAbsolutePath());
	               		afile.delete();
	               	} //if
	            }
			} // if
							         

			String[] destFiles = new String[fileNum];
		    
			for (int fileNo = 0; fileNo < fileNum; fileNo++) {
				File sourceFile = sourceFiles.get(fileNo);
				String sourceFileName = sourceFile.getName();
	           	String finalFileName = mFileNamePrefix;
    	  	   	// Multi-file exports get a part mark such as "(2 of 3)" after the prefix.
    	  	   	if (fileNum != 1) {
    		    	finalFileName += String.format("(%d of %d)", fileNo + 1, fileNum);
    	  	   	}
    	  	   	// Today's date follows an underscore unless the keep value is 0, in which case
    	  	   	// every run writes the same name.
    	  	   	if (keepupBackups != 0) {
    	  	   		Date currentDate = new Date();
    		    	finalFileName += '_';
    		    	finalFileName += dateFormat.format(currentDate);
    	  	   	}
    	  	   	// The extension is the last four characters of the exported file's name, such as
    	  	   	// ".zip".
    	  	   	finalFileName += sourceFileName.substring(sourceFileName.length() - 4); //extendName
    	  	   	File destfile = new File(folderFile, finalFileName);
    	  	   	// Any existing file with this name is removed first, so the copy replaces it.
    	  	   	destfile.delete();
    	  	   	// The first failed copy returns an error text with its path, and the remaining
    	  	   	// files are not copied.
    	  	   	if (!CommonUtil.copyFile(sourceFile.getAbsolutePath(), destfile.getAbsolutePath()))
    	  	   		return String.format(getString(R.string.fail_save_backup), destfile.getAbsolutePath());
    	  	   	destFiles[fileNo] = destfile.getAbsolutePath();
    	  	   
    			addLog(String.format("Save backup to %s on your device.", destfile.getAbsolutePath()));
    			Log.d(TAG, "Save backup to SD " + destfile.getAbsolutePath());
            }

			// null tells the caller that every file was copied.
			return null;
	    }
	    
	    private String uploadToCloud(int cloudType, ArrayList<File> sourceFiles, String defaultFolder, int keepupBackups, Date keepupFromDate) {
	        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
	        String fileSuffix = dateFormat.format(keepupFromDate);
	        int fileNum = sourceFiles.size();
	        
	        Boolean uploadOnWiFi = AppSharedPrefs.getBackupUploadOnWiFi(BackupScheduleService.this);
	        if (uploadOnWiFi) {
	           String wifiSSID1 = AppSharedPrefs.getConnectToWiFiSSID1(BackupScheduleService.this);
	           String wifiSSID2 = AppSharedPrefs.getConnectToWiFiSSID2(BackupScheduleService.this);
	           int retryTimes = 0;
	           Boolean connected = false;
	           // If Wi-Fi is not connected, the loop waits one minute and checks once more. If
	           // Wi-Fi is connected but its name matches neither setting, the loop ends at once
	           // without a connection. When both name settings are empty, any Wi-Fi connection
	           // counts.
	           do {
                   ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	               NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    
	               if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI && mWifi.isConnected()) {
		               String ssid = null;
		               WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		               WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		               if (connectionInfo != null) {
		            	  // Android reports the name in double quotes ("HomeNet"); the settings hold it bare.
		            	  ssid = connectionInfo.getSSID().replace("\"", "");
                       }
		               if (wifiSSID1.length() == 0 && wifiSSID2.length() == 0) {
		            	   connected = true;
		            	   Log.d(TAG, "WiFi connected");
		    		   }
		               else if (ssid != null && ssid.length() > 0) {
		            	   Log.d(TAG, "WiFi ssid " + ssid);
			    		   if (ssid.compareTo(wifiSSID1) == 0 || ssid.compareTo(wifiSSID2) == 0) {
			        	     connected = true;
			        	     Log.d(TAG, "WiFi connected to " + ssid);
			        	     break;
			    		   }
		               } //else if
	               }
                   else {
		             retryTimes++;
		             if (retryTimes < 2) {
		               Log.d(TAG, "WiFi disconnected, retry " + retryTimes);
		               doSomeWork(60000); //1 minute
		               continue;
		             }
	               } //else
	               break;
	           } while (true);
		           
	           // Without a qualifying connection, nothing is uploaded and the caller receives this
	           // text.
	           if (!connected) {
	        	   return mContext.getString(R.string.backup_fail_wifi_disconnect);
	           }
	        }
			
	        CloudStorageHelper cloudHelper = CloudStorageHelper.getCloudStorageHelper(cloudType, BackupScheduleService.this);
		      
	        // Any nonzero result from initSession or link stops the upload and returns the
	        // helper's last error.
	        if (cloudHelper.initSession() != 0)
	        	return cloudHelper.mLastError;
	        
	        if (cloudHelper.link() != 0) {
	        	return cloudHelper.mLastError;
	        }
	        // Uploads go to the id returned here, while the listings below use the folder path.
	        String defaultFolderId = cloudHelper.createFolder(defaultFolder);
	           	           
	        // With a keep value of 0, a remote file is deleted only when its name equals an
	        // undated name this run is about to upload, such as prefix + "(1 of 2).zip".
	        if (keepupBackups == 0) { //replace old backups
            	ArrayList<CloudStorageFile> entries = cloudHelper.getFilesInFolder(defaultFolder);
                for (CloudStorageFile entry : entries) {
	                if (entry.isDir)
	            	  continue;
	        	         
	                String fileName = entry.fileName;
	        	    if (!fileName.startsWith(mFileNamePrefix))
	        	    	continue;
	        	    if (!fileName.endsWith(".xls") && !fileName.endsWith(".zip"))
	        	    	continue;
	        	    for (int fileNo = 0; fileNo < fileNum; fileNo++) {
	        	    	File sourceFile = sourceFiles.get(fileNo);
				        String sourceFileName = sourceFile.getName();
    	  		        String finalFileName = mFileNamePrefix;
	        	    	if (fileNum != 1) {
	        			    finalFileName += String.format("(%d of %d)", fileNo + 1, fileNum);
	        	    	} //if
	    			    finalFileName += sourceFileName.substring(sourceFileName.length() - 4); //extendName		
	                    
	    			    if (fileName.compareTo(finalFileName) == 0) {		      		              			
	    			        Log.d(TAG, "delete old file " + entry.fileName + " from " + cloudHelper.cloudName());
	    			        cloudHelper.deleteFile(entry.fileId);
	    			        addLog(String.format("Delete %s on %s.", entry.fileName, cloudHelper.cloudName()));
	    			    }	
	        	    } //for
	            } //for
	        } // if
	        else if (keepupBackups != 1) { //delete old backups
		        ArrayList<CloudStorageFile> entries = cloudHelper.getFilesInFolder(defaultFolder);
		        for (CloudStorageFile entry : entries) {
		            if (entry.isDir)
		        	    continue;
		                
		            String fileName = entry.fileName;
		        	if (!fileName.startsWith(mFileNamePrefix))
		        		continue;
		        	if (fileName.length() < mFileNamePrefix.length() + 8 + 4)
		        		continue;
		        	if (!fileName.endsWith(".xls") && !fileName.endsWith(".zip"))
		        	    continue;
		        	    
		        	String fileDateMark = fileName.substring(fileName.length() - 8 - 4, fileName.length() - 4);
		        	if (fileDateMark.compareTo(fileSuffix) < 0) {
		        		Log.d(TAG, "delete old file " + entry.fileName + " from " + cloudHelper.cloudName());
		        		cloudHelper.deleteFile(entry.fileId);
		        		addLog(String.format("Delete %s on %s.", entry.fileName, cloudHelper.cloudName()));
		        	} // if
		        } //for
	        } // else if
	        
	        // Names are built as in saveToSD, so local and remote copies share a name.
	        for (int fileNo = 0; fileNo < fileNum; fileNo++) {
		        File sourceFile = sourceFiles.get(fileNo);
		        String sourceFileName = sourceFile.getName();
   	  	        String finalFileName = mFileNamePrefix;
   	  	        if (fileNum != 1) {
   	  	    	   finalFileName += String.format("(%d of %d)", fileNo + 1, fileNum);
   	  	        }
      	  	    if (keepupBackups != 0) { //Save as separate files
    	  	   	   Date currentDate = new Date();
    		       finalFileName += '_';
    		       finalFileName += dateFormat.format(currentDate);
    	  	    }
      	  	    finalFileName += sourceFileName.substring(sourceFileName.length() - 4); //extendName
		        
		        // The first failed upload returns at once, and the caller's retry starts again
		        // from the first file.
		        int errorNo = cloudHelper.uploadFile(sourceFile, finalFileName, defaultFolderId); 
			    if (errorNo != 0) {
	
		        	return cloudHelper.getLastError();
		        }
		        Log.d(TAG, "Upload backup to " + cloudHelper.cloudName() + " " + defaultFolder + " " + finalFileName);

		        addLog(String.format("Upload backup to %s on %s.", cloudHelper.realFolderPath(defaultFolder) + finalFileName, cloudHelper.cloudName()));	        
	        } // for
	        // null tells the caller that every file was uploaded.
	        return null;
        }  // uploadToCloud
	    
   } // saveThread

}
