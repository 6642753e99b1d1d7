/*
 * Opens the main screen with a VIEW intent for an exported file, once as a file: link and once as
 * a content: link from the app's FileProvider, and checks that the Import tab is chosen and reads
 * the file to its three messages. The seeded phone and the export come from ImportJobTest's static
 * helpers.
 */
package com.quasavo.backupsms;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.TabHost;

import com.quasavo.backupsms.backupsmslite.AppMainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A file: or content: link from another app opens the Import tab, which reads it. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileTest {
	@Test
	public void startedWithAFileTheImportTabReadsIt() throws Exception {
		Application app = ImportJobTest.phoneWithMessages();
		File file = new File(AppSharedPrefs.getDefaultExportFolder(app), ImportJobTest.exportToFolder(app));
		// The content: link uses the authority made of the package name and ".provider", and must
		// resolve to the same exported file.
		Uri[] links = { Uri.fromFile(file), FileProvider.getUriForFile(app, app.getPackageName() + ".provider", file) };
		for (Uri link : links) {
			AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class,
					new Intent(Intent.ACTION_VIEW).setDataAndType(link, "application/vnd.ms-excel")).setup().get();
			// Tab 1 is Import, chosen because the intent carries data.
			assertEquals(1, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
			ImportSMSActivity importer = (ImportSMSActivity) main.getCurrentActivity();
			// Reading runs in the background and fills the shared thread list when done.
			ImportJobTest.waitFor(() -> AppSharedPrefs.mThreads != null);
			assertEquals(file.getName() + ": 3 messages",
					importer.findPreference("pref_key_import_view").getSummary().toString());
		}
	}
}
