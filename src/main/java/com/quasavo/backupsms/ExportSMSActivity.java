/*
 * Preference screen for exporting SMS: the user sets the number range, order, custom numbers and a
 * date range, then starts an ExportSMSTask whose results come back as messages to mHandle. On
 * success the exported paths are copied into three parallel arrays (path, name, length), and
 * saveExportFile offers destinations: copy to the SD card, upload to Dropbox or Google Drive, or
 * share by email. Cloud uploads go through the static mCloudHelper; when the account is not
 * linked, authentication finishes in onResume, onActivityResult or a listener, then
 * GetCloudAccountThread stores the account name and posts a message that starts UploadFileToCloud.
 * The three arrays are serialized into shared preferences in onPause and restored in onResume, so
 * they are still there after the activity returns from an authentication or share screen.
 */
package com.quasavo.backupsms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.content.FileProvider;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExportSMSActivity extends PreferenceActivity implements
	SharedPreferences.OnSharedPreferenceChangeListener {
	final static String LOG_TAG = "ExportSMS";
	
	/**
	 * Destination codes stored under the "option" key of each row in the saveExportFile list; the
	 * Next button branches on the code of the checked row.
	 */
	static final int OPTION_SAVETO_SDCARD 		= 1;			
	static final int OPTION_SAVETO_DROPBOX 		= 2;
	static final int OPTION_SAVETO_GOOGLEDRIVE  = 3;
	static final int OPTION_SAVETO_EMAIL 		= 4;
	static final int OPTION_VIEW_IN_OTHERAPP	= 5;
	static final int OPTION_SEND_TO_OTHERAPP	= 6;
	static final int OPTION_SAVETO_SINAVDISK 	= 7;
	
    /**
     * Message.what codes handled by mHandle; the export task, the upload task and
     * GetCloudAccountThread post them to report progress, failure or success.
     */
    static final int HANDLER_EXPORT_CANCEL 						= 1;
    static final int HANDLER_EXPORT_FAIL 						= 2;
    static final int HANDLER_EXPORT_SUCCESS 					= 3;
    static final int HANDLER_EXPORT_MESSAGE 					= 4;
	static final int HANDLER_UPLOAD_CLOUD_SUCCESS 				= 6;
	static final int HANDLER_UPLOAD_CLOUD_FAIL 					= 7;
	static final int HANDLER_UPLOAD_CLOUD_MESSAGE 				= 8;
	static final int HANDLER_GETALLACCOUNTS						= 9;
	static final int HANDLER_GET_CLOUD_ACCOUNT_SUCCESS			= 10;
	static final int HANDLER_GET_CLOUD_ACCOUNT_FAIL				= 11;

	/**
	 * Static so the helper and the "authentication in progress" flag survive while another screen
	 * handles sign-in and this activity is paused or recreated; onResume checks both to complete
	 * the link.
	 */
	static CloudStorageHelper mCloudHelper = null;
	static Boolean mCloudAuthenticating = false;

	ProgressDialog mWaitDialog;
	/**
	 * Kept so mHandle can forward progress text to the running export and pass the user's
	 * stop-or-continue answer back to it.
	 */
	ExportSMSTask mTask;
	/**
	 * Kept so upload progress messages from mHandle reach the running upload task's dialog.
	 */
	UploadFileToCloud mUploadTask;
	/**
	 * End of the export range. It is held only in memory, set to the current time in each onCreate
	 * and moved to the end of a chosen day by enterDate(1).
	 */
	private Date mToDate;
	
	public boolean isLite() {
		return CommonUtil.isLite(this);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// These statics outlive the instance. They are reset so a new activity does not resume
		// another instance's authentication; an instance the system recreates keeps its own.
		if (savedInstanceState == null) {
			mCloudHelper = null;
			mCloudAuthenticating = false;
		}

		// Points the preference screen at the app's named preferences file before the XML
		// preferences are added, so the screen edits the same values that the AppSharedPrefs
		// getters read.
		getPreferenceManager().setSharedPreferencesName(AppSharedPrefs.PREFS_NAME);
        addPreferencesFromResource(R.xml.export_prefs);
        
		// add the header view, which contains ad view and start export button
		final ListView listView = getListView();
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header (ad banner plus the start and schedule buttons) is added as a list header, so
		// it scrolls together with the preferences.
		View headerView = inflater.inflate(R.layout.header_export_prefs, null, false);
		listView.addHeaderView(headerView);
		
		// now ad view
		adView = (AdView)headerView.findViewById(R.id.adview);
		// Ads load only in the lite build that has not been upgraded; in every other case the
		// banner is removed from its parent so it takes up no space.
		if (isLite() && !CommonUtil.upgradedToPro) {
			adView.loadAd(new AdRequest.Builder().build());
			adView.setAdListener(new AdListener() {
				@Override
				public void onAdOpened() {
				}
				@Override
				public void onAdLeftApplication() {
				}
				@Override
				public void onAdFailedToLoad(int errorCode) {
					// If the ad cannot load, the empty banner is removed from the header instead
					// of leaving a blank area.
					LinearLayout parentlayout = (LinearLayout)listView.findViewById(R.id.adviewparent);
					parentlayout.removeView(adView);
				}
				@Override
				public void onAdLoaded() {
				}
				@Override
				public void onAdClosed() {
				}
			});
		} 
		else {
			LinearLayout parentlayout = (LinearLayout)listView.findViewById(R.id.adviewparent);
			parentlayout.removeView(adView);
		}
		
		// setup the start export button
		Button btnStart = (Button)headerView.findViewById(R.id.commitButton);
		View.OnClickListener listen = new View.OnClickListener() {
			public void onClick(View view) {
				// Keeps the screen on during the export; the fail and success handlers turn it
				// off, and the cancel dialog turns it off only when the user confirms stopping.
				if (getWindow() != null && 
					getWindow().getCurrentFocus() != null)
					getWindow().getCurrentFocus().setKeepScreenOn(true);
				int rangeFlag ;
				int orderBy;
				Date fromDate;
				// now get parameters for the export task
				rangeFlag = AppSharedPrefs.getPhoneNumbersRange(ExportSMSActivity.this);
				orderBy = AppSharedPrefs.getMessagesOrderby(ExportSMSActivity.this);
				fromDate = AppSharedPrefs.getExportFromDate(ExportSMSActivity.this);
				mTask = new ExportSMSTask(ExportSMSActivity.this, 
						rangeFlag,
						orderBy, fromDate, mToDate,
						true,
						mHandle);
				mTask.execute();
			}
		};
		btnStart.setOnClickListener(listen);
		
		// setup the schedule button
		Button scheduleButton = (Button)headerView.findViewById(R.id.scheduleButton);
		View.OnClickListener scheduleButtonClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent()
					.setClass(ExportSMSActivity.this, EditScheduleActivity.class);
				startActivity(intent);
			}
		};

		scheduleButton.setOnClickListener(scheduleButtonClickListener);

		ListPreference listPref = (ListPreference)findPreference("pref_key_messages_orderby");
		// Shows the chosen entry's text as the summary; onSharedPreferenceChanged keeps it current
		// after later changes.
		listPref.setSummary(listPref.getEntry());
	
		Preference pref = findPreference("pref_key_customized_phonenumbers");
		// The custom number list is edited in a dialog of its own, and returning true marks the
		// click as handled.
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				enterCustomizedPhoneNumbers();
				return (true);
			}
        });
		
		// now get the date, and update the summary
		pref = findPreference("pref_key_export_fromdate");
		// The stored start date is shown in the device's locale date format.
		Date fromDate = AppSharedPrefs.getExportFromDate(this);
		DateFormat dateFormat = 
		   android.text.format.DateFormat.getDateFormat(this);
		String stringFromDate = dateFormat.format(fromDate);
		pref.setSummary(stringFromDate);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// enterDate(0) edits the stored start date; enterDate(1) edits the in-memory end
				// date.
				enterDate(0);
				return (true);
			}
        });

		pref = findPreference("pref_key_export_todate");
		// The end date starts at the current moment every time the activity is created.
		mToDate = new Date();
		stringFromDate = dateFormat.format(mToDate);
		pref.setSummary(stringFromDate);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				enterDate(1);
				return (true);
			}
        });
	}
	
	private AdView adView;
	private InterstitialAd interstitial;
	public void prepareInterstitial() {
	}
	/**
	 * Shows the interstitial only once it has finished loading; otherwise the call does nothing.
	 */
	public void displayInterstitial() {
		// Display the ad.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
	
	@Override
	protected void onResume() {
 		super.onResume();
		// The listener is registered here and unregistered in onPause, so summaries are updated
		// only while the screen is in the foreground.
		getPreferenceScreen().getSharedPreferences()
			.registerOnSharedPreferenceChangeListener(this);

		// now update dynamic preferences' summary
		ListPreference listPref;
		listPref = (ListPreference)findPreference("pref_key_phonenumbers_range");
		// Pushes the stored range into the list as a decimal string (range 2 becomes "2"), so the
		// selected entry matches AppSharedPrefs before its text is used as the summary.
		listPref.setValue(String.format("%d", AppSharedPrefs.getPhoneNumbersRange(this)));
		listPref.setSummary(listPref.getEntry());

		Preference pref;
		pref = findPreference("pref_key_customized_phonenumbers");
		// The summary shows a shortened prefix of the stored custom number list from
		// CommonUtil.getPrefix.
		pref.setSummary(CommonUtil.getPrefix(AppSharedPrefs.getCustomizedPhoneNumbers(this),
						80, 3));
		
		int phoneNumbersRange = AppSharedPrefs.getPhoneNumbersRange(this);
		// Only the customized range enables editing the custom phone number list.
		if (phoneNumbersRange == AppSharedPrefs.RANGE_CUSTOMIZED_PHONENUMBERS)
			pref.setEnabled(true);
		else
			pref.setEnabled(false);
		
		// Restores the arrays that onPause serialized. They are read back in the order they were
		// written (paths, names, lengths). The stored string is cleared afterwards whether or not
		// decoding worked, so a later resume does not restore stale data; on failure the fields
		// keep their previous values.
		String savedVariables = AppSharedPrefs.getSavedVariablesInExportSMSActivity(this);		
		if (savedVariables.length() > 0) {
			try {
				byte[] buffer = Base64.decode(savedVariables, Base64.DEFAULT);
				ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
				ObjectInputStream ois = new ObjectInputStream(bis);
			    mExportFilePath = (String[])ois.readObject();
			    mExportFileName = (String[])ois.readObject();
			    mExportFileLength = (long[])ois.readObject();
				ois.close();
			} 
			catch (StreamCorruptedException e) {
				e.printStackTrace();
			} 
			catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			AppSharedPrefs.setSavedVariablesInExportSMSActivity(this, "");
		}
		
		// Completes an authentication started from the Next button. The flag is cleared first so a
		// later resume does not repeat the check; only a successful link goes on to fetch the
		// account and upload.
		if (mCloudHelper != null && mCloudAuthenticating) {
			mCloudAuthenticating = false;			
			final boolean hasLinked = mCloudHelper.endAuthenticationOnResume();
			if (hasLinked) {
				onEndAuthentication();
			}
		}
	}
	
	/**
	 * The account lookup runs on a worker thread; its result comes back to mHandle, and on success
	 * the upload starts.
	 */
	protected void onEndAuthentication() {
		final GetCloudAccountThread thread = new GetCloudAccountThread();
		thread.start();
	}
	
	/**
	 * Needs mExportFilePath and mCloudHelper to be set; it builds one File per exported path and
	 * uploads all of them in one task.
	 */
	public void uploadFileToCloud() {
		final File[] files = new File[mExportFilePath.length];
		for (int n = 0; n < files.length; n++) {
			files[n] = new File(mExportFilePath[n]);
		}
		String folder = "/";
		// Dropbox and Google Drive use the folder stored for that service. Any other type uploads
		// to "/".
		int cloudType = mCloudHelper.cloudType();
		switch (cloudType) {
		case CloudStorageHelper.CLOUD_DROPBOX:
			folder = AppSharedPrefs.getDropboxDefaultFolder(ExportSMSActivity.this);
			break;
		case CloudStorageHelper.CLOUD_GOOGLEDRIVE:
			folder = AppSharedPrefs.getGoogleDriveDefaultFolder(ExportSMSActivity.this);
			break;
		}
		// The upload task reports progress, success or failure to mHandle; storing it in
		// mUploadTask lets progress messages reach it.
		mUploadTask = new UploadFileToCloud(ExportSMSActivity.this, mCloudHelper, folder, files, mHandle);
		mUploadTask.execute();
	}
	
	@Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume.
        getPreferenceScreen().getSharedPreferences()
        	.unregisterOnSharedPreferenceChangeListener(this);
        
		// save current variables
        String savedVarStrings = "";
        // If any array is missing, an empty string is stored, which makes onResume skip the
        // restore.
        if (mExportFilePath == null ||
        	mExportFileName == null ||
        	mExportFileLength == null) {
        }
        else
        {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				ObjectOutputStream oos = new ObjectOutputStream(baos);
				oos.writeObject(mExportFilePath);
				oos.writeObject(mExportFileName);
				oos.writeObject(mExportFileLength);
			    oos.close();
			    byte[] buffer = baos.toByteArray();
			    // The flag here must match the flag used for Base64.decode in onResume.
			    savedVarStrings = new String(Base64.encode(buffer, Base64.DEFAULT));
			}
			catch (IOException e) {
				e.printStackTrace();
			}
        }
		// Always written, so the previous saved state is replaced every time the activity pauses.
		AppSharedPrefs.setSavedVariablesInExportSMSActivity(this, savedVarStrings);
	}

    /**
     * Refreshes the summary of the changed key. For an EditTextPreference the summary is its text;
     * for a ListPreference it is the selected entry. Keys with no preference on this screen give
     * null from findPreference, fail both instanceof checks and are ignored.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
        String key) {

      	Preference pref = findPreference(key);
        if (pref instanceof EditTextPreference) {
            EditTextPreference etp = (EditTextPreference) pref;
            pref.setSummary(etp.getText());
        }
        else if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            listPref.setSummary(listPref.getEntry());

            // When the range changes, the custom number item is refreshed and enabled only for the
            // customized range, the same rule onResume applies.
            if (key.compareToIgnoreCase("pref_key_phonenumbers_range")==0) {
            	Preference apref = findPreference("pref_key_customized_phonenumbers");
				apref.setSummary(CommonUtil.getPrefix(AppSharedPrefs.getCustomizedPhoneNumbers(this), 
								80, 3));

				int phoneNumbersRange = AppSharedPrefs.getPhoneNumbersRange(this);
				if (phoneNumbersRange == AppSharedPrefs.RANGE_CUSTOMIZED_PHONENUMBERS)
					apref.setEnabled(true);
				else
					apref.setEnabled(false);
            }
        }
    }
    
 	/**
 	 * Opens a dialog for editing the custom phone number list. OK saves the trimmed text and
 	 * updates the summary; Cancel closes the dialog without saving.
 	 */
 	public void enterCustomizedPhoneNumbers() {
 		AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, 
 										android.R.style.Theme_DeviceDefault));
		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.dialog_customizedphonenumbers, null);
		
		TextView textView = (TextView) view.findViewById(R.id.note_customized_phonenumbers);
		String note = getString(R.string.note_for_enter_customized_phonenumbers);
		textView.setText(note);

		final EditText editPhoneNumbers = (EditText) view.findViewById(R.id.edittext_customized_phonenumbers);
		editPhoneNumbers.setText(AppSharedPrefs.getCustomizedPhoneNumbers(this));
		
		// Empty listeners that only make the builder create the two buttons. The positive button's
		// real behavior is attached in the OnShowListener, because the button exists only after
		// the dialog is shown.
		DialogInterface.OnClickListener okButtonListener = 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
		        }
		    };
	    DialogInterface.OnClickListener cancelButtonListener = 
	    	new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialogInterface, int i) {
	    		}
	    	};

		bDialog.setView(view);
		bDialog.setNegativeButton(getString(R.string.cancel), cancelButtonListener);
		bDialog.setPositiveButton(getString(R.string.ok), okButtonListener);
		bDialog.setTitle(getString(R.string.pref_title_customized_phonenumbers));
		
		final AlertDialog aDialog = bDialog.create();

		// need to show soft input keyboard
		aDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
					InputMethodManager imm =
							(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Asks for the soft keyboard as soon as the dialog appears so the user can
					// type straight away.
					imm.showSoftInput(editPhoneNumbers, InputMethodManager.SHOW_IMPLICIT);

					View.OnClickListener okButtonClickListener = new View.OnClickListener() {
						public void onClick(View view) {
							// This listener replaces the button's default click handling, so the
							// dialog closes only through the explicit dismiss below, after the
							// trimmed text has been saved and the summary set.
							String cumtomizedPhoneNumbers = editPhoneNumbers.getText().toString().trim();
							AppSharedPrefs.setCustomizedPhoneNumbers(ExportSMSActivity.this, 
									cumtomizedPhoneNumbers);

							Preference apref = findPreference("pref_key_customized_phonenumbers");
							apref.setSummary(CommonUtil.getPrefix(cumtomizedPhoneNumbers,
											80, 3));
							 
							aDialog.dismiss();
						}
				    };
					
					Button b = aDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					b.setOnClickListener(okButtonClickListener);
				}
		    });


		aDialog.show();
	}
 	
    /**
     * Date picker dialog. A flag of 0 edits the stored start date; any other value edits mToDate,
     * which only this activity instance holds.
     */
    public void enterDate(final int flag) {
 		AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, 
										android.R.style.Theme_DeviceDefault));
		LayoutInflater factory = LayoutInflater.from(this);
		LinearLayout layout1 = (LinearLayout) factory.inflate(R.layout.date_picker, null);
		
		bDialog.setTitle(getString(R.string.pref_title_export_fromdate));
		bDialog.setView(layout1);
        Calendar cal = Calendar.getInstance();
        if (flag==0) {
        	Date fromDate = AppSharedPrefs.getExportFromDate(this);
			cal.setTime(fromDate);
        }
        else {
        	cal.setTime(mToDate);
        }
        // The picker starts on the current value of whichever date is being edited. No change
        // listener is set, so the value is read only when OK is pressed.
        int mYear = cal.get(Calendar.YEAR);
        int mMonth = cal.get(Calendar.MONTH);
        int mDay = cal.get(Calendar.DAY_OF_MONTH);
        final DatePicker mDatePicker = (DatePicker) layout1.findViewById(R.id.datepicker01);
        mDatePicker.init(mYear, mMonth, mDay, null);
		
		bDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
		});
		bDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// get the selected date
		        int mYear = mDatePicker.getYear();
		        int mMonth = mDatePicker.getMonth();
		        int mDay = mDatePicker.getDayOfMonth();
		        Calendar cal = Calendar.getInstance();
		        // The result is midnight of the chosen day. Month is 0-based, the same as
		        // DatePicker.getMonth().
		        cal.set(mYear, mMonth, mDay, 0, 0, 0);
		        cal.set(Calendar.MILLISECOND, 0);
				DateFormat dateFormat = 
				   android.text.format.DateFormat.getDateFormat(ExportSMSActivity.this);
		        if (flag==0) {
			        Date fromDate = cal.getTime();
					// The start date is saved as midnight at the start of the chosen day, so
					// messages from that whole day fall inside the range.
					AppSharedPrefs.setExportFromDate(ExportSMSActivity.this, cal.getTime());
		            // and update summary
					String stringFromDate = dateFormat.format(fromDate);
					Preference pref = findPreference("pref_key_export_fromdate");
					pref.setSummary(stringFromDate);
		        }
		        else {
		        	mToDate = cal.getTime();
		        	// move the end date forward into the selected day
					Log.d("Debug", "date="+String.valueOf(mToDate));
		        	// Adding one day less 1 ms puts the end of the range at 23:59:59.999 on the chosen
		        	// day. On a daylight-saving change day the wall-clock result is off by the shift.
		        	mToDate = new Date(mToDate.getTime() + DateUtils.DAY_IN_MILLIS - 1);
					Log.d("Debug", "date="+String.valueOf(mToDate));
		        	String stringToDate = dateFormat.format(mToDate);
					Preference pref = findPreference("pref_key_export_todate");
					pref.setSummary(stringToDate);
		        }
				dialog.dismiss();
			}
		});

		bDialog.show();
	}
    
    /**
     * Parallel arrays indexed the same way: full path, file name taken from the path, and size in
     * bytes from File.length(). HANDLER_EXPORT_SUCCESS fills them, onPause saves them and onResume
     * restores them.
     */
    String mExportFilePath[];
    String mExportFileName[];
    long mExportFileLength[];
    
	/**
	 * Deletes every exported file at its stored path. The result of each delete is not checked,
	 * and an exception on one file does not stop the loop. mExportFilePath must be set.
	 */
	public void deleteExportFile() {
		  // now delete the file
		  for (String exportFilename:mExportFilePath) 
		  	try {
		  		File fileToDelete = new File(exportFilename);
		  		fileToDelete.delete();
		  	}
		  	catch (Exception e) {
		  		e.printStackTrace();
		  	}
	}
	
	/**
	 * Shows the destination dialog as a single-choice list. The SD card row appears only when
	 * external storage is writable, the cloud rows only when their service is allowed, and the
	 * email row always. Cancel deletes the exported files; Next acts on the checked row.
	 */
	public void saveExportFile() {
		AlertDialog.Builder bDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, 
								android.R.style.Theme_DeviceDefault));
        
        // now new a view for listview, add prepare all data for it
        final ListView listView = new ListView(this);
        final List<Map<String, Object>> myData = new ArrayList<Map<String, Object>>();
        final HashMap<String,Object> map = new HashMap<String, Object>();
		if (CommonUtil.isExternalStorageAvailable() &&
			!CommonUtil.isExternalStorageReadOnly())
		{

			map.put("title", getString(R.string.saveto_sdcard));
			map.put("detail", "");
			map.put("option", OPTION_SAVETO_SDCARD);
			map.put("checked", false);
			myData.add(map);
		}
		if (!CommonUtil.dontAllowDropbox) {
			final HashMap<String,Object> map1 = new HashMap<String, Object>();
			map1.put("title", getString(R.string.saveto_dropbox));
			map1.put("detail", "");
			map1.put("option", OPTION_SAVETO_DROPBOX);
			map1.put("checked", false);
			myData.add(map1);
		}
		if (!CommonUtil.dontAllowGoogleDrive) {
			final HashMap<String,Object> map1 = new HashMap<String, Object>();
			map1.put("title", getString(R.string.saveto_googledrive));
			map1.put("detail", "");
			map1.put("option", OPTION_SAVETO_GOOGLEDRIVE);
			map1.put("checked", false);
			myData.add(map1);
		}
		if (!CommonUtil.dontAllowSinaVDisk) {
			final HashMap<String,Object> map1 = new HashMap<String, Object>();
			map1.put("title", getString(R.string.saveto_sinavdisk));
			map1.put("detail", "");
			map1.put("option", OPTION_SAVETO_SINAVDISK);
			map1.put("checked", false);
			myData.add(map1);
		}
        {
			// The email row is always added, so myData.get(0) below always finds a row.
			HashMap<String,Object> map1 = new HashMap<String, Object>();
			map1.put("title", getString(R.string.saveto_email));
			map1.put("detail", "");
			map1.put("option", OPTION_SAVETO_EMAIL);
			map1.put("checked", false);
			myData.add(map1);
        }

    	@SuppressWarnings("unchecked")
		HashMap<String,Object> map1 = (HashMap<String, Object>) myData.get(0);
    	// the first option is selected by default
    	map1.put("checked", true);

        // SimpleAdapter binds the Boolean under "checked" to each row's checkbox, so changing the
        // map and calling notifyDataSetChanged redraws the selection.
        final SimpleAdapter adapter = new SimpleAdapter(this,
				myData,
				R.layout.propertyitem,
				new String[] { "title", "detail", "checked"}, 
				new int[] { R.id.propertytitle, R.id.propertydetail, R.id.propertycheckbox});
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	   		public void onItemClick(AdapterView<?> parent, View view, int position,
	   				long id) {
	   			// Works like radio buttons: every row is cleared, the tapped row is set, and the
	   			// adapter redraws. The position matches the myData index because this ListView has
	   			// no header.
	   			for (int n=0; n<myData.size(); n++) {
	   				@SuppressWarnings("unchecked")
					HashMap<String,Object> map = (HashMap<String, Object>) myData.get(n);
	   				map.put("checked", false);
	   			}
				@SuppressWarnings("unchecked")
				HashMap<String,Object> map = (HashMap<String, Object>) myData.get(position);
				map.put("checked", true);
				adapter.notifyDataSetChanged();
	   		}
	   	});
		
		// Prepare the dialog box
		bDialog.setView(listView);				
		// The sizes are divided by 1000 before formatting. For example, two files of 1500 and 2500
		// bytes total 4000, so 4 is passed to storage2String, and line1 reports the first name
		// plus 1 more file.
		if (mExportFileName.length == 1) 
			bDialog.setTitle(
				getString(R.string.select_saveto_option) + "\n" + 
				mExportFileName[0] + " " + CommonUtil.storage2String(mExportFileLength[0]/1000));
		else {
			String line1 = String.format(getString(R.string.firstfile_and_more),
							mExportFileName[0], 
							mExportFileName.length-1);
			long totalFileLength = 0;
			for (long length:mExportFileLength)
				totalFileLength += length;
			String line2 = String.format(
					getString(R.string.total_size),
					CommonUtil.storage2String(totalFileLength/1000));
			bDialog.setTitle(getString(R.string.select_saveto_option) + "\n" + line1 + "\n" + line2);
		}
		
		// Cancel means the export is discarded, so the exported files are deleted.
		bDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int i) {
				deleteExportFile();
				
				prepareInterstitial();
			}
		});

		bDialog.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// now, check the options, and save the file!
				int option = OPTION_SAVETO_SDCARD;
				for (int n=0; n<myData.size(); n++) {
					@SuppressWarnings("unchecked")
					HashMap<String,Object> map = (HashMap<String, Object>) myData.get(n);
   					if ((Boolean)map.get("checked") == true) {
   						option = (int)map.get("option");
   						break;
   					}
   				}
				
				String filePath = null;
				// Storage availability is checked again here because it can change while the
				// dialog is open.
				if (CommonUtil.isExternalStorageAvailable() &&
					!CommonUtil.isExternalStorageReadOnly() &&
					option == OPTION_SAVETO_SDCARD) {
					// save file to sdcard
					for (int n=0; n<mExportFilePath.length; n++) {
						// Each file goes to the configured default folder when that path is an
						// existing directory, otherwise under CommonUtil.getExternalStoragePath().
						// Any existing file at the destination is deleted before the copy.
						String defaultExportFolder = AppSharedPrefs.getDefaultExportFolder(ExportSMSActivity.this);
						File tempFile = new File(defaultExportFolder);
						if (tempFile.isDirectory())
							filePath = tempFile.getAbsolutePath() + "/" + mExportFileName[n];
						else
							filePath = CommonUtil.getExternalStoragePath() + mExportFileName[n];
						File desfile = new File(filePath);
						desfile.delete();
						CommonUtil.copyFile(mExportFilePath[n], filePath);
					}
					
					// now show message: the file has been saved to sdcard!
					DialogInterface.OnClickListener finishButtonListener = 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							deleteExportFile();
							prepareInterstitial();
						}
					};
			        DialogInterface.OnClickListener backButtonListener = 
			        	new DialogInterface.OnClickListener() {
			        		public void onClick(DialogInterface dialogInterface, int i) {
			        			saveExportFile();
			        		}
			        	};

			        AlertDialog alertDialog = new AlertDialog.Builder(
			        		new ContextThemeWrapper(ExportSMSActivity.this, 
									android.R.style.Theme_DeviceDefault)).create();
		        	// The folder shown is the parent of the last copied file's path.
		        	String folder = "";
		        	if (filePath != null)
		        		folder = new File(filePath).getParent();
			        String message = String.format(
			        	getString(R.string.the_files_have_been_saved), 
			        	folder);
		        	for (int n=0; n<mExportFileName.length; n++)
		        		message += "\n" + mExportFileName[n];
			        alertDialog.setMessage(message);
			        // Finish deletes the exported files; Back keeps them and reopens the
			        // destination dialog, so the same export can also be sent somewhere else.
			        alertDialog.setButton(getString(R.string.finish), finishButtonListener);
			        alertDialog.setButton2(getString(R.string.back), backButtonListener);
			        alertDialog.setTitle(getString(R.string.export_sms));
			        alertDialog.show();
				}
				else if (option == OPTION_SAVETO_DROPBOX || 
						 option == OPTION_SAVETO_GOOGLEDRIVE || 
						 option == OPTION_SAVETO_SINAVDISK) {
					// The helper for the chosen service goes into the static field so it survives
					// the trip to the authentication screen.
					switch (option) {
					case OPTION_SAVETO_DROPBOX:
						mCloudHelper = CloudStorageHelper.getCloudStorageHelper(CloudStorageHelper.CLOUD_DROPBOX, 
											ExportSMSActivity.this);
						break;
					case OPTION_SAVETO_GOOGLEDRIVE:					
						mCloudHelper = CloudStorageHelper.getCloudStorageHelper(CloudStorageHelper.CLOUD_GOOGLEDRIVE, 
								ExportSMSActivity.this);
						break;
					}
					// For helpers that signal the end of authentication through a callback, that
					// callback leads into the same onEndAuthentication path used by onResume and
					// onActivityResult.
					if (mCloudHelper.needEndAuthListener()) {
						mCloudHelper.setEndAuthListener(new CloudStorageEndAuthListener() {
							@Override
							public void endAuthentication() {
								onEndAuthentication();
							}
						});
					}
					// When the account is already linked the upload starts straight away.
					// Otherwise the flag is set before authentication starts, so onResume knows it
					// has a sign-in to complete.
					mCloudHelper.initSession();							
					final boolean hasLinked = mCloudHelper.isLinked();
					if (hasLinked) uploadFileToCloud();
					else {
						mCloudAuthenticating = true;
						mCloudHelper.startAuthentication();
					}
				}
				else if (option == OPTION_SAVETO_EMAIL) {
					// send to email!
					Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					// set mime type by extension
					MimeTypeMap mapMimeTtype = MimeTypeMap.getSingleton();

					String mimetype = mapMimeTtype.getMimeTypeFromExtension("xls");
					intent.setType(mimetype);

					String formatstring = getString(R.string.export_email_subject);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						// newer Android does not allow sharing file: URIs with other
						// applications, so the files are shared through FileProvider
						ArrayList <Uri> uris = new ArrayList <Uri>();
						for (String filePathToShare : mExportFilePath) {
							File fileIn = new File(filePathToShare);
							Uri fileUri = FileProvider.getUriForFile(
									getApplicationContext(),
									getApplicationContext().getPackageName() + ".provider",
									fileIn);
							uris.add(fileUri);
						}

						// The subject is the format string filled in with the device model.
						intent.putExtra(Intent.EXTRA_SUBJECT, String.format(formatstring, Build.MODEL));
						intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.export_email_text));
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
						// grant read access to the shared files
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						// The intent is started only if some app can handle it; otherwise nothing
						// happens.
						if (intent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
							// Request code 1 marks the return from sharing in onActivityResult.
							startActivityForResult(intent, 1);
						}
					}
					else {
						intent.putExtra(Intent.EXTRA_SUBJECT, String.format(formatstring, Build.MODEL));
						intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.export_email_text));
						ArrayList <Uri> uris = new ArrayList <Uri>();
						for (String filePathToShare : mExportFilePath) {
							// On older versions plain file: URIs are built from the raw paths, and
							// a missing handler app is ignored.
							Uri uri = Uri.parse("file://" + filePathToShare);
							uris.add(uri);
						}
						intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

						try {
							startActivityForResult(intent, 1);
						}
						catch (ActivityNotFoundException ex) {
						}
					}
				}
			}
		});
		
		// Not cancelable, and touches outside do nothing, so the dialog closes only through its
		// buttons, each of which either deletes the files or moves on to a destination.
		final Dialog aDialog = bDialog.create();
		aDialog.setCancelable(false);
		aDialog.setCanceledOnTouchOutside(false);
		aDialog.show();
	}

	/**
	 * Request code 1 is the return from sharing. onActivityResult runs before the system calls
	 * onResume, so the explicit onResume call restores the arrays saved in onPause before
	 * saveExportFile reads them, then the destination dialog is shown again. Any other request
	 * code is handed to the cloud helper to finish authentication.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			onResume();
			saveExportFile();
		}
		else if (mCloudHelper != null) {
			final boolean hasLinked = mCloudHelper.endAuthenticationOnActivityResult(
											requestCode, resultCode, data);
			if (hasLinked) {
				onEndAuthentication();
			}
		}
	}

	/**
	 * Created on the main thread, so messages sent from worker threads and tasks are handled there
	 * and the dialogs below are built on the UI thread.
	 */
	Handler mHandle = new Handler() {
		public void handleMessage(Message msg) {
		    switch (msg.what) {
		    case HANDLER_EXPORT_MESSAGE:
				// Passes the export task's progress text to its own dialog.
				mTask.setDialogMessage((String)msg.obj);
				break;
		    // Asks whether to stop the export. Yes turns off keep-screen-on and cancels the task;
		    // No lets it continue.
		    case HANDLER_EXPORT_CANCEL:
		    	{
		    		
		 	        DialogInterface.OnClickListener okButtonListener = 
		 	        	new DialogInterface.OnClickListener() {
		 	        		public void onClick(DialogInterface dialogInterface, int i) {
		 	    				if (getWindow() != null && 
		 	    					getWindow().getCurrentFocus() != null)
		 	    					getWindow().getCurrentFocus().setKeepScreenOn(false);
		 	    				mTask.cancelTask();
		 	        		}
		 	        	};
		 	        DialogInterface.OnClickListener cancelButtonListener = 
		 	        	new DialogInterface.OnClickListener() {
		 	        		public void onClick(DialogInterface dialogInterface, int i) {
		 	    				mTask.continueTask();
		 	        		}
		 	        	};
		 	        	
		 	        AlertDialog alertDialog = new AlertDialog.Builder(
		 	        		new ContextThemeWrapper(ExportSMSActivity.this, 
		 	        				android.R.style.Theme_DeviceDefault)).create();
		 	       alertDialog.setMessage(getString(R.string.do_you_want_to_stop_export));
		 	        alertDialog.setButton(getString(R.string.yes), okButtonListener);
		 	        alertDialog.setButton2(getString(R.string.no), cancelButtonListener);
		 	        // turn off cancel the dialog box when touch outside
		 	        alertDialog.setCancelable(false);
		 	        alertDialog.setCanceledOnTouchOutside(false);
		 	        alertDialog.setTitle(getString(R.string.tab_export));
		 	        alertDialog.show();
		    	}
				break;
		    case HANDLER_EXPORT_FAIL:
		    {
				if (getWindow() != null && 
					getWindow().getCurrentFocus() != null)
					getWindow().getCurrentFocus().setKeepScreenOn(false);
		        DialogInterface.OnClickListener okButtonListener = new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialogInterface, int i) {
		                }
		        };
		        
				AlertDialog alertDialog = new AlertDialog.Builder(
		        		new ContextThemeWrapper(ExportSMSActivity.this, 
								android.R.style.Theme_DeviceDefault)).create();
				// msg.obj holds the failure text, shown as it is.
				alertDialog.setMessage((CharSequence)msg.obj);
				alertDialog.setButton(getString(R.string.ok), okButtonListener);
				alertDialog.setTitle(getString(R.string.tab_export));
				alertDialog.show();
		    }
		    	break;
		    case HANDLER_EXPORT_SUCCESS:
    			if (getWindow() != null && 
    				getWindow().getCurrentFocus() != null)
    				getWindow().getCurrentFocus().setKeepScreenOn(false);
    			// msg.obj is the array of exported file paths. Names and sizes are read from the
    			// files now, and the destination dialog opens at once.
    			String[] exportFilePath = (String[])msg.obj;
    			mExportFilePath = new String[exportFilePath.length];
    			mExportFileName = new String[exportFilePath.length];
    	  		mExportFileLength = new long[exportFilePath.length];
    			for (int n=0; n<exportFilePath.length; n++) {
    				mExportFilePath[n] = exportFilePath[n];
    				File file = new File(mExportFilePath[n]);
    				mExportFileName[n] = file.getName();
    	  			mExportFileLength[n] = file.length();
    			}
    			saveExportFile();
		    	break;
    		case HANDLER_UPLOAD_CLOUD_MESSAGE:
    			// Passes upload progress text to the upload task's dialog.
    			mUploadTask.setDialogMessage((String)msg.obj);
    			break;
    		case HANDLER_UPLOAD_CLOUD_SUCCESS:
    			{
    		    	AlertDialog alertDialog;
    		        // Finish deletes the local exported files now that they are uploaded; Back
    		        // reopens the destination dialog.
    		        DialogInterface.OnClickListener finishButtonListener = new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialogInterface, int i) {
    	                	deleteExportFile();
    	                }
    	        	};
    		        
    				DialogInterface.OnClickListener backButtonListener = new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialogInterface, int i) {
    						saveExportFile();
    					}
    				};
    				
    				alertDialog = new AlertDialog.Builder(
				        new ContextThemeWrapper(ExportSMSActivity.this, 
								android.R.style.Theme_DeviceDefault)).create();
    				String message = String.format(
    						getString(R.string.upload_files_to_cloud_success), 
    	        			mCloudHelper.cloudName());
    	        	for (int n=0; n<mExportFileName.length; n++)
    	        		message += "\n" + mExportFileName[n];
    	        	alertDialog.setMessage(message);
			        alertDialog.setButton(getString(R.string.finish), finishButtonListener);
    				alertDialog.setButton2(getString(R.string.back), backButtonListener);
    				alertDialog.setTitle(getString(R.string.export_sms));
    				alertDialog.show();
    			}
    	  		break;
    		case HANDLER_UPLOAD_CLOUD_FAIL:
    		// Both upload failure and account lookup failure show the same dialog with Finish and
    		// Back.
    		case HANDLER_GET_CLOUD_ACCOUNT_FAIL:
    	    	{
    	    		AlertDialog alertDialog;
    	    		
    		        DialogInterface.OnClickListener finishButtonListener = new DialogInterface.OnClickListener() {
    	                public void onClick(DialogInterface dialogInterface, int i) {
    	                	deleteExportFile();
    	                }
    	        	};
    		        
    				DialogInterface.OnClickListener backButtonListener = new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialogInterface, int i) {
    						saveExportFile();
    					}
    				};
    				
    				alertDialog = new AlertDialog.Builder(
    				        new ContextThemeWrapper(ExportSMSActivity.this, 
                        				android.R.style.Theme_DeviceDefault)).create();

    				String formatstring = getString(R.string.upload_to_cloud_fail);
    				// The String[] is passed as the varargs array itself, so the format's first %s
    				// receives the first file name.
    				alertDialog.setMessage(String.format(formatstring, mExportFileName));
			        alertDialog.setButton(getString(R.string.finish), finishButtonListener);
    				alertDialog.setButton2(getString(R.string.back), backButtonListener);
    				alertDialog.setTitle(getString(R.string.export_sms));
    				alertDialog.show();
    			}
    	    	break;
    		case HANDLER_GET_CLOUD_ACCOUNT_SUCCESS:
    			// The account name has been stored, so the upload can start.
    			uploadFileToCloud();
    			break;
		    }
		}
	};
	
	/**
	 * Looks up the linked account name off the main thread. An error code of 0 counts as success:
	 * the name is saved for the matching service and a success message is posted, which starts the
	 * upload.
	 */
	class GetCloudAccountThread extends Thread {
		public void run() {
			String displayName = mCloudHelper.getAccountName(true);
			// The error code is read right after the call, so it describes this lookup.
			int ret = mCloudHelper.getLastErrorCode();
			if (ret == 0) {
				switch (mCloudHelper.cloudType()) {
				case CloudStorageHelper.CLOUD_DROPBOX:
					AppSharedPrefs.setDropboxAccountName(ExportSMSActivity.this, displayName);
					break;
				case CloudStorageHelper.CLOUD_GOOGLEDRIVE:
					AppSharedPrefs.setGoogleDriveAccountName(ExportSMSActivity.this, displayName);
					break;
				case CloudStorageHelper.CLOUD_SINAVDISK:
					AppSharedPrefs.setSinaVDiskAccountName(ExportSMSActivity.this, displayName);
					break;
				}
				Message msg = new Message();
	            msg.what = HANDLER_GET_CLOUD_ACCOUNT_SUCCESS;
	            mHandle.sendMessage(msg);
			}
			// ERROR_UNLINK_ACCOUNT is not reported as a failure
			else if (ret != CloudStorageHelper.ERROR_UNLINK_ACCOUNT) {
				Message msg = new Message();
	            msg.what = HANDLER_GET_CLOUD_ACCOUNT_FAIL;
				// The helper's last error goes with the failure message; sendMessage from this
				// thread queues it for mHandle on the main thread.
				msg.obj = mCloudHelper.getLastError();
	            mHandle.sendMessage(msg);
			}
		}
	}

}
