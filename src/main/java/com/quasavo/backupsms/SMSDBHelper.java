package com.quasavo.backupsms;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony.Sms;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class SMSDBHelper
{
    public static final String TAG = "SMSDBHelper";
    /**
     * Lazily created instance handed out by Shared; it keeps the Context of whichever call created
     * it.
     */
    private static SMSDBHelper shared = null;

    /**
     * Creates the instance on the first call only; the ctx passed to any later call is ignored.
     */
    public static SMSDBHelper Shared(Context ctx)
    {
        if (shared == null) {
            shared = new SMSDBHelper(ctx);
        }
        return shared;
    }

    private Context context = null;
    /**
     * Keys are normalized numbers with dashes, parentheses and spaces removed; values are always
     * empty strings, so only key presence matters as a filter.
     */
    private Map<String, String> phoneNumberList;
    private ArrayList<ContentValues> _multiContentValues = null;
    /**
     * When true, getAllSMSes drops messages whose address is missing from a non-empty
     * phoneNumberList; skipSMS does not consult it.
     */
    private Boolean mMustInPhoneNumberList = false;

    public SMSDBHelper(Context ctx)
    {
        this.context = ctx;
        this._multiContentValues = new ArrayList<ContentValues>();
        mMustInPhoneNumberList = false;
        mSeq = 0;

        // Probed once here because it runs a provider query; getAllSMSes, readAllSMSes and saveSMS
        // only read the cached answer.
        mExistSubscriptionIdField = existSubscriptionIdField();
    }

    private Callable<Boolean> progressCallable;

    /**
     * The callable's return value is ignored and any exception it throws is printed, so it can
     * only report progress, not stop work.
     */
    public void setProgressCallable(Callable<Boolean> callable)
    {
        this.progressCallable = callable;
    }

    public void clearPhoneNumberList()
    {
        this.phoneNumberList = new HashMap<String, String>();
    }

    public void clearPhoneNumberNameMap()
    {
        this.phoneNumberNameMap = new HashMap<String, String>();
    }

    public void setMustInPhoneNumberList(Boolean value)
    {
        mMustInPhoneNumberList = value;
    }

    public void addPhoneNumber(String phoneNumber)
    {
        if (phoneNumber == null) {
            return;
        }

        // Trimming first lets an all-blank number be rejected by the length check below.
        phoneNumber = phoneNumber.trim();

        if (phoneNumber.length() == 0) {
            return;
        }

        // Normalizing here produces the same key getAllSMSes and skipSMS build from message
        // addresses, e.g. "(555) 123-4567" becomes "5551234567".
        phoneNumber = phoneNumber.replaceAll("[-]", "");
        phoneNumber = phoneNumber.replaceAll("[(]", "");
        phoneNumber = phoneNumber.replaceAll("[)]", "");
        phoneNumber = phoneNumber.replaceAll(" ", "");

        String name = phoneNumberList.get(phoneNumber);

        // A number already present is left untouched, so duplicates are harmless.
        if (name == null) {
            phoneNumberList.put(phoneNumber, "");
        }
    }

    /**
     * Normalized number to display name, used to fill SMSObject.mName; null until
     * clearPhoneNumberNameMap runs.
     */
    private Map<String, String> phoneNumberNameMap;

    public void addPhoneNumberName(String phoneNumber, String name)
    {
        if (phoneNumber == null) {
            return;
        }

        phoneNumber = phoneNumber.trim();

        if (phoneNumber.length() == 0) {
            return;
        }

        phoneNumber = phoneNumber.replaceAll("[-]", "");
        phoneNumber = phoneNumber.replaceAll("[(]", "");
        phoneNumber = phoneNumber.replaceAll("[)]", "");
        phoneNumber = phoneNumber.replaceAll(" ", "");

        String oldName = phoneNumberNameMap.get(phoneNumber);

        // The first name added for a number wins and later ones are ignored; a null name is stored
        // as an empty string, so a null lookup always means the number is unknown.
        if (oldName == null) {
            if (name == null) {
                name = "";
            }
            phoneNumberNameMap.put(phoneNumber, name);
        }
    }

    @SuppressLint("NewApi")
    public long getSMSesCount(long startTime)
    {
        Uri smsUri;
        String dateField;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            smsUri = Sms.CONTENT_URI;
            dateField = Sms.DATE;
        }
        else {
            smsUri = Uri.parse("content://sms/");
            dateField = "date";
        }

        ContentResolver cr = context.getContentResolver();

        Cursor c = cr.query(smsUri, null, dateField + " >= " + startTime, null, null);

        long smsCount = 0;
        if (c != null) {
            smsCount = c.getCount();
        }

        if (c != null) {
            c.close();
        }

        return smsCount;
    }

    @SuppressLint("NewApi")
    public long getSMSesCount(long startTime, long endTime)
    {
        Uri smsUri;
        String dateField;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            smsUri = Sms.CONTENT_URI;
            dateField = Sms.DATE;
        }
        else {
            smsUri = Uri.parse("content://sms/");
            dateField = "date";
        }

        ContentResolver cr = context.getContentResolver();

        Cursor c = cr.query(smsUri, null, dateField + " >= " + startTime + " and " + dateField + " <= " + endTime, null,
            null);

        long smsCount = 0;
        if (c != null) {
            smsCount = c.getCount();
        }

        if (c != null) {
            c.close();
        }

        return smsCount;
    }

    /**
     * Holds null until getAllSMSesBegin runs, so getAllSMSesIsEnd returns null before then.
     */
    private  Boolean mGetSMSesIsEnd;
    /**
     * Counts every provider row examined across pages, including skipped ones, and is used as the
     * OFFSET of the next page.
     */
    private long mGetSMSesFromNo;

    /**
     * Must precede the first page: it rewinds the offset, clears the end flag and resets progress.
     */
    public void getAllSMSesBegin()
    {
        mGetSMSesFromNo = 0;
        mGetSMSesIsEnd = false;

        progress = 0;
    }

    public Boolean getAllSMSesIsEnd()
    {
        return mGetSMSesIsEnd;
    }

    /**
     * Running id for each SMSObject built; never reset, so ids keep rising across all reads on
     * this instance.
     */
    private long mSeq;
    private  Boolean mExistSubscriptionIdField;

    @SuppressLint("NewApi")
    public List<SMSObject> getAllSMSes(long startTime, long endTime, int orderby, int fetchedLimit)
    {
        Uri smsUri;
        String dateField, addressField, typeField, threadIdField, personField, bodyField, readField, orderbyStr;
        String subscriptionIdField = null;

        List<SMSObject> smses = new ArrayList<SMSObject>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            smsUri = Sms.CONTENT_URI;
            dateField = Sms.DATE;
            addressField = Sms.ADDRESS;
            typeField = Sms.TYPE;
            threadIdField = Sms.THREAD_ID;
            personField = Sms.PERSON;
            bodyField = Sms.BODY;
            readField = Sms.READ;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                subscriptionIdField = Sms.SUBSCRIPTION_ID;
            }
        }
        else {
            smsUri = Uri.parse("content://sms/");
            dateField = "date";
            addressField = "address";
            typeField = "type";
            threadIdField = "thread_id";
            personField = "person";
            bodyField = "body";
            readField = "read";
        }

        orderbyStr = dateField + " desc";
        // Any order other than these three is newest first.
        if (orderby == AppSharedPrefs.ORDERBY_DATE_ASC) {
            // since to now
            orderbyStr = dateField + " asc";
        }
        else if (orderby == AppSharedPrefs.ORDERBY_PHONENUMBER_DATE_DESC) {
            orderbyStr = addressField + " asc, " + dateField + " desc";
        }
        else if (orderby == AppSharedPrefs.ORDERBY_PHONENUMBER_DATE_ASC) {
            orderbyStr = addressField + " asc, " + dateField + " asc";
        }
        // SQLite accepts OFFSET only after LIMIT, and LIMIT -1 means no limit, so the cursor holds
        // every row from the offset on and the page size is enforced by fetchedLimit in the loop.
        orderbyStr = orderbyStr + " Limit -1 Offset " + mGetSMSesFromNo;

        ContentResolver cr = context.getContentResolver();

        Cursor c = cr.query(smsUri, null, dateField + " >= " + startTime + " and " + dateField + " <= " + endTime, null,
            orderbyStr);

        // Counts only messages added to the page, not rows skipped.
        int fetchedNo = 0;
        // get SIM Subscription Ids.
        List<Integer> simSubscriptionIds = new ArrayList<Integer>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            List<SubscriptionInfo> subInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            // Ids are gathered only with more than one active subscription; with a single SIM the
            // list stays empty and every message gets slot 0.
            if (subInfoList != null && subInfoList.size() > 1) {
                for (int i = 0; i < subInfoList.size(); i++) {
                    simSubscriptionIds.add(subInfoList.get(i).getSubscriptionId());
                }
            }
        }

        if (c != null && c.moveToFirst()) {
            long rowCount = c.getCount();

            do {
                // A true result stops the page with rows left, so mGetSMSesIsEnd stays false; an
                // exception from the callable is printed and reading goes on.
                if (isCancelledCallable != null) {
                    try {
                        if (isCancelledCallable.call()) {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (progressCallable != null) {
                    try {
                        // Fires on progress 0, 5, 10 and so on, and when progress + 1 equals this
                        // cursor's row count.
                        if (progress + 1 == rowCount || progress % 5 == 0) {
                            progressCallable.call();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                progress++;
                // Advanced before any filtering so skipped rows are not revisited by the next
                // page.
                mGetSMSesFromNo++;

                int typeInt = c.getInt(c.getColumnIndexOrThrow(typeField));
                // Keeps inbox, sent and outbox messages; drafts, failed and queued messages are
                // dropped.
                if (typeInt != Sms.MESSAGE_TYPE_INBOX && typeInt != Sms.MESSAGE_TYPE_SENT && typeInt != Sms.MESSAGE_TYPE_OUTBOX) {
                    continue;
                }

                String address = c.getString(c.getColumnIndexOrThrow(addressField));
                if (address == null) {
                    continue;
                }

                String name = null;

                // The name stays null when the map is empty or has no entry for the normalized
                // address.
                if (phoneNumberNameMap.size() > 0) {
                    String addr = address.replaceAll("[-]", "");
                    addr = addr.replaceAll("[(]", "");
                    addr = addr.replaceAll("[)]", "");
                    addr = addr.replaceAll(" ", "");
                    name = phoneNumberNameMap.get(addr);
                }

                if (phoneNumberList.size() > 0) {
                    String addr = address.replaceAll("[-]", "");
                    addr = addr.replaceAll("[(]", "");
                    addr = addr.replaceAll("[)]", "");
                    addr = addr.replaceAll(" ", "");
                    String p = phoneNumberList.get(addr);
                    // With mMustInPhoneNumberList false an unlisted number still passes; the list
                    // alone filters nothing here.
                    if (p == null && mMustInPhoneNumberList) {
                        continue;
                    }
                }

                SMSObject smsObject = new SMSObject();
                smsObject.mSmsId = mSeq++;
                smsObject.mThreadId = c.getLong(c.getColumnIndexOrThrow(threadIdField));
                smsObject.mAddress = address;
                smsObject.mName = name;
                smsObject.mPerson = c.getString(c.getColumnIndexOrThrow(personField));

                smsObject.mBody = c.getString(c.getColumnIndexOrThrow(bodyField));

                smsObject.mSmsTime = c.getLong(c.getColumnIndexOrThrow(dateField));

                int intRead = c.getInt(c.getColumnIndexOrThrow(readField));

                if (intRead == 1) {
                    smsObject.mIsRead = true;
                }
                else {
                    smsObject.mIsRead = false;
                }

                // Outbox messages are filed as sent, so the read folder never reports them
                // separately.
                if (typeInt == Sms.MESSAGE_TYPE_INBOX) {
                    smsObject.mFolderType = SMSObject.SMS_FOLDER_INBOX;
                }
                else {
                    smsObject.mFolderType = SMSObject.SMS_FOLDER_SENT;
                }

                smsObject.mSimSlot = 0;
                // mSimSlot is the 1-based position of the message's subscription id in
                // simSubscriptionIds, or 0 when the column is absent, only one SIM is active, or
                // the id is not found. Example: ids [3, 7] and subscription 7 give slot 2.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && subscriptionIdField != null && mExistSubscriptionIdField == true) {
                    int subscriptionId = c.getInt(c.getColumnIndexOrThrow(subscriptionIdField));
                    int simSlotIdx = 0;
                    for (int n = 0; n < simSubscriptionIds.size(); n++) {
                        if (simSubscriptionIds.get(n) == subscriptionId) {
                            simSlotIdx = n + 1;
                            break;
                        }
                    }
                    smsObject.mSimSlot = simSlotIdx;
                }

                smses.add(smsObject);

                fetchedNo++;

                // Checked after adding, so a fetchedLimit of 0 or less still returns one message.
                if (fetchedNo >= fetchedLimit) {
                    break;
                }
            }
            while (c.moveToNext());

            // After a limit break the cursor sits on the last row taken, so a failed move means
            // nothing follows; after the loop runs out it is already past the end and this also
            // fails, marking the end.
            if (!c.moveToNext()) {
                mGetSMSesIsEnd = true;
            }
        }
        else {
            // A null or empty cursor means no rows remain at this offset.
            mGetSMSesIsEnd = true;
        }

        if (c != null) {
            c.close();
        }

        return smses;
    }

    @SuppressLint("NewApi")
    public Boolean existSubscriptionIdField()
    {
        Boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            String subscriptionIdField = Sms.SUBSCRIPTION_ID;
            Uri smsUri = Sms.CONTENT_URI;

            ContentResolver cr = context.getContentResolver();

            Cursor c = cr.query(smsUri, null, null, null, null);

            // The column list is known without a row, so an empty table answers too.
            if (c != null) {
                try {
                    c.getColumnIndexOrThrow(subscriptionIdField);
                    result = true;
                } catch (IllegalArgumentException e) {
                    result = false;
                }
            }
            else {
                result = false;
            }
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    @SuppressLint("NewApi")
    public long getSMSesCount()
    {
        Uri smsUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            smsUri = Sms.CONTENT_URI;
        }
        else {
            smsUri = Uri.parse("content://sms/");
        }

        ContentResolver cr = context.getContentResolver();

        Cursor c = cr.query(smsUri, null, null, null, null);

        long smsCount = 0;
        if (c != null) {
            smsCount = c.getCount();
        }

        if (c != null) {
            c.close();
        }

        return smsCount;
    }

    @SuppressLint("NewApi")
    public Boolean readAllSMSes()
    {
        Uri smsUri;
        String dateField, addressField, typeField, threadIdField, personField, bodyField, readField;
        String subscriptionIdField = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            smsUri = Sms.CONTENT_URI;
            dateField = Sms.DATE;
            addressField = Sms.ADDRESS;
            typeField = Sms.TYPE;
            threadIdField = Sms.THREAD_ID;
            personField = Sms.PERSON;
            bodyField = Sms.BODY;
            readField = Sms.READ;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                subscriptionIdField = Sms.SUBSCRIPTION_ID;
            }
        }
        else {
            smsUri = Uri.parse("content://sms/");
            dateField = "date";
            addressField = "address";
            typeField = "type";
            threadIdField = "thread_id";
            personField = "person";
            bodyField = "body";
            readField = "read";
        }

        ContentResolver cr = context.getContentResolver();

        Cursor c = cr.query(smsUri, null, null, null, null);

        // Reset here rather than in getAllSMSesBegin, so it counts only this pass.
        progress = 0;

        // get SIM Subscription Ids.
        List<Integer> simSubscriptionIds = new ArrayList<Integer>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
            List<SubscriptionInfo> subInfoList = subscriptionManager.getActiveSubscriptionInfoList();
            if (subInfoList != null && subInfoList.size() > 1) {
                for (int i = 0; i < subInfoList.size(); i++) {
                    simSubscriptionIds.add(subInfoList.get(i).getSubscriptionId());
                }
            }
        }

        AppDBHelper appHelper = AppDBHelper.Shared(context);
        // Cleared before reading, so an empty or missing cursor leaves task 0 with no messages.
        appHelper.deleteTaskSMS(0);

        if (c != null && c.moveToFirst()) {
            long rowCount = c.getCount();

            do {
                if (isCancelledCallable != null) {
                    try {
                        if (isCancelledCallable.call()) {
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (progressCallable != null) {
                    try {
                        if (progress + 1 == rowCount || progress % 5 == 0) {
                            progressCallable.call();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                progress++;

                int typeInt = c.getInt(c.getColumnIndexOrThrow(typeField));
                if (typeInt != Sms.MESSAGE_TYPE_INBOX && typeInt != Sms.MESSAGE_TYPE_SENT && typeInt != Sms.MESSAGE_TYPE_OUTBOX) {
                    continue;
                }

                String address = c.getString(c.getColumnIndexOrThrow(addressField));
                if (address == null) {
                    continue;
                }

                String name = null;

                // Same name lookup as getAllSMSes; numbers without an entry get a null name.
                if (phoneNumberNameMap.size() > 0) {
                    String addr = address.replaceAll("[-]", "");
                    addr = addr.replaceAll("[(]", "");
                    addr = addr.replaceAll("[)]", "");
                    addr = addr.replaceAll(" ", "");
                    name = phoneNumberNameMap.get(addr);
                }

                SMSObject smsObject = new SMSObject();
                smsObject.mSmsId = mSeq++;
                smsObject.mThreadId = c.getLong(c.getColumnIndexOrThrow(threadIdField));
                smsObject.mAddress = address;
                smsObject.mName = name;
                smsObject.mPerson = c.getString(c.getColumnIndexOrThrow(personField));

                smsObject.mBody = c.getString(c.getColumnIndexOrThrow(bodyField));

                smsObject.mSmsTime = c.getLong(c.getColumnIndexOrThrow(dateField));

                int intRead = c.getInt(c.getColumnIndexOrThrow(readField));

                if (intRead == 1) {
                    smsObject.mIsRead = true;
                }
                else {
                    smsObject.mIsRead = false;
                }

                if (typeInt == Sms.MESSAGE_TYPE_INBOX) {
                    smsObject.mFolderType = SMSObject.SMS_FOLDER_INBOX;
                }
                else {
                    smsObject.mFolderType = SMSObject.SMS_FOLDER_SENT;
                }

                smsObject.mSimSlot = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && subscriptionIdField != null && mExistSubscriptionIdField == true) {
                    int subscriptionId = c.getInt(c.getColumnIndexOrThrow(subscriptionIdField));
                    int simSlotIdx = 0;
                    for (int n = 0; n < simSubscriptionIds.size(); n++) {
                        if (simSubscriptionIds.get(n) == subscriptionId) {
                            simSlotIdx = n + 1;
                            break;
                        }
                    }
                    smsObject.mSimSlot = simSlotIdx;
                }

                // Each message is stored as soon as it is built rather than collected in a list.
                appHelper.createSMS(0, smsObject);
            }
            while (c.moveToNext());

            // Reached after a cancel break as well, but not when the cursor was empty or null.
            appHelper.createSMSEnd();
        }

        if (c != null) {
            c.close();
        }

        return true;
    }

    /**
     * Returns true when a non-empty phoneNumberList lacks the message's normalized address; an
     * empty list skips nothing.
     */
    public Boolean skipSMS(SMSObject smsObj)
    {
        Boolean skip = false;
        String address = smsObj.mAddress;

        if (phoneNumberList.size() > 0) {
            String name;
            String addr = address.replaceAll("[-]", "");

            addr = addr.replaceAll("[(]", "");
            addr = addr.replaceAll("[)]", "");
            addr = addr.replaceAll(" ", "");
            name = phoneNumberList.get(addr);
            if (name == null) {
                skip = true;
            }
        }

        return skip;
    }

    @SuppressLint("NewApi")
    public  Boolean saveSMS(SMSObject smsObj, List<Integer> simSubscriptionIds)
    {
        try {
            Uri smsUri;
            String dateField, addressField, typeField, bodyField, readField;
            String subscriptionIdField = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                smsUri = Sms.CONTENT_URI;
                dateField = Sms.DATE;
                addressField = Sms.ADDRESS;
                bodyField = Sms.BODY;
                typeField = Sms.TYPE;
                readField = Sms.READ;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    subscriptionIdField = Sms.SUBSCRIPTION_ID;
                }
            }
            else {
                smsUri = Uri.parse("content://sms/");
                dateField = "date";
                addressField = "address";
                bodyField = "body";
                typeField = "type";
                readField = "read";
            }

            ContentValues smsValues = new ContentValues();

            smsValues.put(addressField, smsObj.mAddress);
            smsValues.put(bodyField, smsObj.mBody);
            smsValues.put(dateField, smsObj.mSmsTime);
            // Read state is stored as 1 or 0, the inverse of the mapping used when reading.
            if (smsObj.mIsRead) {
                smsValues.put(readField, 1);
            }
            else {
                smsValues.put(readField, 0);
            }

            // Outbox messages were read as sent, so they are written back as sent.
            if (smsObj.mFolderType == SMSObject.SMS_FOLDER_INBOX) {
                smsValues.put(typeField, Sms.MESSAGE_TYPE_INBOX);
            }
            else {
                smsValues.put(typeField, Sms.MESSAGE_TYPE_SENT);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && subscriptionIdField != null && simSubscriptionIds != null && mExistSubscriptionIdField == true) {
                // Slot 0, or one beyond the list, writes no subscription column at all.
                if (smsObj.mSimSlot <= 0 || smsObj.mSimSlot > simSubscriptionIds.size()) {
                }
                else {
                    int subscriptionId = simSubscriptionIds.get(smsObj.mSimSlot - 1);
                    smsValues.put(subscriptionIdField, subscriptionId);
                }
            }

            Uri addedUri = context.getContentResolver().insert(smsUri, smsValues);
            if (addedUri == null) {
                Log.d(TAG, "insert failed. " + smsObj.mAddress + " " + smsObj.mBody + " " + smsObj.mSmsTime);
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void saveSMSEnd()
    {
    }

    @SuppressLint("NewApi")
    public int deleteAllSMSes()
    {
        Uri smsUri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            smsUri = Sms.CONTENT_URI;
        }
        else {
            smsUri = Uri.parse("content://sms/");
        }

        ContentResolver cr = context.getContentResolver();

        int rows = cr.delete(smsUri, null, null);

        return rows;
    }

    @SuppressLint("NewApi")
    public int deleteAllSMSes(long beforeTime)
    {
        Uri smsUri;
        String dateField;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            smsUri = Sms.CONTENT_URI;
            dateField = Sms.DATE;
        }
        else {
            smsUri = Uri.parse("content://sms/");
            dateField = "date";
        }

        ContentResolver cr = context.getContentResolver();

        int rows = cr.delete(smsUri, dateField + " < " + beforeTime, null);

        return rows;
    }

    @SuppressLint("NewApi")
    public long deleteAllSMSes(long startTime, long endTime)
    {
        Uri smsUri;
        String dateField, orderbyStr;
        List<Long> smsList = new ArrayList<Long>();

        Boolean reachedEnd = false;
        long smsBeforeTime = 0, deletedRow = 0, deletedRowSum = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            smsUri = Sms.CONTENT_URI;
            dateField = Sms.DATE;
        }
        else {
            smsUri = Uri.parse("content://sms/");
            dateField = "date";
        }
        int fetchedLimit = 500;
        orderbyStr = dateField + " asc";
        // No offset is needed, since each batch's rows are gone before the next query.
        orderbyStr = orderbyStr + " Limit " + fetchedLimit;

        ContentResolver cr = context.getContentResolver();

        // Unlike the read loops, the progress callable fires on every row here.
        progress = 0;

        // deletes in batches of fetchedLimit rows, oldest first
        while (!reachedEnd) {
            Cursor c = cr.query(smsUri, null, dateField + " >= " + startTime + " and " + dateField + " <= " + endTime, null,
                orderbyStr);

            smsBeforeTime = 0;
            if (c != null && c.moveToFirst()) {
                long rowCount = c.getCount();
                do {
                    if (isCancelledCallable != null) {
                        try {
                            if (isCancelledCallable.call()) {
                                // The batch read before the cancel is still deleted up to the last
                                // date read. A cancel on the first row leaves smsBeforeTime at 0,
                                // which removes nothing when startTime is positive.
                                reachedEnd = true;
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (progressCallable != null) {
                        try {
                            progressCallable.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    progress++;

                    // Rows come in ascending date order, so this ends as the latest date in the
                    // batch.
                    smsBeforeTime = c.getLong(c.getColumnIndexOrThrow(dateField));
                }
                while (c.moveToNext());

                c.close();
                // Nulled so the close after the branch does not close the cursor a second time.
                c = null;

                try {
                    // The upper bound is the last date seen, so later rows sharing that date go too.
                    deletedRow = context.getContentResolver().delete(smsUri, dateField + " >= ? and " + dateField + " <= " + smsBeforeTime,
                            new String[] { String.valueOf(startTime) });
                    Log.d(TAG, "deleted " + deletedRow + " row");
                    deletedRowSum += deletedRow;
                    // Nothing deleted, as when this app is not the default SMS app: the same rows
                    // would come back, so the loop ends.
                    if (deletedRow == 0)
                        reachedEnd = true;
                } catch (Exception e) {
                    // a failed delete ends the loop, as the same rows would come back
                    e.printStackTrace();
                    reachedEnd = true;
                }
            }
            else {
                reachedEnd = true;
            }

            if (c != null) {
                c.close();
            }
        }

        return deletedRowSum;
    }

    /**
     * A true result stops whichever loop is running; an exception from it is printed and ignored.
     */
    private Callable<Boolean> isCancelledCallable;

    public void setIsCancelledCallable(Callable<Boolean> callable)
    {
        this.isCancelledCallable = callable;
    }

    /**
     * Rows examined in the current pass; reset by getAllSMSesBegin, readAllSMSes and the ranged
     * deleteAllSMSes.
     */
    public long progress;
}
