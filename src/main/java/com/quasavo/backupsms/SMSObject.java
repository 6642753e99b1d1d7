/*
 * Plain holder for one message read from or written to the provider, with folder codes for inbox
 * and sent, and two string keys built from its fields.
 */
package com.quasavo.backupsms;

public class SMSObject {
    public static final int SMS_FOLDER_INBOX = 1;
    public static final int SMS_FOLDER_SENT = 2;

    public long mSmsId;
    public long mThreadId;
    public String mAddress;
    public String mName;
    public String mPerson;
    public Boolean mIsRead;
    public long mSmsTime;
    public int mFolderType;
    public String mBody;
    public int mSimSlot;

    public String getDigestMessage() {
        String str = mAddress + "|" + mBody + "|" + mFolderType + "|" + (mSmsTime / 1000);
        return str;
    }

    /**
     * Uses the trimmed body length rather than the body, and whole seconds, so times differing
     * only in milliseconds give the same key.
     */
    public String getChecksum() {
        int bodyLength = 0;
        String address = mAddress;
        if (mBody != null) {
            bodyLength = mBody.trim().length();
        }
        String str = address + "|" + mFolderType + "|" + (mSmsTime / 1000) + "|" + bodyLength;
        return str;
    }
}
