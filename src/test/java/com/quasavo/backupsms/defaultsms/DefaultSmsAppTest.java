/*
 * Checks through PackageManager that the manifest declares each of the four components a default
 * SMS app needs, each under its intent and its guarding permission. The receivers are for SMS and
 * MMS delivery, the service is for respond-via-message, and the activity is for smsto SENDTO.
 */
package com.quasavo.backupsms.defaultsms;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The four parts a phone asks of an app before it offers it the default SMS role. */
@RunWith(RobolectricTestRunner.class)
public class DefaultSmsAppTest {

	@Test
	public void manifestDeclaresEachPartWithItsPermission() {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		// Every intent is limited to the app's package, so only its own components can match.
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(app.getPackageName());
		// The WAP push receiver's filter matches on the MMS MIME type, so the intent must carry it
		// to resolve.
		Intent mms = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setPackage(app.getPackageName())
				.setType("application/vnd.wap.mms-message");
		Intent respond = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:5551234"))
				.setPackage(app.getPackageName());
		Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234")).setPackage(app.getPackageName());

		// get(0) throws if no receiver matches, which fails the test before the name check.
		ResolveInfo receiver = pm.queryBroadcastReceivers(sms, 0).get(0);
		assertEquals(SmsReceiver.class.getName(), receiver.activityInfo.name);
		// The permission is what the sender must hold, so only the system can deliver these
		// broadcasts to the receiver.
		assertEquals("android.permission.BROADCAST_SMS", receiver.activityInfo.permission);
		receiver = pm.queryBroadcastReceivers(mms, 0).get(0);
		assertEquals(MmsReceiver.class.getName(), receiver.activityInfo.name);
		assertEquals("android.permission.BROADCAST_WAP_PUSH", receiver.activityInfo.permission);
		ResolveInfo service = pm.resolveService(respond, 0);
		assertEquals(HeadlessSmsSendService.class.getName(), service.serviceInfo.name);
		assertEquals("android.permission.SEND_RESPOND_VIA_MESSAGE", service.serviceInfo.permission);
		// Only the component name is checked for the activity; no permission is asserted.
		assertEquals(ComposeSmsActivity.class.getName(), pm.resolveActivity(sendTo, 0).activityInfo.name);
	}
}
