/*
 * Data holder for one conversation: its id, address, latest body and time, and its messages.
 */
package com.quasavo.backupsms;

import java.util.ArrayList;

public class SMSConversationObject {
    public long 			mThreadId;
    public String 			mThreadAddress;

    public String 			mRecentBody;
    public long 			mRecentTime;
    
    public ArrayList<SMSObject>mSmses;
}
