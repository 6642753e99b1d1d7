/*
 * Shows the backup tasks stored through AppDBHelper as a list, colouring each row by its status
 * and result, and lets the user purge finished entries from the options menu. refreshList rebuilds
 * mMyData, the list of row maps that mAdapter reads, from fetchAllTasks; each caller then calls
 * notifyDataSetChanged so the list view redraws. The rebuild runs in onResume, after each purge,
 * and whenever a "SMS2ExcelSendTask_Status" broadcast arrives, through a receiver registered in
 * onCreate and unregistered in onDestroy. Tapping a row fetches the task again by its id and shows
 * its description in a dialog.
 */
package com.quasavo.backupsms;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheduleActivity extends ListActivity {
	/**
	 * Row maps backing mAdapter; refreshList clears and refills this same list object, so the
	 * adapter built on it in onCreate keeps seeing the new rows without being rebuilt.
	 */
	private List<Map<String, Object>> mMyData;
	private SimpleAdapter mAdapter;
	/**
	 * Tasks from the last refreshList, in the order fetchAllTasks returned them.
	 */
	private List<ScheduleObject> mList;
	private AdView adView;
	/**
	 * Receiver created and registered in onCreate; onDestroy unregisters this same instance.
	 */
	private BroadcastReceiver mBroadcast;


	/********************************************************************************************
	 * MENU
	 */


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_schedule_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays false unless one of the two purge items matched, in which case the superclass
		// handles the item instead.
		boolean retval = false;
		int itemid;
		int n;

		// The task list is fetched once before any deletion, so deleted tasks remain in this local
		// list; refreshList reads the database afresh afterwards.
		AppDBHelper dbHelper = AppDBHelper.Shared(this);
		List<ScheduleObject> list = dbHelper.fetchAllTasks();
		Date curDate = new Date();

		itemid = item.getItemId();
		if (itemid == R.id.delete_schedule_history_all) {
			retval = true;

			for (n = 0; n < list.size(); n++) {
				ScheduleObject aTask = list.get(n);
				// Ready tasks are skipped by this purge, so they are kept however old their start
				// date is.
				if (aTask.mStatus != ScheduleObject.StatusReady) {
					Log.d("DEBUG", "startDate = " + aTask.mStartDate.getTime());
					Log.d("DEBUG", "startDate + 1 day = " + aTask.mStartDate.getTime() + "86400000");
					Log.d("DEBUG", "startDate = " + curDate.getTime());
					// A task is removed once its start date is more than one day in the past.
					if (aTask.mStartDate.getTime() + DateUtils.DAY_IN_MILLIS < curDate.getTime()) {
						dbHelper.deleteTask(aTask.mTaskId);
					}
				}
			}
			refreshList();
			mAdapter.notifyDataSetChanged();
		}
		else if (itemid == R.id.delete_schedule_history_1monthago) {
			retval = true;

			for (n = 0; n < list.size(); n++) {
				ScheduleObject aTask = list.get(n);
				// Ready tasks are skipped here too.
				if (aTask.mStatus != ScheduleObject.StatusReady) {
					Log.d("DEBUG", "startDate = " + aTask.mStartDate.getTime());
					Log.d("DEBUG", "startDate + 1 month = " + aTask.mStartDate.getTime() + "2678400000");
					Log.d("DEBUG", "startDate = " + curDate.getTime());
					// A month counts as 31 days.
					if (aTask.mStartDate.getTime() + 31 * DateUtils.DAY_IN_MILLIS < curDate.getTime()) {
						dbHelper.deleteTask(aTask.mTaskId);
					}
				}
			}
			refreshList();
			mAdapter.notifyDataSetChanged();
		}

		if (retval == false) {
			retval = super.onOptionsItemSelected(item);
		}

		return retval;
	}



	/********************************************************************************************
	 * ACTIVITY EVENT HANDLER
	 */


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedulelist);

		mMyData = new ArrayList<Map<String, Object>>();
		// The "startat", "status" and "message" keys fill the three text views of
		// schedule_listitem; getView is overridden only to recolour them from the extra
		// "statusvalue" and "success" keys that refreshList stores in each row.
		mAdapter = new SimpleAdapter(this, mMyData, R.layout.schedule_listitem,
				new String[]{"startat", "status", "message"},
				new int[]{R.id.startat, R.id.status, R.id.message}) {
			@Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        View view = super.getView(position, convertView, parent);
		        TextView tv = (TextView) view.findViewById(R.id.status);

		        // Reads the row straight from mMyData by position, which matches the adapter's own
		        // data because the adapter was constructed on this list.
		        HashMap<String, Object> aDataItem = (HashMap<String, Object>) mMyData.get(position);

		        // Unboxing relies on refreshList having put both keys into every row.
		        int status = (Integer) aDataItem.get("statusvalue");
		        Boolean result = (Boolean) aDataItem.get("success");

		        // Running tasks show red, ready ones green, and done or any other status white.
		        if (status == ScheduleObject.StatusBackuping) {
		            tv.setTextColor(Color.RED);
		        }
		        else if (status == ScheduleObject.StatusReady) {
		            tv.setTextColor(Color.GREEN);
		        }
		        else {
		            tv.setTextColor(Color.WHITE);
		        }

		        tv = (TextView) view.findViewById(R.id.startat);
		        tv.setTextColor(Color.LTGRAY);

		        tv = (TextView) view.findViewById(R.id.message);
		        // A task with an error message shows that message in red; one without shows the
		        // status text in light grey.
		        if (result) {
		            tv.setTextColor(Color.LTGRAY);
		        }
		        else {
		            tv.setTextColor(Color.RED);
		        }

		        return view;
		    }
		};

		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> list, View v, int position, long id) {
				// The "taskid" key holds the Long that refreshList boxed from mTaskId.
				HashMap<String, Object> aDataItem = (HashMap<String, Object>) list.getAdapter().getItem(position);
	            final long taskId = (Long) aDataItem.get("taskid");

	            AppDBHelper dbHelper = AppDBHelper.Shared(ScheduleActivity.this);
	            // The task is reloaded from the database rather than taken from the row map, so
	            // the dialog shows the description as currently stored.
	            ScheduleObject aTask = dbHelper.fetchTask(taskId);

	            String aDescription = null;
	            if (aTask != null) {
	                aDescription = aTask.mDescription;
	            }

	            // Rows whose task no longer exists or has no description open no dialog.
	            if (aDescription == null || aDescription.length() == 0){
	                return;
	            }

	            // The OK button only dismisses the dialog.
	            final DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface arg0, int arg1) {
	                }
	            };

	            // Wrapping the activity in the device default theme gives the dialog that theme,
	            // whatever the activity's own theme is.
	            AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(ScheduleActivity.this, android.R.style.Theme_DeviceDefault));

	            bDialog.setTitle(ScheduleActivity.this.getString(R.string.backup_log));
	            bDialog.setMessage(aDescription);
	            bDialog.setPositiveButton(ScheduleActivity.this.getString(R.string.ok), okButtonListener);

	            AlertDialog aDialog = bDialog.create();
	            aDialog.show();
	        }
	    });

		// Any broadcast with the registered action rebuilds the list; the intent's extras are not
		// read.
		mBroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshList();
			    mAdapter.notifyDataSetChanged();
			}
		};

		String action = "SMS2ExcelSendTask_Status";
		// Registered in onCreate, the receiver listens for as long as the activity exists, not
		// only while it is in front.
		this.registerReceiver(mBroadcast, new IntentFilter(action));

		adView = (AdView)this.findViewById(R.id.adview);
		// An ad is requested only when CommonUtil.isLite returns true and upgradedToPro is false;
		// otherwise, or when loading fails, the ad view is removed from its parent layout so it
		// takes no space.
		if (CommonUtil.isLite(this) && !CommonUtil.upgradedToPro) {
			adView.loadAd(new AdRequest.Builder().build());
		    adView.setAdListener(new AdListener() {
		      @Override
		      public void onAdLoaded() {
		        // Code to be executed when an ad finishes loading.
		      }

		      @Override
		      public void onAdFailedToLoad(int errorCode) {
		          LinearLayout parentlayout = (LinearLayout)findViewById(R.id.adviewparent);
		          parentlayout.removeView(adView);
		      }

		      @Override
		      public void onAdOpened() {
		        // Code to be executed when an ad opens an overlay that
		        // covers the screen.
		      }

		      @Override
		      public void onAdLeftApplication() {
		        // Code to be executed when the user has left the app.
		      }

		      @Override
		      public void onAdClosed() {
		        // Code to be executed when the user is about to return
		        // to the app after tapping on an ad.
		      }
		    });
		}
		else {
		    LinearLayout parentlayout = (LinearLayout)this.findViewById(R.id.adviewparent);
		    parentlayout.removeView(adView);
		}
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    unregisterReceiver(mBroadcast);
	}

	public void refreshList() {
		int n;
	    // Clearing first means a null or empty result from fetchAllTasks leaves an empty list
	    // rather than stale rows.
	    mMyData.clear();

        AppDBHelper dbHelper = AppDBHelper.Shared(this);
        mList = dbHelper.fetchAllTasks();
	    for (n = 0; mList != null && n < mList.size(); n++) {
	        Map<String, Object> aDataItem = new HashMap<String, Object>();
	        ScheduleObject aTask = mList.get(n);
	        // "statusvalue" and "success" are bound to no view; getView reads them for colouring,
	        // and onItemClick reads "taskid".
	        aDataItem.put("statusvalue", aTask.mStatus);
	        aDataItem.put("description", aTask.mDescription);
	        aDataItem.put("taskid", aTask.mTaskId);
	        aDataItem.put("status", aTask.getLocalizedStatus(this));
	        // Joins the medium-style date and the HH:mm time with a space; either part is empty
	        // when its field is null.
	        aDataItem.put("startat", aTask.getLocalizedStartDate(this) + " " + aTask.getLocalizedStartTime(this));
	        // Any non-empty error message wins over the status text; with no error, the message
	        // follows the status: done, running, or ready for anything else.
	        if (aTask.mErrorMessage == null || aTask.mErrorMessage.length() == 0) {
	        	aDataItem.put("success", true);
	        	if (aTask.mStatus == ScheduleObject.StatusDone) {
	        		aDataItem.put("message", this.getString(R.string.backup_success));
	        	}
	        	else if (aTask.mStatus == ScheduleObject.StatusBackuping) {
	        		aDataItem.put("message", this.getString(R.string.backup_isrunning));
	        	}
	        	else {
	        		aDataItem.put("message", this.getString(R.string.backup_ready));
	        	}
	        }
	        else {
	        	aDataItem.put("success", false);
	        	aDataItem.put("message", aTask.mErrorMessage);
	        }

	        mMyData.add(aDataItem);
	    }
	}

	@Override
	protected void onResume() {
		// Rebuilding on each resume picks up tasks added or changed while another screen was in
		// front.
		refreshList();
        mAdapter.notifyDataSetChanged();
		super.onResume();
	}
}
