/*
 * Drives the app under Robolectric the way a user works through its Settings tab. Each test builds
 * the main activity from its launch intent, switches to the fourth tab (the settings screen),
 * seeds SMS rows and then changes settings with tap and pick. It checks the effect through an
 * export from the first tab, the files list, or the delete task's report and the rows left in the
 * SMS provider. Helpers act on ShadowAlertDialog's latest dialog, so each step works on whatever
 * dialog the click before it opened. The main looper is idled after every click so that posted
 * work runs.
 */
package com.quasavo.backupsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.provider.Telephony;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quasavo.backupsms.backupsmslite.AppMainActivity;
import com.quasavo.backupsms.device.Device;
import com.quasavo.backupsms.device.SmsProvider;

import net.lingala.zip4j.core.ZipFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each Settings job as a user does it from the start: the entry in the Settings tab, then its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {
	/**
	 * Milliseconds in a day, as a long so that ages times DAY stay exact; 900 days is
	 * 77,760,000,000 ms, which is beyond the int range.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private Application mApp;
	private AppMainActivity mMain;
	private AppPreferencesActivity mSettings;
	/**
	 * The external storage root, mounted by Device.setUp; the app folder SMSToExcel and any chosen
	 * folder are made beneath it.
	 */
	private File mStorage;

	@Before
	public void setUp() {
		// Device.setUp has to come before the activity is built, so the providers, permissions and
		// mounted storage already exist when the screens start; tab(3) then casts the fourth tab's
		// activity.
		mApp = RuntimeEnvironment.getApplication();
		Device.setUp(mApp);
		mMain = Robolectric.buildActivity(AppMainActivity.class,
				mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())).setup().get();
		mSettings = (AppPreferencesActivity) tab(3);
		mStorage = Environment.getExternalStorageDirectory();
	}

	@Test
	public void prefixAndArchiveModeNameTheExport() throws Exception {
		// With only a prefix set, the name is prefix-8 digits-6 digits.xls; with archive mode also
		// on, it is just prefix.xls.
		addSms("1");
		tap("pref_key_filename_prefix");
		EditTextPreference prefix = (EditTextPreference) mSettings.findPreference("pref_key_filename_prefix");
		// The text goes into the dialog that tap opened, and OK stores it; the summary then shows
		// the stored value.
		prefix.getEditText().setText("mybackup");
		((AlertDialog) prefix.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("mybackup", String.valueOf(prefix.getSummary()));
		String name = export();
		assertTrue(name, name.matches("mybackup-\\d{8}-\\d{6}\\.xls"));

		// Tapping a checkbox row toggles it, here turning archive mode on.
		tap("pref_key_use_archive_mode");
		assertEquals("mybackup.xls", export());
	}

	@Test
	public void chosenFolderReceivesTheExportAndViewFilesListsIt() throws Exception {
		addSms("1");
		File chosen = new File(mStorage, "Backups");
		chosen.mkdirs();
		// The summary holds the absolute path of the chosen folder.
		chooseFolder("Backups");
		assertEquals(chosen.getAbsolutePath(),
				String.valueOf(mSettings.findPreference("pref_key_default_export_folder").getSummary()));
		String name = export();
		assertTrue(new File(chosen, name).isFile());

		// The files list gets the chosen folder as its title and holds exactly the one exported
		// file.
		FilesListActivity files = viewFiles();
		assertEquals(chosen.getAbsolutePath(), String.valueOf(files.getTitle()));
		assertEquals(1, files.getListAdapter().getCount());
		// getView with a null convertView builds a fresh row, whose filename view holds the name.
		TextView row = (TextView) files.getListAdapter().getView(0, null, files.getListView()).findViewById(R.id.filename);
		assertEquals(name, String.valueOf(row.getText()));
	}

	@Test
	public void passwordProtectionTurnsExportsIntoZips() throws Exception {
		addSms("1");
		// OK with no password typed leaves protection off
		tap("pref_key_password_protected");
		// The latest dialog is the password entry that tap opened, with its field still empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		CheckBoxPreference box = (CheckBoxPreference) mSettings.findPreference("pref_key_password_protected");
		assertFalse(box.isChecked());

		tap("pref_key_password_protected");
		AlertDialog enter = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) enter.findViewById(R.id.PasswordValue)).setText("secret");
		enter.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// offered to e-mail the password
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The e-mail offer starts an ACTION_SEND whose text contains the typed password, and the
		// box is then checked.
		Intent mail = shadowOf(mSettings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("secret"));
		assertTrue(box.isChecked());

		String name = export();
		assertTrue(name, name.endsWith(".zip"));
		// Protected exports go to SMSToExcel as an encrypted zip, which opens only with the same
		// password and holds sms1.xls.
		ZipFile zip = new ZipFile(new File(new File(mStorage, "SMSToExcel"), name));
		assertTrue(zip.isEncrypted());
		zip.setPassword("secret");
		File out = new File(mApp.getCacheDir(), "unzipped");
		zip.extractAll(out.getPath());
		assertTrue(new File(out, "sms1.xls").length() > 0);
	}

	@Test
	public void deletingMessagesOlderThanAYearRemovesExactlyThoseAndReportsTheCount() throws Exception {
		// Ages 800, 400, 300 and 1 days: the one-year cut removes 800 and 400, so the count is 2
		// and 300 and 1 are left, oldest first.
		addSms("800", "400", "300", "1");
		// Without the role, the delete first asks to switch the default SMS app.
		Device.setSmsRole(false);
		tap("pref_key_delete_smses");
		pick(mApp.getString(R.string.action_delete_1yearago_messages));
		// first the switch to the default SMS app
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.message_change_sms), String.valueOf(shadowOf(ask).getMessage()));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent change = shadowOf(mSettings).getNextStartedActivityForResult().intent;
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, change.getAction());
		// The role is granted before the result arrives, so that when the activity handles
		// RESULT_OK the phone already reports the app as default.
		Device.setSmsRole(true);
		shadowOf(mSettings).receiveResult(change, Activity.RESULT_OK, null);

		assertEquals(String.format(mApp.getString(R.string.deleted_n_messages), 2), report());
		assertEquals(Arrays.asList("300", "1"), messages());
		// OK hands the role back
		Intent back = shadowOf(mSettings).getNextStartedActivity();
		assertEquals(Device.OTHER_SMS_PACKAGE, back.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
	}

	@Test
	public void deleteCutOffIsTwoYearsOneYearOrAll() throws Exception {
		// The three runs share one store, so each count is taken from what is left: two years
		// removes 900 and 800 (2), one year removes 500 (1), and all removes 100 and 10 (2).
		addSms("900", "800", "500", "100", "10");
		String deleted = mApp.getString(R.string.deleted_n_messages);
		int[] choices = { R.string.action_delete_2yearago_messages, R.string.action_delete_1yearago_messages,
				R.string.action_delete_all_messages };
		int[] counts = { 2, 1, 2 };
		List<?>[] left = { Arrays.asList("500", "100", "10"), Arrays.asList("100", "10"), Arrays.asList() };
		for (int n = 0; n < 3; n++) {
			tap("pref_key_delete_smses");
			pick(mApp.getString(choices[n]));
			assertEquals(String.format(deleted, counts[n]), report());
			assertEquals(left[n], messages());
		}

		// A store that deletes nothing, saying so or refusing, ends the run with the count 0.
		Robolectric.setupContentProvider(KeepingSmsProvider.class, Telephony.Sms.CONTENT_URI.getAuthority());
		addSms("10");
		for (boolean refuse : new boolean[] { false, true }) {
			KeepingSmsProvider.sRefuse = refuse;
			tap("pref_key_delete_smses");
			pick(mApp.getString(R.string.action_delete_all_messages));
			assertEquals(String.format(deleted, 0), report());
		}
	}

	/** An SMS store that keeps its rows, as Android's does for an app that is not the default SMS app. */
	public static class KeepingSmsProvider extends SmsProvider {
		/**
		 * Set by the test before each run: true makes delete throw a SecurityException, false
		 * makes it report zero rows.
		 */
		static boolean sRefuse;

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			if (sRefuse)
				throw new SecurityException("not the default SMS app");
			return 0;
		}
	}

	@Test
	public void aChosenFolderThatIsGoneFallsBackToTheAppFolder() throws Exception {
		File chosen = new File(mStorage, "Backups");
		chosen.mkdirs();
		chooseFolder("Backups");
		// The folder is still empty because nothing has been exported yet, so File.delete removes
		// it.
		chosen.delete();
		File appFolder = new File(mStorage, "SMSToExcel");

		tap("pref_key_default_export_folder");
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Opening the chooser again starts at the app folder because the chosen one is gone;
		// Negative closes it without choosing.
		assertEquals(appFolder.getAbsolutePath(), String.valueOf(shadowOf(chooser).getTitle()));
		chooser.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// The files list and the export both use the app folder.
		assertEquals(appFolder.getAbsolutePath(), viewFiles().getIntent().getStringExtra("folderPath"));
		addSms("1");
		assertTrue(new File(appFolder, export()).isFile());
	}

	/** One inbox message for each age in days, the age as its body. */
	private void addSms(String... days) {
		// The sender and the inbox type are fixed; the date is now minus the age in days, and the
		// body is the age, so messages() reads as the ages left.
		for (String day : days)
			Device.addSms(mApp, "+15551234567", day, System.currentTimeMillis() - Long.parseLong(day) * DAY,
					Telephony.Sms.MESSAGE_TYPE_INBOX);
	}

	/** The bodies left in the SMS provider, oldest first. */
	private List<String> messages() {
		List<String> bodies = new ArrayList<String>();
		// Sorting by date ascending puts the oldest first; the cursor is closed after reading.
		Cursor c = mApp.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, null, null, "date asc");
		while (c.moveToNext())
			bodies.add(c.getString(c.getColumnIndexOrThrow(Telephony.Sms.BODY)));
		c.close();
		return bodies;
	}

	/** Waits for the delete task's report, closes it with OK and returns its text. */
	private String report() throws Exception {
		// ProgressDialog is an AlertDialog subclass, so the test waits until the latest dialog is
		// something other than the task's progress dialog, that is, the report.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
		String text = String.valueOf(shadowOf(report).getMessage());
		report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return text;
	}

	/** Export folder entry: up from the folder it opens at to the storage root, into the folder, Choose. */
	private void chooseFolder(String name) {
		tap("pref_key_default_export_folder");
		// The chooser opens one level below the storage root, so ".." reaches the root, picking
		// the name enters the folder, and Positive chooses it.
		pick("..");
		pick(name);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private FilesListActivity viewFiles() {
		tap("pref_key_view_files");
		// Robolectric only records the started intent, so the files list is built here from it.
		Intent intent = shadowOf(mSettings).getNextStartedActivity();
		return Robolectric.buildActivity(FilesListActivity.class, intent).setup().get();
	}

	/** Export tab: start, then the export folder in the destination chooser; returns the saved file's name. */
	private String export() throws Exception {
		// The export reaches the destination chooser only after polling, so a single idle is not
		// enough; its title starts with select_saveto_option.
		tab(0).findViewById(R.id.commitButton).performClick();
		final String title = mApp.getString(R.string.select_saveto_option);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).startsWith(title));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
		String[] lines = String.valueOf(shadowOf(saved).getMessage()).split("\n");
		saved.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The second line of the saved dialog's message is the file name; a message with fewer
		// lines throws ArrayIndexOutOfBoundsException.
		return lines[1];
	}

	private Activity tab(int n) {
		((TabHost) mMain.findViewById(android.R.id.tabhost)).setCurrentTab(n);
		idle();
		return mMain.getCurrentActivity();
	}

	/** Taps the Settings entry in the screen's list. */
	private void tap(String key) {
		ListView list = mSettings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int n = 0; n < adapter.getCount(); n++) {
			// The list adapter's items are the Preference objects themselves, so an identity match
			// against findPreference finds the row; an unknown key ends in an AssertionError.
			if (adapter.getItem(n) == mSettings.findPreference(key)) {
				list.performItemClick(null, n, n);
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + key);
	}

	/** Taps the row with this title in the latest list dialog. */
	private static void pick(String title) {
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		for (int n = 0; n < list.getAdapter().getCount(); n++) {
			// Rows are maps keyed "title"; unlike Screens.choose, this clicks the row only and
			// presses no button.
			if (title.equals(((Map<?, ?>) list.getAdapter().getItem(n)).get("title"))) {
				list.performItemClick(null, n, n);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Idles before each 50 ms sleep, for at most 300 rounds (about 15 s); the final assert
		// fails if the condition never held.
		for (int n = 0; n < 300 && !done.getAsBoolean(); n++) {
			idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}
}
