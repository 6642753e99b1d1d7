package com.quasavo.backupsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the cloud and schedule tests do on the app's screens: list dialogs, waiting for tasks, a file to send. */
final class Screens {
	private Screens() {
	}

	/** Taps the row with this title in a list dialog, then Next. */
	@SuppressWarnings("unchecked")
	static void choose(AlertDialog dialog, String title) {
		ListView list = (ListView) shadowOf(dialog).getView();
		for (int n = 0; n < list.getAdapter().getCount(); n++) {
			if (title.equals(((Map<String, Object>) list.getAdapter().getItem(n)).get("title"))) {
				list.performItemClick(null, n, n);
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** The rows of a list dialog, in any order. */
	@SuppressWarnings("unchecked")
	static void assertRows(AlertDialog dialog, String... titles) {
		ListView list = (ListView) shadowOf(dialog).getView();
		List<String> rows = new ArrayList<String>();
		for (int n = 0; n < list.getAdapter().getCount(); n++)
			rows.add((String) ((Map<String, Object>) list.getAdapter().getItem(n)).get("title"));
		Collections.sort(rows);
		List<String> expected = new ArrayList<String>(Arrays.asList(titles));
		Collections.sort(expected);
		assertEquals(expected, rows);
	}

	/** The latest dialog once it is showing with a title that holds text (a chosen list closes). */
	static AlertDialog waitForDialog(final String text) throws Exception {
		waitFor(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return latest != null && latest.isShowing()
					&& String.valueOf(shadowOf(latest).getTitle()).contains(text);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Runs the main looper while the app's tasks and threads work, up to 20 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int n = 0; n < 1000 && !done.getAsBoolean(); n++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** A small file in the app's cache folder, to upload. */
	static File localFile(Context context, String name) throws Exception {
		File file = new File(context.getCacheDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		return file;
	}
}
