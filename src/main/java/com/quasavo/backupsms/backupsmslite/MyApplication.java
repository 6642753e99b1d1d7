/*
 * Application class for the lite edition. It sets the lite flag, the English name and the icon in
 * the shared MyApp fields, then starts ACRA crash reporting, which asks the user in a dialog
 * before mailing a report.
 */
package com.quasavo.backupsms.backupsmslite;

import com.quasavo.backupsms.MyApp;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
	mailTo = "support@vendor.example",
    mode = ReportingInteractionMode.DIALOG,
    resDialogText = R.string.crash_dialog_text,
    resDialogTitle = R.string.crash_dialog_title // optional, default is your application name
)
public class MyApplication extends MyApp {
	@Override
	public void onCreate() {
		super.onCreate();
		isLite = true;
		
		appNameEn = "SMSToExcel";
		appIcon = R.mipmap.liteicon;
        ACRA.init(this);
    }
}
