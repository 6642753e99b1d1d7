/*
 * Stores backup tasks and copied SMS rows in a private SQLite database, which the constructor
 * opens before creating both tables and adding the simslot column. Callers usually reach it
 * through Shared, which keeps one instance until close clears it. Task rows are written and read
 * through ScheduleObject, with dates and times stored as strings made by its own converters. SMS
 * rows are keyed by task id and SMS id. createSMS buffers them and writes them in transactions, so
 * createSMSEnd must follow the last createSMS for the rest of the buffer to reach the table.
 * isDuplicated and fetchFirstReply then query those rows for one task.
 */
package com.quasavo.backupsms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppDBHelper  {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "BackupSMSDB";

	private static final String TASK_TABLE = "Task";
	private static final String SMS_ALL_TABLE = "sms_all";
	
	/**
	 * Each SMS row belongs to a task; the composite key allows one copy of an SMS id per task, and
	 * checksum is the column isDuplicated filters on.
	 */
	private static final String CREATE_SMS_ALL_TABLE = "create table if not exists " + SMS_ALL_TABLE +
			"(taskid integer not null, " +
			"smsid integer not null," +
			"threadid integer not null,"+
			"address text," +
			"person text," +
			"body text,"+
			"smstime integer," +
			"foldertype integer," +
			"isread integer," +
			"checksum text," +
			"primary key (taskid,smsid));" +
			"create index if not exists checksum on "+SMS_ALL_TABLE+" (checksum);" ;
	
	private static final String CREATE_TASK_TABLE = "create table if not exists " + TASK_TABLE +
			"(_id integer primary key autoincrement, " + 
			"taskname varchar(255) not null," +
			"status integer," +
			"modified long," +
			"description text," +
			"errormessage text," +
			"startdate varchar(8)," +
			"starttime varchar(6));";

	/**
	 * Adds the simslot column that createSMS writes and fetchFirstReply reads; SQLite rejects this
	 * statement once the column exists.
	 */
	private static final String ALTER_SMS_ALL_TABLE1 = "alter table "+ SMS_ALL_TABLE  +
			" " +
			"add COLUMN simslot integer; ";
	
	/**
	 * Rows handed to createSMS but not yet inserted; it is replaced by a new list after every
	 * flush.
	 */
	private ArrayList<ContentValues> _multiContentValues;
	
	private SQLiteDatabase db;
	private Context context;     
		
	private static AppDBHelper shared = null;
	/**
	 * Lazily builds one instance from the first context passed in; later contexts are ignored
	 * until close resets it.
	 */
	public static AppDBHelper Shared(Context ctx) {
		if (shared == null) {
			shared = new AppDBHelper(ctx);
		}	    	
    	return shared;		
	}
	
	public AppDBHelper(Context ctx)
	{
		context = ctx;
		_multiContentValues = new ArrayList<ContentValues>();
		try {
			db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		} catch (SQLiteException se ) {
			db = null;
		}			
		
		try {
			db.execSQL(CREATE_SMS_ALL_TABLE);
			db.execSQL(CREATE_TASK_TABLE);
		} catch (android.database.SQLException e) {
			e.printStackTrace();
		}
		
		// Runs on every construction, so after the first run the column already exists and the
		// resulting error is dropped.
		try {
			db.execSQL(ALTER_SMS_ALL_TABLE1);
		} catch (android.database.SQLException e) {
			// Ignore this
		}	
	}
	
	public void close() {
		db.close();
	
		// Clearing the singleton makes the next Shared call open a new database rather than hand
		// back this closed one.
		shared = null;	
	}

	// Task
	public long createTask(ScheduleObject aTask) {
		// Stamps the caller's object too, so it holds the same modified time that is stored.
		aTask.mModified = new Date();

		ContentValues initialValues = new ContentValues();
		initialValues.put("taskname", aTask.mTaskName);
		initialValues.put("status", aTask.mStatus);
		initialValues.put("modified", aTask.mModified.getTime());
		initialValues.put("startdate", aTask.dateToString(aTask.mStartDate));
		initialValues.put("starttime", aTask.timeToString(aTask.mStartTime));
		initialValues.put("description", aTask.mDescription);
		initialValues.put("errormessage", aTask.mErrorMessage);

		long aId = db.insert(TASK_TABLE, null, initialValues);
		// insert returns -1 on failure; on success the id is read back from sqlite_sequence, which
		// the autoincrement key keeps up to date.
		if (aId >= 0) {
			return getLastInsertId(TASK_TABLE);
		} else {
			return -1;
		}
	}

	public void deleteTask(long taskId) {
		db.delete(TASK_TABLE, "_id="+taskId, null);
	}

	public List<ScheduleObject> fetchTasks(long taskId) {
		ArrayList<ScheduleObject> ret = new ArrayList<ScheduleObject>();
		try {
			Cursor cursor = null;

            // -1 selects every task, any other value filters on _id; both queries sort by the
            // stored date and time strings, descending.
            if (taskId == -1) {
                cursor = db.query(TASK_TABLE, new String[] {"_id", "taskname", "status", "startdate", "starttime",
                                "description", "errormessage", "modified"},
                        null, null, null, null, "startdate desc, starttime desc");
            } else {
				cursor = db.query(TASK_TABLE, new String[]{"_id", "taskname", "status", "startdate", "starttime",
								"description", "errormessage", "modified"},
						"_id=" + taskId, null, null, null, "startdate desc, starttime desc");
			}
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						ScheduleObject aTask = new ScheduleObject();

						// Column indexes follow the projection order above, so the two lists must
						// change together.
						aTask.mTaskId = cursor.getLong(0);
						aTask.mTaskName = cursor.getString(1);
						aTask.mStatus = cursor.getInt(2);
						aTask.mStartDate = aTask.dateFromString(cursor.getString(3));
						aTask.mStartTime = aTask.timeFromString(cursor.getString(4));
						aTask.mDescription = cursor.getString(5);
						aTask.mErrorMessage = cursor.getString(6);
						aTask.mModified = new Date(cursor.getLong(7));

						ret.add(aTask);
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
		} catch (android.database.SQLException e) {
			// Do nothing
		}

		// If the query throws, the caller gets an empty or partly filled list instead of an
		// exception.
		return ret;
	}

	public List<ScheduleObject> fetchAllTasks() {
		return fetchTasks(-1);
	}

	public ScheduleObject fetchTask(long taskId) {
		ScheduleObject aScheduleObject = null;
		
		List<ScheduleObject> ret = fetchTasks(taskId);
		if (ret != null) {
			// _id is the primary key, so at most one row matches; null means no such task.
			if (ret.size() == 1) {
				aScheduleObject = ret.get(0);
			}
		}
		
		return aScheduleObject;
	}

	public int getTaskStatus(long taskId) {
		// -2 is returned when no row matches or the query throws.
		int n = -2;
		
		try {
			Cursor cursor = db.query(TASK_TABLE, new String[] {"_id", "status"},
					"_id="+taskId, null, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					n = cursor.getInt(1);
				}
				cursor.close();
			}
		} catch (android.database.SQLException e) {
			// Do nothing
		}
					
		return n;		
	}	
	
	public long getLastInsertId(String tableName) {
		long index = -1;
		
		// sqlite_sequence holds the highest autoincrement value per table and has no row for a
		// table before its first insert, which leaves -1.
		Cursor cursor = db.query("sqlite_sequence", new String[] { "seq" },
				"name = ?", new String[] { tableName }, null, null, null, null);
		if(cursor.moveToFirst()) {
			index = cursor.getLong(cursor.getColumnIndex("seq"));
		}
		cursor.close();
		
		return index;
	}
	
	public void updateTask(ScheduleObject aTask) {
		aTask.mModified = new Date();

		ContentValues args = new ContentValues();
		args.put("taskname", aTask.mTaskName);
		args.put("status", aTask.mStatus);
		args.put("modified", aTask.mModified.getTime());
		args.put("description", aTask.mDescription);
		args.put("errormessage", aTask.mErrorMessage);
		args.put("startdate", aTask.dateToString(aTask.mStartDate));
		args.put("starttime", aTask.timeToString(aTask.mStartTime));

		db.update(TASK_TABLE, args, "_id="+aTask.mTaskId, null);
	}

	/**
	 * Unlike updateTask, this leaves the name and the start date and time as stored.
	 */
	public void updateTaskStatus(ScheduleObject aTask) {
		aTask.mModified = new Date();

		ContentValues args = new ContentValues();
		args.put("status", aTask.mStatus);
		args.put("modified", aTask.mModified.getTime());
		args.put("description", aTask.mDescription);
		args.put("errormessage", aTask.mErrorMessage);

		db.update(TASK_TABLE, args, "_id="+aTask.mTaskId, null);
	}

	// SMS
	public void createSMS(long taskId, SMSObject aSMSObject) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("taskid", taskId);
		initialValues.put("smsid", aSMSObject.mSmsId);
		initialValues.put("threadid", aSMSObject.mThreadId);
		initialValues.put("address", aSMSObject.mAddress);
		initialValues.put("person", aSMSObject.mPerson);
		initialValues.put("body", aSMSObject.mBody);
		initialValues.put("smstime", aSMSObject.mSmsTime);
		initialValues.put("foldertype", aSMSObject.mFolderType);
		initialValues.put("simslot", aSMSObject.mSimSlot);
		
		// isread holds 1 or 0; fetchFirstReply turns 1 back into true.
		int isRead = 0;
		if (aSMSObject.mIsRead) {
			isRead = 1;
		} else {
			isRead = 0;
		}
		initialValues.put("isread", isRead);
		initialValues.put("checksum", aSMSObject.getChecksum());
		
		_multiContentValues.add(initialValues);

		// Flush buffered rows in a single transaction once the buffer is large enough
		int maxRecords = 2000;
		// Flushes only once the buffer passes 2000 rows, so 4500 calls write 2001, then 2001, and
		// leave 498 for createSMSEnd.
		if ((_multiContentValues.size() > maxRecords)) {
			db.beginTransaction();
			for(int n=0; n < _multiContentValues.size(); n++)
			{	
				db.insert(SMS_ALL_TABLE, null, _multiContentValues.get(n));
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			
			_multiContentValues = new ArrayList<ContentValues>();
		}
	}
	
	public void createSMSEnd() {
		// Writes whatever createSMS left below its threshold; without this call those rows are
		// never inserted.
		if (_multiContentValues.size() > 0) {
			db.beginTransaction();
			for(int n=0; n < _multiContentValues.size(); n++)
			{	
				db.insert(SMS_ALL_TABLE, null, _multiContentValues.get(n));
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			
			_multiContentValues = new ArrayList<ContentValues>();
		}		
	}

	public boolean isDuplicated(long taskId, SMSObject smsObj) {
		Boolean ret = false;
		
		String checksum = smsObj.getChecksum();
		
		try {
			// Rows are matched on task and checksum first, and then full bodies are compared, so a
			// checksum match alone is not a duplicate. TextUtils.equals treats two null bodies as
			// equal. Only rows already flushed from the buffer are seen.
			Cursor cursor = db.query(SMS_ALL_TABLE, new String[] {"smsid", "threadid", "address", "person", "body",
							"smstime", "foldertype", "isread"},
					"taskid="+taskId+" and checksum = ?", new String[] { checksum }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						String aBody = cursor.getString(4);
						if (TextUtils.equals(aBody, smsObj.mBody)) {
							ret = true;
							break;
						}
					} while (cursor.moveToNext());
				}
			}
			
			if (cursor != null) {
				cursor.close(); 
			}		
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public void deleteTaskSMS(long taskId) {
		// Task rows and their SMS rows are removed separately; deleteTask leaves the SMS rows for
		// that id in place.
		db.delete(SMS_ALL_TABLE, "taskid="+taskId, null);
	}

	public SMSObject fetchFirstReply(long taskId, String address, long startTime) {
		SMSObject smsObj = null;
		
		String sAddress = address;
		// Strips dashes, parentheses and spaces, so "(555) 123-4567" becomes "5551234567"; only
		// the argument is changed, so a stored address matches only if it is already in that form.
		sAddress = sAddress.replaceAll("[-]", "");
		sAddress = sAddress.replaceAll("[(]", "");
		sAddress = sAddress.replaceAll("[)]", "");
		sAddress = sAddress.replaceAll(" ", "");		
		
		try {
			// Selects rows of folder type 1 for this task at or after startTime, sorted by smstime
			// ascending, so the first row is the earliest; null is returned when none match or the
			// query throws.
			Cursor cursor = db.query(SMS_ALL_TABLE, new String[] {"smsid", "threadid", "address", "person", "body",
							"smstime", "foldertype", "isread", "simslot"},
					"taskid="+taskId+" and smstime >="+startTime+" and foldertype= 1 and address=?",
					new String[] { sAddress }, null, null, "smstime");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					smsObj = new SMSObject();
					smsObj.mSmsId = cursor.getLong(0);
					smsObj.mThreadId = cursor.getLong(1);
					smsObj.mAddress = cursor.getString(2);
					smsObj.mPerson = cursor.getString(3);
					smsObj.mBody = cursor.getString(4);
					smsObj.mSmsTime = cursor.getLong(5);
					smsObj.mFolderType = cursor.getInt(6);
					if (cursor.getInt(7) == 1) {
						smsObj.mIsRead = true;
					} else {
						smsObj.mIsRead = false;
					}
					smsObj.mSimSlot = cursor.getInt(8);
				}
			}

			if (cursor != null) {
				cursor.close();
			}
		} catch (android.database.SQLException e) {
			// Do nothing
		}

		return smsObj;
	}
}
