/*
 * Main activity for the lite edition, built on the shared MainActivity. On create it initializes
 * the mobile ads SDK, and after the permission callback it checks the stored license tokens. Each
 * check loads a native library, has it encrypt a string built from a device identifier and an app
 * label, and compares the result with a token read from shared preferences. A match in
 * checkUpgradeToPro sets the pro flags in CommonUtil.
 */
package com.quasavo.backupsms.backupsmslite;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.MobileAds;
import com.quasavo.backupsms.AppSharedPrefs;
import com.quasavo.backupsms.CommonUtil;
import com.quasavo.backupsms.MainActivity;
import com.quasavo.excelcontacts.XlsFuncJNI;

public class AppMainActivity extends MainActivity{
	
	private void checkUpgradeToPro()
	{
		CommonUtil.hasUpgradedToProFeature = true;
		// When no license key is stored, the method returns after setting only
		// hasUpgradedToProFeature.
		String lvlToken = AppSharedPrefs.getLicenseKey(getApplicationContext());
		if (lvlToken != null && lvlToken.length() > 0)
		{
			System.loadLibrary("javaXlsFunc");
			XlsFuncJNI xlsFunc = new XlsFuncJNI();			
			TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
			String imeiId = tm.getDeviceId();
			xlsFunc.desEncrypt(String.format("%s backupsmslite 1.0", imeiId));
			String desResult = xlsFunc.getDesResult();
			// upgradedToPro is cleared before the comparison, so a mismatch leaves it false; only
			// an exact string match sets it.
			CommonUtil.upgradedToPro = false;
			if (lvlToken.compareTo(desResult) == 0)
			{
				CommonUtil.licenseKey = desResult;
				CommonUtil.upgradedToPro = true;
				
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPermissionRequestCallBack()
	{
		checkUpgradeToPro();
		
		// compare the stored second LVL token with the one derived from the device id
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// This second token is checked against the ANDROID_ID rather than the telephony device id,
		// and uses a different label string.
		String lvlToken = AppSharedPrefs.getLVLToken2(getApplicationContext());
		if (lvlToken != null && lvlToken.length() > 0)
		{
			System.loadLibrary("javaXlsFunc");
			XlsFuncJNI xlsFunc = new XlsFuncJNI();
	        xlsFunc.desEncrypt(String.format("%s backupsmslite googleplay 1.0", deviceId));
	        String desResult = xlsFunc.getDesResult();
	        if (lvlToken.compareTo(desResult) == 0)
	        {
	        }
		}		
	}
}
