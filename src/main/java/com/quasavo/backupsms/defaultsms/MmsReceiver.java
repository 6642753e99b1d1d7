package com.quasavo.backupsms.defaultsms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that ignores every MMS (WAP push) it gets.
 */
public class MmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
    }
}
