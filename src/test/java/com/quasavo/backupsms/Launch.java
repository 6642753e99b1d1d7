package com.quasavo.backupsms;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quasavo.backupsms.device.Device;
import com.quasavo.backupsms.device.DriveServer;
import com.quasavo.backupsms.device.DropboxServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches the app from its launcher intent as a device would (or, with -Dlaunch.data=FILE, as
 * another app opening FILE would), with the device stand-ins and both cloud servers, then saves a screenshot
 * to target/screen.png and prints the visible text. Run: mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Device.setUp(app);
		// the device's Google account, offered by its account picker when Google Drive is linked
		shadowOf(AccountManager.get(app)).addAccount(new Account("someone@gmail.com", "com.google"));
		DriveServer.start();
		DropboxServer.start();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		String data = System.getProperty("launch.data");
		if (data != null)
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(data))).setComponent(intent.getComponent());
		Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(start, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png.getAbsolutePath());
		printText(root);
	}

	private static void printText(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++)
				printText(((ViewGroup) view).getChildAt(n));
	}
}
