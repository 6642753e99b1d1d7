/*
 * Each start request stops the service again without reading the intent. Returning
 * START_NOT_STICKY means the system does not recreate it after it is killed, and binding returns
 * no interface.
 */
package com.quasavo.backupsms.defaultsms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that ignores every request it gets.
 */
public class HeadlessSmsSendService extends Service {    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
