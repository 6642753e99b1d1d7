package com.quasavo.backupsms.defaultsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;

import com.quasavo.backupsms.device.Device;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

	@Test
	public void deliveredSmsIsStoredInTheInbox() {
		Application app = RuntimeEnvironment.getApplication();
		Device.setUp(app);

		// As the phone does: SMS_DELIVER goes to the default SMS app's receiver for it, with the PDUs.
		Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
				.setPackage(Telephony.Sms.getDefaultSmsPackage(app));
		ActivityInfo receiver = app.getPackageManager().queryBroadcastReceivers(deliver, 0).get(0).activityInfo;
		deliver.setClassName(receiver.packageName, receiver.name);
		// A long message: its two parts come in one broadcast and are stored as one message.
		deliver.putExtra("pdus", new Object[] { deliverPdu("+15551234567", "Hello from "),
				deliverPdu("+15551234567", "the test 42") });
		deliver.putExtra("format", "3gpp");
		long before = System.currentTimeMillis();
		app.sendBroadcast(deliver);
		shadowOf(Looper.getMainLooper()).idle();

		Cursor c = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("+15551234567", c.getString(c.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)));
		assertEquals("Hello from the test 42", c.getString(c.getColumnIndexOrThrow(Telephony.Sms.BODY)));
		assertTrue(c.getLong(c.getColumnIndexOrThrow(Telephony.Sms.DATE)) >= before);
		c.close();
	}

	/** A GSM SMS-DELIVER PDU (3GPP TS 23.040): no SMSC, international sender, GSM 7-bit text. */
	private static byte[] deliverPdu(String sender, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // TP-MTI SMS-DELIVER, no more messages
		String digits = sender.substring(1);
		pdu.write(digits.length());
		pdu.write(0x91); // international, ISDN numbering
		for (int i = 0; i < digits.length(); i += 2) {
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			pdu.write(high << 4 | (digits.charAt(i) - '0'));
		}
		pdu.write(0x00); // TP-PID
		pdu.write(0x00); // TP-DCS: GSM 7-bit default alphabet
		pdu.write(new byte[] { 0x42, 0x20, 0x10, 0x21, 0x43, 0x65, 0x00 }, 0, 7); // TP-SCTS 24-02-01 12:34:56 +0
		pdu.write(text.length()); // TP-UDL in septets
		// letters, digits and space have the same codes in the GSM 7-bit alphabet as in ASCII; packed LSB first
		int bits = 0;
		int acc = 0;
		for (char ch : text.toCharArray()) {
			acc |= ch << bits;
			bits += 7;
			while (bits >= 8) {
				pdu.write(acc & 0xFF);
				acc >>= 8;
				bits -= 8;
			}
		}
		if (bits > 0) {
			pdu.write(acc);
		}
		return pdu.toByteArray();
	}
}
