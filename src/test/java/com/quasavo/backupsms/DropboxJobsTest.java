/*
 * Runs each Dropbox job through the app's screens against a local DropboxServer started and
 * stopped around each test. Sign-in walks through the SDK's AuthActivity and answers it with a
 * redirect that carries the server's token. linkedWithDefaultFolder stores a token, account name
 * and default folder as if Settings had done so. exportToDropbox and chooseSource chain the Export
 * and Import steps, and the tests then check files on the server or what the import read.
 */
package com.quasavo.backupsms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static com.quasavo.backupsms.Screens.choose;
import static com.quasavo.backupsms.Screens.assertRows;
import static com.quasavo.backupsms.Screens.waitForDialog;
import static com.quasavo.backupsms.Screens.waitFor;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Telephony;

import com.dropbox.core.android.AuthActivity;
import com.quasavo.backupsms.device.Device;
import com.quasavo.backupsms.device.DropboxServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Each Dropbox job as a user does it, against the Dropbox stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest {
	private Application mApp;
	private DropboxServer mServer;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		Device.setUp(mApp);
		mServer = DropboxServer.start();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void settingsLinksTheAccountAndUnlinksIt() throws Exception {
		// Kept as a controller so the screen can be paused, stopped and recreated during sign-in.
		ActivityController<AppPreferencesActivity> settings =
				Robolectric.buildActivity(AppPreferencesActivity.class).setup();
		Preference link = settings.get().findPreference("pref_key_dropbox_account_name");
		link.getOnPreferenceClickListener().onPreferenceClick(link);

		// The SDK's sign-in activity opens the Dropbox sign-in page in the browser ...
		Intent signIn = shadowOf(settings.get()).getNextStartedActivity();
		// The first activity started is the SDK's AuthActivity.
		assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
		// Pausing and stopping Settings mimics its being covered while the sign-in runs.
		settings.pause().stop();
		ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, signIn).setup();
		// Idling lets AuthActivity start the browser with the sign-in page.
		shadowOf(Looper.getMainLooper()).idle();
		// The page's "k" and "state" parameters must be echoed in the redirect for AuthActivity to
		// accept it.
		Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
		// ... where the user signs in, and the page sends the browser back to the app with a token.
		auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + page.getQueryParameter("k")
				+ "://1/connect?oauth_token=oauth2:&oauth_token_secret=" + DropboxServer.ACCESS_TOKEN
				+ "&uid=1&state=" + page.getQueryParameter("state"))));
		settings.recreate(); // the system may make the screen anew meanwhile

		// recreate drops the old preferences, so the account entry is looked up again.
		final Preference account = settings.get().findPreference("pref_key_dropbox_account_name");
		// The account name comes from the server after the token arrives, so the check waits for
		// the summary.
		waitFor(() -> DropboxServer.ACCOUNT_NAME.equals(String.valueOf(account.getSummary())));
		assertEquals(DropboxServer.ACCOUNT_NAME, AppSharedPrefs.getDropboxAccountName(mApp));
		assertEquals(DropboxServer.ACCESS_TOKEN, AppSharedPrefs.getDropboxAccessToken(mApp));

		// A second tap offers to sign out.
		account.getOnPreferenceClickListener().onPreferenceClick(account);
		// Confirming the sign-out dialog; idling lets its effects run before the asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", String.valueOf(account.getSummary()));
		assertEquals("", AppSharedPrefs.getDropboxAccountName(mApp));
		// Signing out clears the stored token as well as the name.
		assertEquals("", AppSharedPrefs.getDropboxAccessToken(mApp));
	}

	@Test
	public void exportUploadsIntoTheDefaultFolderWithProgress() throws Exception {
		linkedWithDefaultFolder("/SMSBackup/");
		Device.addSms(mApp, "+15551234567", "Upload me", System.currentTimeMillis() - 60000,
				Telephony.Sms.MESSAGE_TYPE_INBOX);

		String name = exportToDropbox();

		// The export went into the default folder under the name reported in the success message.
		byte[] stored = mServer.getFile("/SMSBackup/" + name);
		assertNotNull(stored);
		// an Excel 97-2003 workbook starts with the OLE2 signature
		assertArrayEquals(new byte[] { (byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0 }, Arrays.copyOf(stored, 4));
		// Takes the last ProgressDialog shown as the upload's.
		ProgressDialog upload = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof ProgressDialog)
				upload = (ProgressDialog) dialog;
		}
		// 100 shows the upload progress was driven to the end.
		assertEquals(100, upload.getProgress());
	}

	@Test
	public void importListsTheFolderMovesIntoASubFolderAndBack() throws Exception {
		linkedWithDefaultFolder("/Backups/Texts"); // typed without the trailing "/"
		// Files are seeded straight on the server, one at the top and one in a subfolder.
		mServer.putFile("/Backups/Texts/new.xls", new byte[] { 1 });
		mServer.putFile("/Backups/Texts/2019/old.xls", new byte[] { 2 });
		ImportSMSActivity importer = Robolectric.buildActivity(ImportSMSActivity.class).setup().get();

		chooseSource(importer);
		// The list title shows the folder with a trailing slash added to the typed default.
		AlertDialog list = waitForDialog(folderList("/Backups/Texts/"));
		// The parent entry comes first, then the subfolder, then the file.
		assertRows(list, "[..]", "2019", "new.xls");

		choose(list, "2019");
		list = waitForDialog(folderList("/Backups/Texts/2019/"));
		assertRows(list, "[..]", "old.xls");

		choose(list, "[..]");
		list = waitForDialog(folderList("/Backups/Texts/"));
		assertRows(list, "[..]", "2019", "new.xls");
	}

	@Test
	public void importDownloadsAnXlsAndReadsIt() throws Exception {
		linkedWithDefaultFolder("/SMSBackup/");
		Device.addSms(mApp, "+15557654321", "Round trip", System.currentTimeMillis() - 60000,
				Telephony.Sms.MESSAGE_TYPE_INBOX);
		String name = exportToDropbox();

		ImportSMSActivity importer = Robolectric.buildActivity(ImportSMSActivity.class).setup().get();
		chooseSource(importer);
		// Choosing the exported file downloads it and starts the import.
		choose(waitForDialog(folderList("/SMSBackup/")), name);

		// mThreads is set once the workbook has been read; one message gives one conversation.
		waitFor(() -> AppSharedPrefs.mThreads != null);
		assertEquals(1, AppSharedPrefs.mThreads.size());
	}

	/** As after linking in Settings and typing a default folder there. */
	private void linkedWithDefaultFolder(String folder) {
		// Storing the server's own token and name makes the helper linked without going through
		// sign-in.
		AppSharedPrefs.setDropboxAccessToken(mApp, DropboxServer.ACCESS_TOKEN);
		AppSharedPrefs.setDropboxAccountName(mApp, DropboxServer.ACCOUNT_NAME);
		AppSharedPrefs.setDropboxDefaultFolder(mApp, folder);
	}

	/** Export tab: start, then Dropbox in the destination chooser; returns the uploaded file's name. */
	private String exportToDropbox() throws Exception {
		ExportSMSActivity exporter = Robolectric.buildActivity(ExportSMSActivity.class).setup().get();
		exporter.findViewById(R.id.commitButton).performClick();
		// Commit opens the destination chooser, where the Dropbox entry is picked.
		choose(waitForDialog(mApp.getString(R.string.select_saveto_option)), mApp.getString(R.string.saveto_dropbox));
		// The success text formatted with "Dropbox" is the start of the final message.
		final String success = String.format(mApp.getString(R.string.upload_files_to_cloud_success), "Dropbox");
		waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
				.startsWith(success));
		// the message lists the uploaded files under the success line
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
				.substring(success.length()).trim();
	}

	/** Import tab: Choose, then Dropbox as the source. */
	private void chooseSource(ImportSMSActivity importer) {
		importer.findViewById(R.id.chooseButton).performClick();
		choose(ShadowAlertDialog.getLatestAlertDialog(), mApp.getString(R.string.importfrom_dropbox));
	}

	/** The title of the Import tab's list of a Dropbox folder. */
	private String folderList(String folder) {
		// The title format takes the folder first and the provider's name second.
		return String.format(mApp.getString(R.string.select_afile_from_cloud), folder, "Dropbox");
	}
}
