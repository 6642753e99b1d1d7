/*
 * Exercises scheduled backups from the schedule screen through the alarm, the backup service and
 * the Schedule tab's list. Saving the schedule screen writes a ready task and sets an alarm whose
 * PendingIntent carries that task's id as "taskid"; the tests pop that alarm, start
 * BackupScheduleService with its intent and poll the database until the task turns done.
 * Preferences set through AppSharedPrefs before the screen is built decide frequency, interval,
 * how many backups to keep and where to save. Each run also schedules the next task, so the
 * following alarm is always read from the shadow AlarmManager after a run.
 */
package com.quasavo.backupsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.quasavo.backupsms.Screens.waitFor;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Telephony;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.quasavo.backupsms.backupsmslite.AppMainActivity;
import com.quasavo.backupsms.device.Device;
import com.quasavo.backupsms.device.DropboxServer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;

/** The scheduled backup: the schedule screen, the alarm, the service's run and the Schedule tab. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobTest {
	private Application mApp;
	private File mFolder;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		Device.setUp(mApp);
		// One received message a minute old, so every backup has something to save.
		Device.addSms(mApp, "5551234", "see you at nine", System.currentTimeMillis() - 60000,
				Telephony.Sms.MESSAGE_TYPE_INBOX);
		mFolder = new File(AppSharedPrefs.getDefaultExportFolder(mApp));
		// The export folder is created up front so dated files can be placed in it before a run.
		mFolder.mkdirs();
	}

	@After
	public void tearDown() {
		// Closes the shared database helper after each test.
		AppDBHelper.Shared(mApp).close();
	}

	@Test
	public void scheduleOnBacksUpToTheFolderAndListsTheTasks() throws Exception {
		AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class,
				mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())).setup().get();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(0);
		shadowOf(Looper.getMainLooper()).idle();
		main.getCurrentActivity().findViewById(R.id.scheduleButton).performClick();
		// The tab's activity starts the screen through the application, so the intent is read from
		// the application's shadow.
		Intent edit = shadowOf(mApp).getNextStartedActivity();
		assertEquals(EditScheduleActivity.class.getName(), edit.getComponent().getClassName());

		EditScheduleActivity screen = Robolectric.buildActivity(EditScheduleActivity.class, edit).setup().get();
		// The switch starts off, so one click turns the schedule on.
		screen.findViewById(R.id.scheduleActivated).performClick();
		((EditText) screen.findViewById(R.id.backupPrefix)).setText("nightly");
		screen.findViewById(R.id.saveButton).performClick();
		assertTrue(screen.isFinishing());

		// One ready task, its alarm at the next start-at hour (09:00 by default).
		List<ScheduleObject> tasks = AppDBHelper.Shared(mApp).fetchAllTasks();
		assertEquals(1, tasks.size());
		assertEquals(ScheduleObject.StatusReady, tasks.get(0).mStatus);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms().peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		assertTrue(at.getTimeInMillis() > System.currentTimeMillis() - 1000);
		assertTrue(at.getTimeInMillis() < System.currentTimeMillis() + 86400000L);

		// Saved again with another start hour: the ready task and its alarm move to that hour.
		screen = Robolectric.buildActivity(EditScheduleActivity.class).setup().get();
		((Spinner) screen.findViewById(R.id.startAt)).setSelection(6);
		screen.findViewById(R.id.saveButton).performClick();
		// Still one task and one alarm: saving again moves the ready task instead of adding
		// another.
		assertEquals(1, AppDBHelper.Shared(mApp).fetchAllTasks().size());
		assertEquals(1, alarms().getScheduledAlarms().size());
		at.setTimeInMillis(alarms().peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals(6, at.get(Calendar.HOUR_OF_DAY));

		ScheduleObject done = fire();
		// An empty error message marks a run that saved without fault.
		assertEquals("", done.mErrorMessage);
		assertTrue(new File(mFolder, "nightly.xls").length() > 0);
		assertTrue(done.mDescription.contains(new File(mFolder, "nightly.xls").getAbsolutePath()));
		Notification note = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals(mApp.getString(R.string.succeed_save_backups),
				note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

		// The Schedule tab: the next task ready (green, first by date), the run done (white), its log on a tap.
		tabs.setCurrentTab(2);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ((ScheduleActivity) main.getCurrentActivity()).getListView();
		// With no ad to show, the ad view is removed from the layout.
		assertNull(main.getCurrentActivity().findViewById(R.id.adview)); // no ad to show: its view goes
		// Two rows: the next ready task made by the run and the finished run itself.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(mApp.getString(R.string.schedule_status_ready), status(list, 0).getText().toString());
		assertEquals(Color.GREEN, status(list, 0).getCurrentTextColor());
		assertEquals(Color.WHITE, status(list, 1).getCurrentTextColor());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals(done.mDescription, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// After a reboot the next task's alarm is set again; turning the schedule off cancels it.
		long next = AppDBHelper.Shared(mApp).fetchAllTasks().get(0).mTaskId;
		// Removes the current alarm from the shadow's list, so the alarm seen after the boot
		// broadcast is one the app set again.
		alarms().getNextScheduledAlarm();
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(next, shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getLongExtra("taskid", -1));
		screen = Robolectric.buildActivity(EditScheduleActivity.class).setup().get();
		// The schedule is on at this point, so this click turns it off and saving cancels the
		// pending alarm.
		screen.findViewById(R.id.scheduleActivated).performClick();
		screen.findViewById(R.id.saveButton).performClick();
		assertNull(alarms().peekNextScheduledAlarm());
	}

	@Test
	public void nextStartTimeFollowsTheFrequency() throws Exception {
		// 300 is read as 03:00.
		AppSharedPrefs.setBackupStartAt(mApp, 300);
		// Frequency 0 with interval 0 is a daily backup.
		schedule(0, 0, 0); // every day: tomorrow at 03:00
		fire();
		expectNextAlarm(Calendar.DATE, 1, 3);
		AppSharedPrefs.setBackupInterval(mApp, 1);
		AppSharedPrefs.setBackupFrequency(mApp, 1); // every 2 weeks: in 14 days at 03:00
		fire();
		expectNextAlarm(Calendar.DATE, 14, 3);
		// Four weeks is 28 × 86400000 = 2419200000 ms, above the int maximum of 2147483647.
		AppSharedPrefs.setBackupInterval(mApp, 3); // every 4 weeks: more milliseconds than an int holds
		fire();
		expectNextAlarm(Calendar.DATE, 28, 3);
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // set again after a reboot
		shadowOf(Looper.getMainLooper()).idle();
		expectNextAlarm(Calendar.DATE, 28, 3);
		AppSharedPrefs.setBackupInterval(mApp, 2);
		AppSharedPrefs.setBackupFrequency(mApp, 2); // every 3 hours: 3 hours on from this hour
		fire();
		// Hour -1 keeps the current hour, so from 14:37 the expected alarm is 17:00:00.
		expectNextAlarm(Calendar.HOUR_OF_DAY, 3, -1);
		AppSharedPrefs.setBackupInterval(mApp, 0);
		AppSharedPrefs.setBackupFrequency(mApp, 3); // every 10 minutes: the next whole ten minutes
		fire();
		long next = alarms().peekNextScheduledAlarm().getTriggerAtMs();
		// The alarm falls within the next ten minutes, allowing 2 s for the run itself.
		assertTrue(next >= System.currentTimeMillis() - 2000 && next <= System.currentTimeMillis() + 600000);
		// A whole ten-minute mark: the trigger time in seconds divides by 600.
		assertEquals(0, next / 1000 % 600);
	}

	@Test
	public void keepingNBackupsDeletesOlderDatedOnes() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
		// Five and three days old with the schedule's prefix, and nine days old with another
		// prefix that the cleanup must leave alone.
		File old = dated("nightly_", -5, day), recent = dated("nightly_", -3, day), other = dated("other_", -9, day);
		// Keeping 3 makes file names carry the date, and the age limit is 3 + 1 = 4 days, so the
		// five-day file goes and the three-day file stays.
		schedule(0, 0, 3); // every day, keep 3: dated names, older than 3 + 1 days go
		fire();
		assertTrue(new File(mFolder, "nightly_" + day.format(Calendar.getInstance().getTime()) + ".xls").length() > 0);
		assertFalse(old.exists());
		assertTrue(recent.exists());
		assertTrue(other.exists());

		// With the storage gone the run says that it could not save.
		File gone = new File(mApp.getCacheDir(), "removed");
		// The storage is marked removed and points at a folder that does not exist, so saving the
		// dated file fails and its path shows up in the message.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ShadowEnvironment.setExternalStorageDirectory(gone.toPath());
		assertEquals(mApp.getString(R.string.fail_save_backup, new File(gone, "nightly_"
				+ day.format(Calendar.getInstance().getTime()) + ".xls").getAbsolutePath()), fire().mErrorMessage);
	}

	@Test
	public void runsOneAtATimeAndAlwaysLetsGoOfTheWakeLock() throws Exception {
		schedule(0, 0, 1);
		// Taking the first alarm off the list leaves the next one, set by the running backup, to
		// be read below.
		Intent first = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
		ServiceController<BackupScheduleService> service =
				Robolectric.buildService(BackupScheduleService.class, first).create().startCommand(0, 1);
		// The next task comes due while the first run is on: it waits for that run's end.
		Intent second = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
		// The second task's start arrives while the first run holds the service.
		service.withIntent(second).startCommand(0, 2);
		long firstId = first.getLongExtra("taskid", -1), secondId = second.getLongExtra("taskid", -1);
		waitFor(() -> AppDBHelper.Shared(mApp).fetchTask(firstId).mStatus == ScheduleObject.StatusDone);
		// The second task is still ready once the first is done: it was not run at the same time.
		assertEquals(ScheduleObject.StatusReady, AppDBHelper.Shared(mApp).fetchTask(secondId).mStatus);
		// The service starts itself again with the waiting task's intent after the first run ends.
		Intent waited = shadowOf(mApp).getNextStartedService();
		assertEquals(secondId, waited.getLongExtra("taskid", -1));

		// It runs, and its task is deleted from the history meanwhile.
		service.withIntent(waited).startCommand(0, 3);
		// Deleting the task while its run is on must not leave the wake lock held.
		AppDBHelper.Shared(mApp).deleteTask(secondId);
		waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());

		// A start for a task that is done stops the service.
		service.withIntent(first).startCommand(0, 4);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void uploadOnWiFiNeedsAMatchingNetwork() throws Exception {
		DropboxServer server = DropboxServer.start();
		try {
			AppSharedPrefs.setDropboxAccessToken(mApp, DropboxServer.ACCESS_TOKEN);
			AppSharedPrefs.setDropboxDefaultFolder(mApp, "/SMSBackup");
			AppSharedPrefs.setBackupSaveToSD(mApp, false);
			AppSharedPrefs.setBackupSaveToDropbox(mApp, true);
			AppSharedPrefs.setConnectToWiFiSSID2(mApp, "HomeNet");
			// The first SSID set in this test is SSID2, and the phone is on that network, so the
			// upload goes ahead.
			onWiFi("HomeNet");
			schedule(0, 0, 0);
			assertEquals("", fire().mErrorMessage);
			assertNotNull(server.getFile("/SMSBackup/nightly.xls"));

			AppSharedPrefs.setConnectToWiFiSSID2(mApp, ""); // no SSID set: any Wi-Fi will do
			// A one-byte file makes a fresh upload show as a longer file.
			server.putFile("/SMSBackup/nightly.xls", new byte[] { 1 });
			onWiFi("CafeNet");
			fire();
			assertTrue(server.getFile("/SMSBackup/nightly.xls").length > 1);

			// A set SSID1 that is not the current network refuses the upload even though SSID2 is
			// empty.
			AppSharedPrefs.setConnectToWiFiSSID1(mApp, "HomeNet");
			server.putFile("/SMSBackup/nightly.xls", new byte[] { 1 });
			String refused = mApp.getString(R.string.backup_fail_wifi_disconnect);
			long taskId = startService();
			// The refusal is logged, then the upload waits five minutes for a retry: cut the wait short.
			waitFor(() -> { ScheduleObject t = AppDBHelper.Shared(mApp).fetchTask(taskId);
				if (t.mStatus == ScheduleObject.StatusDone)
					return true;
				// Interrupting the SaveThread ends its five-minute sleep before the retry.
				for (Thread thread : Thread.getAllStackTraces().keySet())
					if (thread instanceof BackupScheduleService.SaveThread)
						thread.interrupt();
				return false; });
			assertEquals(refused, AppDBHelper.Shared(mApp).fetchTask(taskId).mErrorMessage);
			// The refused upload left the one-byte file in place.
			assertEquals(1, server.getFile("/SMSBackup/nightly.xls").length);
		} finally {
			// Stops the server even if an assert above failed.
			server.stop();
		}
	}

	/** The schedule screen with frequency, interval and keep setting; saving turns the schedule on. */
	private void schedule(int frequency, int interval, int keep) {
		// The preferences are written before the screen is built so it loads them, and saving with
		// the schedule already on writes a ready task and its alarm.
		AppSharedPrefs.setBackupFrequency(mApp, frequency);
		AppSharedPrefs.setBackupInterval(mApp, interval);
		AppSharedPrefs.setBackupKeepOldBackups(mApp, keep);
		AppSharedPrefs.setScheduledBackupPrefix(mApp, "nightly");
		AppSharedPrefs.setBackupScheduleActivated(mApp, true);
		EditScheduleActivity screen = Robolectric.buildActivity(EditScheduleActivity.class).setup().get();
		screen.findViewById(R.id.saveButton).performClick();
	}

	/** Fires the next alarm and waits for its backup to end. */
	private ScheduleObject fire() throws Exception {
		// The task id is taken from the alarm's intent before the service runs it.
		final long taskId = startService();
		waitFor(() -> AppDBHelper.Shared(mApp).fetchTask(taskId).mStatus == ScheduleObject.StatusDone);
		return AppDBHelper.Shared(mApp).fetchTask(taskId);
	}

	private long startService() {
		// Popping the alarm means the next call sees the one the run sets.
		Intent intent = shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildService(BackupScheduleService.class, intent).create().startCommand(0, 1);
		// -1 when the intent carries no task id.
		return intent.getLongExtra("taskid", -1);
	}

	private void expectNextAlarm(int field, int amount, int hour) {
		Calendar expected = Calendar.getInstance();
		expected.add(field, amount);
		// A negative hour keeps the hour reached by the shift; minutes and seconds are zeroed in
		// every case.
		if (hour >= 0)
			expected.set(Calendar.HOUR_OF_DAY, hour);
		expected.set(Calendar.MINUTE, 0);
		expected.set(Calendar.SECOND, 0);
		long next = alarms().peekNextScheduledAlarm().getTriggerAtMs();
		// Up to a second apart is allowed, as the alarm was computed a moment before this check.
		assertTrue(Math.abs(next - expected.getTimeInMillis()) < 1000);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
	}

	private void onWiFi(String ssid) {
		// Reports a connected Wi-Fi network, and the SSID is set below on the connection info.
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	private File dated(String prefix, int days, SimpleDateFormat day) throws Exception {
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DATE, days);
		// An empty file named with the prefix and the date shifted by the given number of days,
		// e.g. -5 gives five days back.
		File file = new File(mFolder, prefix + day.format(when.getTime()) + ".xls");
		file.createNewFile();
		return file;
	}

	private static TextView status(ListView list, int row) {
		// Builds a fresh row view and returns its status text.
		return (TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.status);
	}
}
