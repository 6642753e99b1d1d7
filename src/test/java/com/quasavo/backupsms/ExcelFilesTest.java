/*
 * Checks the Import tab's reading of .xls files opened from another app, using ExportJobTest's
 * device, queued tasks and export helpers. open launches the main activity with a VIEW intent for
 * the file, runs the queued tasks and returns the import summary. read flattens
 * AppSharedPrefs.mThreads into sorted strings so results compare without depending on order. One
 * test round-trips an export, one reads a hand-built sheet with messy headers and rows, and one
 * opens a text file.
 */
package com.quasavo.backupsms;

import static com.quasavo.backupsms.ExportJobTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.quasavo.backupsms.backupsmslite.AppMainActivity;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.*;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** .xls files read back by the Import tab, opened from another app. */
@RunWith(RobolectricTestRunner.class)
public class ExcelFilesTest {
	@Before
	public void setUp() {
		// The same phone contents as the export tests: four messages from three numbers.
		device();
	}

	/** Opens the file with the app; returns the Import tab's summary of what it read. */
	static String open(File file) {
		// The VIEW intent opens the Import tab on the given file instead of the default tab.
		AppMainActivity main = Robolectric.buildActivity(AppMainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
		// Reading runs as a queued task, so the import happens only when the queue is drained.
		run();
		// The summary is read from the Import tab's view preference.
		return "" + ((ImportSMSActivity) main.getCurrentActivity()).findPreference("pref_key_import_view").getSummary();
	}

	/** Each message read: conversation, type, body, time in seconds; sorted. */
	static String read() {
		List<String> messages = new ArrayList<>();
		for (SMSConversationObject thread : AppSharedPrefs.mThreads)
			for (SMSObject sms : thread.mSmses)
				messages.add(thread.mThreadAddress + " " + sms.mFolderType + " " + sms.mBody + " " + sms.mSmsTime / 1000);
		Collections.sort(messages);
		return messages.toString();
	}

	@Test
	public void anExportedFileReadsBackAsTheSameConversations() throws Exception {
		// Exports with default settings and saves to the export folder; the single file is read
		// back.
		File xls = save(export(exportTab()))[0];
		assertEquals(xls.getName() + ": 4 messages", open(xls));
		// Three conversations: 5550101 with two messages, 5550202 and 5550303 with one each.
		assertEquals(3, AppSharedPrefs.mThreads.size());
		List<String> messages = new ArrayList<>();
		// The expected strings are built from the content provider's rows with the same layout as
		// read().
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"),
				new String[] { "address", "type", "body", "date" }, null, null, null);
		while (c.moveToNext())
			messages.add(c.getString(0) + " " + c.getInt(1) + " " + c.getString(2) + " " + c.getLong(3) / 1000);
		Collections.sort(messages);
		assertEquals(messages.toString(), read());
	}

	@Test
	public void aHandMadeFileReadsByItsCleanedHeaders() throws Exception {
		File xls = new File(app.getCacheDir(), "hand.xls");
		WritableWorkbook book = Workbook.createWorkbook(xls);
		WritableSheet sheet = book.createSheet("s", 0);
		// Row 0 is empty, so the headers are found on row 1 despite spaces, underscores, hyphens
		// and case.
		String[][] rows = { {}, { "Body", " Da_te ", "Extra", "ad-dress", "TYPE" },
				{ "hello", "2024-01-02 Tue 10:00:00", "x", "(555) 0101", "Sent" },
				{ "yo", "2024-01-03 11:00:00", "", "555-0101", "->" }, {},
				{ "no address", "2024-01-04 12:00:00", "", "", "Inbox" },
				{ "", "2024-01-04 12:00:00", "", "5550202", "Inbox" },
				{ "bye", "2024-01-05 13:00:00", "", "5550202", "Inbox" },
				{ "num", "bad date", "", "", "in" } };
		for (int row = 0; row < rows.length; row++)
			for (int col = 0; col < rows[row].length; col++)
				sheet.addCell(new Label(col, row, rows[row][col]));
		// A numeric cell in the address column of the "num" row, whose date is unreadable.
		sheet.addCell(new Number(3, 8, 5550303));
		book.write();
		book.close();
		// Of seven data rows, four are read: the row without an address and the row without a body
		// are skipped.
		assertEquals("hand.xls: 4 messages", open(xls));
		SimpleDateFormat hour = new SimpleDateFormat("yyyy-MM-dd HH");
		// "(555) 0101" and "555-0101" both become 5550101, "Sent" and "->" give type 2, "Inbox"
		// and "in" give 1, the weekday in a date is ignored and "bad date" gives time 0.
		assertEquals("[5550101 2 hello " + hour.parse("2024-01-02 10").getTime() / 1000 + ", 5550101 2 yo "
				+ hour.parse("2024-01-03 11").getTime() / 1000 + ", 5550202 1 bye "
				+ hour.parse("2024-01-05 13").getTime() / 1000 + ", 5550303 1 num 0]", read());
	}

	@Test
	public void aFileThatIsNoWorkbookGivesThe97To2003Error() throws Exception {
		File notes = new File(app.getCacheDir(), "notes.xls");
		FileWriter writer = new FileWriter(notes);
		writer.write("just text");
		writer.close();
		open(notes);
		// A text file named .xls fails reading, and the latest dialog shows the 97-2003 error with
		// the file name.
		assertEquals(app.getString(R.string.error_not_97_2003_excel, "notes.xls"), shadowOf(idle()).getMessage());
	}
}
