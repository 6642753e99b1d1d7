/*
 * Runs each Google Drive job through the app's screens as a user would, against a local
 * DriveServer started and stopped around each test. The helpers chain the steps: pickAccount
 * answers the account chooser with the one Google account on the phone, exportToDrive exports and
 * returns the uploaded name, and chooseSource opens the Import tab's Drive list. A separately
 * linked CloudStorageHelper seeds files or checks what the screens left on the server.
 */
package com.quasavo.backupsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.quasavo.backupsms.Screens.choose;
import static com.quasavo.backupsms.Screens.assertRows;
import static com.quasavo.backupsms.Screens.waitForDialog;
import static com.quasavo.backupsms.Screens.waitFor;
import static com.quasavo.backupsms.Screens.localFile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Telephony;

import com.quasavo.backupsms.device.Device;
import com.quasavo.backupsms.device.DriveServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each Google Drive job as a user does it, against the Drive stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DriveJobsTest {
	/**
	 * Must match the account added in setUp, since pickAccount returns this name and the helper
	 * asks the AccountManager for it.
	 */
	static final String ACCOUNT = "someone@gmail.com";
	private Application mApp;
	private DriveServer mServer;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		Device.setUp(mApp);
		// the phone's Google account, the one the account picker offers
		shadowOf(AccountManager.get(mApp)).addAccount(new Account(ACCOUNT, "com.google"));
		mServer = DriveServer.start();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void settingsLinksTheAccountAndUnlinksIt() throws Exception {
		// The Settings screen's account preference opens the account chooser on its first tap.
		AppPreferencesActivity settings = Robolectric.buildActivity(AppPreferencesActivity.class).setup().get();
		final Preference account = settings.findPreference("pref_key_googledrive_account_name");
		account.getOnPreferenceClickListener().onPreferenceClick(account);

		pickAccount(settings);

		// The summary may not show the name as soon as the chooser's result arrives, so the check
		// waits for it.
		waitFor(() -> ACCOUNT.equals(String.valueOf(account.getSummary())));
		assertEquals(ACCOUNT, AppSharedPrefs.getGoogleDriveAccountName(mApp));

		// A second tap offers to sign out.
		account.getOnPreferenceClickListener().onPreferenceClick(account);
		// Confirming the sign-out dialog; the looper is idled so the click's effects run before
		// the asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Signing out leaves an empty summary and an empty stored name.
		assertEquals("", String.valueOf(account.getSummary()));
		assertEquals("", AppSharedPrefs.getGoogleDriveAccountName(mApp));
	}

	@Test
	public void exportUploadsIntoTheDefaultFolderCreatedWhenMissing() throws Exception {
		linkedWithDefaultFolder("/SMSBackup/");
		// One inbox message a minute old gives the export a row to write.
		Device.addSms(mApp, "+15551234567", "Upload me", System.currentTimeMillis() - 60000,
				Telephony.Sms.MESSAGE_TYPE_INBOX);

		String name = exportToDrive();

		CloudStorageHelper helper = linkedHelper();
		// The root holds only SMSBackup, showing the export created the missing default folder
		// before uploading.
		assertEquals(Arrays.asList("SMSBackup"), names(helper.getFilesInFolder("/")));
		ArrayList<CloudStorageFile> files = helper.getFilesInFolder("/SMSBackup/");
		assertEquals(Arrays.asList(name), names(files));
		// A positive size shows the uploaded workbook is not empty.
		assertTrue(files.get(0).fileBytes > 0);
	}

	@Test
	public void importAfterSignInListsTheFolderMovesIntoASubFolderAndBack() throws Exception {
		linkedWithDefaultFolder("/SMSBackup/");
		CloudStorageHelper helper = linkedHelper();
		// createFolder returns the folder's id whether it already existed or was just made.
		helper.uploadFile(localFile(mApp, "new.xls"), "new.xls", helper.createFolder("/SMSBackup/"));
		// only the missing 2019 is made, inside the existing SMSBackup
		helper.uploadFile(localFile(mApp, "old.xls"), "old.xls", helper.createFolder("/SMSBackup/2019/"));
		helper.uploadFile(localFile(mApp, "notes.txt"), "notes.txt", helper.createFolder("/SMSBackup/"));
		// a new user: not signed in yet
		AppSharedPrefs.setGoogleDriveAccountName(mApp, "");
		ImportSMSActivity importer = Robolectric.buildActivity(ImportSMSActivity.class).setup().get();

		chooseSource(importer);
		pickAccount(importer);
		AlertDialog list = waitForDialog("/SMSBackup/");
		// notes.txt is not listed: after "[..]" come the subfolder and the .xls file only.
		assertRows(list, "[..]", "2019", "new.xls");
		// Picking the account from the Import tab stores it just as Settings does.
		assertEquals(ACCOUNT, AppSharedPrefs.getGoogleDriveAccountName(mApp));

		// A folder row opens that folder's list; "[..]" returns to the parent.
		choose(list, "2019");
		list = waitForDialog("/SMSBackup/2019/");
		assertRows(list, "[..]", "old.xls");

		choose(list, "[..]");
		list = waitForDialog("/SMSBackup/");
		assertRows(list, "[..]", "2019", "new.xls");
	}

	@Test
	public void importDownloadsAnXlsAndReadsIt() throws Exception {
		linkedWithDefaultFolder("/SMSBackup/");
		Device.addSms(mApp, "+15557654321", "Round trip", System.currentTimeMillis() - 60000,
				Telephony.Sms.MESSAGE_TYPE_INBOX);
		String name = exportToDrive();

		ImportSMSActivity importer = Robolectric.buildActivity(ImportSMSActivity.class).setup().get();
		chooseSource(importer);
		choose(waitForDialog("/SMSBackup/"), name);

		// mThreads is filled once the downloaded workbook has been read; the single exported
		// message makes one conversation.
		waitFor(() -> AppSharedPrefs.mThreads != null);
		assertEquals(1, AppSharedPrefs.mThreads.size());
	}

	/** As after linking in Settings and typing a default folder there. */
	private void linkedWithDefaultFolder(String folder) {
		AppSharedPrefs.setGoogleDriveAccountName(mApp, ACCOUNT);
		AppSharedPrefs.setGoogleDriveDefaultFolder(mApp, folder);
	}

	private CloudStorageHelper linkedHelper() {
		CloudStorageHelper helper = CloudStorageHelper.getCloudStorageHelper(CloudStorageHelper.CLOUD_GOOGLEDRIVE, mApp);
		helper.link();
		return helper;
	}

	/** The device's account picker, answered as the user would: the phone's Google account. */
	private void pickAccount(Activity activity) {
		// The next activity started for a result must be the system account chooser limited to
		// "com.google" accounts; only components are compared.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, null,
				null, null, null).getComponent(), picker.intent.getComponent());
		// The reply carries the account name and type under the keys the AccountManager chooser
		// uses.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT)
						.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
	}

	/** Export tab: start, then Google Drive in the destination chooser; returns the uploaded file's name. */
	private String exportToDrive() throws Exception {
		ExportSMSActivity exporter = Robolectric.buildActivity(ExportSMSActivity.class).setup().get();
		exporter.findViewById(R.id.commitButton).performClick();
		// Commit opens the destination chooser, titled by select_saveto_option, where the Drive
		// entry is picked.
		choose(waitForDialog(mApp.getString(R.string.select_saveto_option)), mApp.getString(R.string.saveto_googledrive));
		// The success text is formatted with the provider's name so it matches the message
		// exactly.
		final String success = String.format(mApp.getString(R.string.upload_files_to_cloud_success), "Google Drive");
		waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
				.startsWith(success));
		// the message lists the uploaded files under the success line
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
				.substring(success.length()).trim();
	}

	/** Import tab: Choose, then Google Drive as the source. */
	private void chooseSource(ImportSMSActivity importer) {
		importer.findViewById(R.id.chooseButton).performClick();
		// Chooses from whichever dialog the Choose button showed last.
		choose(ShadowAlertDialog.getLatestAlertDialog(), mApp.getString(R.string.importfrom_googledrive));
	}

	/**
	 * Keeps the listing order so the asserts compare lists in the order the helper returned.
	 */
	private static List<String> names(List<CloudStorageFile> files) {
		List<String> names = new ArrayList<String>();
		for (CloudStorageFile file : files)
			names.add(file.fileName);
		return names;
	}
}
