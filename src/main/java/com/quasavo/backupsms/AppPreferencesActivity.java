/*
 * Drives the app's settings screen. It loads the preference layout into a named shared-preferences
 * file, fills summaries from AppSharedPrefs, and attaches click handlers that open dialogs for
 * password protection, export-folder browsing, cloud sign-in and sign-out, upgrade codes and bulk
 * SMS deletion. Cloud sign-in finishes either in onResume, guarded by the static
 * mCloudAuthenticating flag, or in onActivityResult; GetCloudAccountThread then fetches the
 * account name off the UI thread and reports back through mHandle. SMS deletion stores a cutoff in
 * mDeleteSMSEndDate and may first ask to become the default SMS app. It then runs DeleteSMSTask,
 * whose messages also arrive at mHandle, and deleteSMSDidFinished offers to restore the previous
 * default app.
 */
package com.quasavo.backupsms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.excelcontacts.XlsFuncJNI;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own OnSharedPreferenceChangeListener, so edits made through the standard preference
 * widgets refresh their summaries in onSharedPreferenceChanged while the screen is in front.
 */
public class AppPreferencesActivity extends PreferenceActivity 
					implements SharedPreferences.OnSharedPreferenceChangeListener
{
	static final int HANDLER_DELETE_SMSES_SUCCESS = 1;	
	/**
	 * Message codes posted by GetCloudAccountThread. They share mHandle's switch with the
	 * AppSharedPrefs codes sent by DeleteSMSTask, so a clash in value would be a duplicate case
	 * label and would not compile.
	 */
	static final int HANDLER_GET_CLOUD_ACCOUNT_SUCCESS = 3;
	static final int HANDLER_GET_CLOUD_ACCOUNT_FAIL = 4;
	
	/**
	 * Values stored under the "action" key of each row built in deleteSMSes. The row click handler
	 * turns them into a cutoff date; ACTION_DELETE_ALL_MESSAGES keeps the current time.
	 */
	public static final int ACTION_DELETE_ALL_MESSAGES = 1;
	public static final int ACTION_DELETE_1YEARAGO_MESSAGES = 2;
	public static final int ACTION_DELETE_2YEARAGO_MESSAGES = 3;

	/**
	 * Package of the default SMS app seen before this app asked to take over. needChangeDefaultSMS
	 * sets it, and deleteSMSDidFinished clears it after asking to switch back, so the restore is
	 * requested at most once per change.
	 */
	private String mDefaultSMSPackageName;
	
	/**
	 * Set only on the Dropbox sign-in path. onResume clears it before asking mCloudHelper to
	 * finish authentication, so a resume that isn't the return from sign-in does nothing extra.
	 */
	static Boolean mCloudAuthenticating = false;
	// Static like the flag, so a screen the system recreates during sign-in still has it.
	private static CloudStorageHelper mCloudHelper;
	/**
	 * Upgrade entry; enterCode retitles it and replaces its click listener once a code is
	 * accepted.
	 */
	private Preference mUpgradeToProPref;
	private CheckBoxPreference mPasswordProtectedPref;
	/**
	 * Cutoff chosen in deleteSMSes. It is kept as a field because deletion may resume later from
	 * onActivityResult, after the default-SMS change, and excuteDeleteSMSTask reads it then.
	 */
	private Date mDeleteSMSEndDate;
	
	/**
	 * Spinner shown by onEndAuthentication while the account name is fetched; mHandle dismisses it
	 * on success or failure.
	 */
	ProgressDialog mWaitDialog;
    /**
     * Mirrors the stored protection flag and is what the click listener tests, since the
     * checkbox's own checked state is overwritten by the handlers while a password dialog is open.
     */
    Boolean mPasswordProtected;
	/**
	 * Current deletion task, kept so that a HANDLER_CANCEL message can stop it.
	 */
	DeleteSMSTask mDeleteSMSTask;
	
	/**
	 * Request code for the change-default-SMS activity started in needChangeDefaultSMS;
	 * onActivityResult matches it to continue the deletion.
	 */
	static final int CHANGE_DEFAULT_SMS_REQUEST_CODE = 1;
	
	/**
	 * Delegates to CommonUtil with this activity as the context.
	 */
	public boolean isLite(){
		return CommonUtil.isLite(this);	
	}
	
	/**
	 * Builds every summary from stored values and wires each clickable entry. Categories for
	 * disabled cloud services, and the upgrade entry, are removed from the screen after their
	 * listeners have been set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// This must run before addPreferencesFromResource, so that the widgets read and write the
		// file AppSharedPrefs uses rather than the default preferences file.
		getPreferenceManager().setSharedPreferencesName(AppSharedPrefs.PREFS_NAME);

		addPreferencesFromResource(R.xml.prefs);
				
        // Taken from the screen after the name change above, so it is the same file AppSharedPrefs
        // reads.
        SharedPreferences sp = getPreferenceScreen().getSharedPreferences();
		EditTextPreference editTextPref = (EditTextPreference)findPreference("pref_key_filename_prefix");
		editTextPref.setSummary(sp.getString("pref_key_filename_prefix", ""));

		editTextPref = (EditTextPreference)findPreference("pref_key_default_dropbox_folder");
		editTextPref.setSummary(AppSharedPrefs.getDefaultDropboxFolder(this));

        mPasswordProtectedPref = (CheckBoxPreference)findPreference("pref_key_password_protected");
    	mPasswordProtected = AppSharedPrefs.getPasswordProtected(this);
        if (mPasswordProtected)
        {
        	mPasswordProtectedPref.setSummary(getString(R.string.password_protected_true_summary));
        } else {
        	mPasswordProtectedPref.setSummary(getString(R.string.password_protected_false_summary));                    		
        }
        // Turning protection off needs no dialog and stores false at once. Turning it on forces
        // the checkbox back to unchecked; only a confirmed non-empty password in
        // setProtectedPassword checks it again.
        mPasswordProtectedPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				
                if (mPasswordProtected)
                {
                	mPasswordProtected = false;
                	AppSharedPrefs.setPasswordProtected(AppPreferencesActivity.this, false);
                	mPasswordProtectedPref.setSummary(getString(R.string.password_protected_false_summary));        	      	
                } else {
                	mPasswordProtectedPref.setChecked(false);
				    setProtectedPassword();
                }
				return true;
		  	}
		});		

		// The archive-mode summary is set once here; later toggles update it in
		// onSharedPreferenceChanged.
		CheckBoxPreference checkboxPref = (CheckBoxPreference)findPreference("pref_key_use_archive_mode");
        Boolean useArchiveMode = AppSharedPrefs.getUseArchiveMode(this);
        if (useArchiveMode)
        {
        	checkboxPref.setSummary(getString(R.string.pref_summary_use_archive_mode_on));        	
        } else
        {
        	checkboxPref.setSummary(getString(R.string.pref_summary_use_archive_mode_off));        	        	
        }
        
		Preference dropboxAccountPref = findPreference("pref_key_dropbox_account_name");
		
		// Shows the stored account name; an empty name after sign-out leaves the summary blank.
		dropboxAccountPref.setSummary(AppSharedPrefs.getDropboxAccountName(this));
		dropboxAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
		        // Replacing the static helper here decides which service onResume,
		        // onActivityResult and GetCloudAccountThread talk to afterwards. For an unlinked
		        // account, mCloudAuthenticating is set before startAuthentication so that onResume
		        // can finish the sign-in when the user returns.
		        mCloudHelper = CloudStorageHelper.getCloudStorageHelper(CloudStorageHelper.CLOUD_DROPBOX, AppPreferencesActivity.this);
		        mCloudHelper.initSession();
		        if (!mCloudHelper.isLinked())
		        {
					mCloudAuthenticating = true;
					mCloudHelper.startAuthentication();
		        } else
		        {		        	
		        	// Signing out unlinks the helper and stores an empty account name, which also
		        	// blanks the summary.
		        	DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
	        			String displayName = "";    					        							        			            			
	         			mCloudHelper.unlink();
						AppSharedPrefs.setDropboxAccountName(AppPreferencesActivity.this,displayName);
						
						Preference dropboxAccountPref = findPreference("pref_key_dropbox_account_name");
						dropboxAccountPref.setSummary(displayName);    					
					}
		        	};
		        	
		        	DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {				
					}
		        	};		        	
				
					Dialog aDialog;
		        	// The dialog is created first and then configured through the older setButton
		        	// and setButton2 calls, which fill the positive and negative buttons. It can
		        	// be closed only with a button.
		        	AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this,android.R.style.Theme_DeviceDefault));				
		        	AlertDialog alertDialog = bDialog.create();
		        	String message = String.format(getString(R.string.do_you_want_to_signout_cloud),
		        						mCloudHelper.cloudName());
		        	alertDialog.setMessage(message);        	
		        	alertDialog.setButton(getString(R.string.yes), okButtonListener);
		        	alertDialog.setButton2(getString(R.string.no), cancelButtonListener);
		        	alertDialog.setCancelable(false);
		        	alertDialog.setCanceledOnTouchOutside(false);
		        	alertDialog.setTitle(mCloudHelper.cloudName());        	
		        	
		        	aDialog = alertDialog; 
		        	aDialog.show();
		        }
		        
		        return true;
		  	}
		});		
		

		editTextPref = (EditTextPreference)findPreference("pref_key_default_dropbox_folder");
		editTextPref.setSummary(AppSharedPrefs.getDropboxDefaultFolder(this));	    
		// The Dropbox category is removed after its listener was attached. onWindowFocusChanged
		// checks the same flag before looking the entry up again.
		if (CommonUtil.dontAllowDropbox)
        {
			PreferenceScreen screen = this.getPreferenceScreen();
			
    		PreferenceCategory accountPref = 
    			(PreferenceCategory)findPreference("pref_key_account_dropbox");
    		
    		screen.removePreference(accountPref);                       		
        }


		// Google Drive works the same way as Dropbox, through its own stored account name.
		Preference googledriveAccountPref = findPreference("pref_key_googledrive_account_name");
		
		googledriveAccountPref.setSummary(AppSharedPrefs.getGoogleDriveAccountName(this));
		googledriveAccountPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
		        // Unlike the Dropbox path, mCloudAuthenticating is not set here, so the end of
		        // this sign-in is picked up only in onActivityResult.
		        mCloudHelper = CloudStorageHelper.getCloudStorageHelper(CloudStorageHelper.CLOUD_GOOGLEDRIVE, AppPreferencesActivity.this); 
		        mCloudHelper.initSession();
		        if (!mCloudHelper.isLinked())
		        {
					mCloudHelper.startAuthentication();
		        } else
		        {		        	
		        	// Same sign-out steps as Dropbox, but it clears the stored Google Drive name.
		        	DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
	        			String displayName = "";    					        							        			            			
	         			mCloudHelper.unlink();
						AppSharedPrefs.setGoogleDriveAccountName(AppPreferencesActivity.this,displayName);
						
						Preference accountPref = findPreference("pref_key_googledrive_account_name");
						accountPref.setSummary(displayName);    					
					}
		        	};
		        	
		        	DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {				
					}
		        	};		        	
				
					Dialog aDialog;
		        	AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this,android.R.style.Theme_DeviceDefault));				
		        	AlertDialog alertDialog = bDialog.create();
		        	String message = String.format(getString(R.string.do_you_want_to_signout_cloud),
		        						mCloudHelper.cloudName());
		        	alertDialog.setMessage(message);        	
		        	alertDialog.setButton(getString(R.string.yes), okButtonListener);
		        	alertDialog.setButton2(getString(R.string.no), cancelButtonListener);
		        	alertDialog.setCancelable(false);
		        	alertDialog.setCanceledOnTouchOutside(false);
		        	alertDialog.setTitle(mCloudHelper.cloudName());        	
		        	
		        	aDialog = alertDialog; 
		        	aDialog.show();
		        }
		        
		        return true;
		  	}
		});		
		
		editTextPref = (EditTextPreference)findPreference("pref_key_googledrive_default_folder");
		editTextPref.setSummary(AppSharedPrefs.getGoogleDriveDefaultFolder(this));
		// Hides the Google Drive category when that service is disabled; the null check in
		// onResume covers the missing entry.
		if (CommonUtil.dontAllowGoogleDrive)
        {
			PreferenceScreen screen = this.getPreferenceScreen();
			
    		PreferenceCategory accountPref = 
    			(PreferenceCategory)findPreference("pref_key_account_googledrive");
    		
    		screen.removePreference(accountPref);                       		
        }


		// Deletion starts from the cutoff dialog built in deleteSMSes.
		Preference pref = findPreference("pref_key_delete_smses");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference) 
			{
				deleteSMSes();
			    return true;
			}
		});					

		pref = findPreference("pref_key_app_website");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String url = "http://www.appmaker.example/smstoexcel";
				// Opens the product web page in whichever app handles ACTION_VIEW for that
				// address.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				return true;
			}
		});
		
		pref = findPreference("pref_key_app_version");
		// The version summary comes from MyApp.appVersion rather than from stored preferences.
		pref.setSummary("Ver " + MyApp.appVersion);

		pref = findPreference("pref_key_app_email");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference preference){
				// Sends the support email as plain text. The run of blank lines leaves room for
				// the user's message above the appended app name, version, device model and OS
				// release.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
	
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt");
				intent.setType(mime);
	
				// add email recipient
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@appmaker.example"});
				String appName = MyApp.appNameEn;                        
				intent.putExtra( android.content.Intent.EXTRA_SUBJECT, AppPreferencesActivity.this.getString(R.string.supportemail_subject));
				String text = "\n\n\n\n\n\n\n" + appName + " V" + MyApp.appVersion + "\n" +
                        Build.MODEL + " " + Build.VERSION.RELEASE;
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				return true;
			}
		});
		
		pref = findPreference("pref_key_default_export_folder");
		pref.setSummary(AppSharedPrefs.getDefaultExportFolder(this));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Browsing starts at the stored export folder. If that path isn't an existing
				// directory it falls back to the external storage root, and with no writable
				// external storage it only shows a toast.
				String folderPath = AppSharedPrefs.getDefaultExportFolder(AppPreferencesActivity.this);
				File folderFile = new File(folderPath);
				if (!folderFile.isDirectory())
				{
					if (CommonUtil.isExternalStorageAvailable() && 
							!CommonUtil.isExternalStorageReadOnly())
					{
						folderPath = CommonUtil.getExternalStoragePath();
						folderFile = new File(folderPath);
					} else {
						Toast error = Toast.makeText(AppPreferencesActivity.this, getString(R.string.not_found_sd_card), Toast.LENGTH_LONG);
						error.show();    				
						return true;
					}
				}
				selectFolder(folderFile);
				
				return true;
			}
		});		

		pref = findPreference("pref_key_view_files");
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				String folderPath = AppSharedPrefs.getDefaultExportFolder(AppPreferencesActivity.this);
				File folderFile = new File(folderPath);
				// Opens the file list only when the export folder exists, passing its path as the
				// "folderPath" extra; otherwise the tap does nothing visible.
				if (folderFile.exists())
				{
    				Intent intent = new Intent().setClass(AppPreferencesActivity.this, FilesListActivity.class);
    				intent.putExtra("folderPath", folderPath);
    				startActivity(intent);
				}
    				
				return true;
			}
		});		

    	editTextPref = (EditTextPreference)findPreference(
				"pref_key_excel_maxrows");

		// The format is filled from AppSharedPrefs.getExcelMaxRows rather than the raw text,
		// matching how onSharedPreferenceChanged refreshes it.
		editTextPref.setSummary(String.format(getString(R.string.pref_summary_excel_maxrows),
				AppSharedPrefs.getExcelMaxRows(this)));

    	mUpgradeToProPref = findPreference(
				"pref_key_upgrade_to_pro");
		// With the pro feature enabled and already unlocked, the entry shows the stored key and
		// gets no listener; otherwise a click opens selectUpgradeToProOptions.
		if (CommonUtil.hasUpgradedToProFeature && CommonUtil.upgradedToPro)		    			
		{
			mUpgradeToProPref.setTitle(getString(R.string.title_licensekey));		
			mUpgradeToProPref.setSummary(CommonUtil.licenseKey);
		} else {
			mUpgradeToProPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					selectUpgradeToProOptions();
					return true;
				}
			});
		}
			
		if(!CommonUtil.hasUpgradedToProFeature){
			PreferenceScreen prefScreen = this.getPreferenceScreen();
			prefScreen.removePreference(mUpgradeToProPref);		
			
		}

        // The upgrade entry is taken off the screen here whatever the flags, but mUpgradeToProPref
        // keeps its reference, so enterCode can still retitle it.
        PreferenceScreen screen = this.getPreferenceScreen();
		screen.removePreference(mUpgradeToProPref);		
		return;
	}
	
    /**
     * Asks for a password in a dialog and opens the keyboard when it shows. A trimmed, non-empty
     * password is stored, the checkbox is checked, and sendPasswordViaEmail offers to mail it; an
     * empty one changes nothing. Cancel explicitly stores protection as off.
     */
    public void setProtectedPassword()
    {
    	AlertDialog.Builder bDialog = new AlertDialog.Builder(
    			new ContextThemeWrapper(this,android.R.style.Theme_DeviceDefault));

		LayoutInflater factory = LayoutInflater.from( this );
    	final View view = factory.inflate(R.layout.dialog_inputpassword, null);
    	
    	final EditText editPassword = (EditText)view.findViewById(R.id.PasswordValue);
		
    	DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener(){
    	public void onClick(DialogInterface arg0, int arg1) {
    		// Trimming means input made only of spaces counts as empty and is rejected by the
    		// length check.
    		String password = editPassword.getText().toString().trim();
    		if (password.length() > 0)
    		{
    			mPasswordProtected = true;
    			AppSharedPrefs.setPasswordProtected(AppPreferencesActivity.this, true);
    			AppSharedPrefs.setProtectedPasswordValue(AppPreferencesActivity.this, password);
    			mPasswordProtectedPref.setSummary(getString(R.string.password_protected_true_summary));        	      	
    			mPasswordProtectedPref.setChecked(true);
    			
    			sendPasswordViaEmail(password);
    		}    		
    	}    			
    	};

    	DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener(){
    	public void onClick(DialogInterface arg0, int arg1) {
        	mPasswordProtected = false;
        	AppSharedPrefs.setPasswordProtected(AppPreferencesActivity.this, false);
        	mPasswordProtectedPref.setSummary(getString(R.string.password_protected_false_summary));        	      	
        	mPasswordProtectedPref.setChecked(false);
    	}    			
    	};
    	
    	bDialog
	    	.setView(view)
	    	.setNegativeButton(getString(R.string.cancel), cancelButtonListener)
	    	.setPositiveButton(getString(R.string.ok), okButtonListener)
	    	.setTitle(getString(R.string.enter_password));
 
    	// The keyboard is requested from the show listener, once the dialog's window exists.
    	final AlertDialog aDialog = bDialog.create();
		aDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{

			@Override
			public void onShow(DialogInterface dialog)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(
				        Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(editPassword, InputMethodManager.SHOW_IMPLICIT);
			}
		    
		});		
    	aDialog.show();    	    	    	    	       
    }
    
    /**
     * Asks for confirmation before mailing. OK repeats the storing steps of setProtectedPassword,
     * then opens a share intent whose body holds the password plus device model and OS release,
     * with a blank recipient so the user picks one. Cancel keeps the password the caller already
     * stored.
     */
    public void sendPasswordViaEmail(String password)
    {														
		DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int arg1) {
    		if (password.length() > 0)
    		{
    			mPasswordProtected = true;
    			AppSharedPrefs.setPasswordProtected(AppPreferencesActivity.this, true);
    			AppSharedPrefs.setProtectedPasswordValue(AppPreferencesActivity.this, password);
    			mPasswordProtectedPref.setSummary(getString(R.string.password_protected_true_summary));        	      	
    			mPasswordProtectedPref.setChecked(true);

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
	
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt");
				intent.setType(mime);
	
				// add email recipient
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
				String appName = MyApp.appNameEn;                        
				intent.putExtra( android.content.Intent.EXTRA_SUBJECT, 
						String.format(getString(R.string.title_password_changed),appName));

				String text = String.format(getString(R.string.body_password_changed),
										password);                        
				text += "\n\n" + Build.MODEL + " " + Build.VERSION.RELEASE;
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);

    			
    		}
		}
		};

		DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int arg1) {				
		}
		};		

		Dialog aDialog;
    	AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,android.R.style.Theme_DeviceDefault));				
    	AlertDialog alertDialog = bDialog.create();
    	alertDialog.setMessage(getString(R.string.do_you_want_to_send_password));        	
    	alertDialog.setButton(getString(R.string.ok), okButtonListener);
    	alertDialog.setButton2(getString(R.string.cancel), cancelButtonListener);
    	alertDialog.setCancelable(false);
    	alertDialog.setCanceledOnTouchOutside(false);
    	alertDialog.setTitle(getString(R.string.send_password));        	
    	
    	aDialog = alertDialog; 
    	aDialog.show();			
    }
    
    /**
     * Accepts only readable subdirectories and hides names that begin with "." or "LOST". The root
     * check avoids a doubled slash: dir "/" with name "sdcard" gives "/sdcard", while dir "/mnt"
     * gives "/mnt/sdcard".
     */
    FilenameFilter folderFileFilter = new FilenameFilter()
    {
		@Override
		public boolean accept(File dir, String name) {
			boolean result = false;
			
			if (name.startsWith(".") ||
					name.startsWith("LOST"))
			{
				return result;
			}
			
			File currentFile;
			if (dir.getAbsolutePath().equals("/"))
			{
				currentFile = new File(dir.getAbsolutePath() + name);				
			}else {
				currentFile = new File(dir.getAbsolutePath() + "/" + name);
			}
			
			if(currentFile.isDirectory() && 
					currentFile.canRead()){
				result = true;
			}
			return result;
		}
    };

    /**
     * Shows one directory per dialog. Moving into a child or up to the parent dismisses this
     * dialog and calls selectFolder again for the new directory. The choose button saves the
     * directory being shown, not a checked row. If listFiles returns null, for example for an
     * unreadable path, no dialog appears.
     */
    public void selectFolder(File directoryFile)
    {
    	AlertDialog.Builder bDialog = new AlertDialog.Builder(
    			new ContextThemeWrapper(this,android.R.style.Theme_DeviceDefault));
    			
    	final ListView listView = new ListView(AppPreferencesActivity.this);
    	final List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
    	
    	final File[] files = directoryFile.listFiles(folderFileFilter);
    	if (files != null)
    	{    		    		
    		// Sorts by name, ignoring case, so the list order matches the files array the click
    		// handler indexes.
    		Arrays.sort(files, new Comparator<File>()
    		{
				@Override
				public int compare(File f1, File f2) {
					return (f1.getName()).compareToIgnoreCase(f2.getName());
				}
    		});

    		
    		// Outside a storage root a ".." row comes first, which shifts every row index one past
    		// its position in files; the click handler undoes that offset.
    		if(!CommonUtil.isStorageRootPath(directoryFile.getAbsolutePath()))
            {
            	Map<String, Object> map = new HashMap<String, Object>();
                map.put("title", "..");
                map.put("detail", "");
                map.put("size", "");
                map.put("checked", false);
                myData.add(map);
            }    		
    		
	    	for(File file: files)
			{
	    		Map<String, Object> map = new HashMap<String, Object>();

	    		Date lastModified = new Date(file.lastModified());
	    		map.put("title", file.getName());
	    		// Each row shows the name, the last-modified time and an unchecked box; size stays
	    		// blank for folders.
	    		map.put("detail", lastModified.toLocaleString());
	    		map.put("size", "");
	        	map.put("checked", false);
        		myData.add(map);
			}
				
    		
        	final SimpleAdapter adapter = new SimpleAdapter(
        		    			this, myData,
                            	R.layout.fileitem,
                            	new String[] {"title", "detail", "checked","size"},
                            	new int[] {R.id.filename, R.id.filemodified, R.id.filecheckbox, R.id.filesize}
                            	);
    		    	
        	listView.setAdapter(adapter);
        	
        	bDialog.setView(listView);
        	bDialog.setTitle(directoryFile.getAbsolutePath());
        	bDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface arg0, int arg1) {			
        		}
        	});
        	bDialog.setPositiveButton(R.string.choose_folder, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Saves and displays the folder this dialog was opened for.
					AppSharedPrefs.setDefaultExportFolder(
							AppPreferencesActivity.this, directoryFile.getAbsolutePath());
					
			        Preference pref = findPreference("pref_key_default_export_folder");
			        pref.setSummary(AppSharedPrefs.getDefaultExportFolder(AppPreferencesActivity.this));
				}
        	});

        	final Dialog aDialog;    	
        	        	
        	aDialog = bDialog.create();
        	// Only a button press or a row tap closes the dialog, so every step of navigation
        	// passes through one of those handlers.
        	aDialog.setCancelable(false);
        	aDialog.setCanceledOnTouchOutside(false);						
        	
			// Example: in a non-root folder whose files are [a, b], tapping row 2 becomes index 1
			// and opens b, while tapping row 0, the ".." row, opens the parent. A row that isn't a
			// directory is only marked checked, after every other row was unchecked.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
				        					int position, long id) {
					for(int n=0; n<myData.size(); n++){
						HashMap<String,Object> map = (HashMap<String,Object>)myData.get(n);
						map.put("checked", false);
					}
					HashMap<String,Object> map = (HashMap<String,Object>)myData.get(position);

					if (position == 0 && map.get("title").equals("..")){
						File parentFile = directoryFile.getParentFile();
						aDialog.dismiss();
						selectFolder(parentFile);
					}else{
						if(!CommonUtil.isStorageRootPath(directoryFile.getAbsolutePath()))
							position--;						
							
						if (files != null &&
								files[position].isDirectory())
						{
							File selectedFile = files[position];
							aDialog.dismiss();
							selectFolder(selectedFile);
						}else{
				        	map.put("checked", true);
				        	adapter.notifyDataSetChanged();
						}
					}
				}});
			    
        	
        	aDialog.show();	
    	}    	
    }
    

	@Override
	protected void onPause() {
		// Unregistering here pairs with the registration in onResume, so summary updates run only
		// while the screen is in front.
		super.onPause();
		getPreferenceScreen()
			.getSharedPreferences()
	        .unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Refreshes the summary of whichever preference changed. Edit-text entries show their text,
	 * except max rows, which shows the formatted value from AppSharedPrefs. List entries show the
	 * selected label, and the archive-mode checkbox picks its on or off text. A key with no
	 * preference on the screen makes findPreference return null, which matches no branch.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key)
	{
		
        Preference pref = findPreference(key);
        if (pref instanceof EditTextPreference)
        {
            EditTextPreference etp = (EditTextPreference)pref;
            if (key.compareToIgnoreCase("pref_key_excel_maxrows") == 0)
            {
            	String text = etp.getText();
            	try {
            		Integer.parseInt(text);
            	} catch(Exception e) {           		
            	}
            
            	etp.setSummary(String.format(getString(R.string.pref_summary_excel_maxrows),
        				AppSharedPrefs.getExcelMaxRows(this)));
            	
            } else {
            	pref.setSummary(etp.getText());
            }
        }
        else if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference)pref;
            // Shows the human-readable label of the selected entry, not the stored value.
            listPref.setSummary(listPref.getEntry());
        }
        else if (pref instanceof CheckBoxPreference)
        {
            CheckBoxPreference checkboxPref = (CheckBoxPreference)pref;
            if(key.compareTo("pref_key_use_archive_mode") == 0)
            {
                Boolean useArchiveMode = AppSharedPrefs.getUseArchiveMode(this);
                if (useArchiveMode)
                {
                	checkboxPref.setSummary(getString(R.string.pref_summary_use_archive_mode_on));        	
                } else
                {
                	checkboxPref.setSummary(getString(R.string.pref_summary_use_archive_mode_off));        	        	
                }            	
            }
        }     
        return;		
	}
	
	/**
	 * Regaining focus, for example after the Dropbox sign-in screen, refreshes that account's
	 * summary. The flag check matters because the Dropbox entry is taken off the screen when
	 * Dropbox is disabled, and findPreference would then return null.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !CommonUtil.dontAllowDropbox)
		{
			Preference dropboxAccountPref = findPreference("pref_key_dropbox_account_name");
			dropboxAccountPref.setSummary(AppSharedPrefs.getDropboxAccountName(this));

		}
	}

	@Override
	protected void onResume() {
		// Refreshes all three account summaries, with null checks for entries missing from the
		// screen, and re-registers the change listener. If a Dropbox sign-in was started, the flag
		// is cleared first so the return is handled once, and the account fetch starts when the
		// helper reports success.
		super.onResume();

		Preference accountPref = 
				findPreference("pref_key_dropbox_account_name");
		if (accountPref != null)
		{
			accountPref.setSummary(
					AppSharedPrefs.getDropboxAccountName(this));
		}

		accountPref = 
				findPreference("pref_key_googledrive_account_name");
		if (accountPref != null)
		{
			accountPref.setSummary(
					AppSharedPrefs.getGoogleDriveAccountName(this));        									
		}

		
		accountPref = 
				findPreference("pref_key_sinavdisk_account_name");
		if (accountPref != null)
		{
			accountPref.setSummary(
					AppSharedPrefs.getSinaVDiskAccountName(this));        									
		}

		getPreferenceScreen().getSharedPreferences()
			.registerOnSharedPreferenceChangeListener(this);
		
		if (mCloudAuthenticating)
		{
			mCloudAuthenticating = false;
			if (mCloudHelper.endAuthenticationOnResume())
			{
				onEndAuthentication();
			}
		}		
		
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mCloudHelper != null &&
				mCloudHelper.endAuthenticationOnActivityResult(
				requestCode,resultCode,data))
		{
			onEndAuthentication();
		}
    	if (requestCode == CHANGE_DEFAULT_SMS_REQUEST_CODE) 
    	{
            String  defaultSmsApp = 
            		android.provider.Telephony.Sms.getDefaultSmsPackage(this);
             if (getApplicationContext().getPackageName().equals(defaultSmsApp))
             {
				excuteDeleteSMSTask();
             }
    	}
	}

    /**
     * Calls getAccountName off the UI thread, stores the name under the service matching cloudType
     * and reports to mHandle. A last error code of 0 counts as success; otherwise the error goes
     * in msg.obj. Sina VDisk names are stored here, but mHandle refreshes only the Dropbox and
     * Google Drive summaries, and onResume shows the third.
     */
    class GetCloudAccountThread extends Thread
    {
    	@Override
    	public void run()
    	{
			String displayName = 
					mCloudHelper.getAccountName(true);
			if (mCloudHelper.getLastErrorCode() == 0)
			{
				switch(mCloudHelper.cloudType())
				{
				case CloudStorageHelper.CLOUD_DROPBOX:
					AppSharedPrefs.setDropboxAccountName(AppPreferencesActivity.this,displayName);
					break;
				case CloudStorageHelper.CLOUD_GOOGLEDRIVE:
					AppSharedPrefs.setGoogleDriveAccountName(AppPreferencesActivity.this,displayName);        								
					break;
				case CloudStorageHelper.CLOUD_SINAVDISK:
					AppSharedPrefs.setSinaVDiskAccountName(AppPreferencesActivity.this,displayName);        								
					break;
				}
				Message msg = new Message();
				msg.what = HANDLER_GET_CLOUD_ACCOUNT_SUCCESS;
				mHandle.sendMessage(msg);			
			} else {
				Message msg = new Message();
				msg.what = HANDLER_GET_CLOUD_ACCOUNT_FAIL;
				msg.obj = mCloudHelper.getLastError();
				mHandle.sendMessage(msg);
	    	}    	    		
    	}
    }
    
	/**
	 * Shows a non-cancelable spinner before starting the fetch thread. Only mHandle's success and
	 * fail branches close it, so both must keep the dismiss call.
	 */
	protected void onEndAuthentication()
	{				
		mWaitDialog = new ProgressDialog(
    			new ContextThemeWrapper(AppPreferencesActivity.this,android.R.style.Theme_DeviceDefault));
		mWaitDialog.setCancelable(false);
		mWaitDialog.setCanceledOnTouchOutside(false);
        mWaitDialog.setMessage(getString(R.string.wait_for));     	
		mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mWaitDialog.show();      	

		GetCloudAccountThread thread = new GetCloudAccountThread();
		thread.start();		
	}
	
    /**
     * The Handler is created by a field initializer while the activity is built on the main
     * thread, so its messages are handled on the UI thread, where preference and dialog calls
     * belong.
     */
    @SuppressWarnings("deprecation")
    Handler mHandle = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
        switch (msg.what) {
    	case HANDLER_GET_CLOUD_ACCOUNT_SUCCESS:
    		if (mWaitDialog != null)
    		{
    			mWaitDialog.dismiss();
    		}
        	// The summary refreshed depends on which helper type did the fetch; other types only
        	// dismiss the spinner.
        	switch(mCloudHelper.cloudType())
        	{
        	case CloudStorageHelper.CLOUD_DROPBOX:
        		Preference dropboxAccountPref = findPreference("pref_key_dropbox_account_name");
        		dropboxAccountPref.setSummary(AppSharedPrefs.getDropboxAccountName(AppPreferencesActivity.this));    					
        		break;
        	case CloudStorageHelper.CLOUD_GOOGLEDRIVE:
        		Preference googledriveAccountPref = findPreference("pref_key_googledrive_account_name");
        	    googledriveAccountPref.setSummary(AppSharedPrefs.getGoogleDriveAccountName(AppPreferencesActivity.this));        								
        		break;
        	} // switch

    		break;

    	case HANDLER_GET_CLOUD_ACCOUNT_FAIL:
    		if (mWaitDialog != null)
    		{
    			mWaitDialog.dismiss();    			
    		}
    		break;

        // messages sent by DeleteSMSTask
        case AppSharedPrefs.HANDLER_CANCEL:
        	// On cancel: clears the keep-screen-on flag set by excuteDeleteSMSTask, stops the
        	// task, then offers to restore the previous default SMS app.
        	if (getWindow() != null &&
        		getWindow().getCurrentFocus() != null)
        	{
        		getWindow().getCurrentFocus().setKeepScreenOn(false);                	
        	}

    		mDeleteSMSTask.cancelTask();
        	
        	deleteSMSDidFinished();
        	break;

        case AppSharedPrefs.HANDLER_DELETE_SMS_SUCCESS:
        {
        	// msg.arg1 carries the number of messages deleted, which is put into the result text.
        	// Restoring the default SMS app waits until the user taps OK.
        	if (getWindow() != null &&
        		getWindow().getCurrentFocus() != null)
        	{
        		getWindow().getCurrentFocus().setKeepScreenOn(false);                	
        	}

	        String deletedMessage = getString(R.string.deleted_n_messages);
	        deletedMessage = String.format(deletedMessage, msg.arg1);
	    		        				    		
			DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				deleteSMSDidFinished();
			}        					
			};        				

			AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(AppPreferencesActivity.this,android.R.style.Theme_DeviceDefault));				        				
			AlertDialog alertDialog = bDialog.create();
			alertDialog.setMessage(deletedMessage);        	
			alertDialog.setButton(getString(R.string.ok), okButtonListener);        	
			alertDialog.setTitle(getString(R.string.pref_title_delete_smses));
			alertDialog.show();        				
			break;	        	
        }
        
        default:
            break;
        } // switch
	}}; // mHandle

    /**
     * Lists the upgrade routes, each row tagged with an action number. 1 is a promo code, shown
     * only inside the promo window from allowPromoCode and on one exact app version. 2 is a
     * license key, and 3 opens the pro app's store page. Any tap cancels this dialog after acting.
     */
    public void selectUpgradeToProOptions()
    {
    	AlertDialog.Builder bDialog = new AlertDialog.Builder(
    			new ContextThemeWrapper(this,android.R.style.Theme_DeviceDefault));
    			
    	final ListView listView = new ListView(AppPreferencesActivity.this);
    	final List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
    	
    	if (allowPromoCode() && MyApp.appVersion.compareTo("2.6.5.1") == 0)
    	{
    		Map<String,Object> map = new HashMap<String,Object>();

    		map.put("title", getString(R.string.title_promo_code));
    		map.put("action", 1);
    		myData.add(map);
    	}
    	
		Map<String,Object> map = new HashMap<String,Object>();

		map.put("title", getString(R.string.title_licensekey));
		map.put("action", 2);
		myData.add(map);

		Map<String,Object> map1 = new HashMap<String,Object>();

		map1.put("title", getString(R.string.purchase_pro));
		map1.put("action", 3);
		myData.add(map1);
		
    	bDialog.setView(listView);
    	bDialog.setTitle(getString(R.string.purchase_pro));    					        					
    					        					
    	final Dialog aDialog;    	
    	        	
    	aDialog = bDialog.create();
    					        					
    	final SimpleAdapter adapter = 
    			new SimpleAdapter(this, myData,
        					R.layout.single_listitem,
        					new String[] {"title"},
        					new int[] {R.id.title});
    	listView.setAdapter(adapter);
    						        					
    						        					
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    	@Override
    	public void onItemClick
    		(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    		// The adapter holds the same maps that were built above, so the row's "action" value
    		// can be read straight back.
    		HashMap<String, Object> map = 
    				(HashMap<String, Object>)listView.getItemAtPosition(arg2);

    		int action = (Integer)map.get("action");
    		if (action == 1)
    		{
    			enterCode(1);
    		} else if (action == 2)
    		{
    			enterCode(2);
    		} else if (action == 3)
    		{
    			Intent intent = new Intent(Intent.ACTION_VIEW);
    			final String appid = "com.quasavo.backupsms.backsmspro"; //your application package 
    			intent.setData(Uri.parse(String.format("market://details?id=%s", appid)));
    			startActivity(intent);
            }
    						        					
    	    aDialog.cancel();                                
        }});

    	aDialog.show();  

    }


    
	/**
	 * codeType 1 asks for a promo code; any other value asks for a license key and also shows the
	 * device ID read from TelephonyManager. Both paths work out the expected key by DES-encrypting
	 * the device ID plus fixed text through the native XlsFuncJNI library. An accepted code stores
	 * the key, sets CommonUtil's pro flags, and makes the upgrade entry show the key, with a click
	 * listener that does nothing.
	 */
	public void enterCode(int codeType)
    {
    	
    	AlertDialog.Builder bDialog = new AlertDialog.Builder(
    			new ContextThemeWrapper(this,android.R.style.Theme_DeviceDefault));

		LayoutInflater factory = LayoutInflater.from( this );
		
    	View view;
    	
    	if (codeType == 1)
    	{
    		view = factory.inflate(R.layout.dialog_inputpromocode, null);
    	} else
    	{
		    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		    final String imeiId=tm.getDeviceId();
		    
    		view = factory.inflate(R.layout.dialog_inputlicensekey, null);
    		TextView textIMEI = (TextView)view.findViewById(R.id.TextIMEI);
    		textIMEI.setText("IMEI: " + imeiId);    		
    	}
    	
    	final EditText editCode = (EditText)view.findViewById(R.id.CodeValue);		
		
    	// Left empty on purpose: the real handling is put on the button in onShow, replacing the
    	// default behaviour that would close the dialog.
    	DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener(){
    	public void onClick(DialogInterface arg0, int arg1) {
        				
    	}    			
    	};
    	

    	DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener(){
    	public void onClick(DialogInterface arg0, int arg1) {
   	
    	}    			
    	};
    	
    	bDialog
    	.setView(view)
    	.setNegativeButton(getString(R.string.cancel), cancelButtonListener)
    	.setPositiveButton(getString(R.string.ok), okButtonListener);
    	
    	if (codeType == 1)
    	{
    		bDialog.setTitle(getString(R.string.title_promo_code));
    	} else
    	{
    		bDialog.setTitle(getString(R.string.title_licensekey));    		
    	}
    						 
    	final AlertDialog aDialog = bDialog.create();
		aDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{

			@Override
			public void onShow(DialogInterface dialog)
			{
				InputMethodManager imm = (InputMethodManager) getSystemService(
				        Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(editCode, InputMethodManager.SHOW_IMPLICIT);
				

				// replaces the positive button handler so the dialog stays open on an invalid code
				final View.OnClickListener okButtonClickListener = new Button.OnClickListener()
		    	{
		    		public void onClick(View v){
		    			String codeValue = editCode.getText().toString().trim();
		    			if (codeType == 1)
		    			{
		    				// The fixed promo code is compared ignoring case. On a match the key
		    				// is generated rather than typed, shown in a toast, and offered in an
		    				// email together with the device ID.
		    				if (codeValue.compareToIgnoreCase("appoftheday") == 0)
		    				{
			    		    	// The native library has to be loaded before XlsFuncJNI is used; a
			    		    	// second loadLibrary call for a library already loaded is ignored.
			    		    	System.loadLibrary("javaXlsFunc");
			    		    	XlsFuncJNI xlsFunc = new XlsFuncJNI();
			    		    	final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			    		    	final String imeiId = tm.getDeviceId();
			    		    	// desEncrypt stores its output inside the object, so getDesResult
			    		    	// must be called on the same instance afterwards.
			    		    	xlsFunc.desEncrypt(String.format("%s backupsmslite 1.0",imeiId));
			    		    	final String desResult = xlsFunc.getDesResult();

			    				AppSharedPrefs.setLicenseKey(
			    						AppPreferencesActivity.this, desResult);
			        			CommonUtil.licenseKey = desResult;
			        			CommonUtil.upgradedToPro = true;
			        			mUpgradeToProPref.setTitle(getString(R.string.title_licensekey));		
			        			mUpgradeToProPref.setSummary(CommonUtil.licenseKey);
			        			mUpgradeToProPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			        			{
			        				@Override
			        				public boolean onPreferenceClick(Preference preference)
			        				{
			        					return true;
			        				}
			        			});
			    		    	
		    		    		// Closing the dialog before starting the email keeps it from
		    		    		// staying behind the share chooser.
		    		    		aDialog.dismiss();
		    		    		String message = String.format(getString(R.string.send_licensekey_email_body),
		    		    								desResult);

		    		    		Toast error = Toast.makeText(AppPreferencesActivity.this, message, Toast.LENGTH_LONG);
		    		    		error.show();
		    		    		
		    					Intent intent = new Intent(Intent.ACTION_SEND);
		    					intent.addCategory(Intent.CATEGORY_DEFAULT);

		    					String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt");
		    					intent.setType(mime);

		    					intent.putExtra( android.content.Intent.EXTRA_SUBJECT, 
		    							getString(R.string.send_licensekey_email_subject));
		    					
		    					String appName = "ExcelContacts Lite";
		    					String text = message + "\n\n\n" + "IMEI:" + imeiId +
		    							"\n" + appName + " V" + MyApp.appVersion + "\n" +
		                                Build.MODEL + " " + Build.VERSION.RELEASE;

		    					intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		    					startActivity(intent);
		    				} else
		    					
		    				{
		    					Toast error = Toast.makeText(AppPreferencesActivity.this, getString(R.string.invalid_promocode), Toast.LENGTH_SHORT);
		    					error.show();
		    				}		    						
		    			} else {
		    				System.loadLibrary("javaXlsFunc");
			    		    XlsFuncJNI xlsFunc = new XlsFuncJNI();
						    final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

						    final String imeiId = tm.getDeviceId();
		    		    	xlsFunc.desEncrypt(String.format("%s backupsmslite 1.0",imeiId));
		    		    	final String desResult = xlsFunc.getDesResult();

		    		    	// The typed license key must equal the key computed for this device,
		    		    	// ignoring case; a mismatch keeps the dialog open and shows a toast.
		    		    	if (codeValue.compareToIgnoreCase(desResult) == 0)
							{
			    				AppSharedPrefs.setLicenseKey(
			    						AppPreferencesActivity.this, desResult);
			        			CommonUtil.licenseKey = desResult;
			        			CommonUtil.upgradedToPro = true;
			        			mUpgradeToProPref.setTitle(getString(R.string.title_licensekey));		
			        			mUpgradeToProPref.setSummary(CommonUtil.licenseKey);
			        			mUpgradeToProPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			        			{
			        				@Override
			        				public boolean onPreferenceClick(Preference preference)
			        				{
			        					return true;
			        				}
			        			});
			    		    	
		    		    		aDialog.dismiss();
		    		    					    		    		
							} else
							{
		    					Toast error = Toast.makeText(AppPreferencesActivity.this, getString(R.string.invalid_licensekey), Toast.LENGTH_SHORT);
		    					error.show();
							}
		    			}

		    		}
	
		    	};	            

		        // getButton returns the button only once the dialog is shown, which is why the
		        // listener is put in place inside onShow.
		        Button b = aDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		        b.setOnClickListener(okButtonClickListener);	            			
			}
		    
		});		
		aDialog.show();    	    	    	    	       
    }

	/**
	 * On KitKat and later, if needChangeDefaultSMS recorded another default app, asks the system
	 * to make it the default again and then forgets it, so the request is made only once. Nothing
	 * happens when this app was already the default.
	 */
	private void deleteSMSDidFinished()
	{
	   	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
	   			mDefaultSMSPackageName != null)		    	
		{
    		Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
    		intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, mDefaultSMSPackageName);
    		startActivity(intent);
    		mDefaultSMSPackageName = null;
		}
    		
	}
	
    /**
     * Returns false when this app is already the default SMS app. Otherwise it remembers the
     * current default for deleteSMSDidFinished and shows a dialog whose OK starts the change
     * request with CHANGE_DEFAULT_SMS_REQUEST_CODE. It returns true at once, and deletion
     * continues, if at all, from onActivityResult. Cancel leaves nothing running.
     */
    @SuppressLint("NewApi")
	public Boolean needChangeDefaultSMS()
    {
    	Boolean needChange = false;
        String  defaultSmsApp = 
        		android.provider.Telephony.Sms.getDefaultSmsPackage(this);
         // Cleared first so that a stale package from an earlier attempt is never restored when
         // this app is already the default.
         mDefaultSMSPackageName = null;
         if (getApplicationContext().getPackageName().equals(defaultSmsApp))
         {
        	 needChange = false;
         } 
         else  
         {
        	mDefaultSMSPackageName = defaultSmsApp;
            DialogInterface.OnClickListener okButtonListener = 
            		new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
        			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getApplicationContext().getPackageName());
        			startActivityForResult(intent, CHANGE_DEFAULT_SMS_REQUEST_CODE);
			}
        	};
        	
            DialogInterface.OnClickListener cancelButtonListener = 
            		new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
			}
        	};		        	
		
			Dialog aDialog;
        	AlertDialog.Builder bDialog = 
        			new AlertDialog.Builder(new ContextThemeWrapper(
        					this,android.R.style.Theme_DeviceDefault));				
        	AlertDialog alertDialog = bDialog.create();
        	alertDialog.setMessage(getString(R.string.message_change_sms));        	
        	alertDialog.setButton(getString(R.string.ok), okButtonListener);
        	alertDialog.setButton2(getString(R.string.cancel), cancelButtonListener);
        	alertDialog.setCancelable(false);
        	alertDialog.setCanceledOnTouchOutside(false);
        	alertDialog.setTitle(getString(R.string.pref_title_delete_smses));        	
        	
        	aDialog = alertDialog;
        	needChange = true;
        	aDialog.show();
         }
        	
        	return needChange;
    }
    
    /**
     * Offers three cutoffs. The chosen one is stored in mDeleteSMSEndDate before deletion starts,
     * either straight away or after the default-SMS change.
     */
    public void deleteSMSes()
    {
    	AlertDialog.Builder bDialog = new AlertDialog.Builder(
    			new ContextThemeWrapper(this,android.R.style.Theme_DeviceDefault));
    			
    	final ListView listView = new ListView(AppPreferencesActivity.this);
    	final List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
    	
		Map<String,Object> map = new HashMap<String,Object>();

		map.put("title", getString(R.string.action_delete_2yearago_messages));
		map.put("action",ACTION_DELETE_2YEARAGO_MESSAGES);
		myData.add(map);
		
		Map<String,Object> map1 = new HashMap<String,Object>();

		map1.put("title", getString(R.string.action_delete_1yearago_messages));
		map1.put("action", ACTION_DELETE_1YEARAGO_MESSAGES);
		myData.add(map1);

		Map<String,Object> map2 = new HashMap<String,Object>();

		map2.put("title", getString(R.string.action_delete_all_messages));
		map2.put("action", ACTION_DELETE_ALL_MESSAGES);
		myData.add(map2);
		
    	bDialog.setView(listView);
    	bDialog.setTitle(getString(R.string.pref_title_delete_smses));    					        					
    					        					
    	final Dialog aDialog = bDialog.create(); 	        	
    					        					
    	final SimpleAdapter adapter = 
    			new SimpleAdapter(this, myData,
        					R.layout.single_listitem,
        					new String[] {"title"},
        					new int[] {R.id.title});
    	listView.setAdapter(adapter);
    						        					
    						        					
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    	@SuppressLint("NewApi")
		@Override
    	public void onItemClick
    		(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
    		HashMap<String, Object> map = 
    				(HashMap<String, Object>)listView.getItemAtPosition(arg2);

    		int action = (Integer)map.get("action");    		    		    		    	
    		
			Date endDate = new Date();
			// The (long) cast makes the product 64-bit. One year is 31,536,000,000 ms and two
			// years 63,072,000,000 ms, both past the int limit of 2,147,483,647, so int arithmetic
			// would overflow. Delete-all keeps the current time as its cutoff.
			if (action == ACTION_DELETE_1YEARAGO_MESSAGES)
			{
				endDate = new Date(endDate.getTime() - (long)365*24*3600*1000);
			} else if (action == ACTION_DELETE_2YEARAGO_MESSAGES)
			{
				endDate = new Date(endDate.getTime() - (long)365*2*24*3600*1000);				
			}
			
			Log.d("DEBUG", "delete messages before " + endDate);
			
			mDeleteSMSEndDate = endDate;
			// The cutoff dialog is closed before any default-SMS prompt, so the two dialogs never
			// stack.
			aDialog.cancel();

        	// From KitKat on, only the default SMS app may delete messages. When a change is
        	// pending this returns here, and onActivityResult calls excuteDeleteSMSTask instead.
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        	{			
        		if (needChangeDefaultSMS())
        		{
        			return;
        		}
        	} 
        	excuteDeleteSMSTask();
        			        	
        }});

    	aDialog.show();  
    }
    
    /**
     * Keeps the screen on through the focused view, and mHandle turns it off on cancel or success.
     * mDeleteSMSEndDate must already be set. The task is given mHandle so that its messages come
     * back to this screen.
     */
    private void excuteDeleteSMSTask()
    {

    	// keep the screen on while the messages are being deleted
    	if (getWindow() != null &&
    		getWindow().getCurrentFocus() != null)
    	{
    		getWindow().getCurrentFocus().setKeepScreenOn(true);                	
    	}
    	
    	mDeleteSMSTask = 
    			new DeleteSMSTask(AppPreferencesActivity.this,mDeleteSMSEndDate.getTime(), mHandle);
    	mDeleteSMSTask.execute();    	    	    	
    }

    /**
     * Both tests compare formatted strings, which works because the fixed-width, zero-padded
     * yyyy-MM-dd HH:mm form sorts in time order, for example month "08" before "09". The current
     * time must fall inside the outer window, bounds included. On API 9 or later, the lite
     * package's first install time must also fall inside the inner window, and a missing package
     * throws and turns the code off. Below API 9 only the outer window is checked.
     */
    @SuppressLint("NewApi")
	private boolean allowPromoCode()
    {
    	boolean allowPromoCode = false;
    	
    	String startDateString = "2013-08-27 00:00";
    	String endDateString = "2013-09-10 00:00";
    	
    	Date nowDate = new Date();
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    	String sStartDate = sdf.format(nowDate);
    			
    	if (sStartDate.compareTo(startDateString) >= 0 &&
    		sStartDate.compareTo(endDateString) <= 0)
    	{
    		// the lite app must also have been installed within this window
    		startDateString = "2013-08-30 00:00";
    		endDateString = "2013-09-02 00:00";
    		
    		allowPromoCode = true; 

			PackageManager pm = getPackageManager();
			// firstInstallTime is available only from API 9, hence the version check.
			if (Build.VERSION.SDK_INT >= 9) {					
				try {                     
					PackageInfo packageInfo = pm.getPackageInfo("com.quasavo.backupsms.backupsmslite", 0);
					long installed = packageInfo.firstInstallTime;
                	
					Date installDate = new Date(installed);
					sStartDate = sdf.format(installDate);
        			if (sStartDate.compareTo(startDateString) < 0)
        			{
        				allowPromoCode = false;
        			} else if (sStartDate.compareTo(endDateString) > 0)
        			{
        				allowPromoCode = false;                 			
        			}			
				} catch (Exception e){
					e.printStackTrace();                 		
					allowPromoCode = false;
				}                 	 
			}    		    	
        } 
    	return allowPromoCode;
    }
}
