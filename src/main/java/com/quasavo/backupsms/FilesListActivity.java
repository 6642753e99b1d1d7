package com.quasavo.backupsms;

import android.app.ListActivity;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

/**
 * Lists the files of the folder passed in the "folderPath" extra, ordered by name ignoring case.
 */
public class FilesListActivity extends ListActivity {
	private FileArrayAdapter mFileAdapter;

	/********************************************************************************************
	 * ACTIVITY EVENT HANDLER
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		File folderFile = new File(getIntent().getStringExtra("folderPath"));
		setTitle(folderFile.getAbsolutePath());

		ArrayList<File> files = new ArrayList<File>();
		// listFiles returns null when the path is not a readable folder; the list then stays empty.
		File[] folderFiles = folderFile.listFiles();
		if (folderFiles != null)
			files.addAll(Arrays.asList(folderFiles));
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return f1.getName().compareToIgnoreCase(f2.getName());
			}
		});

		mFileAdapter = new FileArrayAdapter(this, R.layout.file_listitem, files);
		setListAdapter(mFileAdapter);
	}
}
