/*
 * Checks how ComposeSmsActivity answers an smsto SENDTO intent depending on the SMS role. Without
 * the role it shows no dialog. With the role it shows the can't-compose dialog, and OK finishes
 * the activity.
 */
package com.quasavo.backupsms.defaultsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.quasavo.backupsms.R;
import com.quasavo.backupsms.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ComposeSmsActivityTest {

	@Test
	public void showsCantComposeDialogOnlyWhileDefaultSmsApp() {
		Application app = RuntimeEnvironment.getApplication();
		Device.setUp(app);
		// The SENDTO intent must resolve to ComposeSmsActivity, or the rest would test an activity
		// the phone never opens.
		Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234567"));
		assertEquals(ComposeSmsActivity.class.getName(),
				app.getPackageManager().resolveActivity(sendTo, 0).activityInfo.name);

		Device.setSmsRole(false);
		Robolectric.buildActivity(ComposeSmsActivity.class, sendTo).setup();
		// No dialog exists yet in this test, so a null latest dialog means the first launch showed
		// none.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Device.setSmsRole(true);
		ComposeSmsActivity activity = Robolectric.buildActivity(ComposeSmsActivity.class, sendTo).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.title_can_not_compose_sms), shadowOf(dialog).getTitle().toString());
		// Pressing OK and idling the looper runs the click handler, which finishes the activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
