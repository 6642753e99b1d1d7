/*
 * Runs an SMS export off the UI thread and reports each stage through the handler. doInBackground
 * picks a cache folder and loads contact numbers into the shared SMSDBHelper to map names and, for
 * some ranges, to filter messages. It then pulls messages in batches of at most the row limit and
 * writes each batch through exportSMS into a numbered sms<N>.xls workbook, which may then be
 * wrapped in a password zip. After the last batch, every file is renamed to its final name and the
 * paths are posted as the result. The optional progress dialog, the stop flag and the handler are
 * shared by the loop, the helper's callbacks and the public cancel methods.
 */
package com.quasavo.backupsms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.quasavo.excelcontacts.XlsFuncJNI;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Exports SMS in the chosen date range to one or more .xls files, each holding at most the
 * configured row limit, and reports to the handler. Message codes: HANDLER_EXPORT_CANCEL means
 * the cancel button was pressed, HANDLER_EXPORT_FAIL is an error with text,
 * HANDLER_EXPORT_SUCCESS is finished with a String[] of paths, and HANDLER_EXPORT_MESSAGE is a
 * status text.
 */
public class ExportSMSTask extends AsyncTask {
    private static final String TAG = "ExportSMSTask";
    private XlsFuncJNI xlsFunc;
    private Context mContext;
    /**
     * Null when showDialog was false, and every use in this class checks for null first.
     */
    private final ProgressDialog mDialog;
    private int mPhoneNumbersRange;
    private int mOrderBy;
    private Date mFromDate;
    private Date mToDate;
    private Handler mHandler;
    /**
     * Written by cancelTask and read by the worker thread and by the cancellation callback given
     * to the helper; volatile makes the write visible across those threads.
     */
    private volatile Boolean mStopProcess;

    public ExportSMSTask(Context context, int phoneNumbersRange, int orderBy, Date fromDate, Date toDate, Boolean showDialog, Handler handler) {
        // Strings and resources come from the application context, while the dialog below is built
        // on the caller's context wrapped in a device theme.
        mContext = context.getApplicationContext();
        mHandler = handler;
        mPhoneNumbersRange = phoneNumbersRange;
        mOrderBy = orderBy;
        mFromDate = fromDate;
        mToDate = toDate;
        mStopProcess = false;
        if (showDialog) {
            mDialog = new ProgressDialog(new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault));
            // Back presses and outside touches cannot close the dialog, so only the Cancel button
            // can. The button stops nothing itself: it only posts HANDLER_EXPORT_CANCEL, and the
            // export goes on until cancelTask sets the stop flag.
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.setMessage(mContext.getString(R.string.reading_sms));
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            mDialog.setButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Message msg = new Message();
                    msg.what = ExportSMSActivity.HANDLER_EXPORT_CANCEL;
                    mHandler.sendMessage(msg);
                }
            });

            mDialog.show();
        } else {
            mDialog = null;
        }

        // Load the dynamic library.
        System.loadLibrary("javaXlsFunc");
        xlsFunc = new XlsFuncJNI();
    }

    /**
     * Sets the flag that the contact loop, the batch loop, the row loop in exportSMS and the
     * helper's cancellation callback all check. cancel(true) also marks the AsyncTask itself as
     * cancelled.
     */
    public void cancelTask() {
        if (mDialog != null)
            mDialog.dismiss();
        mStopProcess = true;
        cancel(true);
    }

    /**
     * Shows the dialog again after a button press closed it, so an export that was not stopped
     * keeps visible progress.
     */
    public void continueTask() {
        if (mDialog != null)
            mDialog.show();
    }

    public void setDialogMessage(String message) {
        if (mDialog != null)
            mDialog.setMessage(message);
    }

    /**
     * Polled by the cancellation callback handed to SMSDBHelper in doInBackground.
     */
    public Boolean getStopFlag() {
        return mStopProcess;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The external cache folder is used only when storage is mounted and writable; otherwise
        // the internal cache folder is used. A null result is reported as no_free_space.
        File path = null;
        if (CommonUtil.isExternalStorageAvailable()
                && !CommonUtil.isExternalStorageReadOnly()) {
            path = mContext.getExternalCacheDir();
        } else {
            path = mContext.getCacheDir();
        }

        if (path == null) {
            Message msg = new Message();
            msg.what = ExportSMSActivity.HANDLER_EXPORT_FAIL;
            msg.obj = mContext.getString(R.string.no_free_space);
            mHandler.sendMessage(msg);
            if (mDialog != null)
                mDialog.dismiss();
            return null;
        }

        Log.d(TAG, "ExportSMSTask doInBackground");

        final SMSDBHelper smsDBHelper = SMSDBHelper.Shared(mContext);

        // The helper is a shared instance, so the name map, the number list and the filter flag
        // from any earlier export are reset before they are filled again.
        smsDBHelper.clearPhoneNumberNameMap();

        smsDBHelper.clearPhoneNumberList();
        smsDBHelper.setMustInPhoneNumberList(false);
        // The contacts range limits the export to contact numbers. The customized range limits it
        // to the saved custom numbers. Any other range keeps all numbers and only maps names.
        if (mPhoneNumbersRange == AppSharedPrefs.RANGE_CONTACTS_PHONENUMBERS) {
            // With true, each contact number is both mapped to its name and added to the list that
            // filters the export.
            readContactsPhonenumbers(true);
            smsDBHelper.setMustInPhoneNumberList(true);
        } else if (mPhoneNumbersRange == AppSharedPrefs.RANGE_CUSTOMIZED_PHONENUMBERS) {
            readContactsPhonenumbers(false);

            smsDBHelper.setMustInPhoneNumberList(true);
            String phonenumbersStr = AppSharedPrefs.getCustomizedPhoneNumbers(mContext);

            // Numbers are split on commas, and if that yields a single piece, on spaces instead.
            // For example, "111, 222" gives "111" and "222" after trimming, while "111 222" gives
            // one piece on commas and then "111" and "222". A mix such as "111,222 333" keeps "222
            // 333" as one number. Empty pieces from doubled separators are skipped.
            String[] phonenumbers = phonenumbersStr.split("[,]");
            if (phonenumbers.length == 1)
                phonenumbers = phonenumbersStr.split("[ ]");
            for (int n = 0; n < phonenumbers.length; n++) {
                final String phonenumber = phonenumbers[n].trim();
                if (phonenumber.length() > 0)
                    smsDBHelper.addPhoneNumber(phonenumber);
            }
        } else {
            readContactsPhonenumbers(false);
        }

        // Counted once for the whole date range and used as the dialog maximum; it is cast to int
        // when set.
        final long totalRows = smsDBHelper.getSMSesCount(mFromDate.getTime(), mToDate.getTime());
        // Lets the helper poll the stop flag while it reads.
        smsDBHelper.setIsCancelledCallable(new Callable<Boolean>() {
            public Boolean call() {
                return getStopFlag();
            }
        });
        // readContactsPhonenumbers and exportSMS set their own maxima on the same dialog, so when
        // the helper reports progress 0 the maximum is set back to the overall total before
        // counting resumes.
        smsDBHelper.setProgressCallable(new Callable<Boolean>() {
            public Boolean call() {
                long rowNo = smsDBHelper.progress;
                if (rowNo == 0) {
                    if (mDialog != null) {
                        mDialog.setMax((int) totalRows);
                        mDialog.setProgress(0);
                    }
                } else {
                    if (mDialog != null)
                        mDialog.setProgress((int) rowNo);
                }
                return true;
            }
        });

        // Counts the batches that were written; it numbers the work files sms1.xls, sms2.xls and
        // so on, and it stays 0 when no messages were found.
        int fileNum = 0;
        // Caps the messages in each batch, and so the data rows in each workbook.
        int rowsLimit = AppSharedPrefs.getExcelMaxRows(mContext);
        ArrayList<File> sourceFiles = new ArrayList<File>();
        // The loop depends on a single getAllSMSesBegin, after which each getAllSMSes call returns
        // the next batch until getAllSMSesIsEnd is true.
        smsDBHelper.getAllSMSesBegin();
        while (!smsDBHelper.getAllSMSesIsEnd()) {
            Message msg = new Message();
            msg.what = ExportSMSActivity.HANDLER_EXPORT_MESSAGE;
            msg.obj = mContext.getString(R.string.reading_sms);
            mHandler.sendMessage(msg);

            if (mDialog != null) {
                mDialog.setMax((int) totalRows);
                mDialog.setProgress((int) smsDBHelper.progress);
            }

            List<SMSObject> smses = smsDBHelper.getAllSMSes(mFromDate.getTime(), mToDate.getTime(), mOrderBy, rowsLimit);

            // A stop during reading ends the task after dismissing the dialog, without posting any
            // further message to the handler.
            if (mStopProcess) {
                if (mDialog != null)
                    mDialog.dismiss();
                return null;
            }

            // An empty batch ends the loop. If it is the first batch, fileNum stays 0 and the
            // not_found_messages failure is sent below.
            if (smses == null || smses.size() == 0) {
                break;
            }

            msg = new Message();
            msg.what = ExportSMSActivity.HANDLER_EXPORT_MESSAGE;
            msg.obj = mContext.getString(R.string.exporting_sms);
            mHandler.sendMessage(msg);

            fileNum++;

            String fileName = "sms" + fileNum + ".xls";
            File file = new File(path, fileName);
            // Removes any file left with this name so the workbook is written from scratch.
            file.delete();

            AccessSemaphore accessSema = new AccessSemaphore();
            Log.d(TAG, "begin Access begin");
            // endAccess is reached before the stop and failure checks below can return.
            accessSema.beginAccess();
            Log.d(TAG, "begin Access end");

            int ret = exportSMS(file, smses);

            Log.d(TAG, "end Access begin");
            accessSema.endAccess();
            Log.d(TAG, "end Access end");

            if (mStopProcess) {
                if (mDialog != null)
                    mDialog.dismiss();
                return null;
            }

            // The workbook could not be started, for example on a full disk, so no file exists.
            if (ret != 0) {
                msg = new Message();
                msg.what = ExportSMSActivity.HANDLER_EXPORT_FAIL;
                msg.obj = mContext.getString(R.string.no_free_space);
                mHandler.sendMessage(msg);
                if (mDialog != null)
                    mDialog.dismiss();
                return null;
            }

            // Read again for each batch, so every file in one export is handled the same way only
            // while the setting stays unchanged.
            Boolean passwordProtected = AppSharedPrefs.getPasswordProtected(mContext);

            String zipFileName = "sms" + fileNum + ".zip";
            File zipFile = new File(path, zipFileName);
            String zipFilePath = zipFile.getPath();
            // A blank or null password leaves the zip without a password.
            if (passwordProtected) {
                ZipCompressEncrypt zipCompress = new ZipCompressEncrypt();
                zipCompress.createZipFile(zipFilePath);
                String password = AppSharedPrefs.getProtectedPasswordValue(mContext);
                if (password != null && password.trim().length() > 0)
                    zipCompress.setPassword(password);
                // Inside the zip, the entry keeps the plain sms<N>.xls name. The plain file is
                // then removed, so only the protected zip is left.
                zipCompress.addFileToZip(file.getAbsolutePath(), fileName, null);
                zipCompress.closeZipFile();
                file.delete();
            }

            // sourceFiles gets one entry per batch, in order, so index fileNum - 1 matches
            // sms<fileNum>; the rename loop relies on this.
            if (passwordProtected) {
                sourceFiles.add(zipFile);
            } else {
                sourceFiles.add(file);
            }
        }

        if (fileNum == 0) {
            Message msg = new Message();
            msg.what = ExportSMSActivity.HANDLER_EXPORT_FAIL;
            msg.obj = mContext.getString(R.string.not_found_messages);
            mHandler.sendMessage(msg);
            if (mDialog != null)
                mDialog.dismiss();
            return null;
        }

        // Builds each final name from the prefix, falling back to "sms" when it is blank. For
        // example, with no prefix, archive mode off and three files, the second becomes
        // "sms-<stamp>--2-of-3" plus the extension taken from the work file.
        String[] destFiles = new String[fileNum];
        for (int fileNo = 0; fileNo < fileNum; fileNo++) {
            String finalFileName = AppSharedPrefs.getFileNamePrefix(mContext);
            if (finalFileName == null || finalFileName.trim().length() == 0)
                finalFileName = "sms";
            else
                finalFileName = finalFileName.trim();

            Boolean useArchiveMode = AppSharedPrefs.getUseArchiveMode(mContext);
            if (!useArchiveMode) {
                // The stamp is taken in each pass, so files of one export can carry different
                // seconds.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
                Date currentDate = new Date();
                finalFileName = finalFileName + "-" + dateFormat.format(currentDate);
            }

            // A single file gets no part suffix: "sms-<stamp>.xls" rather than
            // "sms-<stamp>--1-of-1.xls".
            if (fileNum != 1)
                finalFileName += String.format("--%d-of-%d", fileNo + 1, fileNum);
            File sourceFile = sourceFiles.get(fileNo);
            String sourceFileName = sourceFile.getName();
            // The last four characters of the work file name give ".xls", or ".zip" when the file
            // was wrapped.
            finalFileName += sourceFileName.substring(sourceFileName.length() - 4);

            // In archive mode, or without writable external storage, the name is used unchanged.
            // Otherwise ununsedFileNameInPath picks a name against the default export folder, or
            // against the storage root if that folder is not a directory. The chosen name is then
            // used inside the cache folder path.
            String unusedFileName = finalFileName;
            if (!useArchiveMode && CommonUtil.isExternalStorageAvailable()
                    && !CommonUtil.isExternalStorageReadOnly()) {
                String defaultFolder = AppSharedPrefs.getDefaultExportFolder(mContext);
                File folderFile = new File(defaultFolder);
                if (folderFile.isDirectory())
                    unusedFileName = CommonUtil.ununsedFileNameInPath(finalFileName, folderFile);
                else
                    unusedFileName = CommonUtil.ununsedFileNameInPath(finalFileName,
                            Environment.getExternalStorageDirectory());
            }
            String finalFilePath = path + "/" + unusedFileName;

            final File destfile = new File(finalFilePath);
            // Any file already at the destination is removed before the work file is renamed onto
            // it.
            destfile.delete();
            sourceFile.renameTo(destfile);
            destFiles[fileNo] = destfile.getAbsolutePath();
        }

        // On success the handler gets the absolute destination paths, one for each batch, in batch
        // order.
        Message msg = new Message();
        msg.what = ExportSMSActivity.HANDLER_EXPORT_SUCCESS;
        msg.obj = destFiles;
        mHandler.sendMessage(msg);
        if (mDialog != null)
            mDialog.dismiss();

        return null;
    }

    /**
     * Walks every phone row in the contacts provider, mapping each number to its display name and,
     * when addToPhoneNumberList is true, also adding it to the filter list. The walk ends early on
     * the stop flag, the cursor is always closed, and the method returns 0 in every case.
     */
    public int readContactsPhonenumbers(Boolean addToPhoneNumberList) {
        Message msg = new Message();
        msg.what = ExportSMSActivity.HANDLER_EXPORT_MESSAGE;
        msg.obj = mContext.getString(R.string.reading_contacts);
        mHandler.sendMessage(msg);

        SMSDBHelper smsDBHelper = SMSDBHelper.Shared(mContext);
        Cursor numcursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, null);
        // A null cursor or an empty result skips the loop and leaves the map and list unchanged.
        if (numcursor != null && numcursor.moveToFirst()) {
            if (mDialog != null) {
                mDialog.setMax(numcursor.getCount());
                mDialog.setProgress(0);
            }
            int row = 0;
            do {
                if (mStopProcess)
                    break;

                String phoneNumber = numcursor.getString(numcursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String name = numcursor.getString(numcursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                smsDBHelper.addPhoneNumberName(phoneNumber, name);
                if (addToPhoneNumberList) {
                    smsDBHelper.addPhoneNumber(phoneNumber);
                }

                row++;
                if (mDialog != null)
                    mDialog.setProgress(row);
            } while (numcursor.moveToNext());
        }
        if (numcursor != null) {
            numcursor.close();
        }

        return 0;
    }

    /**
     * Writes a title row and then one row for each message, six cells each, in column order. It
     * returns genExcelFileBegin's code: 0 means the workbook was written, and any other value
     * means nothing else was written. For example, 10 messages give rowNum 11, and the dialog
     * maximum is 10.
     */
    public int exportSMS(File exportFile, List<SMSObject> smses) {
        String excelFilePath = exportFile.getAbsolutePath();

        // Set column number.
        int rowNum = smses.size() + 1;
        final int colNum = 6;

        if (mDialog != null) {
            mDialog.setMax(rowNum - 1);
            mDialog.setProgress(0);
        }

        // Generate Excel file begin.
        int ret = xlsFunc.genExcelFileBegin(excelFilePath, rowNum, colNum);
        if (ret == 0) {
            // Generate first row title cells.
            int colNo = 0;
            xlsFunc.genExcelFileARowCell(colNum, colNo++, "unicode", "Slot");
            xlsFunc.genExcelFileARowCell(colNum, colNo++, "unicode", "Address");
            xlsFunc.genExcelFileARowCell(colNum, colNo++, "unicode", "Name");
            xlsFunc.genExcelFileARowCell(colNum, colNo++, "unicode", "Date");
            xlsFunc.genExcelFileARowCell(colNum, colNo++, "unicode", "Type");
            xlsFunc.genExcelFileARowCell(colNum, colNo++, "unicode", "Body");

            // Generate second to last row contact cells.
            for (int rowNo = 0; rowNo < smses.size(); rowNo++) {
                if (mDialog != null) {
                    mDialog.setProgress(rowNo + 1);
                }

                // The progress is set before the stop check, and breaking here still reaches
                // genExcelFileEnd, so a stopped workbook is still closed.
                if (mStopProcess)
                    break;

                colNo = 0;
                SMSObject smsObj = smses.get(rowNo);

                String value = "";

                // Write SIM slot to cell.
                if (smsObj.mSimSlot != 0)
                    value = String.format(Locale.US, "%d", smsObj.mSimSlot);
                xlsFunc.genExcelFileARowCell(colNum, colNo++, "unicode", value);

                // Write phone to cell.
                value = smsObj.mAddress;
                if (value == null)
                    value = "";
                xlsFunc.genExcelFileARowCell(colNum, colNo++, "unicode", value);

                // Write name to cell.
                value = smsObj.mName;
                if (value == null)
                    value = "";
                xlsFunc.genExcelFileARowCell(colNum, colNo++, "unicode", value);

                // Write date to cell.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd EEE HH:mm:ss");
                Date date = new Date(smsObj.mSmsTime);
                value = sdf.format(date);
                xlsFunc.genExcelFileARowCell(colNum, colNo++, "unicode", value);

                // Write type to cell.
                value = "";
                // Folder types other than sent and inbox give an empty Type cell.
                if (smsObj.mFolderType == SMSObject.SMS_FOLDER_SENT)
                    value = "Sent";
                else if (smsObj.mFolderType == SMSObject.SMS_FOLDER_INBOX)
                    value = "Inbox";
                xlsFunc.genExcelFileARowCell(colNum, colNo++, "unicode", value);


                // Write body to cell.
                value = smsObj.mBody;
                if (value == null)
                    value = "";
                xlsFunc.genExcelFileARowCell(colNum, colNo++, "unicode", value);
            }

            // Generate Excel file end.
            xlsFunc.genExcelFileEnd();
        }
        return ret;
    }
}
