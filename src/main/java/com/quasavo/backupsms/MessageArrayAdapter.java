/*
 * Turns SMSObject items into list rows that show the body and a medium-length date-time. Both are
 * aligned right for sent messages and left for all others. A recycled row view is reused when one
 * is given; otherwise the row layout is inflated.
 */
package com.quasavo.backupsms;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessageArrayAdapter extends ArrayAdapter
{
	private Context context;	
	
	public MessageArrayAdapter(Context context, int textViewResourceId, ArrayList<SMSObject> items)
	{
		super(context, textViewResourceId, items);
		this.context = context;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
	{
        View view = convertView;
        // A recycled row keeps its earlier text and gravity until they are overwritten below, so
        // both alignments are set explicitly.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.message_listitem, null);
        }
 
        // A null item leaves the row as it was inflated or recycled.
        SMSObject o = (SMSObject) getItem(position);
        if (o != null) 
        {
        	String messageText = o.mBody;
        	if(messageText == null) messageText = "";
        	 
        	TextView smstext = (TextView) view.findViewById(R.id.message_body);
            if (smstext != null)
            {
            	smstext.setText(messageText);
            	// sent messages are aligned right
            	if (o.mFolderType == SMSObject.SMS_FOLDER_SENT)
            		smstext.setGravity(Gravity.RIGHT);
            	else
            		smstext.setGravity(Gravity.LEFT);
            }
            
            smstext = (TextView) view.findViewById(R.id.message_date);
            if (smstext != null)
            {            	
            	// mSmsTime is passed to Date as milliseconds since the epoch. The text uses the
            	// device's default locale.
            	Date date = new Date(o.mSmsTime);  
            	DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM);  
            	smstext.setText(dateFormat.format(date));    
            	if (o.mFolderType == SMSObject.SMS_FOLDER_SENT)
            		smstext.setGravity(Gravity.RIGHT);
            	else
            		smstext.setGravity(Gravity.LEFT);
            }
        }
 
        return view;
    }	
}
