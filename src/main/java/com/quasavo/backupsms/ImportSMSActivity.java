/*
 * Lets the user pick an SMS backup from the SD card or a cloud folder, read it into memory and
 * write its messages into the phone's SMS store. The flow is driven by dialogs and by mHandle.
 * Each worker thread or task gets the handler, and each message code it handles starts the next
 * step. A typical chain runs: download success, then unzipImportFile, then UncompressThread, then
 * the uncompressed-success case finds the .xls and calls unzipImportFile again, then
 * ReadSMSFromExcelTask, then read success, which fills AppSharedPrefs.mThreads. The import button
 * then runs ImportSMSTask. On KitKat and later this app must first become the default SMS app, and
 * it offers to restore the previous default afterwards.
 */
package com.quasavo.backupsms;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Telephony.Sms;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listens for preference changes only between onResume and onPause, where the listener is
 * registered and unregistered.
 */
public class ImportSMSActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Request code passed to startActivityForResult when asking to become the default SMS app;
     * onActivityResult matches it to resume the import.
     */
    static final int CHANGE_DEFAULT_SMS_REQUEST_CODE = 1;

    /**
     * Values stored under the "option" key of each row in the source list; the Next handler reads
     * back the checked row's value, and 0 there means no row was checked.
     */
    static final int OPTION_IMPORT_FROM_SDCARD = 1;
    static final int OPTION_IMPORT_FROM_DROPBOX = 2;
    static final int OPTION_IMPORT_FROM_GOOGLEDRIVE = 3;
    static final int OPTION_IMPORT_FROM_SINAVDISK = 4;
    /**
     * Message codes handled by mHandle. Import, cloud and unzip results use the lower values; the
     * read-task codes start at 21 so the two task families never share a value.
     */
    static final int HANDLER_IMPORT_CANCEL = 1;
    static final int HANDLER_IMPORT_FAIL = 2;
    static final int HANDLER_IMPORT_END = 3;
    static final int HANDLER_IMPORT_MESSAGE = 4;
    static final int HANDLER_GET_CLOUD_FILELIST_SUCCESS = 6;
    static final int HANDLER_GET_CLOUD_FILELIST_FAIL = 7;
    static final int HANDLER_DOWNLOAD_CLOUD_SUCCESS = 8;
    static final int HANDLER_DOWNLOAD_CLOUD_FAIL = 9;
    static final int HANDLER_UNCOMPRESSED_SUCCESS = 10;
    static final int HANDLER_UNCOMPRESSED_INVALID_PASSWORD = 11;

    /**
     * Codes for the spreadsheet read step, handled separately from the import codes above so
     * cancel and progress reach mReadTask rather than mTask.
     */
    static final int HANDLER_READ_CANCEL = 21;
    static final int HANDLER_READ_FAIL = 22;
    static final int HANDLER_READ_SUCCESS = 23;
    static final int HANDLER_READ_MESSAGE = 24;
    static final int HANDLER_GET_CLOUD_ACCOUNT_SUCCESS = 13;
    static final int HANDLER_GET_CLOUD_ACCOUNT_FAIL = 14;

    /**
     * Where preImportFail sends the user after OK: nowhere, back to the SD folder held in
     * mBackToParam, or back to the current cloud listing.
     */
    static final int BACK_TO_NONE = 0;
    static final int BACK_TO_SELECT_FILE_FROM_SD = 1;
    static final int BACK_TO_SELECT_FILE_FROM_CLOUD = 2;

    /**
     * Package that was the default SMS app when this app asked to take over; importDidFinished
     * switches back to it and clears it. Null means there is nothing to restore.
     */
    private String mDefaultSMSPackageName;
    private Button mImportButton;
    private AdView adView;
    private InterstitialAd interstitial;
    
    /**
     * Running import task; the cancel dialog and progress-text cases of mHandle call into it, so
     * it must be set before those messages arrive.
     */
    ImportSMSTask mTask;
    /**
     * Running spreadsheet read task, used the same way by the read-cancel and read-progress cases.
     */
    ReadSMSFromExcelTask mReadTask;
    /*
     * import file name, without path
     */
    String mImportFileName;
    /**
     * Absolute path of the file being imported. It first holds the chosen .xls or .zip; after a
     * zip is extracted it is replaced by the path of the extracted .xls, which is what the second
     * unzipImportFile call and the preview read.
     */
    String mImportFilePath;
    /**
     * Number of messages found by the read step (msg.arg1 of the read-success message); shown in
     * the summary and handed to ImportSMSTask.
     */
    private int mSmsesCount;
    /**
     * Last password typed for an encrypted archive; UncompressThread applies it only when the
     * archive reports itself encrypted.
     */
    private String mPassword = null;
    /**
     * Paired with mBackToParam; set wherever a file is chosen so that a later failure dialog knows
     * which list to reopen.
     */
    private int mBackToStep;
    private String mBackToParam;
    /**
     * Password attempts for the current archive. unzipImportFile resets it to 0 and each submitted
     * password adds one, so the first prompt after an encrypted archive fails shows no error
     * toast, while later ones do.
     */
    private int mInputPasswordTimes;
    /**
     * Extraction folder "backupsms.tmp" under the external cache when external storage is
     * writable, otherwise under the internal cache; the uncompressed-success case lists it to find
     * the .xls.
     */
    private File mUnzipRootfile;
    /**
     * Spinner shown while UncompressThread runs; the two uncompress result cases dismiss it.
     */
    ProgressDialog mWaitDialog = null;
    /**
     * Helper for the cloud chosen in selectSource; the handler, the auth callbacks, the account
     * thread and the cloud file list all read it, so it must be set before any cloud step runs.
     */
    static CloudStorageHelper mCloudHelper = null;
    /**
     * True from startAuthentication until the next onResume, which then asks the helper whether
     * authentication finished.
     */
    static Boolean mCloudAuthenticating = false;
    /**
     * Current folder in the cloud listing; the parent row and folder rows rewrite it before
     * listing again.
     */
    private String mCloudPath;
    /**
     * Copy of the most recent cloud listing; selectFileFromCloud builds its rows from it, in the
     * same order as the entries array used by the Next handler.
     */
    private ArrayList<CloudStorageFile> mFileEntries;
    
    /**
     * Returns false when this app is already the default SMS app. Otherwise it records the current
     * default, shows a dialog and returns true so the caller stops. Choosing OK sends the system
     * change request, and the import resumes only from onActivityResult once the switch has been
     * accepted. Cancel leaves the import unstarted.
     */
    @SuppressLint("NewApi")
    public Boolean needChangeDefaultSMS() {
    	String defaultSmsApp = Sms.getDefaultSmsPackage(this);
    	// Cleared before the check so that, when the app is already the default, importDidFinished
    	// finds nothing to switch back to.
    	mDefaultSMSPackageName = null;
        if (this.getApplicationContext().getPackageName().equals(defaultSmsApp))
        	return false;
        
        mDefaultSMSPackageName = defaultSmsApp;
        
        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            	Intent intent = new Intent(Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Sms.Intents.EXTRA_PACKAGE_NAME,
                        getApplicationContext().getPackageName());
                startActivityForResult(intent, CHANGE_DEFAULT_SMS_REQUEST_CODE);
            }
        };

        DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        };

        // The dialog cannot be dismissed by back or outside taps, so one of its two buttons always
        // decides.
        AlertDialog alertDialog = new AlertDialog.Builder(
        		new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault)).create();
        alertDialog.setMessage(this.getString(R.string.message_change_sms));
        alertDialog.setButton(this.getString(R.string.ok),
                okButtonListener);
        alertDialog.setButton2(this.getString(R.string.cancel),
                cancelButtonListener);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setTitle(this.getString(R.string.import_sms));

        alertDialog.show();
        
    	return true;
    }
    
    /**
     * Created with the activity on the main thread, so every case runs there and may show dialogs;
     * the background threads and tasks only post codes and payloads to it.
     */
    Handler mHandle = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Asks whether to stop the import. The "yes" button runs cancelButtonListener, which
            // cancels the task and restores the default SMS app; "no" runs okButtonListener, which
            // lets the task go on.
            case HANDLER_IMPORT_CANCEL: {
                DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    	if (getWindow() != null && getWindow().getCurrentFocus() != null)
            			getWindow().getCurrentFocus().setKeepScreenOn(false);
                        mTask.continueTask();
                    }
                };

                DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        mTask.cancelTask();
                        importDidFinished();
                    }
                };

                AlertDialog alertDialog = new AlertDialog.Builder(
                		new ContextThemeWrapper(ImportSMSActivity.this, android.R.style.Theme_DeviceDefault)).create();
                alertDialog.setMessage(getString(R.string.do_you_want_to_stop_import));
                alertDialog.setButton(getString(R.string.yes),
                        cancelButtonListener);
                alertDialog.setButton2(getString(R.string.no),
                        okButtonListener);
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setTitle(getString(R.string.import_sms));

                alertDialog.show();
            }
                break;
            // Both failures show the text carried in msg.obj. Only an import failure goes on to
            // restore the previous default SMS app; a read failure just closes the dialog.
            case HANDLER_IMPORT_FAIL:
            case HANDLER_READ_FAIL: {
            	if (getWindow() != null && getWindow().getCurrentFocus() != null)
        			getWindow().getCurrentFocus().setKeepScreenOn(false);

                // the Message is recycled once handled, so keep its code for the click
                final int what = msg.what;
                DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (what == HANDLER_IMPORT_FAIL)
                            importDidFinished();
                    }
                };

                AlertDialog alertDialog = new AlertDialog.Builder(
                		new ContextThemeWrapper(ImportSMSActivity.this, android.R.style.Theme_DeviceDefault)).create();
                alertDialog.setMessage((CharSequence) msg.obj);
                alertDialog.setButton(getString(R.string.ok),
                        okButtonListener);
                alertDialog.setTitle(getString(R.string.import_sms));

                alertDialog.show();
            }
                break;
            // Final report; the first format argument is the sum of all four counts. For example,
            // 10 succeeded, 1 failed, 2 skipped and 3 duplicates give a total of 16.
            case HANDLER_IMPORT_END: {
            	if (getWindow() != null && getWindow().getCurrentFocus() != null)
            		getWindow().getCurrentFocus().setKeepScreenOn(false);

                DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        prepareInterstitial();
                        // Closing the report is what hands the default SMS role back, if it was
                        // taken for this import.
                        importDidFinished();
                    }
                };

                String formatstring = getString(R.string.the_import_result);
                AlertDialog alertDialog = new AlertDialog.Builder(
                		new ContextThemeWrapper(ImportSMSActivity.this, android.R.style.Theme_DeviceDefault)).create();
                alertDialog.setMessage(String.format(formatstring,
                        AppSharedPrefs.mImportSucceed
                                + AppSharedPrefs.mImportFailed
                                + AppSharedPrefs.mImportSkipped
                                + AppSharedPrefs.mImportDuplicated,
                        AppSharedPrefs.mImportSucceed,
                        AppSharedPrefs.mImportFailed,
                        AppSharedPrefs.mImportSkipped,
                        AppSharedPrefs.mImportDuplicated));
                alertDialog.setButton(getString(R.string.ok),
                        okButtonListener);
                alertDialog.setTitle(getString(R.string.import_sms));

                alertDialog.show();
            }
                break;
            case HANDLER_IMPORT_MESSAGE:
                mTask.setDialogMessage((String) msg.obj);
                break;
            // A null error text returns straight to source selection with no dialog. Otherwise a
            // dialog naming the cloud is shown, and OK returns to source selection; the error text
            // itself is not displayed.
            case HANDLER_GET_CLOUD_FILELIST_FAIL:
            case HANDLER_GET_CLOUD_ACCOUNT_FAIL: {
                final String errorMsg = (String) msg.obj;
                if (errorMsg == null) {
                    selectSource();
                    break;
                }

                DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        selectSource();
                    }
                };

                AlertDialog alertDialog = new AlertDialog.Builder(
                		new ContextThemeWrapper(ImportSMSActivity.this, android.R.style.Theme_DeviceDefault)).create();
                alertDialog.setMessage(String.format(
                        getString(R.string.fail_to_browse_cloud_file),
                        mCloudHelper.cloudName()));
                alertDialog.setButton(getString(R.string.ok),
                        okButtonListener);
                alertDialog.setTitle(getString(R.string.import_sms));

                alertDialog.show();
                break;
            }
            case HANDLER_GET_CLOUD_FILELIST_SUCCESS: {
                // Copies the delivered list into a new ArrayList before showing it.
                mFileEntries = new ArrayList<CloudStorageFile>(
                        (ArrayList<CloudStorageFile>) msg.obj);

                selectFileFromCloud();
                break;
            }
            // Same pattern as the list failure above, but it returns to the current cloud listing
            // so the user can pick again.
            case HANDLER_DOWNLOAD_CLOUD_FAIL: {
                final String errorMsg = (String) msg.obj;
                if (errorMsg == null) {
                    selectFileFromCloud();
                    break;
                }

                DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        selectFileFromCloud();
                    }
                };

                AlertDialog alertDialog = new AlertDialog.Builder(
                		new ContextThemeWrapper(ImportSMSActivity.this, android.R.style.Theme_DeviceDefault)).create();
                alertDialog.setMessage(String.format(
                        getString(R.string.fail_to_download_cloud_file),
                        mCloudHelper.cloudName()));
                alertDialog.setButton(getString(R.string.ok),
                        okButtonListener);
                alertDialog.setTitle(getString(R.string.import_sms));

                alertDialog.show();
                break;
            }
            // The payload is the local path of the downloaded file. Setting the back step to the
            // cloud list means a later failure reopens that list, and unzipImportFile then
            // branches on whether the file ends in "xls".
            case HANDLER_DOWNLOAD_CLOUD_SUCCESS: {
                mImportFilePath = (String) msg.obj;
                File file = new File(mImportFilePath);
                mImportFileName = file.getName();

                mBackToStep = BACK_TO_SELECT_FILE_FROM_CLOUD;
                mBackToParam = null;
                unzipImportFile();
                break;
            }
            // Searches the extraction folder for the first name ending in ".xls", in listing
            // order, and points mImportFilePath at it so the next unzipImportFile call takes the
            // read branch. If none is found the path still names the archive, the check below
            // fails and the not-found message is shown.
            case HANDLER_UNCOMPRESSED_SUCCESS: {
                if (mWaitDialog != null)
                    mWaitDialog.dismiss();
                // find the *.xls file
                for (File afile : mUnzipRootfile.listFiles()) {
                    if (afile.getName().endsWith(".xls")) {
                        mImportFilePath = afile.getAbsolutePath();
                        break;
                    }
                }
                if (!mImportFilePath.endsWith(".xls")) {
                    // no excel file
                    String formatstring = getString(R.string.not_found_excel_in_zip);
                    preImportFail(String.format(formatstring, mImportFileName));
                    break;
                }

                unzipImportFile();
                break;
            }

            // Reached when an encrypted archive fails to extract. The first time (count 0) the
            // password prompt opens with no error. Each later failure, for example a wrong
            // password that raised the count to 1, also shows the "not correct" toast before
            // prompting again.
            case HANDLER_UNCOMPRESSED_INVALID_PASSWORD: {
                if (mWaitDialog != null)
                    mWaitDialog.dismiss();
                if (mInputPasswordTimes > 0) {
                    Toast error = Toast.makeText(ImportSMSActivity.this,
                            getString(R.string.password_not_correct),
                            Toast.LENGTH_LONG);
                    error.show();
                }
                inputPassword();
                break;
            }

            // Asks whether to stop reading. "Yes" clears keep-screen-on and cancels the read task;
            // "no" lets it continue.
            case HANDLER_READ_CANCEL: {
                DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    	if (getWindow() != null && getWindow().getCurrentFocus() != null)
                			getWindow().getCurrentFocus().setKeepScreenOn(false);
                        mReadTask.cancelTask();
                    }
                };

                DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        mReadTask.continueTask();
                    }
                };

                AlertDialog alertDialog = new AlertDialog.Builder(
                		new ContextThemeWrapper(ImportSMSActivity.this, android.R.style.Theme_DeviceDefault)).create();
                alertDialog.setMessage(getString(R.string.do_you_want_to_stop_read));
                alertDialog.setButton(getString(R.string.yes),
                        okButtonListener);
                alertDialog.setButton2(getString(R.string.no),
                        cancelButtonListener);
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.setTitle(getString(R.string.import_sms));

                alertDialog.show();
            }
                break;
            // The read payload becomes the shared conversation list and arg1 the message count.
            // refresh then enables the view entry and the preview entry, and the import button
            // stops refusing.
            case HANDLER_READ_SUCCESS: {
            	if (getWindow() != null && getWindow().getCurrentFocus() != null)
        			getWindow().getCurrentFocus().setKeepScreenOn(false);
            	
                AppSharedPrefs.mThreads = (ArrayList<SMSConversationObject>) msg.obj;
                mSmsesCount = msg.arg1;
                refresh();
                prepareInterstitial();
                break;
            }
            case HANDLER_READ_MESSAGE:
                mReadTask.setDialogMessage((String) msg.obj);
                break;
            // Account details were stored by GetCloudAccountThread; the next step lists the
            // current cloud folder.
            case HANDLER_GET_CLOUD_ACCOUNT_SUCCESS:
                getFileListFromCloud();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Filter for the SD file browser. It hides names starting with "." or "LOST", keeps readable
     * directories, and keeps files whose names end in ".xls" or ".zip".
     */
    FilenameFilter importFileFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {

            if (name.startsWith(".") || name.startsWith("LOST"))
                return false;

            File currentFile;
            // Builds the child path by hand. The root case avoids a double slash: dir "/" with
            // name "sdcard" gives "/sdcard", not "//sdcard".
            if (dir.getAbsolutePath().equals("/"))
                currentFile = new File(dir.getAbsolutePath() + name);
            else
                currentFile = new File(dir.getAbsolutePath() + "/" + name);
            if (currentFile.isDirectory() && currentFile.canRead())
                return true;
            if (name.endsWith(".xls") || name.endsWith(".zip"))
                return true;

            return false;
        }
    };

    /**
     * Sets up the header with the choose and import buttons, the optional ad and the preference
     * click handlers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences file name must be set before the XML is inflated, so the screen reads
        // and writes the same file that AppSharedPrefs uses.
        getPreferenceManager().setSharedPreferencesName(AppSharedPrefs.PREFS_NAME);
        addPreferencesFromResource(R.xml.import_prefs);

        // Starts with no loaded backup, so the import button refuses until a file has been read in
        // this activity.
        AppSharedPrefs.mThreads = null;
        mSmsesCount = 0;
        mImportFilePath = null;
        ListView listView = getListView();
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
    	View headerView = inflater.inflate(R.layout.header_import_prefs, null, false);

    	listView.addHeaderView(headerView);
    	
    	adView = (AdView)headerView.findViewById(R.id.adview);
    	
    	// The banner stays only in the lite build that has not been upgraded; every other build
    	// removes it from the header at once.
    	if (!CommonUtil.isLite(this) || CommonUtil.upgradedToPro) {
    		LinearLayout parentlayout = (LinearLayout)listView.findViewById(R.id.adviewparent);
    		parentlayout.removeView(adView);
    	} else {
	    	this.adView.loadAd(new AdRequest.Builder().build());
	        this.adView.setAdListener(new AdListener() {
	            @Override
	            public void onAdLoaded() {
	            }
	            
	            @Override
	            public void onAdFailedToLoad(int errorCode) {
	            	// A banner that fails to load is removed, so the header does not keep an empty
	            	// slot.
	            	LinearLayout parentlayout = (LinearLayout)listView.findViewById(R.id.adviewparent);
	        		parentlayout.removeView(adView);
	            }

	            @Override
	            public void onAdOpened() {
	            }

	            @Override
	            public void onAdLeftApplication() {
	            }

	            @Override
	            public void onAdClosed() {
	            }
	         });
    	}
        
        Button chooseButton = (Button) headerView
                .findViewById(R.id.chooseButton);

        View.OnClickListener chooseButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSource();
            }
        };
        chooseButton.setOnClickListener(chooseButtonClickListener);

        mImportButton = (Button) headerView
                .findViewById(R.id.importButton);

        View.OnClickListener importButtonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mThreads is filled only by a successful read, so this check is the gate between
                // choosing a file and importing it.
                if (AppSharedPrefs.mThreads == null) {
                    Toast error = Toast.makeText(ImportSMSActivity.this,
                            getString(R.string.choose_a_file_first),
                            Toast.LENGTH_SHORT);
                    error.show();
                    return;
                }

                // Since Android 4.4 only the default SMS app may write to the SMS store. When a
                // switch is needed the dialog takes over, and the import is started later from
                // onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                	if (needChangeDefaultSMS())
                		return;
                }
                
                excuteImportTask();
               
            }
        };

        mImportButton.setOnClickListener(importButtonClickListener);
        
        // input customized phone numbers
        Preference pref = findPreference("pref_key_customized_phonenumbers");
        Preference.OnPreferenceClickListener prefClickListener = new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                enterCustomizedPhoneNumbers();
                return true;
            }
        };
        pref.setOnPreferenceClickListener(prefClickListener);

        // import view summary
        pref = findPreference("pref_key_import_view");
        Preference.OnPreferenceClickListener prefClickListener2 = new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent().setClass(
                        ImportSMSActivity.this, ThreadsListActivity.class);
                startActivity(intent);
                return true;
            }
        };
        pref.setOnPreferenceClickListener(prefClickListener2);

        // import preview to excel aplication
        pref = findPreference("pref_key_import_preview");
        pref.setSummary(getString(R.string.pref_summary_import_preview));
        // Opens the chosen file in another app. The MIME type comes from the name's ending, and
        // anything that is not xls, csv or vcf is treated as zip.
        Preference.OnPreferenceClickListener prefClickListener3 = new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
            	String type;
            	if (mImportFileName.endsWith("xls")) {
            		type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls");
            	} else if (mImportFileName.endsWith("csv")) {
            		type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("csv");
            	} else if (mImportFileName.endsWith("vcf")) {
            		type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("vcf");
            	} else {
            		type = MimeTypeMap.getSingleton().getMimeTypeFromExtension("zip");
            	}
            	Log.d("Debug", "type="+type);
            	Log.d("Debug", "importFilePath="+mImportFilePath);
            	
                Intent viewIntent = new Intent();
                viewIntent.setAction(Intent.ACTION_VIEW);

	        	
        		Uri u;
        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        			File file = new File(mImportFilePath);
        		    u = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
        		    viewIntent.setDataAndType(u, type);
        		    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        		} else {
        			u = Uri.parse("file://"+mImportFilePath);
        			viewIntent.setDataAndType(u, type);
        		}
                // If no installed app handles the type, the exception is only logged and the click
                // still counts as handled.
                try {
                    startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        };
        pref.setOnPreferenceClickListener(prefClickListener3);
        
        // The helper and the flag are static and would otherwise leak across activity instances;
        // an instance the system recreates keeps its own.
        if (savedInstanceState == null) {
            mCloudHelper = null;
            mCloudAuthenticating = false;
        }
    }

    /**
     * Keeps the screen on for the import; the end, failure and cancel cases of mHandle turn it off
     * again. The phone-number range and duplicate-check settings are read at the moment the task
     * starts.
     */
    private void excuteImportTask() {
    	if (getWindow() != null && getWindow().getCurrentFocus() != null)
			getWindow().getCurrentFocus().setKeepScreenOn(true);

        int phoneNumbersRange = AppSharedPrefs
        		.getPhoneNumbersRange(ImportSMSActivity.this);
        Boolean checkDuplicates = AppSharedPrefs.getCheckDuplicates(ImportSMSActivity.this);
        
        mTask = new ImportSMSTask(ImportSMSActivity.this, mSmsesCount,
        		phoneNumbersRange, checkDuplicates, mHandle);
        mTask.execute();

        return ;
    }
    
    /**
     * Switches the default SMS role back to the recorded package, then clears the record so the
     * request is made only once per switch.
     */
    private void importDidFinished() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mDefaultSMSPackageName != null) {
    		Intent intent = new Intent(Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Sms.Intents.EXTRA_PACKAGE_NAME,
                    mDefaultSMSPackageName);
            startActivity(intent);
            mDefaultSMSPackageName = null;

        }
    }
    
    public boolean isLite() {
    	return CommonUtil.isLite(this);
    }

    public void prepareInterstitial() {
    }
    
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
            return ;
        } 

    }

    
    /**
     * Another screen can pass a file to import through the "importedFilePath" extra. The extra is
     * removed first so that a later onStart does not import the same file again.
     */
    @Override
    public void onStart() {
        super.onStart();
        String importedFilePath = getIntent().getStringExtra("importedFilePath");
        if (importedFilePath != null) {
            try {
                getIntent().removeExtra("importedFilePath");
                File importFile = new File(importedFilePath);
                mImportFileName = importFile.getName();
                mImportFilePath = importFile.getAbsolutePath();
                // No back step: if this file fails, the failure dialog simply closes instead of
                // reopening a browser.
                mBackToStep = BACK_TO_NONE;
                mBackToParam = null;
                unzipImportFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Brings every entry on the screen in line with the stored settings and the loaded file;
     * called on resume and after a successful read.
     */
    public void refresh() {
        String summary;

        // phone numbers range
        ListPreference listPref = (ListPreference) findPreference("pref_key_phonenumbers_range");
        // The stored range is written back as its decimal string, so it must match one of the
        // list's entry values for getEntry to return a label.
        listPref.setValue(String.format("%d", AppSharedPrefs.getPhoneNumbersRange(this)));
        listPref.setSummary(listPref.getEntry());

        // customized phone numbers
        Preference pref = findPreference("pref_key_customized_phonenumbers");
        pref.setSummary(CommonUtil.getPrefix(AppSharedPrefs.getCustomizedPhoneNumbers(this),80,3));
        int phoneNumbersRange = AppSharedPrefs.getPhoneNumbersRange(this);
        // The customized numbers entry is editable only with the customized range.
        if (phoneNumbersRange == AppSharedPrefs.RANGE_CUSTOMIZED_PHONENUMBERS)
            pref.setEnabled(true);
        else
            pref.setEnabled(false);

        // import view summary
        pref = findPreference("pref_key_import_view");
        // The summary shows the file's name and the message count from the last read; with no file
        // the "no file" text is shown.
        if (mImportFilePath == null) {
            summary = getString(R.string.pref_summary_import_view_no_file);
        } else {
            File file = new File(mImportFilePath);
            mImportFileName = file.getName();
            
            String summaryFormat = getString(R.string.pref_summary_import_view);
            summary = String.format(summaryFormat, mImportFileName,
                    mSmsesCount);
        }
        pref.setSummary(summary);
        if (AppSharedPrefs.mThreads == null) {
            pref.setEnabled(false);
        } else {
            pref.setEnabled(true);
        }

        // preview when import in excel
        pref = findPreference("pref_key_import_preview");
        // Preview needs only a path, so it becomes available as soon as a file has been chosen,
        // even before a read succeeds.
        if (mImportFilePath == null) {
            pref.setEnabled(false);
        } else {
            pref.setEnabled(true);
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
        refresh();

        // on cloud storage authenticated
        if (mCloudHelper != null && mCloudAuthenticating) {
            // The flag is cleared before asking the helper, so a later resume does not try to
            // finish the same authentication again.
            mCloudAuthenticating = false;
            if (mCloudHelper.endAuthenticationOnResume()) {
                onEndAuthentication();
            }
        }
    }

    /**
     * Unregistering here pairs with the registration in onResume, so changes are only handled
     * while the screen is in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Keeps summaries in step with edits: a text entry shows its text and a list entry shows its
     * selected label. A changed key with no preference on this screen gives null, which neither
     * instanceof test matches, so it is ignored.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        Preference pref = findPreference(key);
        if (pref instanceof EditTextPreference) {
            EditTextPreference etp = (EditTextPreference) pref;
            pref.setSummary(etp.getText());
        } else if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            listPref.setSummary(listPref.getEntry());
            // Changing the range also re-enables or disables the customized-numbers entry, the
            // same way refresh does.
            if (key.compareToIgnoreCase("pref_key_phonenumbers_range") == 0) {
                Preference apref = findPreference("pref_key_customized_phonenumbers");
                apref.setSummary(CommonUtil.getPrefix(AppSharedPrefs.getCustomizedPhoneNumbers(this),80,3));
                int phoneNumbersRange = AppSharedPrefs.getPhoneNumbersRange(this);
                if (phoneNumbersRange == AppSharedPrefs.RANGE_CUSTOMIZED_PHONENUMBERS)
                    apref.setEnabled(true);
                else
                    apref.setEnabled(false);
            }

        }
    }

    /**
     * Shows an editor for the customized phone numbers, prefilled with the stored value.
     */
    public void enterCustomizedPhoneNumbers() {
        AlertDialog.Builder bDialog = new AlertDialog.Builder(
        		new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.dialog_customizedphonenumbers,
                null);
        
        TextView textView = (TextView)view.findViewById(R.id.note_customized_phonenumbers);
        textView.setText(this.getString(R.string.note_for_enter_customized_phonenumbers));
        final EditText editPhoneNumbers = (EditText) view
                .findViewById(R.id.edittext_customized_phonenumbers);
        editPhoneNumbers.setText(AppSharedPrefs.getCustomizedPhoneNumbers(this));

        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        };

        DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        };

        bDialog.setView(view);
        bDialog.setNegativeButton(getString(R.string.cancel),
                cancelButtonListener);
        bDialog.setPositiveButton(getString(R.string.ok), okButtonListener);
        bDialog.setTitle(getString(R.string.pref_title_customized_phonenumbers));
        final AlertDialog aDialog = bDialog.create();

        // The positive button exists only after the dialog is shown, so its click handler is
        // replaced here. The new handler saves the trimmed text, updates the summary and dismisses
        // the dialog itself.
        aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager imm = (InputMethodManager) ImportSMSActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editPhoneNumbers, InputMethodManager.SHOW_IMPLICIT);

                View.OnClickListener okButtonClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String cumtomizedPhoneNumbers = editPhoneNumbers
                                .getText().toString().trim();

                        AppSharedPrefs.setCustomizedPhoneNumbers(
                                ImportSMSActivity.this, cumtomizedPhoneNumbers);
                        Preference apref = findPreference("pref_key_customized_phonenumbers");
                        apref.setSummary(CommonUtil.getPrefix(cumtomizedPhoneNumbers,80,3));
                        aDialog.dismiss();
                    }
                };

                Button b = aDialog
                        .getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(okButtonClickListener);
            }
        });
        aDialog.show();
    }

    /**
     * Offers the available sources as a single-choice list: the SD card only when external storage
     * is mounted and writable, and each cloud unless it is disabled. The first row starts checked.
     * With no sources at all, a toast is shown and nothing opens.
     */
    public void selectSource() {
        AlertDialog.Builder bDialog = new AlertDialog.Builder(
        		new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
        ListView listView = new ListView(this);

        final List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();

        Map<String, Object> map;
        if (CommonUtil.isExternalStorageAvailable() && !CommonUtil.isExternalStorageReadOnly()) {
            map = new HashMap<String, Object>();
            map.put("title", getString(R.string.importfrom_sdcard));
            map.put("detail", "");
            map.put("option", OPTION_IMPORT_FROM_SDCARD);
            map.put("checked", false);
            myData.add(map);
        }

        if (!CommonUtil.dontAllowDropbox) {
            map = new HashMap<String, Object>();
            map.put("title", getString(R.string.importfrom_dropbox));
            map.put("detail", "");
            map.put("option", OPTION_IMPORT_FROM_DROPBOX);
            map.put("checked", false);
            myData.add(map);
        }

		if (!CommonUtil.dontAllowGoogleDrive) {
            map = new HashMap<String, Object>();
            map.put("title", getString(R.string.importfrom_googledrive));
            map.put("detail", "");
            map.put("option", OPTION_IMPORT_FROM_GOOGLEDRIVE);
            map.put("checked", false);
            myData.add(map);
        }
		
		if (!CommonUtil.dontAllowSinaVDisk) {
            map = new HashMap<String, Object>();
            map.put("title", getString(R.string.importfrom_sinavdisk));
            map.put("detail", "");
            map.put("option", OPTION_IMPORT_FROM_SINAVDISK);
            map.put("checked", false);
            myData.add(map);
		}

        if (myData.size() == 0) {
            Toast error = Toast.makeText(this,
                    getString(R.string.not_found_sd_card), Toast.LENGTH_LONG);
            error.show();
            return;
        } else {
            map = myData.get(0);
            map.put("checked", true);
        }

        final SimpleAdapter adapter = new SimpleAdapter(this, myData,
                R.layout.propertyitem, new String[] { "title", "detail",
                        "checked" }, new int[] { R.id.propertytitle,
                        R.id.propertydetail, R.id.propertycheckbox });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                // Unchecks every row and then checks the clicked one, so at most one row is
                // checked at any time.
                for (int n = 0; n < myData.size(); n++) {
                    HashMap<String, Object> map = (HashMap<String, Object>) myData
                            .get(n);
                    map.put("checked", false);
                }
                HashMap<String, Object> map = (HashMap<String, Object>) myData
                        .get(position);
                map.put("checked", true);
                adapter.notifyDataSetChanged();
            }
        });
        bDialog.setView(listView);

        bDialog.setTitle(getString(R.string.select_importfrom));
        bDialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

        bDialog.setPositiveButton(R.string.next,
                new DialogInterface.OnClickListener() {
                    // Finds the option of the checked row; 0 remains when none is checked, and
                    // then neither branch below runs.
                    public void onClick(DialogInterface arg0, int arg1) {

                        int importOption = 0;
                        for (int n = 0; n < myData.size(); n++) {
                            HashMap<String, Object> map = (HashMap<String, Object>) myData
                                    .get(n);
                            if ((Boolean) map.get("checked")) {
                                importOption = (Integer) map.get("option");
                                break;
                            }
                        }

                        // Storage is checked again at click time, because it is read from scratch
                        // here rather than taken from when the list was built.
                        if (CommonUtil.isExternalStorageAvailable() && !CommonUtil.isExternalStorageReadOnly()
                                && importOption == OPTION_IMPORT_FROM_SDCARD) {
                            String defaultFolder = AppSharedPrefs.getDefaultExportFolder(
                                    ImportSMSActivity.this);
                            File folderFile;

                            folderFile = new File(defaultFolder);
                            // Prefers the default export folder when it holds .xls or .zip files,
                            // falls back to the storage root, and otherwise shows a toast and
                            // reopens this chooser.
                            if (CommonUtil.existFilesInStorage(folderFile, new String[]{".xls", ".zip"})) {
                                selectFilesFromSD(folderFile);
                            } else if (CommonUtil.existFilesInStorage(
                                    Environment.getExternalStorageDirectory(), new String[]{".xls", ".zip"})) {
                                selectFilesFromSD(Environment
                                        .getExternalStorageDirectory());
                            } else {
                                Toast error = Toast.makeText(
                                        ImportSMSActivity.this,
                                        getString(R.string.not_found_file_in_sd),
                                        Toast.LENGTH_LONG);
                                error.show();
                                selectSource();
                            }
                        } else if (importOption == OPTION_IMPORT_FROM_DROPBOX || importOption == OPTION_IMPORT_FROM_GOOGLEDRIVE
                        		|| importOption == OPTION_IMPORT_FROM_SINAVDISK) {

                        	// Creates the helper for the chosen cloud and starts browsing at that
                        	// cloud's default folder from the settings.
                        	switch (importOption) {
                        	case OPTION_IMPORT_FROM_DROPBOX: 
                        		mCloudHelper = CloudStorageHelper.getCloudStorageHelper(
	                        			CloudStorageHelper.CLOUD_DROPBOX, ImportSMSActivity.this);
	                        		mCloudPath = AppSharedPrefs.getDropboxDefaultFolder(
	                        				ImportSMSActivity.this);
	                        	break;
                        	case OPTION_IMPORT_FROM_GOOGLEDRIVE:
                        		mCloudHelper = CloudStorageHelper.getCloudStorageHelper(
	                        			CloudStorageHelper.CLOUD_GOOGLEDRIVE, ImportSMSActivity.this);
	                        		mCloudPath = AppSharedPrefs.getGoogleDriveDefaultFolder(
	                        				ImportSMSActivity.this);	
                        		break;
                        	case OPTION_IMPORT_FROM_SINAVDISK:
                        		mCloudHelper = CloudStorageHelper.getCloudStorageHelper(
	                        			CloudStorageHelper.CLOUD_SINAVDISK, ImportSMSActivity.this);
	                        		mCloudPath = AppSharedPrefs.getSinaVDiskDefaultFolder(
	                        				ImportSMSActivity.this);	
                        		break;
                        	}
                        	
                            // Helpers that report the end of authentication through a callback get
                            // one here; others are finished from onResume or onActivityResult.
                            if (mCloudHelper.needEndAuthListener()) {
                            	mCloudHelper.setEndAuthListener(new CloudStorageEndAuthListener() {
									@Override
									public void endAuthentication() {onEndAuthentication();}
                            	});
                            }
                            
                            mCloudHelper.initSession();
                            
                            // A linked account is listed at once; otherwise the flag is raised
                            // before authentication starts so that onResume can finish it.
                            if (mCloudHelper.isLinked())
                                getFileListFromCloud();
                            else {
                                mCloudAuthenticating = true;
                                mCloudHelper.startAuthentication();
                            }
                        }

                    }
                });

        // Not cancelable, so the dialog closes only through its Cancel or Next buttons.
        AlertDialog aDialog = bDialog.create();
        aDialog.setCancelable(false);
        aDialog.setCanceledOnTouchOutside(false);

        aDialog.show();
    }

    /**
     * Shows one directory as a list of files and subfolders. Clicking a folder or ".." reopens the
     * browser there, clicking a file checks it, and Next imports the checked file.
     */
    public void selectFilesFromSD(File directoryFile) {

        AlertDialog.Builder bDialog = new AlertDialog.Builder(
        		new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
        ListView listView = new ListView(this);

        final List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
        // listFiles returns null for a folder that cannot be read; that case falls back to source
        // selection with a toast.
        final File[] importfiles = directoryFile.listFiles(importFileFilter);
        if (importfiles == null) {
            Toast.makeText(this, getString(R.string.not_found_file_in_sd),
                    Toast.LENGTH_LONG).show();
            selectSource();
            return;
        }

        // Sorting importfiles in place keeps the list rows and the importfiles indices aligned for
        // the click handler.
        // Files come first, newest first. Directories follow, ordered by name ignoring case. For
        // example, two files from different days sort newest first, and a folder named "a" lands
        // after every file.
        Arrays.sort(importfiles, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                int i = 1;

                if (f1.isDirectory() && f2.isDirectory()) {
                    i = f1.getName().compareToIgnoreCase(f2.getName());
                } else if (f1.isDirectory() && !f2.isDirectory()) {
                    i = 1;
                } else if (!f1.isDirectory() && f2.isDirectory()) {
                    i = -1;
                } else {
                    i = Long.valueOf(f2.lastModified()).compareTo(
                            Long.valueOf(f1.lastModified()));
                }
                return i;
            }
        });

        // A ".." row is added unless the folder is a storage root. That row shifts every file row
        // down by one compared with importfiles.
        Map<String, Object> map;
        do {
            if (CommonUtil.isStorageRootPath(directoryFile.getAbsolutePath()))	break;
            
            map = new HashMap<String, Object>();
            map.put("title", "..");
            map.put("detail", "");
            map.put("size", "");
            map.put("checked", false);
            myData.add(map);
        } while (false);

        for (File file : importfiles) {
            map = new HashMap<String, Object>();

            Date lastModified = new Date(file.lastModified());
            if (file.isDirectory())
                map.put("title", String.format("[%s]", file.getName()));
            else
                map.put("title", file.getName());
            map.put("detail", lastModified.toLocaleString());
            if (file.isDirectory()) {
                map.put("size", "");
            } else {
                // The size passed on is the byte length divided by 1000, so 2500 bytes becomes 2.
                map.put("size", CommonUtil.storage2String(file.length()/1000));
            }
            map.put("checked", false);

            myData.add(map);
        }

        final SimpleAdapter adapter = new SimpleAdapter(this, myData,
                R.layout.fileitem, new String[] { "title", "detail", "checked", "size" },
                new int[] { R.id.filename, R.id.filemodified, R.id.filecheckbox, R.id.filesize });
        listView.setAdapter(adapter);
        bDialog.setView(listView);

        bDialog.setTitle(directoryFile.getAbsolutePath());
        bDialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

        bDialog.setPositiveButton(R.string.next,
                new DialogInterface.OnClickListener() {
                    // Only file rows can be checked, because folder and ".." clicks navigate
                    // instead. The path is built from the row title, which for files is the plain
                    // name. With nothing checked a toast is shown and the same folder reopens.
                    public void onClick(DialogInterface arg0, int arg1) {
                        int choosed = -1;
                        for (int n = 0; n < myData.size(); n++) {
                            HashMap<String, Object> map = (HashMap<String, Object>) myData
                                    .get(n);
                            if ((Boolean) map.get("checked")) {
                                choosed = n;
                                mImportFileName = (String) map.get("title");
                                mImportFilePath = directoryFile.getAbsolutePath() + "/" + mImportFileName;
                                
                                break;
                            }
                        }
                        if (choosed == -1) {
                            Toast error = Toast.makeText(ImportSMSActivity.this,
                                    getString(R.string.should_choose_a_file),
                                    Toast.LENGTH_LONG);
                            error.show();

                            selectFilesFromSD(directoryFile);
                        } else {
                            // Remembers this folder so that a failed unzip or a missing .xls
                            // returns the user here.
                            mBackToStep = BACK_TO_SELECT_FILE_FROM_SD;
                            mBackToParam = directoryFile.getAbsolutePath();
                            unzipImportFile();

                        }
                    }
                });

        AlertDialog aDialog = bDialog.create();
        aDialog.setCancelable(false);
        aDialog.setCanceledOnTouchOutside(false);
        // Row clicks do the navigation. The row map is read before the position is shifted, so it
        // always matches the clicked row.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                for (int n = 0; n < myData.size(); n++) {
                    HashMap<String, Object> map = (HashMap<String, Object>) myData
                            .get(n);
                    map.put("checked", false);
                }
                HashMap<String, Object> map = (HashMap<String, Object>) myData
                        .get(position);

                // The one-pass do/while blocks act as skippable sections: break skips the section,
                // and return ends the click.
                do {
                    if (position != 0 || !map.get("title").equals(".."))
                        break;
                    
                    File parentFile = directoryFile.getParentFile();
                    aDialog.dismiss();
                    selectFilesFromSD(parentFile);
                    return;
                } while (false);
                
				// Converts a row position into an importfiles index. Example, below the root: rows
				// "..", "a.xls", "[docs]" come from importfiles [a.xls, docs], so a click on
				// position 2 becomes index 1, which opens docs.
				do {
					if (CommonUtil.isStorageRootPath(directoryFile
							.getAbsolutePath())) break;

                    position--;
                } while (false);
                
                do {
                	if (importfiles == null || !importfiles[position].isDirectory())	break;
                	
                	File subFolder = importfiles[position];
                    aDialog.dismiss();
                    selectFilesFromSD(subFolder);
                    return;
                } while (false);

                // Reached only for files; the click marks that row as the choice for Next.
                map.put("checked", true);
                adapter.notifyDataSetChanged();
            }
        });

        aDialog.show();

    }

    /**
     * Asks for the archive password. The positive button is replaced after showing, so an empty
     * entry just leaves the dialog open.
     */
    public void inputPassword() {
        AlertDialog.Builder bDialog = new AlertDialog.Builder(
        		new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.dialog_inputpassword, null);
        final EditText editPassword = (EditText) view
                .findViewById(R.id.PasswordValue);

        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        };

        DialogInterface.OnClickListener cancelButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        };

        bDialog.setView(view);
        bDialog.setNegativeButton(getString(R.string.cancel),
                cancelButtonListener);
        bDialog.setPositiveButton(getString(R.string.ok), okButtonListener);
        bDialog.setTitle(getString(R.string.enter_password));
        final AlertDialog aDialog = bDialog.create();

        aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
            	
            	try {
            		InputMethodManager imm = (InputMethodManager) ImportSMSActivity.this
            				.getSystemService(Context.INPUT_METHOD_SERVICE);
            		imm.showSoftInput(editPassword, InputMethodManager.SHOW_IMPLICIT);
            	} catch (Exception e) {
            		e.printStackTrace();
            	}

                View.OnClickListener okButtonClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String password = editPassword.getText().toString()
                                .trim();
                        if (password.length() == 0)
                            return;

                        mPassword = password;
                        File rootFile;
                        if (CommonUtil.isExternalStorageAvailable() && !CommonUtil.isExternalStorageReadOnly())
                            rootFile = getExternalCacheDir();
                        else
                            rootFile = getCacheDir();

                        // Sets up the same extraction folder and spinner that unzipImportFile
                        // uses, so the uncompress result cases can dismiss the spinner and list
                        // the folder.
                        mUnzipRootfile = new File(rootFile, "backupsms.tmp/");
                        mWaitDialog = new ProgressDialog(
                        		new ContextThemeWrapper(ImportSMSActivity.this, android.R.style.Theme_DeviceDefault));
                        mWaitDialog.setCancelable(false);
                        mWaitDialog.setCanceledOnTouchOutside(false);
                        mWaitDialog.setMessage(getString(R.string.uncompressing));
                        mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mWaitDialog.show();

                        // Counts this attempt before the thread starts, so a failure with this
                        // password finds a count above 0 and shows the error toast.
                        mInputPasswordTimes++;
                        UncompressThread thread = new UncompressThread();
                        thread.start();

                        aDialog.dismiss();
                        try {
		                    InputMethodManager imm = (InputMethodManager) ImportSMSActivity.this
		                            .getSystemService(Context.INPUT_METHOD_SERVICE);
		                    imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        } catch (Exception e) {
                        	e.printStackTrace();
                        }
                    }
                };

                Button b = aDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(okButtonClickListener);
            }
        });
        aDialog.show();
    }

    /**
     * Despite its name, this method also starts the read. A path ending in "xls" goes straight to
     * ReadSMSFromExcelTask. Any other path is treated as an archive: the spinner is shown, the
     * attempt count is reset and UncompressThread is started. Both branches return true.
     */
    public boolean unzipImportFile() {
        
        do {           
        	if (mImportFilePath.endsWith("xls")) {
        		if (getWindow() != null && getWindow().getCurrentFocus() != null)
        			getWindow().getCurrentFocus().setKeepScreenOn(true);
        		
        		mReadTask = new ReadSMSFromExcelTask(ImportSMSActivity.this, mImportFilePath, mHandle);
        		mReadTask.execute();
        		return true;
        	}
        	
            File rootFile;
            if (CommonUtil.isExternalStorageAvailable() && !CommonUtil.isExternalStorageReadOnly())
                rootFile = getExternalCacheDir();
            else
                rootFile = getCacheDir();

            mUnzipRootfile = new File(rootFile, "backupsms.tmp/");
            mWaitDialog = new ProgressDialog(
            		new ContextThemeWrapper(ImportSMSActivity.this, android.R.style.Theme_DeviceDefault));
            mWaitDialog.setCancelable(false);
            mWaitDialog.setCanceledOnTouchOutside(false);
            mWaitDialog.setMessage(getString(R.string.uncompressing));
            mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mWaitDialog.show();

            // Resetting here marks a new archive, so its first password prompt shows no error
            // toast.
            mInputPasswordTimes = 0;
            UncompressThread thread = new UncompressThread();
            thread.start();
            
            return true;

        } while (false);
    }
    
    /**
     * Shows a failure message titled with the file name when one is known. OK reopens the list
     * recorded in mBackToStep; with BACK_TO_NONE it only closes.
     */
    public void preImportFail(String message) {
        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                if (mBackToStep == BACK_TO_SELECT_FILE_FROM_CLOUD) {
                    selectFileFromCloud();
                } else if (mBackToStep == BACK_TO_SELECT_FILE_FROM_SD) {
                    selectFilesFromSD(new File(mBackToParam));
                }
            }
        };

        AlertDialog alertDialog = new AlertDialog.Builder(
        		new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault)).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(getString(R.string.ok),
                okButtonListener);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        if (mImportFileName != null)
            alertDialog.setTitle(mImportFileName);

        alertDialog.show();
    }
    
    /**
     * Cloud sign-in flows that return through an activity result are handed to the helper first.
     * The default-SMS request then starts the import only if this app is now the default; a
     * refusal ends the flow silently.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On cloud storage authenticated
    	
        if (mCloudHelper != null
                && mCloudHelper.endAuthenticationOnActivityResult(requestCode,
                        resultCode, data))
            onEndAuthentication();
        
        if (requestCode == CHANGE_DEFAULT_SMS_REQUEST_CODE) {
        	String defaultSmsApp = Sms.getDefaultSmsPackage(this);
    		if (this.getApplicationContext().getPackageName().equals(defaultSmsApp)) {
    			this.excuteImportTask();
    		}
        }
    }

    /**
     * Extracts the archive off the main thread and reports the outcome to mHandle, which handles
     * it on the main thread.
     */
    class UncompressThread extends Thread {
        public UncompressThread() {
        }

        @Override
        public void run() {
            ZipCompressEncrypt zipCompress = new ZipCompressEncrypt();

            File rootFile;
            if (CommonUtil.isExternalStorageAvailable() && !CommonUtil.isExternalStorageReadOnly())
                rootFile = getExternalCacheDir();
            else
                rootFile = getCacheDir();

            // A fallback for when no extraction folder has been set yet.
            if (mUnzipRootfile == null) {
                mUnzipRootfile = new File(rootFile,
                        "backupsms.tmp/");
            }
            mUnzipRootfile.mkdirs();

            // Delete old unzipped files, keeping the file to import
            for (File afile : mUnzipRootfile.listFiles()) {
                // Cloud downloads are saved into this same folder, so the archive being imported
                // has to survive the cleanup. The paths are compared ignoring case.
                if (!afile.getAbsolutePath().equalsIgnoreCase(mImportFilePath))
                    afile.delete();
            }

            // The password is applied only to an encrypted archive, and only once one has been
            // entered; the first attempt on an encrypted archive therefore runs without one.
            Boolean isEncrypted = false;
            if (zipCompress.isEncrypted(mImportFilePath)) {
                isEncrypted = true;
                if (mPassword != null)
                    zipCompress.setPassword(mPassword);
            }
            // Any outcome other than an encrypted archive failing is reported as success,
            // including an unencrypted archive that fails. The handler then looks for an .xls and
            // reports a missing one.
            Boolean result = zipCompress.unZipFile(mImportFilePath,
                    mUnzipRootfile.getAbsolutePath());
            // a failed unzip of an encrypted archive asks for the password
            if (isEncrypted && !result) {
                Message msg = new Message();
                msg.what = HANDLER_UNCOMPRESSED_INVALID_PASSWORD;
                mHandle.sendMessage(msg);

            } else {
                Message msg = new Message();
                msg.what = HANDLER_UNCOMPRESSED_SUCCESS;
                mHandle.sendMessage(msg);
            }
        }
    }

    /**
     * Runs after the cloud reports that sign-in has ended; the account lookup is done on its own
     * thread.
     */
    protected void onEndAuthentication() {
        GetCloudAccountThread thread = new GetCloudAccountThread();
        thread.start();
    }

    /**
     * Looks up the signed-in account name. On success it stores the name for the matching cloud
     * and asks the handler to list files; any other error except unlinking posts a failure message
     * with the helper's last error text.
     */
    class GetCloudAccountThread extends Thread {
        @Override
        public void run() {

            String displayName = mCloudHelper.getAccountName(true);
            int ret = mCloudHelper.getLastErrorCode();
            // error codes: 0 succeeded; ERROR_UNLINK_ACCOUNT is not reported as a failure
            if (ret == 0) {
            	switch (mCloudHelper.cloudType()) {
            	case CloudStorageHelper.CLOUD_DROPBOX:
            		AppSharedPrefs.setDropboxAccountName(ImportSMSActivity.this, displayName);
            		break;
            	case CloudStorageHelper.CLOUD_GOOGLEDRIVE:
            		AppSharedPrefs.setGoogleDriveAccountName(ImportSMSActivity.this, displayName);
            		break;
            	case CloudStorageHelper.CLOUD_SINAVDISK:
            		AppSharedPrefs.setSinaVDiskAccountName(ImportSMSActivity.this, displayName);
            		break;
            	}

                Message msg = new Message();
                msg.what = HANDLER_GET_CLOUD_ACCOUNT_SUCCESS;
                mHandle.sendMessage(msg);
            } else if (ret != CloudStorageHelper.ERROR_UNLINK_ACCOUNT) {
                Message msg = new Message();
                msg.obj = mCloudHelper.getLastError();
                msg.what = HANDLER_GET_CLOUD_ACCOUNT_FAIL;
                mHandle.sendMessage(msg);
            }
        }
    }

    /**
     * Lists mCloudPath asynchronously; the result arrives as one of the file-list codes on
     * mHandle.
     */
    public void getFileListFromCloud() {
        GetFileListFromCloudTask getTask = new GetFileListFromCloudTask(
                ImportSMSActivity.this, mCloudHelper, mCloudPath, mHandle);
        getTask.execute();
    }

    /**
     * Shows the current cloud folder as a single-choice list, with a "[..]" parent row unless the
     * path is "/" or empty. Next either opens a folder, goes up, or downloads the checked file
     * into the extraction folder.
     */
    public void selectFileFromCloud() {
        AlertDialog.Builder bDialog = new AlertDialog.Builder(
        		new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault));
        ListView listView = new ListView(this);

        final List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();

        // The array keeps the listing order, so row n maps to entries[n], or to entries[n-1] when
        // the parent row is shown.
        final CloudStorageFile entries[] = new CloudStorageFile[mFileEntries
                .size()];
        mFileEntries.toArray(entries);

        Map<String, Object> map;
        do
        {
        	if (mCloudPath.compareTo("/") == 0 || mCloudPath.length() == 0)	break;
        	
            map = new HashMap<String, Object>();
            map.put("title", "[..]");
            map.put("detail", getString(R.string.folder));
            map.put("size", "");
            map.put("checked", false);

            myData.add(map);
        } while (false);

        for (CloudStorageFile entry : entries) {
            map = new HashMap<String, Object>();
            Date lastModified = entry.modified;
            map.put("title", entry.fileName);
            if (entry.isDir)
                map.put("detail", getString(R.string.folder));
            else
                map.put("detail", lastModified.toLocaleString());
            // Sizes are shown in KiB (3072 bytes gives 3), and a zero-byte entry shows no size.
            if (entry.fileBytes == 0)
                map.put("size", "");
            else
                map.put("size", CommonUtil.storage2String(entry.fileBytes/1024));
            map.put("checked", false);

            myData.add(map);
        }

        final SimpleAdapter adapter = new SimpleAdapter(this, myData,
                R.layout.fileitem, new String[] { "title", "detail", "checked" , "size"},
                new int[] { R.id.filename, R.id.filemodified, R.id.filecheckbox, R.id.filesize});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {

                for (int n = 0; n < myData.size(); n++) {
                    HashMap<String, Object> map = (HashMap<String, Object>) myData
                            .get(n);
                    map.put("checked", false);
                }
                HashMap<String, Object> map = (HashMap<String, Object>) myData
                        .get(position);
                map.put("checked", true);
                adapter.notifyDataSetChanged();
            }
        });
        bDialog.setView(listView);
        String formatstring = getString(R.string.select_afile_from_cloud);
        bDialog.setTitle(String.format(formatstring,
                mCloudHelper.realFolderPath(mCloudPath),
                mCloudHelper.cloudName()));
        bDialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

        bDialog.setPositiveButton(R.string.next,
                new DialogInterface.OnClickListener() {
                    // Finds the checked row. With nothing checked a toast is shown and the same
                    // listing reopens.
                    public void onClick(DialogInterface arg0, int arg1) {
                        int choosed = -1;
                        int n;
                        for (n = 0; n < myData.size(); n++) {
                            HashMap<String, Object> map = (HashMap<String, Object>) myData
                                    .get(n);
                            if ((Boolean) map.get("checked")) {
                                choosed = n;
                                break;
                            }
                        }

                        if (choosed == -1) {
                            Toast error = Toast.makeText(
                                    ImportSMSActivity.this,
                                    getString(R.string.should_choose_a_file),
                                    Toast.LENGTH_LONG);
                            error.show();

                            selectFileFromCloud();
                        } else {
                        	
                            do {
                            	if (mCloudPath.compareTo("/") == 0 || mCloudPath.length() == 0)  break;
                            	
                            	// Row 0 is the parent row whenever this block is not skipped at
                            	// the root, so it navigates up instead of selecting an entry.
                            	if (choosed == 0) {
                            		Log.d("Debug", "cloud path = "+ mCloudPath);
                                    // split drops trailing empty strings. For example, "/a/b/c/"
                                    // splits to ["", "a", "b", "c"]. The loop skips the last part,
                                    // giving "/a/b/". Likewise "/a/" becomes "/".
                                    String[] folders = mCloudPath.split("/");
                                    for (n=0; n<folders.length; n++) {
                                    	Log.d("Debug", "folder="+folders[n]);
                                    }
                                    // Rebuilds the path without its last part. A path with no
                                    // leading slash such as "a/b" splits to ["a", "b"] and gives
                                    // "a/".
                                    String parentPath = "";
                                    for (n=0; n<folders.length-1; n++) {
                                    	if (folders[n].length() == 0) {
                                    		parentPath += "/";
                                    	} else {
                                    		parentPath += folders[n] + "/";
                                    	}
                                    }
                                    if (!parentPath.endsWith("/"))
                                    	parentPath += "/";
                                    mCloudPath = parentPath;
                                    getFileListFromCloud();
                                    return;
                            	}
                            	
                                // Past the parent row, the row index is one ahead of the entries
                                // index.
                                choosed--;
                            } while (false);
                            CloudStorageFile file = entries[choosed];
                            // A folder becomes the new current path and is listed; a file is
                            // downloaded, and the download-success case then continues the import
                            // from its local path.
                            if (file.isDir) {
                                // realFolderPath adds the "/" that a default folder from the
                                // settings may lack; the parent-path step and this step end in "/".
                                mCloudPath = mCloudHelper.realFolderPath(mCloudPath) + file.fileName + "/";
                                getFileListFromCloud();
                            } else {
                                File rootFile;
                                if (CommonUtil.isExternalStorageAvailable() && !CommonUtil.isExternalStorageReadOnly())
                                    rootFile = getExternalCacheDir();
                                else
                                    rootFile = getCacheDir();

                                File unzipRootfile = new File(rootFile,
                                		"backupsms.tmp/");

                                // The extraction folder is emptied before the download, so
                                // leftovers from earlier imports are not mistaken for the new
                                // archive's contents. A null listing is skipped.
                                unzipRootfile.mkdirs();
                                if (unzipRootfile.listFiles() != null) {
                                    for (File afile : unzipRootfile
                                            .listFiles()) {
                                        afile.delete();
                                    }
                                }
                                // The download goes into the extraction folder, which is why
                                // UncompressThread spares the import file when it cleans that
                                // folder.
                                DownloadFileFromCloud downloadTask = new DownloadFileFromCloud(
                                        ImportSMSActivity.this, mCloudHelper,
                                        file, unzipRootfile.getAbsolutePath(),
                                        mHandle);

                                downloadTask.execute();

                            }
                        }
                    }
                });

        AlertDialog aDialog = bDialog.create();
        aDialog.setCancelable(false);
        aDialog.setCanceledOnTouchOutside(false);

        aDialog.show();
    }
}
