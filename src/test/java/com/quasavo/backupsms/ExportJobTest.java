/*
 * Drives the Export tab as a user does and checks the files, dialogs and intents it produces.
 * device() fills a phone with messages and routes AsyncTask work into TASKS, so the export runs
 * only when run() drains it. commit, export, tapPref, pick, numbers, tap and save chain user steps
 * and each idles the main looper, returning the latest dialog for the next step. ExcelFilesTest
 * reuses these static helpers and the static app.
 */
package com.quasavo.backupsms;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.quasavo.backupsms.backupsmslite.AppMainActivity;
import com.quasavo.backupsms.device.Device;

import java.io.File;
import java.util.*;

import jxl.Cell;
import jxl.Workbook;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The Export tab as a user drives it: settings, export button, progress dialog, destination chooser. */
@RunWith(RobolectricTestRunner.class)
public class ExportJobTest {
	/**
	 * Each task the app starts waits here, in start order, until run() executes it.
	 */
	static final List<Runnable> TASKS = new ArrayList<>();
	/**
	 * Static so ExcelFilesTest's helpers share the application device() set up.
	 */
	static Application app;

	@Before
	public void setUp() {
		device();
	}

	/** A phone with a contact and messages from several numbers; tasks wait in TASKS until run(). */
	static void device() {
		app = RuntimeEnvironment.getApplication();
		Device.setUp(app);
		TASKS.clear();
		// Replaces the AsyncTask executor so background work is queued instead of run at once.
		ShadowPausedAsyncTask.overrideExecutor(TASKS::add);
		// Times are relative to now: one message is 400 days old so date limits can exclude it.
		long day = 86400000L, now = new Date().getTime();
		// The contact's "555-0101" should give the name Ann to the 5550101 messages.
		Device.addContact(app, "Ann", "555-0101");
		// Type 1 is inbox and 2 is sent, as the export's Type column shows.
		Device.addSms(app, "5550101", "hi Ann", now - day, 1);
		Device.addSms(app, "5550101", "hi back", now - day + 60000, 2);
		Device.addSms(app, "5550202", "from Bob", now - 2 * day, 1);
		Device.addSms(app, "5550303", "old one", now - 400 * day, 1);
	}

	static AlertDialog idle() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static ExportSMSActivity exportTab() {
		AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		idle();
		return (ExportSMSActivity) main.getCurrentActivity();
	}

	static AlertDialog commit(ExportSMSActivity tab) {
		ListView list = tab.getListView();
		// The commit button lives in the list's first row view, taken from the adapter.
		list.getAdapter().getView(0, null, list).findViewById(R.id.commitButton).performClick();
		return idle();
	}

	static AlertDialog run() {
		// Removes from the front, so tasks queued by a running task also run, in order.
		while (!TASKS.isEmpty())
			TASKS.remove(0).run();
		return idle();
	}

	static AlertDialog export(ExportSMSActivity tab) {
		commit(tab);
		return run();
	}

	static AlertDialog tapPref(ExportSMSActivity tab, int n) {
		ListView list = tab.getListView();
		// The header count is added so n counts preference rows from 0.
		list.performItemClick(null, list.getHeaderViewsCount() + n, 0);
		return idle();
	}

	static void pick(ExportSMSActivity tab, int n, int item) {
		// Opens preference n's list dialog and clicks entry item.
		shadowOf(tapPref(tab, n)).clickOnItem(item);
		idle();
	}

	static void numbers(ExportSMSActivity tab, String numbers) {
		// Preference 1 is the dialog for typed phone numbers.
		AlertDialog dialog = tapPref(tab, 1);
		((EditText) dialog.findViewById(R.id.edittext_customized_phonenumbers)).setText(numbers);
		tap(dialog, BUTTON_POSITIVE);
	}

	static AlertDialog tap(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		return idle();
	}

	/** Chooser: Next (export folder), then Finish. */
	static File[] save(AlertDialog chooser) {
		// Emptying the export folder first makes listFiles return only this save's files.
		File folder = new File(AppSharedPrefs.getDefaultExportFolder(app));
		for (File file : folder.listFiles())
			file.delete();
		tap(tap(chooser, BUTTON_POSITIVE), BUTTON_POSITIVE);
		File[] files = folder.listFiles();
		Arrays.sort(files);
		return files;
	}

	static String column(File xls, int col) throws Exception {
		String cells = "";
		// Each cell, header included, is followed by a comma, e.g. "Address,5550101,".
		for (Cell cell : Workbook.getWorkbook(xls).getSheet(0).getColumn(col))
			cells += cell.getContents() + ",";
		return cells;
	}

	@Test
	public void exportSavesOneRowAMessageToTheExportFolder() throws Exception {
		// One positive tap on the chooser saves and shows the message listing the saved file.
		AlertDialog saved = tap(export(exportTab()), BUTTON_POSITIVE);
		File folder = new File(AppSharedPrefs.getDefaultExportFolder(app));
		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		// sms-, an 8-digit and a 6-digit group, then .xls.
		assertTrue(files[0].getName().matches("sms-\\d{8}-\\d{6}\\.xls"));
		assertEquals(app.getString(R.string.the_files_have_been_saved, folder) + "\n" + files[0].getName(),
				shadowOf(saved).getMessage());
		String rows = "";
		for (int col = 0; col < 6; col++)
			rows += column(files[0], col);
		// Columns Slot, Address, Name, Date, Type and Body; the newest message comes first and
		// only the 5550101 rows carry Ann.
		assertTrue(rows, rows.matches("Slot,,,,,Address,5550101,5550101,5550202,5550303,Name,Ann,Ann,,,"
				+ "Date,[-0-9]+ \\w+ [:0-9]+,.*Type,Sent,Inbox,Inbox,Inbox,Body,hi back,hi Ann,from Bob,old one,"));
		// A copy stays in the external cache until the saved message's positive button is tapped.
		File cached = new File(app.getExternalCacheDir(), files[0].getName());
		assertTrue(cached.exists());
		tap(saved, BUTTON_POSITIVE);
		assertFalse(cached.exists());

		// A workbook that cannot be written (a folder stands at its path) is reported, not saved.
		new File(app.getExternalCacheDir(), "sms1.xls/x").mkdirs();
		// The cached workbook path is taken by a folder, so the export ends with the no_free_space
		// message.
		assertEquals(app.getString(R.string.no_free_space), shadowOf(export(exportTab())).getMessage());
	}

	@Test
	public void rangesAndFromDateLimitTheMessages() throws Exception {
		ExportSMSActivity tab = exportTab();
		// Range entry 1 leaves only the two 5550101 messages.
		pick(tab, 0, 1);
		assertEquals("Address,5550101,5550101,", column(save(export(tab))[0], 1));
		pick(tab, 0, 2);
		// "555-0202" matches 5550202, so separators in typed numbers do not matter.
		numbers(tab, "555-0202, 5550303");
		assertEquals("Address,5550202,5550303,", column(save(export(tab))[0], 1));
		AlertDialog from = tapPref(tab, 2);
		Calendar year = Calendar.getInstance();
		year.add(Calendar.YEAR, -1);
		((DatePicker) from.findViewById(R.id.datepicker01)).updateDate(year.get(Calendar.YEAR),
				year.get(Calendar.MONTH), year.get(Calendar.DAY_OF_MONTH));
		tap(from, BUTTON_POSITIVE);
		assertEquals("Address,5550202,", column(save(export(tab))[0], 1));
		// The to date takes in the whole chosen day, up to its last minute.
		Calendar late = Calendar.getInstance();
		late.add(Calendar.DATE, -1);
		late.set(Calendar.HOUR_OF_DAY, 23);
		late.set(Calendar.MINUTE, 59);
		// A message at 23:59 yesterday, with a to date of yesterday, must still be exported.
		Device.addSms(app, "5550404", "late", late.getTimeInMillis(), 1);
		numbers(tab, "5550404");
		AlertDialog to = tapPref(tab, 3);
		((DatePicker) to.findViewById(R.id.datepicker01)).updateDate(late.get(Calendar.YEAR),
				late.get(Calendar.MONTH), late.get(Calendar.DAY_OF_MONTH));
		tap(to, BUTTON_POSITIVE);
		assertEquals("Address,5550404,", column(save(export(tab))[0], 1));
		// A number with no messages ends with not_found_messages instead of a chooser.
		numbers(tab, "999");
		assertEquals(app.getString(R.string.not_found_messages), shadowOf(export(tab)).getMessage());
	}

	@Test
	public void maxRowsSplitsTheNamedFilesEachInAPasswordZip() throws Exception {
		// With 3 rows a file, 4 messages split as 3 + 1, giving two files named "bk--1-of-2" and
		// "bk--2-of-2".
		AppSharedPrefs.setExcelMaxRows(app, 3);
		AppSharedPrefs.setFileNamePrefix(app, "bk");
		AppSharedPrefs.setUseArchiveMode(app, true);
		AppSharedPrefs.setPasswordProtected(app, true);
		AppSharedPrefs.setProtectedPasswordValue(app, "pw");
		ExportSMSActivity tab = exportTab();
		pick(tab, 4, 3);
		File[] zips = save(export(tab));
		String names = "";
		for (int n = 0; n < 2; n++) {
			assertEquals("bk--" + (n + 1) + "-of-2.zip", zips[n].getName());
			ZipFile zip = new ZipFile(zips[n]);
			assertTrue(zip.isEncrypted());
			assertEquals(Zip4jConstants.ENC_METHOD_AES, ((FileHeader) zip.getFileHeaders().get(0)).getEncryptionMethod());
			// After zipping, the plain workbook is removed from the cache.
			assertFalse(new File(app.getExternalCacheDir(), "sms" + (n + 1) + ".xls").exists()); // only the zip is left
			zip.setPassword("pw");
			zip.extractAll(app.getCacheDir().getPath());
			names += column(new File(app.getCacheDir(), "sms" + (n + 1) + ".xls"), 2);
		}
		// File one holds three data rows, only the last with Ann; file two holds one row, with
		// Ann.
		assertEquals("Name,,,Ann,Name,Ann,", names);
	}

	@Test
	public void backReopensTheChooserAndEmailSharesContentUris() throws Exception {
		ComponentName mail = new ComponentName("mail", "mail.Send");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "application/*");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
		ExportSMSActivity tab = exportTab();
		// Positive then negative on the next dialog goes back and reopens the chooser.
		AlertDialog chooser = tap(tap(export(tab), BUTTON_POSITIVE), BUTTON_NEGATIVE);
		((ListView) shadowOf(chooser).getView()).performItemClick(null, 3, 0);
		tap(chooser, BUTTON_POSITIVE);
		Intent sent = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		// Exactly the read grant is set, so the receiver can open the content URIs.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, sent.getFlags());
		Uri uri = sent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		assertEquals("content", uri.getScheme());
		// Five rows: the header plus the four messages.
		assertEquals(5, Workbook.getWorkbook(app.getContentResolver().openInputStream(uri)).getSheet(0).getRows());
	}

	@Test
	public void cancelAsksThenNoGoesOnAndYesStops() {
		ExportSMSActivity tab = exportTab();
		AlertDialog progress = commit(tab);
		// The progress dialog's positive button asks whether to stop.
		AlertDialog ask = tap(progress, BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.do_you_want_to_stop_export), shadowOf(ask).getMessage());
		tap(ask, BUTTON_NEGATIVE);
		// Answering no keeps the export running, with the progress still shown.
		assertTrue(progress.isShowing());
		AlertDialog chooser = run();
		assertTrue(shadowOf(chooser).getTitle().toString().startsWith(app.getString(R.string.select_saveto_option)));
		tap(chooser, BUTTON_NEGATIVE);
		// Second export, and this time yes is answered.
		ask = tap(commit(tab), BUTTON_POSITIVE);
		tap(ask, BUTTON_POSITIVE);
		// Nothing newer than the question appears after the tasks run, so no chooser follows a
		// stopped export.
		assertSame(ask, run());
		assertFalse(ask.isShowing());
	}
}
