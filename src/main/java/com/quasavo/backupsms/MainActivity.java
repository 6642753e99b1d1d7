/*
 * Hosts the export, import, schedule and settings tabs and prepares defaults and permissions at
 * startup. onCreate writes missing preference defaults and builds the tabs. When the activity is
 * started with a data URI, it resolves or copies that file and puts its path on the import tab's
 * intent before selecting that tab. On API 23 and up, the subclass hook
 * onPermissionRequestCallBack is called from the permission result. Below API 23 onCreate calls it
 * directly. onResume can switch tabs through a "tabname" extra, which is read once and removed.
 */
package com.quasavo.backupsms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MainActivity extends TabActivity 
{
	TabHost mTabHost;
	/**
	 * onRequestPermissionsResult matches this code. Other codes go to the superclass.
	 */
	private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124;
	private AdView adView;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_main);
		
		// Sets the static MyApp fields only when the build is lite and not upgraded. Nothing here
		// clears them in the other case. onResume repeats the same step.
		if (MyApp.isLite() && !CommonUtil.upgradedToPro)
    	{
    		MyApp.isLite = true;
    		MyApp.appNameEn = "SMSToExcel";
    	}

		int phoneNumbersRange = AppSharedPrefs.getPhoneNumbersRange(this);
		// A stored 0 means the value was never set. It defaults to all numbers and is saved so
		// later reads see it.
		if (phoneNumbersRange == 0)
		{
			phoneNumbersRange = AppSharedPrefs.RANGE_ALL_PHONENUMBERS;
			AppSharedPrefs.setPhoneNumbersRange(this, phoneNumbersRange);
		}
		
		// Same rule for message ordering: a stored 0 is replaced by the phone-number,
		// date-descending default and saved.
		int messagesOrderby = AppSharedPrefs.getMessagesOrderby(this);
		if (messagesOrderby == 0)
		{
			messagesOrderby = AppSharedPrefs.ORDERBY_PHONENUMBER_DATE_DESC;
			AppSharedPrefs.setMessagesOrderby(this, messagesOrderby);
		}			
        
        // A null or empty default folder becomes the root "/". Each folder preference is checked
        // on its own.
        String googleDriveDefaultFolder = AppSharedPrefs.getGoogleDriveDefaultFolder(this);
        if (googleDriveDefaultFolder == null || googleDriveDefaultFolder.length() == 0)
        	AppSharedPrefs.setGoogleDriveDefaultFolder(this, "/");
        
        String dropboxDriveDefaultFolder = AppSharedPrefs.getDropboxDefaultFolder(this);
        if (dropboxDriveDefaultFolder == null || dropboxDriveDefaultFolder.length() == 0)
        	AppSharedPrefs.setDropboxDefaultFolder(this, "/");

        String sinaVDiskDefaultFolder = AppSharedPrefs.getSinaVDiskDefaultFolder(this);
        if (sinaVDiskDefaultFolder == null || sinaVDiskDefaultFolder.length() == 0)
        	AppSharedPrefs.setSinaVDiskDefaultFolder(this, "/");
	
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		
		// Tabs are added in the order export 0, import 1, schedule 2, settings 3. The
		// setCurrentTab indexes here and in onResume rely on this order.
		Intent intent = new Intent().setClass(this, ExportSMSActivity.class);		
		addTab("export", getString(R.string.tab_export), R.drawable.tab_export, intent);
		
		intent = new Intent().setClass(this, ImportSMSActivity.class);
		addTab("import", getString(R.string.tab_import), R.drawable.tab_import, intent);
		
		Uri uri = getIntent().getData();
		
		if (uri != null)
		{
			// If the provider gives a display name, the content is copied locally through
			// getAttachment. Without one, the URI's path is used directly as a file path.
			String filePath = getContentName(getContentResolver(), uri);
			if (filePath == null)
			{
				File importedFile = new File(getIntent().getData().getPath());				
				if (importedFile != null)
				{
					Log.d("TAG", "1 importedFile=" + importedFile.getAbsolutePath());
					// At this point the variable still holds the import tab's intent, which addTab
					// gave to that tab's spec. So the extra is set on the import tab's intent, not
					// on a later tab's.
					intent.putExtra("importedFilePath", importedFile.getAbsolutePath());
				}
			}
			else
			{
				filePath = getAttachment(uri, filePath);
				Log.d("TAG", "2 importedFile=" + filePath);
				if (filePath != null)
					intent.putExtra("importedFilePath", filePath);
			}
		}
		
		intent = new Intent().setClass(this, ScheduleActivity.class);
        addTab("schedule", getString(R.string.tab_schedule), R.drawable.tab_schedule, intent);
        
		intent = new Intent(this, AppPreferencesActivity.class);
		addTab("tab_setting", getString(R.string.tab_setting), R.drawable.tab_setting, intent);
				
		// An incoming URI opens the import tab at index 1. Otherwise the export tab at index 0
		// opens.
		if (uri != null)
			mTabHost.setCurrentTab(1);
		else
			mTabHost.setCurrentTab(0);		 
		
		// Creates the app folder on external storage only when storage is mounted and writable. An
		// existing folder is left as is.
		if (CommonUtil.isExternalStorageAvailable() && !CommonUtil.isExternalStorageReadOnly()) 
		{
			File rootPath = Environment.getExternalStorageDirectory();
			File fileRootPath = new File(rootPath, "SMSToExcel" + "/");			
			if (!fileRootPath.exists())
            {
            	try 
            	{
            		fileRootPath.mkdirs(); 				
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace(); 
            	}
            }
		}
		
		// Runtime permissions exist from API 23 on. Earlier versions grant them at install, so the
		// hook runs at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			onCreateWrapper(); 
		}
		else
			onPermissionRequestCallBack();
    }
	
	/**
	 * Builds a tab with a custom indicator that shows the given label text and icon. The tab's
	 * content is the activity started by the intent.
	 */
	private void addTab(String tag, String labelId, int drawableId, Intent intent) 
    {
        TabHost.TabSpec spec = mTabHost.newTabSpec(tag);

        // Inflating against the tab widget with attachToRoot false applies the layout parameters
        // and leaves the attaching to addTab.
        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator,
                getTabWidget(), false);

        TextView title = (TextView) tabIndicator.findViewById(R.id.tabtitle);
        title.setText(labelId);
        ImageView icon = (ImageView) tabIndicator.findViewById(R.id.tabicon);
        icon.setImageResource(drawableId);

        spec.setIndicator(tabIndicator);
        spec.setContent(intent);

        mTabHost.addTab(spec);
    }
	
	@Override
	public void onPause()
	{
	    // The ad view follows the activity lifecycle: paused before super.onPause, resumed after
	    // super.onResume and destroyed before super.onDestroy, each only when non-null.
	    if (adView != null)
	    	adView.pause();
	    
	    super.onPause();
	}
	
	@Override 
    protected void onResume()
    {
		super.onResume();
		
		if (adView != null)
		{
		    adView.resume();
		}
		
    	if (MyApp.isLite() && !CommonUtil.upgradedToPro)
    	{
    		MyApp.isLite = true;
    		MyApp.appNameEn = "SMSToExcel";
    	}

		// Once Play services are found unavailable, the flag is set to true. A later success
		// result does not clear it here.
		if (CommonUtil.dontAllowGoogleDrive == false)
		{
	        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
	        if(result != ConnectionResult.SUCCESS)
	        	CommonUtil.dontAllowGoogleDrive = true;
		}			        
	    		
    	String tabName = null;
	    // The extra is removed after it is read, so a later resume with the same intent does not
	    // switch tabs again. "import" selects index 1, "schedule" selects index 2, and any other
	    // value keeps the current tab.
	    Bundle bundle = getIntent().getExtras();
    	if (bundle != null)
    	{
    		tabName = bundle.getString("tabname");
    		getIntent().removeExtra("tabname");
    	}
    	
    	if (tabName != null)
    	{
			if (tabName.equalsIgnoreCase("import"))
				mTabHost.setCurrentTab(1);
			else if (tabName.equalsIgnoreCase("schedule"))
				mTabHost.setCurrentTab(2);
		}
	}
	
	@Override
	public void onDestroy()
	{
		if (adView != null) 
			adView.destroy();	    
		
	    super.onDestroy();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();	
	    finish();
	}

	/**
	 * Queries only the display-name column. Returns null when there is no cursor, the cursor has
	 * no rows, or the column is absent. Otherwise it returns the first row's value.
	 */
	public static String getContentName(ContentResolver resolver, Uri uri){
	    String name = null;
	    Cursor cursor = resolver.query(uri, new String[]{android.provider.MediaStore.Images.ImageColumns.DISPLAY_NAME}, null, null, null);
	    if (cursor != null && cursor.getCount() != 0) {
	        cursor.moveToFirst();
	        int nameIndex = cursor.getColumnIndex(android.provider.MediaStore.Images.ImageColumns.DISPLAY_NAME);
	        if (nameIndex >= 0) {
	            name = cursor.getString(nameIndex);
	        }
	    }
	    if (cursor != null)
	        cursor.close();
	    return name;
	}
	
	/**
	 * Copies the content at the URI into a scratch folder and returns the copy's absolute path, or
	 * null on failure. The folder sits in the external cache when external storage is mounted and
	 * writable, otherwise in the internal cache.
	 */
	public String getAttachment(Uri attachment, String fileName) 
	{
	    try 
	    {
	        InputStream inputStream = getContentResolver().openInputStream(attachment);
	        File rootFile;
	        
	    	if (CommonUtil.isExternalStorageAvailable() && CommonUtil.isExternalStorageReadOnly() == false)
	    	{
	    		rootFile = getExternalCacheDir();
	    	}
	    	else
	    		rootFile = getCacheDir();
	    	
	    	File tempFolder = new File(rootFile, "backupsms.tmp/");
	    	tempFolder.mkdirs();
	    	// Earlier copies in the scratch folder are deleted before each new copy is written.
	    	File[] files = tempFolder.listFiles();
	    	for (File file : files)
	    	{
	    		file.delete();
	    	}
	    	
	    	// Only the last path segment of fileName is kept, and the canonical parent must be the
	    	// scratch folder itself. Example: "dir/x.xls" becomes "x.xls". A name of ".." resolves
	    	// to the cache folder, so null is returned before anything is written.
	    	File importFile = new File(tempFolder, new File(fileName).getName());
	    	File importParent = importFile.getCanonicalFile().getParentFile();
	    	if (importParent == null || !importParent.equals(tempFolder.getCanonicalFile()))
	    	{
	    		if (inputStream != null)
	    			inputStream.close();
	    		return null;
	    	}
        	FileOutputStream output = new FileOutputStream(importFile);
	    	// Copies in 1024-byte chunks until read returns a count of zero or less. The finally
	    	// block closes both streams even when a write throws.
	    	byte[] buffer = new byte[1024]; 
	    	
	    	int size = 0;
	    	try
	    	{
	    		while ((size = inputStream.read(buffer)) > 0) 
	    		{
	    			output.write(buffer, 0, size);
	    		}
	    	}
	    	finally
	    	{
	    		output.close();
	    		inputStream.close();
	    	}
	    	
	    	return importFile.getAbsolutePath();
	    }
	    catch (FileNotFoundException e) 
	    {
	        e.printStackTrace();
	    }
	    catch (IOException e) 
	    {
	        e.printStackTrace();
	    }
	    
	    return null;
	}
	
	public boolean isLite()
	{
		return CommonUtil.isLite(this);
	}
	
	/**
	 * Each concrete subclass supplies this hook. It is called from onCreate below API 23 and from
	 * onRequestPermissionsResult for this class's request code.
	 */
	public abstract void onPermissionRequestCallBack();
	
	/**
	 * Adds an ungranted permission to the request list. Returns false only when the permission is
	 * ungranted and shouldShowRequestPermissionRationale is false. A granted permission returns
	 * true and is not requested.
	 */
	@SuppressLint("NewApi")
    private boolean addPermission(List<String> permissionsList, String permission) 
	{
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) 
        {
            permissionsList.add(permission);
            if (!shouldShowRequestPermissionRationale(permission))
                return false;
        }
        return true;
    }
	
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) 
	{
        // Cancel has no listener, so it only closes the dialog and no permission request follows.
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.DialogTheme))
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), okListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create()
                .show();
    }
	
	@TargetApi(Build.VERSION_CODES.M)
    private void onCreateWrapper() 
	{
        // permissionsList gets every missing permission. permissionsNeeded gets readable names for
        // those where addPermission returned false. Example: if SMS and contacts are missing and
        // only contacts returns false, both are requested, but the message lists only "Read
        // Contacts".
        List<String> permissionsNeeded = new ArrayList<String>();

        final List<String> permissionsList = new ArrayList<String>();
        if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("Write External Storage");
        if (!addPermission(permissionsList, Manifest.permission.READ_EXTERNAL_STORAGE))
                permissionsNeeded.add("Read External Storage");
        if (!addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE))
            permissionsNeeded.add("Read Phone State");
        if (!addPermission(permissionsList, Manifest.permission.READ_CONTACTS))
            permissionsNeeded.add("Read Contacts");
        if (!addPermission(permissionsList, Manifest.permission.READ_SMS))
            permissionsNeeded.add("Read SMS");

        if (permissionsList.size() > 0) 
        {
            // If any name was collected, the request waits for OK in the explanation dialog.
            // Otherwise it is made at once.
            if (permissionsNeeded.size() > 0) 
            {                
                StringBuilder message = new StringBuilder(permissionsNeeded.get(0));
                for (int i = 1; i < permissionsNeeded.size(); i++)
                    message.append("\n" + permissionsNeeded.get(i));
                showMessageOKCancel(String.format(getString(R.string.grant_access), message.toString()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                            }
                        });
                return;
            }
            requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
        }
    }	
      
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
        switch (requestCode) 
        {
        	case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: 
        	{
        		// Every permission starts as granted, so one already granted before the request,
        		// and so absent from the results, is not counted as denied. The returned results
        		// then overwrite their own entries.
        		Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_SMS, PackageManager.PERMISSION_GRANTED);
                
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
                
                // Lite builds need all five permissions, including phone state. Other builds check
                // the four without READ_PHONE_STATE. In both cases a denial only shows a toast,
                // and the hook still runs.
                if (isLite())
                {
                	if ( perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
	                            || perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
	                            || perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
	                            || perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
	                            || perms.get(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) 
	                {                	
	                    // Permission Denied
	                    Toast.makeText(getApplicationContext(), getString(R.string.some_permission_denied), Toast.LENGTH_SHORT).show();
	                }               
                
                }
               
                else if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
	                            || perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED 	                            
	                            || perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
	                            || perms.get(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) 
	            {                	
	                    // Permission Denied
	                    Toast.makeText(getApplicationContext(), getString(R.string.some_permission_denied), Toast.LENGTH_SHORT).show();
	            } 
                
                onPermissionRequestCallBack();
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
