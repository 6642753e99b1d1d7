/*
 * Drives a Dropbox CloudStorageHelper into each failure case and checks the code and message it
 * leaves. setUp gives each test a fresh application and a running local DropboxServer, which
 * tearDown stops. A test links the helper by storing an access token and calling link, and seeds
 * files on the server with putFile. Every error check reads the result of the call just before it.
 */
package com.quasavo.backupsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.quasavo.backupsms.Screens.localFile;

import android.app.Application;

import com.quasavo.backupsms.device.Device;
import com.quasavo.backupsms.device.DropboxServer;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The helper's failures, as the scheduled backup and the screens meet them. */
@RunWith(RobolectricTestRunner.class)
public class DropboxErrorsTest {
	private Application mApp;
	private DropboxServer mServer;
	private CloudStorageHelper mHelper;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		Device.setUp(mApp);
		mServer = DropboxServer.start();
		// Built before any token is stored, so each test chooses whether the helper is linked.
		mHelper = CloudStorageHelper.getCloudStorageHelper(CloudStorageHelper.CLOUD_DROPBOX, mApp);
	}

	@After
	public void tearDown() {
		// Also runs after a test has stopped the server on its own.
		mServer.stop();
	}

	@Test
	public void withoutATokenTheAccountIsNotLinked() {
		// No token is stored, so link returns ERROR_UNLINK_ACCOUNT and sets the not-linked
		// message.
		assertFalse(mHelper.isLinked());
		assertEquals(CloudStorageHelper.ERROR_UNLINK_ACCOUNT, mHelper.link());
		assertEquals("Dropbox is not linked.", mHelper.getLastError());
	}

	@Test
	public void aTokenDropboxRefusesGivesNotLinked() throws Exception {
		// A token the server does not accept still links locally; link returns 0.
		AppSharedPrefs.setDropboxAccessToken(mApp, "revoked-token");
		assertEquals(0, mHelper.link());

		// From here each call returns ERROR_UNLINK_ACCOUNT, unlike Drive's ERROR_GENERIC for a
		// missing account, and createFolder returns null.
		assertNull(mHelper.getAccountName(true));
		assertEquals(CloudStorageHelper.ERROR_UNLINK_ACCOUNT, mHelper.getLastErrorCode());
		assertNull(mHelper.createFolder("/SMSBackup"));
		assertEquals(CloudStorageHelper.ERROR_UNLINK_ACCOUNT, mHelper.getLastErrorCode());
		assertEquals(CloudStorageHelper.ERROR_UNLINK_ACCOUNT, mHelper.uploadFile(localFile(mApp, "a.xls"), "a.xls", null));
		assertEquals("Dropbox is not linked.", mHelper.getLastError());
	}

	@Test
	public void aFileGoneFromDropboxIsNotFound() throws Exception {
		AppSharedPrefs.setDropboxAccessToken(mApp, DropboxServer.ACCESS_TOKEN);
		// Seeded directly on the server, so the file exists before the helper lists it.
		mServer.putFile("/SMSBackup/a.xls", new byte[] { 1, 2, 3 });
		mHelper.link();
		CloudStorageFile file = mHelper.getFilesInFolder("/SMSBackup/").get(0);
		assertEquals(0, mHelper.deleteFile(file.fileId));

		File dest = new File(mApp.getCacheDir(), "a.xls");
		// A missing remote file gives ERROR_FILE_NOT_FOUND naming its Dropbox path, while deleting
		// it a second time gives ERROR_GENERIC.
		assertEquals(CloudStorageHelper.ERROR_FILE_NOT_FOUND, mHelper.downloadFile(file, dest.getPath()));
		assertEquals("File not found: /SMSBackup/a.xls", mHelper.getLastError());
		assertEquals(CloudStorageHelper.ERROR_GENERIC, mHelper.deleteFile(file.fileId));
	}

	@Test
	public void aDownloadIntoAMissingFolderIsNotFound() throws Exception {
		AppSharedPrefs.setDropboxAccessToken(mApp, DropboxServer.ACCESS_TOKEN);
		mServer.putFile("/a.xls", new byte[] { 1, 2, 3 });
		mHelper.link();
		CloudStorageFile file = mHelper.getFilesInFolder("/").get(0);

		// The local parent folder is missing, so the message names the local path.
		String dest = new File(mApp.getCacheDir(), "missing/a.xls").getPath();
		assertEquals(CloudStorageHelper.ERROR_FILE_NOT_FOUND, mHelper.downloadFile(file, dest));
		assertEquals("File not found: " + dest, mHelper.getLastError());
	}

	@Test
	public void aMissingFolderListsItsNearestParentAndAnExistingOneIsKept() {
		AppSharedPrefs.setDropboxAccessToken(mApp, DropboxServer.ACCESS_TOKEN);
		mServer.putFile("/SMSBackup/a.xls", new byte[] { 1 });
		mHelper.link();

		// "old" does not exist; the listing falls back to /SMSBackup/ without setting an error.
		ArrayList<CloudStorageFile> files = mHelper.getFilesInFolder("/SMSBackup/old/");
		assertEquals(0, mHelper.getLastErrorCode());
		assertEquals(1, files.size());
		assertEquals("a.xls", files.get(0).fileName);
		// Dropbox folder ids are paths: the existing folder comes back as "/SMSBackup", with no
		// trailing slash.
		assertEquals("/SMSBackup", mHelper.createFolder("/SMSBackup/"));
		assertEquals(0, mHelper.getLastErrorCode());
	}

	@Test
	public void anUnreachableServerGivesAGenericError() throws Exception {
		AppSharedPrefs.setDropboxAccessToken(mApp, DropboxServer.ACCESS_TOKEN);
		mHelper.link();
		// The server stops after linking, so every later request fails to connect.
		mServer.stop();

		// A failed listing yields an empty list and ERROR_GENERIC.
		assertTrue(mHelper.getFilesInFolder("/").isEmpty());
		assertEquals(CloudStorageHelper.ERROR_GENERIC, mHelper.getLastErrorCode());
		assertEquals(CloudStorageHelper.ERROR_GENERIC, mHelper.uploadFile(localFile(mApp, "a.xls"), "a.xls", null));
		assertNotNull(mHelper.getLastError());
	}
}
