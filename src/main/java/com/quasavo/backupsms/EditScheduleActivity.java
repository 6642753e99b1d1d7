package com.quasavo.backupsms;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Shows and saves the scheduled backup settings of AppSharedPrefs. Saving cancels the alarms of
 * the ready tasks; with the schedule on, it replaces them with one ready task at the next start
 * time and lets ServiceStarter set its alarm.
 */
public class EditScheduleActivity extends Activity {
	private CheckBox mScheduleActivated;
	private CheckBox mSaveToSD;
	private CheckBox mSaveToDropbox;
	private CheckBox mSaveToGoogleDrive;
	private CheckBox mUploadOnWiFi;
	private EditText mWiFiSSID1;
	private EditText mWiFiSSID2;
	private Spinner mStartAt;
	private Spinner mInterval;
	private Spinner mFrequency;
	private Spinner mKeepOldBackups;
	private EditText mBackupPrefix;

	/********************************************************************************************
	 * ACTIVITY EVENT HANDLER
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.schedule_edit_title);
		setContentView(R.layout.activity_editschedule);

		mScheduleActivated = (CheckBox)findViewById(R.id.scheduleActivated);
		mSaveToSD = (CheckBox)findViewById(R.id.saveToSD);
		mSaveToDropbox = (CheckBox)findViewById(R.id.saveToDropbox);
		mSaveToGoogleDrive = (CheckBox)findViewById(R.id.saveToGoogleDrive);
		mUploadOnWiFi = (CheckBox)findViewById(R.id.uploadOnWiFi);
		mWiFiSSID1 = (EditText)findViewById(R.id.wifiSSID1);
		mWiFiSSID2 = (EditText)findViewById(R.id.wifiSSID2);
		mStartAt = (Spinner)findViewById(R.id.startAt);
		mInterval = (Spinner)findViewById(R.id.interval);
		mFrequency = (Spinner)findViewById(R.id.frequency);
		mKeepOldBackups = (Spinner)findViewById(R.id.keepOldBackups);
		mBackupPrefix = (EditText)findViewById(R.id.backupPrefix);

		// Start at is stored as HHMM; the service uses only the hour, so whole hours are offered.
		List<String> hours = new ArrayList<String>();
		for (int n = 0; n < 24; n++)
			hours.add(String.format("%02d:00", n));
		mStartAt.setAdapter(spinnerAdapter(hours));

		// The stored interval counts from zero: position 0 shows "1", one period.
		List<String> intervals = new ArrayList<String>();
		for (int n = 1; n <= 30; n++)
			intervals.add(String.format("%d", n));
		mInterval.setAdapter(spinnerAdapter(intervals));

		// Keep old backups: 0 replaces, 1 keeps all, n keeps n periods.
		List<String> keeps = new ArrayList<String>();
		keeps.add(getString(R.string.schedule_edit_keep_replace));
		keeps.add(getString(R.string.schedule_edit_keep_all));
		for (int n = 2; n <= 10; n++)
			keeps.add(String.format(getString(R.string.schedule_edit_keep_n), n));
		mKeepOldBackups.setAdapter(spinnerAdapter(keeps));

		// Storages that are not offered elsewhere are not offered here either.
		if (CommonUtil.dontAllowDropbox)
			mSaveToDropbox.setVisibility(View.GONE);
		if (CommonUtil.dontAllowGoogleDrive)
			mSaveToGoogleDrive.setVisibility(View.GONE);

		mScheduleActivated.setChecked(AppSharedPrefs.getBackupScheduleActivated(this));
		mSaveToSD.setChecked(AppSharedPrefs.getBackupSaveToSD(this));
		mSaveToDropbox.setChecked(AppSharedPrefs.getBackupSaveToDropbox(this));
		mSaveToGoogleDrive.setChecked(AppSharedPrefs.getBackupSaveToGoogleDrive(this));
		mUploadOnWiFi.setChecked(AppSharedPrefs.getBackupUploadOnWiFi(this));
		mWiFiSSID1.setText(AppSharedPrefs.getConnectToWiFiSSID1(this));
		mWiFiSSID2.setText(AppSharedPrefs.getConnectToWiFiSSID2(this));
		mStartAt.setSelection(AppSharedPrefs.getBackupStartAt(this) / 100);
		mInterval.setSelection(AppSharedPrefs.getBackupInterval(this));
		mFrequency.setSelection(AppSharedPrefs.getBackupFrequency(this));
		mKeepOldBackups.setSelection(AppSharedPrefs.getBackupKeepOldBackups(this));
		mBackupPrefix.setText(AppSharedPrefs.getScheduledBackupPrefix(this));

		Button saveButton = (Button)findViewById(R.id.saveButton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				saveSchedule();
				finish();
			}
		});
	}

	private ArrayAdapter<String> spinnerAdapter(List<String> items) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		return adapter;
	}

	public void saveSchedule() {
		AppSharedPrefs.setBackupScheduleActivated(this, mScheduleActivated.isChecked());
		AppSharedPrefs.setBackupSaveToSD(this, mSaveToSD.isChecked());
		AppSharedPrefs.setBackupSaveToDropbox(this, mSaveToDropbox.isChecked());
		AppSharedPrefs.setBackupSaveToGoogleDrive(this, mSaveToGoogleDrive.isChecked());
		AppSharedPrefs.setBackupUploadOnWiFi(this, mUploadOnWiFi.isChecked());
		AppSharedPrefs.setConnectToWiFiSSID1(this, mWiFiSSID1.getText().toString());
		AppSharedPrefs.setConnectToWiFiSSID2(this, mWiFiSSID2.getText().toString());
		AppSharedPrefs.setBackupStartAt(this, mStartAt.getSelectedItemPosition() * 100);
		AppSharedPrefs.setBackupInterval(this, mInterval.getSelectedItemPosition());
		AppSharedPrefs.setBackupFrequency(this, mFrequency.getSelectedItemPosition());
		AppSharedPrefs.setBackupKeepOldBackups(this, mKeepOldBackups.getSelectedItemPosition());
		AppSharedPrefs.setScheduledBackupPrefix(this, mBackupPrefix.getText().toString());

		AppDBHelper dbHelper = AppDBHelper.Shared(this);
		List<ScheduleObject> readyTasks = new ArrayList<ScheduleObject>();
		for (ScheduleObject aTask : dbHelper.fetchAllTasks()) {
			if (aTask.mStatus == ScheduleObject.StatusReady)
				readyTasks.add(aTask);
		}

		// Same intent and request code (the task id) as ServiceStarter and the service use.
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
		for (ScheduleObject aTask : readyTasks) {
			Intent i = new Intent(this, BackupScheduleService.class);
			i.putExtra("taskid", aTask.mTaskId);
			PendingIntent pi = PendingIntent.getService(this, (int)aTask.mTaskId, i, 0);
			am.cancel(pi);
			if (mScheduleActivated.isChecked())
				dbHelper.deleteTask(aTask.mTaskId);
		}

		if (mScheduleActivated.isChecked()) {
			createFirstTask(dbHelper);
			// ServiceStarter sets the alarm for the first ready task, as it does after boot.
			new ServiceStarter().onReceive(this, new Intent(this, ServiceStarter.class));
		}
	}

	/**
	 * A ready task at the next start-at hour: today when that hour is still ahead, else tomorrow.
	 * The service chains the following tasks from it.
	 */
	private void createFirstTask(AppDBHelper dbHelper) {
		ScheduleObject firstTask = new ScheduleObject();
		firstTask.mTaskName = AppSharedPrefs.getScheduledBackupPrefix(this);
		firstTask.mStatus = ScheduleObject.StatusReady;
		firstTask.mErrorMessage = null;
		firstTask.mDescription = null;

		Calendar startCalendar = Calendar.getInstance();
		startCalendar.set(Calendar.HOUR_OF_DAY, AppSharedPrefs.getBackupStartAt(this) / 100);
		startCalendar.set(Calendar.MINUTE, 0);
		startCalendar.set(Calendar.SECOND, 0);
		startCalendar.set(Calendar.MILLISECOND, 0);
		if (startCalendar.before(Calendar.getInstance()))
			startCalendar.add(Calendar.DATE, 1);
		firstTask.mStartDate = startCalendar.getTime();
		firstTask.mStartTime = startCalendar.getTime();

		firstTask.mTaskId = dbHelper.createTask(firstTask);
	}
}
