/*
 * Handles compose requests only by showing a dialog saying that messages can't be composed here,
 * and pressing OK finishes the activity. Before KitKat the dialog always appears. From KitKat on
 * it appears only while this app is the default SMS app; otherwise onResume returns without
 * showing anything or finishing. No content view is set, so the dialog is all the user sees.
 */
package com.quasavo.backupsms.defaultsms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.ContextThemeWrapper;

import com.quasavo.backupsms.MyApp;
import com.quasavo.backupsms.R;

public class ComposeSmsActivity extends Activity {	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@SuppressLint("NewApi") @Override
	protected void onResume() {
		super.onResume();
		// Telephony.Sms and its default-package lookup exist only from KitKat, which is why there
		// are two branches and why the NewApi warning is suppressed.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
		{
			DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {					
					finish();
				}
			};
			
			AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault ));
			bDialog.setPositiveButton(getString(R.string.ok),okButtonListener);			
			bDialog.setTitle(getString(R.string.title_can_not_compose_sms));
			// The app's English name is filled into the message format string.
			bDialog.setMessage(String.format(getString(R.string.message_can_not_compose_sms), MyApp.appNameEn));
			AlertDialog aDialog = bDialog.create();
		    aDialog.show();
		}
		else
		{
			String myPackageName = getPackageName();
			if (!myPackageName.equals(Telephony.Sms.getDefaultSmsPackage(this))) 
			{
				// When another app is the default, nothing is shown and finish is not called.
				return;
			}
			
			DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1) {					
					finish();
				}
			};
			
			AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault ));
			bDialog.setPositiveButton(getString(R.string.ok),okButtonListener);			
			bDialog.setTitle(getString(R.string.title_can_not_compose_sms));
			bDialog.setMessage(String.format(getString(R.string.message_can_not_compose_sms_kitkat), MyApp.appNameEn));
			AlertDialog aDialog = bDialog.create();
		    aDialog.show();		
		}
	}
	

}
