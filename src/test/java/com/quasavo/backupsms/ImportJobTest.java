/*
 * Drives the Import tab the way a user would, against a phone seeded with three messages and a
 * spreadsheet made by the app's own Export screen. Each test exports first, then either deletes
 * the provider's messages or leaves them, reads the file back through the Choose dialogs and
 * checks what the import screens and the SMS provider show. Dialogs are found with dialogSaying,
 * which polls the newest AlertDialog until its text matches, and waitFor, which keeps running the
 * main looper while background work finishes. AppSharedPrefs.mThreads is the shared static list a
 * finished read fills, so tests poll it rather than a callback.
 */
package com.quasavo.backupsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Telephony.Sms;
import android.support.v4.content.FileProvider;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.quasavo.backupsms.backupsmslite.AppMainActivity;
import com.quasavo.backupsms.device.Device;

import java.io.File;
import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

/** The Import tab as a user drives it, on files the app's own export saved in its folder. */
@RunWith(RobolectricTestRunner.class)
public class ImportJobTest {
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		// Runs before each test so every test starts from the same three messages and an empty
		// FileProvider root cache.
		mApp = phoneWithMessages();
	}

	/** Three messages; FileProvider forgets roots kept from an earlier test's storage folder. */
	static Application phoneWithMessages() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Device.setUp(app);
		// sCache is a private static map, so reflection is the only way to empty it; the next
		// getUriForFile then builds its roots again from the current storage folder.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		// Rounds now down to a whole second and goes one hour back, e.g. 1700000123456 becomes
		// 1700000123000 and then 1699996523000; the three messages follow one minute apart, the
		// second one sent and the others received.
		long time = System.currentTimeMillis() / 1000 * 1000 - 3600000;
		Device.addSms(app, "+15551110001", "Hello", time, 1);
		Device.addSms(app, "+15551110001", "Hi back", time + 60000, 2);
		Device.addSms(app, "+15552220002", "Other", time + 120000, 1);
		return app;
	}

	@Test
	public void browseReadViewPreviewAndImportIntoTheProvider() throws Exception {
		String name = exportToFolder(mApp);
		// A file that is not an export; the listing asserted in chooseAndRead shows it is left out
		// of the folder list.
		new File(AppSharedPrefs.getDefaultExportFolder(mApp), "notes.txt").createNewFile();
		// Emptying the provider and dropping the SMS role makes the import ask to become the
		// default SMS app and later write all three messages as new.
		mApp.getContentResolver().delete(Sms.CONTENT_URI, null, null);
		Device.setSmsRole(false);
		ImportSMSActivity importer = chooseAndRead(name, true);
		assertEquals(name + ": 3 messages", importer.findPreference("pref_key_import_view").getSummary().toString());

		click(importer, "pref_key_import_view");
		ThreadsListActivity threads = Robolectric.buildActivity(ThreadsListActivity.class,
				shadowOf(importer).getNextStartedActivity()).setup().get();
		// Ordered by number, highest first, +15552220002 is row 0, so row 1 is the thread with two
		// messages.
		shadowOf(threads).clickMenuItem(R.id.thread_order_number_desc);
		assertEquals("+15552220002", AppSharedPrefs.mThreads.get(0).mThreadAddress);
		threads.getListView().getOnItemLongClickListener().onItemLongClick(threads.getListView(), null, 1, 1);
		// The first entry of the long-press menu starts a call to the thread's number.
		pickRow(ShadowAlertDialog.getLatestAlertDialog(), 0);
		assertEquals("tel:+15551110001", shadowOf(threads).getNextStartedActivity().getDataString());
		threads.getListView().performItemClick(null, 1, 1);
		MessagesListActivity messages = Robolectric.buildActivity(MessagesListActivity.class,
				shadowOf(threads).getNextStartedActivity()).setup().get();
		TextView sent = (TextView) messages.getListAdapter().getView(0, null, messages.getListView()).findViewById(R.id.message_body);
		assertEquals("Hi back", sent.getText().toString());
		// The sent message is drawn against the right edge; the gravity mask drops the vertical
		// bits before comparing.
		assertEquals(Gravity.RIGHT, sent.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		// After the order is flipped, row 0 is the older received message, which the second menu
		// entry copies.
		shadowOf(messages).clickMenuItem(R.id.action_order);
		messages.getListView().performItemClick(null, 0, 0);
		pickRow(ShadowAlertDialog.getLatestAlertDialog(), 1);
		assertEquals("Hello", ((ClipboardManager) mApp.getSystemService(Activity.CLIPBOARD_SERVICE))
				.getPrimaryClip().getItemAt(0).getText().toString());
		// With the static list gone, the screen must open with an empty list instead of failing.
		AppSharedPrefs.mMessages = null; // as when the system starts the screen again in a new process
		assertEquals(0, Robolectric.buildActivity(MessagesListActivity.class).setup().get().getListView().getCount());

		// Robolectric's MIME map starts empty, so the xls mapping is added for the preview to get
		// a type.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("xls", "application/vnd.ms-excel");
		click(importer, "pref_key_import_preview");
		Intent preview = shadowOf(importer).getNextStartedActivity();
		assertEquals("application/vnd.ms-excel", preview.getType());
		// The preview link must open through the content resolver and give the exported file's
		// bytes.
		assertEquals(0xD0, mApp.getContentResolver().openInputStream(preview.getData()).read());

		// switch to default SMS app, import, switch back
		importer.findViewById(R.id.importButton).performClick();
		tap(ShadowAlertDialog.getLatestAlertDialog());
		Intent change = shadowOf(importer).getNextStartedActivity();
		assertEquals(Device.APP_PACKAGE, change.getStringExtra(Sms.Intents.EXTRA_PACKAGE_NAME));
		Device.setSmsRole(true);
		// The role is granted before the result arrives, as the system would have done when the
		// user agreed.
		shadowOf(importer).receiveResult(change, Activity.RESULT_OK, null);
		// The summary counts every message as imported; tapping it lets the app hand the SMS role
		// back.
		tap(dialogSaying("3 messages\nImported: 3\nFailed: 0\nSkipped: 0\nDuplicated: 0"));
		assertEquals(Device.OTHER_SMS_PACKAGE,
				shadowOf(importer).getNextStartedActivity().getStringExtra(Sms.Intents.EXTRA_PACKAGE_NAME));
		assertEquals("Hello|Hi back|Other|", bodies());
	}

	@Test
	public void importingAgainCountsEveryMessageAsDuplicated() throws Exception {
		// The provider still holds the three messages, so the import matches each of them as a
		// duplicate and writes nothing.
		chooseAndRead(exportToFolder(mApp), false).findViewById(R.id.importButton).performClick();
		dialogSaying("3 messages\nImported: 0\nFailed: 0\nSkipped: 0\nDuplicated: 3");
		assertEquals("Hello|Hi back|Other|", bodies());
	}

	@Test
	public void customNumbersRangeSkipsTheOthers() throws Exception {
		String name = exportToFolder(mApp);
		mApp.getContentResolver().delete(Sms.CONTENT_URI, null, null);
		ImportSMSActivity importer = chooseAndRead(name, false);
		((ListPreference) importer.findPreference("pref_key_phonenumbers_range")).setValue("3");
		click(importer, "pref_key_customized_phonenumbers");
		AlertDialog numbers = dialogSaying(mApp.getString(R.string.pref_title_customized_phonenumbers));
		((EditText) numbers.findViewById(R.id.edittext_customized_phonenumbers)).setText("(555) 999-0000, +1 555-222-0002");
		numbers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// With no default SMS app the switch is asked for even though the role was never set to
		// false in this test.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(null); // no default SMS app: the switch is asked for
		importer.findViewById(R.id.importButton).performClick();
		tap(dialogSaying(mApp.getString(R.string.message_change_sms)));
		Device.setSmsRole(true);
		shadowOf(importer).receiveResult(shadowOf(importer).getNextStartedActivity(), Activity.RESULT_OK, null);
		dialogSaying("3 messages\nImported: 1\nFailed: 0\nSkipped: 2\nDuplicated: 0");
		assertEquals("Other|", bodies());
	}

	@Test
	public void passwordZipAsksAgainAfterAWrongPasswordThenReads() throws Exception {
		AppSharedPrefs.setPasswordProtected(mApp, true);
		AppSharedPrefs.setProtectedPasswordValue(mApp, "secret");
		chooseAndRead(exportToFolder(mApp), false);
		// After "wrong" the app shows a toast and asks again, so dialogSaying waits for the second
		// prompt before "secret" is typed.
		for (String password : new String[] { "wrong", "secret" }) {
			AlertDialog ask = dialogSaying(mApp.getString(R.string.enter_password));
			((EditText) ask.findViewById(R.id.PasswordValue)).setText(password);
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		assertEquals(mApp.getString(R.string.password_not_correct), ShadowToast.getTextOfLatestToast());
		waitFor(() -> AppSharedPrefs.mThreads != null);
		// Two threads, one for each of the two numbers.
		assertEquals(2, AppSharedPrefs.mThreads.size());
	}

	/** Start, Import tab, Choose, this device (maybe up ".." and back), the file, Next. */
	private ImportSMSActivity chooseAndRead(String name, boolean viaParent) throws Exception {
		AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class,
				mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName())).setup().get();
		((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		shadowOf(Looper.getMainLooper()).idle();
		ImportSMSActivity importer = (ImportSMSActivity) main.getCurrentActivity();
		importer.findViewById(R.id.chooseButton).performClick();
		// Confirms the source dialog with its default choice, the device's storage.
		tap(dialogSaying(mApp.getString(R.string.select_importfrom)));
		String folder = AppSharedPrefs.getDefaultExportFolder(mApp);
		AlertDialog list = dialogSaying(folder);
		if (viaParent) {
			// The export folder lists the parent entry and the export only.
			assertEquals(Arrays.asList("..", name), titles(list));
			pickRow(list, 0);
			// Going up from the export folder reaches the external storage root, where folders are
			// shown in brackets.
			list = dialogSaying(Environment.getExternalStorageDirectory().getAbsolutePath());
			pickRow(list, titles(list).indexOf("[" + new File(folder).getName() + "]"));
			list = dialogSaying(folder);
		}
		choose(list, name);
		// Only a plain .xls is read at once; a password zip stops at the password prompt and the
		// caller answers it.
		if (name.endsWith(".xls"))
			waitFor(() -> AppSharedPrefs.mThreads != null);
		return importer;
	}

	/** Export, saved to the export folder; returns the file's name. */
	static String exportToFolder(Application app) throws Exception {
		Robolectric.buildActivity(ExportSMSActivity.class).setup().get().findViewById(R.id.commitButton).performClick();
		// Saves to the device's storage; the dialog that follows names the export folder.
		choose(dialogSaying(app.getString(R.string.select_saveto_option)), app.getString(R.string.saveto_sdcard));
		String message = shadowOf(dialogSaying(AppSharedPrefs.getDefaultExportFolder(app))).getMessage().toString();
		// The saved file's name is the last line of the result message.
		return message.substring(message.lastIndexOf('\n') + 1);
	}

	private String bodies() {
		// Sorted by body so the joined string does not depend on insert order; an empty provider
		// gives "".
		Cursor c = mApp.getContentResolver().query(Sms.CONTENT_URI, new String[] { "body" }, null, null, "body");
		String bodies = "";
		while (c.moveToNext())
			bodies += c.getString(0) + "|";
		return bodies;
	}

	private static void click(ImportSMSActivity importer, String key) {
		Preference pref = importer.findPreference(key);
		// Calls the preference's listener directly, then idles the looper so any dialog or
		// activity it starts is in place.
		pref.getOnPreferenceClickListener().onPreferenceClick(pref);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pickRow(AlertDialog dialog, int row) {
		((ListView) shadowOf(dialog).getView()).performItemClick(null, row, row);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void choose(AlertDialog dialog, String title) {
		pickRow(dialog, titles(dialog).indexOf(title));
		tap(dialog);
	}

	@SuppressWarnings("unchecked")
	private static List<String> titles(AlertDialog dialog) {
		ListView list = (ListView) shadowOf(dialog).getView();
		List<String> titles = new ArrayList<String>();
		for (int n = 0; n < list.getAdapter().getCount(); n++)
			titles.add((String) ((Map<String, Object>) list.getAdapter().getItem(n)).get("title"));
		return titles;
	}

	/** The newest dialog, once it shows text in its title or message. */
	static AlertDialog dialogSaying(final String text) throws Exception {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Title and message are joined with a newline, so the text may be found in either;
			// only a showing dialog counts.
			return d != null && d.isShowing() && (shadowOf(d).getTitle() + "\n" + shadowOf(d).getMessage()).contains(text);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Runs the main looper while the app works, up to 20 s. */
	static void waitFor(BooleanSupplier done) throws Exception {
		// 2000 rounds of 10 ms sleep plus a looper idle give about 20 s; the assert after the loop
		// fails the test if the condition never held.
		for (int n = 0; n < 2000 && !done.getAsBoolean(); n++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
