/*
 * Lists SMS conversations from the shared AppSharedPrefs.mThreads list through ThreadArrayAdapter
 * and lets the user re-sort them by address or most recent time from the options menu. Sorting
 * reorders that list in place, and the adapter, built on the same list, shows the new order after
 * notifyDataSetChanged. A tap stores the conversation's messages in AppSharedPrefs.mMessages and
 * opens MessagesListActivity; a long press opens a dialog offering to dial the number or write a
 * new message to it.
 */
package com.quasavo.backupsms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadsListActivity extends ListActivity {
	private ThreadArrayAdapter mThreadAdapter;
	/**
	 * Comparator last chosen from the menu, read only right after being set.
	 */
	private Comparator<Object> mComparator;
	
	/**
	 * Action codes stored under "action" in the long-press dialog rows and matched when a row is
	 * tapped.
	 */
	public final static int ACTION_DIAL_NUMBER 			= 3;
	public final static int ACTION_SEND_NEW_MESSAGE 	= 4;
	
	/********************************************************************************************
	 * SORT
	 */

	private final Comparator<Object> dateDescComparator = new Comparator<Object>()
	{
		// Newest first: the larger mRecentTime sorts earlier, and equal times compare as 0.
		public final int compare( Object a, Object b )
		{
			SMSConversationObject e1 = (SMSConversationObject)a;
			SMSConversationObject e2 = (SMSConversationObject)b;
			int retval = 0;
			try {
				long localDate1 = e1.mRecentTime;
				long localDate2 = e2.mRecentTime;
				if (localDate1 > localDate2) {
					retval = -1;
				}
				else if (localDate1 < localDate2) {
					retval = 1;
				}
				else {
					retval = 0;
				}
			} catch (Exception e) {
			}
			return retval;
		}
	};

	private final Comparator<Object> dateAscComparator = new Comparator<Object>()
	{
		// Oldest first, the mirror of dateDescComparator.
		public final int compare( Object a, Object b )
		{
			SMSConversationObject e1 = (SMSConversationObject)a;
			SMSConversationObject e2 = (SMSConversationObject)b;
			int retval = 0;
			try {
				long localDate1 = e1.mRecentTime;
				long localDate2 = e2.mRecentTime;
				if (localDate1 > localDate2) {
					retval = 1;
				}
				else if (localDate1 < localDate2) {
					retval = -1;
				}
				else {
					retval = 0;
				}
			} catch (Exception e) {
			}
			return retval;
		}
	};

	private final Comparator<Object> phoneNumberDescComparator = new Comparator<Object>()
	{
		// Descending string order of mThreadAddress with null addresses last; addresses compare as
		// text, not numbers, so "9" comes before "10".
		public final int compare( Object a, Object b )
		{
			SMSConversationObject e1 = (SMSConversationObject)a;
			SMSConversationObject e2 = (SMSConversationObject)b;
			int retval = 0;
			if (e1.mThreadAddress != null && e2.mThreadAddress == null) {
				retval = -1;
			}
			else if (e1.mThreadAddress == null && e2.mThreadAddress != null) {
				retval = 1;
			}
			else if (e1.mThreadAddress == null && e2.mThreadAddress == null) {
				retval = 0;
			}
			else {
				retval = e2.mThreadAddress.compareTo(e1.mThreadAddress);
			}
			return retval;
		}
	};

	private final Comparator<Object> phoneNumberAscComparator = new Comparator<Object>()
	{
		// Ascending string order with null addresses first: null, then "10", then "9".
		public final int compare( Object a, Object b )
		{
			SMSConversationObject e1 = (SMSConversationObject)a;
			SMSConversationObject e2 = (SMSConversationObject)b;
			int retval = 0;
			if (e1.mThreadAddress != null && e2.mThreadAddress == null) {
				retval = 1;
			}
			else if (e1.mThreadAddress == null && e2.mThreadAddress != null) {
				retval = -1;
			}
			else if (e1.mThreadAddress == null && e2.mThreadAddress == null) {
				retval = 0;
			}
			else {
				retval = e1.mThreadAddress.compareTo(e2.mThreadAddress);
			}
			return retval;
		}
	};


	/********************************************************************************************
	 * MENU
	 */


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.thread_order, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemid = item.getItemId();
		if (itemid == R.id.thread_order_number_desc) {
			mComparator = phoneNumberDescComparator;
		}
		else if (itemid == R.id.thread_order_number_asc) {
			mComparator = phoneNumberAscComparator;
		}
		else if (itemid == R.id.thread_order_date_desc) {
			mComparator = dateDescComparator;
		}
		else if (itemid == R.id.thread_order_date_asc) {
			mComparator = dateAscComparator;
		}
		else {
			return super.onOptionsItemSelected(item);
		}
		// Sorts AppSharedPrefs.mThreads in place; since the adapter holds that same list,
		// notifying it is enough to redraw in the new order.
		Collections.sort(AppSharedPrefs.mThreads, mComparator);
		mThreadAdapter.notifyDataSetChanged();
		return true;
	}


	/********************************************************************************************
	 * ACTIVITY EVENT HANDLER
	 */


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_conversations);

		setContentView(R.layout.activity_threadslist);
		mThreadAdapter = new ThreadArrayAdapter(this,
				R.layout.thread_listitem, AppSharedPrefs.mThreads);
		setListAdapter(mThreadAdapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("NewApi")
			public void onItemClick(AdapterView<?> list, View v, int position,
					long id) {
				// The position indexes mThreads directly, which matches because the adapter shows
				// that list in the same order.
				SMSConversationObject sconv = AppSharedPrefs.mThreads.get(position);

				// The messages are handed over through a static field rather than intent extras,
				// so it is set before startActivity.
				AppSharedPrefs.mMessages = sconv.mSmses;

				Intent intent = new Intent().setClass(ThreadsListActivity.this,
						MessagesListActivity.class);
				startActivity(intent);
				mThreadAdapter.notifyDataSetChanged();
			}
		});

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		    public boolean onItemLongClick(AdapterView<?> parent, View v, int position,long id) {
		        selectAction(position);
		        // Returning true consumes the long press so no ordinary click follows it.
		        return true;
		    }
		});
	}

	public void selectAction(int n) {
		// Positions outside mThreads are ignored.
		if (n < 0 || n >= AppSharedPrefs.mThreads.size()) {
			return;
		}

		final SMSConversationObject threadObj = AppSharedPrefs.mThreads.get(n);

		AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));

		// The dialog content is a plain ListView of two rows; it is attached before create, and
		// its adapter and click listener are set afterwards on the same view.
		final ListView listView = new ListView(this);
		List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();

		Map<String, Object> aDataItem = new HashMap<String, Object>();
		aDataItem.put("title", this.getString(R.string.action_dial_number));
		aDataItem.put("action", ThreadsListActivity.ACTION_DIAL_NUMBER);
		myData.add(aDataItem);

		aDataItem = new HashMap<String, Object>();
		aDataItem.put("title", this.getString(R.string.action_send_new_message));
		aDataItem.put("action", ThreadsListActivity.ACTION_SEND_NEW_MESSAGE);
		myData.add(aDataItem);

		bDialog.setView(listView);
		bDialog.setTitle(this.getString(R.string.conversation_options));

		final Dialog aDialog = bDialog.create();

		SimpleAdapter adapter = new SimpleAdapter(this, myData,
			R.layout.single_listitem,
			new String[]{"title"},
			new int[]{R.id.title});
		listView.setAdapter(adapter);


		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			@SuppressLint("NewApi")
			public void onItemClick(AdapterView<?> list, View v, int position, long id) {
				HashMap<String, Object> aDataItem = (HashMap<String, Object>) listView.getItemAtPosition(position);
				int r = (Integer) aDataItem.get("action");
				// Both actions use the address of the conversation's first message and do nothing
				// when the conversation has none; the dialog is cancelled in every case.
				if (r == ThreadsListActivity.ACTION_DIAL_NUMBER && threadObj.mSmses.size() > 0) {
					Intent dial = new Intent();
			        dial.setAction(Intent.ACTION_VIEW);
			        // ACTION_VIEW with a tel: URI opens the dialer with the number filled in
			        // rather than placing the call.
			        dial.setData(Uri.parse("tel:"+threadObj.mSmses.get(0).mAddress));
			        try {
			          ThreadsListActivity.this.startActivity(dial);
				    }
				    catch (ActivityNotFoundException ex) {
				    }
				}
				else if (r == ThreadsListActivity.ACTION_SEND_NEW_MESSAGE && threadObj.mSmses.size() > 0) {
					// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to that
					// number.
					Uri uri = Uri.parse("smsto:" + threadObj.mSmses.get(0).mAddress );
					Intent send = new Intent(Intent.ACTION_SENDTO, uri);
					try {
			          ThreadsListActivity.this.startActivity(send);
				    } catch (ActivityNotFoundException ex) {
				    }
				}
				aDialog.cancel();
			}
		});
		aDialog.show();
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
