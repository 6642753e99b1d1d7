/*
 * Plain record for one remote item, filled by the cloud helpers' listings, with a comparator for
 * sorting those listings.
 */
package com.quasavo.backupsms;

import java.util.Comparator;
import java.util.Date;

public class CloudStorageFile {
	public Date modified;
	public long fileBytes;
	public String fileName;
	public String fileId;
	public String fileUrl;
	public String parentId;
	Boolean isDir;
	
	/**
	 * Puts directories before files. Directories sort by name in reverse case-insensitive order;
	 * files sort by modified time, newest first when desc is true and oldest first otherwise.
	 */
	public static class CompareModified implements Comparator<CloudStorageFile> {
		private int mod = -1;
		public CompareModified(boolean desc) {
			if (desc) {
				mod = 1;
			}
		}
		public int compare(CloudStorageFile file1, CloudStorageFile file2) {
			int ret = 0;
			try {
				if (file2.isDir != file1.isDir) {
					if (file2.isDir && !file1.isDir) {
						ret = 1;
					} else if (!file2.isDir && file1.isDir) {
						ret = -1;
					}
				} else if (file2.isDir && file1.isDir) {
					ret = file2.fileName.compareToIgnoreCase(file1.fileName);
				} else {
					Date dt1 = file1.modified;
					Date dt2 = file2.modified;
					if (dt2.getTime() > dt1.getTime()) {
						ret = 1 * mod;
					} else if (dt2.getTime() < dt1.getTime()) {
						ret = -1 * mod;
					}
				}
			} catch (Exception e) {
				ret = 0;
			}
			
			return ret;
		}
	}
}
