/*
 * Saves each incoming text message into the inbox of the system SMS provider, on KitKat and later
 * only. The broadcast's PDU array is decoded one part at a time and the bodies are joined. One row
 * is then inserted holding the sender of the last part, the joined body, the current time and the
 * inbox type. Any exception is logged, and the message is then dropped.
 */
package com.quasavo.backupsms.defaultsms;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.Date;

public class SmsReceiver extends BroadcastReceiver{
    
	static final String TAG = "SmsReceiver";	
	@SuppressLint("NewApi") @Override   
	public void onReceive(Context context, Intent intent)   
	{   	
		// Below KitKat the receiver returns here, so nothing is stored on those versions.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) return;
        //---get the SMS message passed in---
        Bundle bundle = intent.getExtras();        
        Log.d(TAG, "OnReceive start");
        if (bundle != null)
              {
            	  try {
	                  //---retrieve the SMS message received---
	                  Object[] pdus = (Object[]) bundle.get("pdus");
	                  // If the pdus extra is missing, pdus.length throws, and the catch below logs
	                  // it.
	                  Log.d(TAG, "pdus number = " + pdus.length);
	                  // The PDUs are the parts of one message: their texts are joined and the
	                  // message is stored once, after the last part.
	                  String message = "";
	                  for (int i=0; i < pdus.length; i++){                       
	                      SmsMessage currentMessage = SmsMessage.createFromPdu((byte[])pdus[i]);                    
	                      // Set again for every part, so the stored address comes from the last
	                      // part.
	                      String senderNum = currentMessage.getDisplayOriginatingAddress();
	                      
	                      message += currentMessage.getDisplayMessageBody(); 
	                      // Example: with three PDUs, i = 0 and i = 1 only add their text, and at
	                      // i = 2 the full body is inserted.
	                      if (i < pdus.length - 1)
	                    	  continue;
	                      Log.i(TAG, "receive a message");	                      
	                      
	                      //// insert received sms to database
		     				Uri smsUri = null;
		    				String dateField = "date";
		    				String addressField = "address";
		    				String bodyField = "body";
		    				String typeField = "type"; // type means inbox,send,draft
		    				
		     				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
		     				{
			     	    		smsUri = Uri.parse("content://sms/");
			     				dateField = "date";
			     				addressField = "address";
			     				bodyField = "body";
			     				typeField = "type"; // type means inbox,send,draft
		     				}
		     				else 
		     				{
		     					smsUri = Telephony.Sms.CONTENT_URI;
		     					
				     			dateField = Telephony.Sms.DATE;
			     				addressField = Telephony.Sms.ADDRESS;
			     				bodyField = Telephony.Sms.BODY;
			     				typeField = Telephony.Sms.TYPE; // type means inbox,send,draft
		     				}
		     				
		     				ContentValues smsValues = new ContentValues();
		     				smsValues.put(addressField, senderNum);
		     				smsValues.put(bodyField, message);
		     				// The stored time is when the device received the message, not the
		     				// sender's timestamp.
		     				Date date = new Date();
		     				smsValues.put(dateField, date.getTime());
		     				// The inbox type marks the row as a received message.
		     				smsValues.put(typeField, Telephony.Sms.MESSAGE_TYPE_INBOX);
		     				// From KitKat on, only the default SMS app can write to this provider.
		     				context.getContentResolver().insert(smsUri, smsValues);		
	                  }
                  } catch (Exception e) {
                	  Log.e(TAG, "Exception smsReceiver" + e);                              
                  }
              }                
	}
	

}
