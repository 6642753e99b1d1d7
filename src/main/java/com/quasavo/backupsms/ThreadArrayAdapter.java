/*
 * Fills thread_listitem rows from SMSConversationObject items: address plus first message's name,
 * message count, most recent body, and most recent date in the short date style. Recycled row
 * views are reused, and each text view is set only if the layout contains it.
 */
package com.quasavo.backupsms;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ThreadArrayAdapter extends ArrayAdapter {
	private Context context;
	
	public ThreadArrayAdapter(Context con, int textViewResourceId,
			ArrayList<SMSConversationObject> objects) 
	{
		super(con, textViewResourceId, objects);
		context = con;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View layout = convertView;
		// Inflates a fresh row only when no recycled view is passed in.
		if (convertView == null) {
			LayoutInflater li = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = li.inflate(R.layout.thread_listitem, null);
		}

		SMSConversationObject thread = (SMSConversationObject) this
				.getItem(position);

		int messagesCount = 0;
		String addressAndName = "";

		if (thread != null) {
			
			String address = "";
			String name = "";
			// A conversation with no messages shows a count of 0 and empty address and name, so
			// the first line is just the space from the format string.
			if (thread.mSmses != null && thread.mSmses.size() > 0) {
				messagesCount = thread.mSmses.size();
				address = thread.mThreadAddress;
				name = thread.mSmses.get(0).mName;
				if (address == null) {
					address = "";
				}
				if (name == null) {
					name = "";
				}
			}
			addressAndName = String.format("%s %s", address, name);

			TextView txt;
			txt = (TextView) layout.findViewById(R.id.thread_address);
			if (txt != null) {
				txt.setText(addressAndName);
			}
			txt = (TextView) layout.findViewById(R.id.thread_messagescount);
			if (txt != null) {
				txt.setText(String.format("%d", messagesCount));
			}
			txt = (TextView) layout.findViewById(R.id.thread_recentbody);
			if (txt != null) {
				if (thread.mRecentBody != null) {
					txt.setText(thread.mRecentBody);
				} else {
					txt.setText("");
				}
			}
			
			txt = (TextView) layout.findViewById(R.id.thread_recentdate);
			if (txt != null) {
				// mRecentTime is read as milliseconds since the epoch.
				Date bodyDate = new Date(thread.mRecentTime);
				DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
				String dateString = df.format(bodyDate);
				txt.setText(dateString);
			}
		}

		return layout;
	}
}
