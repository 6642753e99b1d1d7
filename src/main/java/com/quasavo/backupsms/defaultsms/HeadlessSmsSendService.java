package com.quasavo.backupsms.defaultsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that ignores every broadcast it gets.
 */
public class HeadlessSmsSendService extends BroadcastReceiver {    
    @Override
    public void onReceive(final Context context, Intent intent) {
    }
}
