/*
 * Drives a Google Drive CloudStorageHelper into each failure case and checks the return code,
 * getLastErrorCode and getLastError it leaves. setUp gives each test a fresh application, one
 * Google account in the shadow AccountManager and a running local DriveServer, which tearDown
 * stops. A test links the helper by storing an account name in AppSharedPrefs and then calling
 * link. Every test reads getLastError or getLastErrorCode right after the call that set it.
 */
package com.quasavo.backupsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.quasavo.backupsms.Screens.localFile;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.quasavo.backupsms.device.Device;
import com.quasavo.backupsms.device.DriveServer;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Google Drive helper's failures, as the scheduled backup and the screens meet them. */
@RunWith(RobolectricTestRunner.class)
public class DriveErrorsTest {
	static final String ACCOUNT = "someone@gmail.com";
	private Application mApp;
	private DriveServer mServer;
	private CloudStorageHelper mHelper;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		Device.setUp(mApp);
		shadowOf(AccountManager.get(mApp)).addAccount(new Account(ACCOUNT, "com.google"));
		mServer = DriveServer.start();
		// The helper is built before any account name is stored, so each test decides whether and
		// how it is linked.
		mHelper = CloudStorageHelper.getCloudStorageHelper(CloudStorageHelper.CLOUD_GOOGLEDRIVE, mApp);
	}

	@After
	public void tearDown() {
		// Runs even when anUnreachableServerGivesAGenericError has already stopped the server
		// itself.
		mServer.stop();
	}

	@Test
	public void withoutAnAccountTheHelperIsNotLinked() {
		// No account name is stored yet, so link refuses with ERROR_UNLINK_ACCOUNT instead of 0.
		assertFalse(mHelper.isLinked());
		assertEquals(CloudStorageHelper.ERROR_UNLINK_ACCOUNT, mHelper.link());
		assertEquals("Google Drive is not linked.", mHelper.getLastError());
	}

	@Test
	public void anAccountGoneFromThePhoneGetsNoToken() throws Exception {
		AppSharedPrefs.setGoogleDriveAccountName(mApp, "gone@gmail.com");
		// A stored name is enough for link to return 0; the missing account only shows up once a
		// call needs a token.
		assertEquals(0, mHelper.link());

		// Each later call fails with ERROR_GENERIC, not ERROR_UNLINK_ACCOUNT as with a refused
		// Dropbox token, and folder creation returns null.
		assertNull(mHelper.getAccountName(false));
		assertEquals(CloudStorageHelper.ERROR_GENERIC, mHelper.getLastErrorCode());
		assertNull(mHelper.createFolder("/SMSBackup"));
		assertEquals(CloudStorageHelper.ERROR_GENERIC, mHelper.uploadFile(localFile(mApp, "a.xls"), "a.xls", null));
		assertNotNull(mHelper.getLastError());
	}

	@Test
	public void aFileGoneFromDriveIsNotFound() throws Exception {
		AppSharedPrefs.setGoogleDriveAccountName(mApp, ACCOUNT);
		mHelper.link();
		// The folder id from createFolder is the upload's parent; deleting the listed file then
		// leaves a stale CloudStorageFile behind.
		assertEquals(0, mHelper.uploadFile(localFile(mApp, "a.xls"), "a.xls", mHelper.createFolder("/SMSBackup")));
		CloudStorageFile file = mHelper.getFilesInFolder("/SMSBackup/").get(0);
		assertEquals(0, mHelper.deleteFile(file.fileId));

		File dest = new File(mApp.getCacheDir(), "a.xls");
		// A file missing on Drive gives ERROR_GENERIC with the file id in the message, while
		// Dropbox reports ERROR_FILE_NOT_FOUND here.
		assertEquals(CloudStorageHelper.ERROR_GENERIC, mHelper.downloadFile(file, dest.getPath()));
		assertTrue(mHelper.getLastError().contains("File not found: " + file.fileId));
		assertEquals(CloudStorageHelper.ERROR_GENERIC, mHelper.deleteFile(file.fileId));
	}

	@Test
	public void aDownloadIntoAMissingFolderIsNotFound() throws Exception {
		AppSharedPrefs.setGoogleDriveAccountName(mApp, ACCOUNT);
		mHelper.link();
		// A null folder id puts the file at the root, which is why the listing of "/" finds it.
		mHelper.uploadFile(localFile(mApp, "a.xls"), "a.xls", null);
		CloudStorageFile file = mHelper.getFilesInFolder("/").get(0);

		String dest = new File(mApp.getCacheDir(), "missing/a.xls").getPath();
		// The local destination's parent folder does not exist, so the failure is
		// ERROR_FILE_NOT_FOUND naming the local path.
		assertEquals(CloudStorageHelper.ERROR_FILE_NOT_FOUND, mHelper.downloadFile(file, dest));
		assertEquals("File not found: " + dest, mHelper.getLastError());
	}

	@Test
	public void aMissingFolderListsItsNearestParentAndAnExistingOneIsKept() throws Exception {
		AppSharedPrefs.setGoogleDriveAccountName(mApp, ACCOUNT);
		mHelper.link();
		String folderId = mHelper.createFolder("/SMSBackup/");
		mHelper.uploadFile(localFile(mApp, "a.xls"), "a.xls", folderId);

		// "old" was never created; the listing falls back to /SMSBackup/ and returns its one file
		// without setting an error.
		ArrayList<CloudStorageFile> files = mHelper.getFilesInFolder("/SMSBackup/old/");
		assertEquals(0, mHelper.getLastErrorCode());
		assertEquals(1, files.size());
		assertEquals("a.xls", files.get(0).fileName);
		// Asking again for an existing folder returns its id rather than making a second folder.
		assertEquals(folderId, mHelper.createFolder("/SMSBackup/"));
		assertEquals(0, mHelper.getLastErrorCode());
	}

	@Test
	public void anUnreachableServerGivesAGenericError() throws Exception {
		AppSharedPrefs.setGoogleDriveAccountName(mApp, ACCOUNT);
		mHelper.link();
		// Stopping the server after linking makes every later request fail at the connection.
		mServer.stop();

		// A failed listing returns an empty list, not null, so callers can iterate it.
		assertTrue(mHelper.getFilesInFolder("/").isEmpty());
		assertEquals(CloudStorageHelper.ERROR_GENERIC, mHelper.getLastErrorCode());
		assertEquals(CloudStorageHelper.ERROR_GENERIC, mHelper.uploadFile(localFile(mApp, "a.xls"), "a.xls", null));
		assertNotNull(mHelper.getLastError());
	}
}
