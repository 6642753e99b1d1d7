/*
 * Application class based on MultiDexApplication that holds app-wide static flags and labels, a
 * check for debuggable builds, and logging hooks. onCreate loads AsyncTask before the normal
 * application start-up.
 */
package com.quasavo.backupsms;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.multidex.MultiDexApplication;

public class MyApp extends MultiDexApplication
{
    /**
     * Defaults to false. The isLite() accessor returns it unboxed.
     */
    protected static Boolean isLite = false;     

    public static boolean isLite()
    {
    	return isLite;
    }
    
    public static String appNameEn = "SMSToExcel Pro";
    public static String appVersion = "1.2.12";
    public static int appIcon = R.mipmap.icon;

    /**
     * Reads FLAG_DEBUGGABLE from the application's manifest info. Any exception gives false.
     */
    public static boolean isApkInDebug(Context c) {
        try 
        {
            ApplicationInfo appInfo = c.getApplicationInfo();
            return (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } 
        catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onCreate() 
    {       
        try {
            // Loading the class here runs AsyncTask's static initialisation on the thread calling
            // onCreate. Any failure is ignored, and start-up continues either way.
            Class.forName("android.os.AsyncTask");
        } 
        catch(Throwable ignore) {
            // ignored
        }
        
        super.onCreate();
    }

        
    /**
     * Both myLog overloads have empty bodies, so calls to them have no effect.
     */
    public static void myLog(String str)
    {
    }   
    
    public static void myLog(String tag, String str)
    {
    }    
}
