/*
 * Receives a broadcast and, if backup scheduling is switched on in AppSharedPrefs, sets one
 * wake-up alarm that starts BackupScheduleService for a single task. The trigger time is built
 * from that task's start date and start time, and the task id travels as the "taskid" extra.
 */
package com.quasavo.backupsms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

public class ServiceStarter extends BroadcastReceiver  { 
    @Override 
    public void onReceive(Context context, Intent intent) { 
    	boolean isScheduled = AppSharedPrefs.getBackupScheduleActivated(context);
    	if (isScheduled == false) return;

        AppDBHelper dbHelper = AppDBHelper.Shared(context);
        List<ScheduleObject> alist = dbHelper.fetchAllTasks();
        int n;
        
        // Stops at the first ready task; otherwise keeps the last task in the list
        ScheduleObject earliestTask = null;
        for (n = 0; alist != null && n < alist.size(); n++) {
        	earliestTask = alist.get(n);
        	if (earliestTask.mStatus == ScheduleObject.StatusReady) {
        		break;
        	}
        }
        
        if (earliestTask != null) {
	        long millisUntilNextRun = 0;
	        
	        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        Intent alarmIntent = new Intent(context, BackupScheduleService.class);
	        alarmIntent.putExtra("taskid", earliestTask.mTaskId);
        	Log.d("DEBUG", "Found backup schedule, taskid = " + earliestTask.mTaskId);
	        // Using the task id as request code keeps pending intents for different tasks apart;
	        // the int cast keeps only the low 32 bits.
	        PendingIntent sender = PendingIntent.getService(context, (int)earliestTask.mTaskId, alarmIntent, 0);
	        
	        Calendar thisTimeToday = Calendar.getInstance();
	        Calendar futureTime = Calendar.getInstance();
	        // Year, month and day come from mStartDate and hours and minutes from mStartTime, with
	        // seconds zero; the Date getters count years from 1900, hence the addition. Both
	        // fields must be non-null here.
	        futureTime.set(earliestTask.mStartDate.getYear() + 1900, earliestTask.mStartDate.getMonth(), earliestTask.mStartDate.getDate(), earliestTask.mStartTime.getHours(), earliestTask.mStartTime.getMinutes(), 0);
	        millisUntilNextRun = futureTime.getTimeInMillis() - thisTimeToday.getTimeInMillis();

            // A start time already past, or under a second away, fires one second from now: a task
            // due 5 minutes ago gives -300000 ms, raised to 1000.
            if(millisUntilNextRun < 1000) {
                millisUntilNextRun = 1000;
            }

            thisTimeToday.setTimeInMillis(thisTimeToday.getTimeInMillis() + millisUntilNextRun);
        	Log.d("DEBUG", "Backup schedule will start at " + thisTimeToday.getTime());
            alarmManager.set(AlarmManager.RTC_WAKEUP,
            		thisTimeToday.getTimeInMillis(), 
                    sender); 
        }
    }
}
