/*
 * Starts the main activity from the launcher intent and checks that its tab host has four tabs.
 * Selecting each tab in turn, with the main looper drained, must show the export, import, schedule
 * and preferences screens in that order. The test then checks that the SMSToExcel folder exists on
 * external storage.
 */
package com.quasavo.backupsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.widget.TabHost;

import com.quasavo.backupsms.backupsmslite.AppMainActivity;
import com.quasavo.backupsms.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void startOpensEachOfTheFourTabs() {
		Application app = RuntimeEnvironment.getApplication();
		Device.setUp(app);
		AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		assertEquals(4, tabs.getTabWidget().getTabCount());
		Class<?>[] screens = { ExportSMSActivity.class, ImportSMSActivity.class, ScheduleActivity.class,
				AppPreferencesActivity.class };
		for (int n = 0; n < 4; n++) {
			tabs.setCurrentTab(n);
			// Tab switches post their work to the main looper, so it must be idled before
			// getCurrentActivity reflects the chosen tab.
			shadowOf(Looper.getMainLooper()).idle();
			assertNotNull(main.getCurrentActivity());
			assertEquals(screens[n], main.getCurrentActivity().getClass());
		}
		// Checked only after all four tabs have been shown, so the test does not pin down which
		// step creates the folder.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "SMSToExcel").isDirectory());
	}
}
