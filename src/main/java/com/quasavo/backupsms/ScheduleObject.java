/*
 * Holds one backup task's fields and converts its dates to and from compact strings and display
 * text. Start date and start time are separate Date values: the date pair uses "yyyyMMdd", the
 * time pair "HHmmss" and the modified stamp "yyyyMMddHHmmss". Each parser returns or stores null
 * for null or unparsable input instead of throwing.
 */
package com.quasavo.backupsms;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScheduleObject {
	/**
	 * Status codes held in mStatus; getLocalizedStatus turns any other value into an empty string.
	 */
	public final static int StatusReady 		= 0;
	public final static int StatusBackuping 	= 1;
	public final static int StatusDone 			= 2;

	String 	mTaskName;
	String 	mDescription;
	Date 	mStartDate;
	Date	mStartTime;
	long 	mTaskId;
	Date 	mModified;
	int 	mStatus;
	String 	mErrorMessage;
	
	
	public String getLocalizedStartDate(Context context) {
		String sDate = "";
		if (mStartDate == null) {
			return sDate;
		}
		else {
			// Uses the default locale's medium date style; the context parameter is not used.
			DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
			sDate = df.format(mStartDate);
			return sDate;
		}
	}
	
	public String getLocalizedStartTime(Context context) {
		String sTime = "";
		if (mStartTime == null) {
			return sTime;
		}
		else {
			// Formats hours and minutes in 24-hour form, so any seconds in mStartTime are dropped.
			SimpleDateFormat ft = new SimpleDateFormat("HH:mm");
			sTime = ft.format(mStartTime);
			return sTime;
		}
	}
	
	public String modifiedToString() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		// A null stamp is replaced by the current time and kept, so calling this also sets
		// mModified.
		if (mModified == null) {
			mModified = new Date();
		}
		String s = formatter.format(mModified);
		return s;
	}
	
	public void modifiedFromString(String dateString) {
		if (dateString == null) {
			mModified = null;
			return;
		}
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		try {
			mModified = formatter.parse(dateString);
		} catch (Exception e) {
			mModified = null;
		}
	}
	
	
	public String dateToString(Date aDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		return (aDate == null ? "" : formatter.format(aDate));
	}
	public Date dateFromString(String dateString) {
		Date aDate = null;
		if (dateString == null) {
			aDate = null;
			return aDate;
		}
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		try {
			aDate = formatter.parse(dateString);
		} catch (Exception e) {
			aDate = null;
		}
		return aDate;
	}

	
	public String timeToString(Date aTime) {
		SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
		return (aTime == null ? "" : formatter.format(aTime));
	}
	/**
	 * Only the time fields are parsed, so "213000" yields 21:30:00 with the date part left at the
	 * formatter's default.
	 */
	public Date timeFromString(String timeString) {
		Date aTime = null;
		if (timeString == null) {
			aTime = null;
			return aTime;
		}
		SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
		try {
			aTime = formatter.parse(timeString);
		} catch (Exception e) {
			aTime = null;
		}
		return aTime;
	}
	
	public String getLocalizedStatus(Context context) {
		String sStatus = (mStatus == ScheduleObject.StatusReady ? context.getString(R.string.schedule_status_ready) :
					(mStatus == ScheduleObject.StatusBackuping ? context.getString(R.string.schedule_status_backuping) : 
						(mStatus == ScheduleObject.StatusDone ? context.getString(R.string.schedule_status_done) : "")));
		return sStatus;
	}
}
