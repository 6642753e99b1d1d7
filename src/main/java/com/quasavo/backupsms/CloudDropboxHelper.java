package com.quasavo.backupsms;

import android.content.Context;
import android.content.Intent;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadUploader;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Dropbox backend built on the Dropbox v2 API: a folder or file is named by its path, so the
 * folder id that createFolder returns and the fileId of a listed entry are both paths.
 * Errors are reported through mLastError and mLastErrorCode rather than thrown.
 */
public class CloudDropboxHelper extends CloudStorageHelper {
	static final String CloudName = "Dropbox";
	/**
	 * The app key registered with Dropbox; the sign-in activity in the manifest answers the
	 * scheme "db-" + this key. A placeholder: put the real key in both places.
	 */
	static final String DROPBOX_APP_KEY = "placeholderappkey";
	/**
	 * System property naming another Dropbox server as host:port. When set, the api and content
	 * requests all go there over plain http.
	 */
	static final String HOST_PROPERTY = "backupsms.dropbox.host";

	private String dropboxAccessToken;
	private DbxClientV2 dropboxClient;
	/**
	 * The upload in progress, so uploadAbort can stop it.
	 */
	private UploadUploader dropboxUploader;

	public CloudDropboxHelper(Context context) {
		super(context);

		mCloudType = CLOUD_DROPBOX;
	}

	public String cloudName() {
		return CloudName;
	}

	public Boolean supported() {
		return true;
	}

	/**
	 * null becomes "/", "a/b" becomes "a/b/", and "a/b/" is returned unchanged.
	 */
	public String realFolderPath(String path) {
		String realPath = path;
		if (realPath == null) {
			realPath = "/";
		} else if (!realPath.endsWith("/")) {
			realPath = realPath + "/";
		}

		return realPath;
	}

	public int initSession() {
		return 0;
	}

	/**
	 * Rebuilds the client from the saved token without contacting Dropbox. An empty saved token
	 * gives ERROR_UNLINK_ACCOUNT; success returns 0.
	 */
	public int link() {
		int result = 0;
		dropboxAccessToken = AppSharedPrefs.getDropboxAccessToken(mContext);
		if (dropboxAccessToken.length() == 0) {
			mLastError = String.format(
					mContext.getString(R.string.fail_cloud_unlink),
					"Dropbox");
			mLastErrorCode = ERROR_UNLINK_ACCOUNT;
			result = mLastErrorCode;
		} else {
			dropboxClient = getDropboxClient(dropboxAccessToken);
		}

		return result;
	}

	/**
	 * Forgets the saved token; the caller clears the account name.
	 */
	public int unlink() {
		AppSharedPrefs.setDropboxAccessToken(mContext, "");
		dropboxAccessToken = "";
		dropboxClient = null;
		return 0;
	}

	/**
	 * Same rebuild as link(). No network call is made, so true does not prove the token is still
	 * valid.
	 */
	public Boolean isLinked() {
		dropboxAccessToken = AppSharedPrefs.getDropboxAccessToken(mContext);
		if (dropboxAccessToken.length() == 0) {
			return false;
		} else {
			dropboxClient = getDropboxClient(dropboxAccessToken);

			return true;
		}
	}

	/**
	 * Opens the Dropbox sign-in; the token is picked up by endAuthenticationOnResume when the
	 * caller comes back to the front.
	 */
	public int startAuthentication() {
		Auth.startOAuth2Authentication(mContext, DROPBOX_APP_KEY);

		return 0;
	}

	/**
	 * True when the sign-in handed back a token, which is then saved. False when it was
	 * cancelled.
	 */
	public Boolean endAuthenticationOnResume() {
		String accessToken = Auth.getOAuth2Token();
		if (accessToken != null) {
			dropboxAccessToken = accessToken;
			AppSharedPrefs.setDropboxAccessToken(mContext, dropboxAccessToken);
			dropboxClient = getDropboxClient(dropboxAccessToken);
			return true;
		}
		return false;
	}

	public Boolean endAuthenticationOnActivityResult(int requestCode,
			int resultCode, Intent data) {
		return false;
	}

	/**
	 * Returns the display name of the linked account, or null on failure. A token Dropbox no
	 * longer accepts gives ERROR_UNLINK_ACCOUNT; signing in again goes through Settings.
	 */
	public String getAccountName(Boolean autoStartAuthentication) {
		mLastErrorCode = 0;
		try {
			FullAccount account = dropboxClient.users().getCurrentAccount();

			return account.getName().getDisplayName();

		} catch (Exception e) {
			setError(e);
		}

		return null;
	}

	/**
	 * Creates the folder and any missing parents; an existing folder is fine. Returns its path,
	 * or null for the root and on failure.
	 */
	public String createFolder(String filePath) {
		String folderId = null;
		try {
			String path = dropboxPath(filePath);
			if (path.length() > 0) {
				try {
					dropboxClient.files().createFolderV2(path);
				} catch (CreateFolderErrorException e) {
					if (!e.errorValue.isPath() || !e.errorValue.getPathValue().isConflict())
						throw e;
				}
				folderId = path;
			}
			mLastErrorCode = 0;
		} catch (Exception e) {
			setError(e);
		}

		return folderId;
	}

	/**
	 * A missing folder is replaced by its deepest existing ancestor, which is the root if nothing
	 * matches. Always returns a list, empty on failure; check getLastErrorCode.
	 */
	public ArrayList<CloudStorageFile> getFilesInFolder(String filePath) {
		ArrayList<CloudStorageFile> fetchedFiles = new ArrayList<CloudStorageFile>();

		try {
			String path = dropboxPath(filePath);
			ListFolderResult result = null;
			do {
				try {
					result = dropboxClient.files().listFolder(path);
				} catch (ListFolderErrorException e) {
					if (path.length() == 0 || !e.errorValue.isPath()
							|| !e.errorValue.getPathValue().isNotFound())
						throw e;
					path = path.substring(0, path.lastIndexOf('/'));
				}
			} while (result == null);

			// Keeps fetching pages while Dropbox says there are more.
			while (true) {
				for (Metadata entry : result.getEntries()) {
					CloudStorageFile fetchedFile = new CloudStorageFile();
					fetchedFile.fileName = entry.getName();
					fetchedFile.fileId = entry.getPathDisplay();
					if (entry instanceof FileMetadata) {
						FileMetadata file = (FileMetadata) entry;
						fetchedFile.modified = file.getServerModified();
						fetchedFile.fileBytes = file.getSize();
						fetchedFile.isDir = false;
					} else {
						fetchedFile.fileBytes = 0;
						fetchedFile.isDir = entry instanceof FolderMetadata;
					}
					fetchedFiles.add(fetchedFile);
				}
				if (!result.getHasMore())
					break;
				result = dropboxClient.files().listFolderContinue(result.getCursor());
			}

			mLastErrorCode = 0;
		} catch (Exception e) {
			setError(e);
		}

		return fetchedFiles;
	}

	/**
	 * fileId is the path from the listing.
	 */
	public int deleteFile(String fileId) {
		try {
			dropboxClient.files().deleteV2(fileId);
			mLastErrorCode = 0;
		} catch (Exception e) {
			setError(e);
		}
		return mLastErrorCode;
	}

	/**
	 * destFilePath is the file name inside the folder destFolderId from createFolder (null for
	 * the root). A file of the same name is overwritten.
	 */
	public int uploadFile(File sourceFile, String destFilePath,
			String destFolderId) {
		FileInputStream inputStream = null;
		try {
			final long fileLength = sourceFile.length();
			inputStream = new FileInputStream(sourceFile);

			IOUtil.ProgressListener uploadProgressListener = null;
			if (mUploadProgressListener != null) {
				uploadProgressListener = new IOUtil.ProgressListener() {
					public void onProgress(long bytesWritten) {
						if (fileLength > 0)
							mUploadProgressListener.onProgress(100f * bytesWritten / fileLength);
					}
				};
			}

			dropboxUploader = dropboxClient.files()
					.uploadBuilder(realFolderPath(destFolderId) + destFilePath)
					.withMode(WriteMode.OVERWRITE).start();
			FileMetadata file;
			if (uploadProgressListener != null) {
				file = dropboxUploader.uploadAndFinish(inputStream, uploadProgressListener);
			} else {
				file = dropboxUploader.uploadAndFinish(inputStream);
			}
			if (file == null) {
				mLastError = "Failed with Dropbox error.";
				mLastErrorCode = ERROR_GENERIC;
			} else {
				mLastErrorCode = 0;
			}
		} catch (Exception e) {
			setError(e);
		} finally {
			dropboxUploader = null;
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
		}

		return mLastErrorCode;
	}

	/**
	 * Any existing file at destFilePath is deleted first. The file is fetched by the path in
	 * fileId; a file no longer there gives ERROR_FILE_NOT_FOUND.
	 */
	public int downloadFile(CloudStorageFile sourceFile, String destFilePath) {
		File localFile = new File(destFilePath);
		if (localFile.exists()) {
			localFile.delete();
		}

		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(destFilePath);
		} catch (FileNotFoundException e) {
			mLastError = String.format(
					mContext.getString(R.string.fail_file_not_found),
					destFilePath);
			mLastErrorCode = ERROR_FILE_NOT_FOUND;

			return mLastErrorCode;
		}

		try {
			final long fileLength = sourceFile.fileBytes;
			IOUtil.ProgressListener downloadProgressListener = null;
			if (mDownloadProgressListener != null) {
				downloadProgressListener = new IOUtil.ProgressListener() {
					public void onProgress(long bytesRead) {
						if (fileLength > 0)
							mDownloadProgressListener.onProgress(100f * bytesRead / fileLength);
					}
				};
			}

			if (downloadProgressListener != null) {
				dropboxClient.files().download(sourceFile.fileId)
						.download(outputStream, downloadProgressListener);
			} else {
				dropboxClient.files().download(sourceFile.fileId)
						.download(outputStream);
			}
			mLastErrorCode = 0;
		} catch (DownloadErrorException e) {
			if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) {
				mLastError = String.format(
						mContext.getString(R.string.fail_file_not_found),
						sourceFile.fileId);
				mLastErrorCode = ERROR_FILE_NOT_FOUND;
			} else {
				mLastError = e.getLocalizedMessage();
				if (mLastError == null)
					mLastError = "Failed with Dropbox error.";
				mLastErrorCode = ERROR_GENERIC;
			}
		} catch (Exception e) {
			setError(e);
		} finally {
			try {
				outputStream.close();
			} catch (IOException e) {
			}
		}

		return mLastErrorCode;
	}

	/**
	 * Stops the upload in progress, which then fails with ERROR_GENERIC.
	 */
	public int uploadAbort() {
		UploadUploader uploader = dropboxUploader;
		if (uploader != null) {
			uploader.abort();
		}
		return 0;
	}

	/**
	 * Dropbox paths: "" for the root, otherwise "/a/b" with no trailing slash.
	 */
	private String dropboxPath(String filePath) {
		String path = filePath == null ? "" : filePath.trim();
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		if (path.length() > 0 && !path.startsWith("/"))
			path = "/" + path;
		return path;
	}

	/**
	 * With HOST_PROPERTY set, the client talks to that server over plain http.
	 */
	private DbxClientV2 getDropboxClient(String accessToken) {
		DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder(mContext.getPackageName());
		String host = System.getProperty(HOST_PROPERTY);
		if (host != null && host.length() > 0) {
			config.withHttpRequestor(new HostHttpRequestor(host));
		}
		return new DbxClientV2(config.build(), accessToken);
	}

	/**
	 * Sends every request of the SDK, whatever Dropbox host it names, to host over plain http
	 * through the standard requestor, for HOST_PROPERTY.
	 */
	static class HostHttpRequestor extends HttpRequestor {
		private final HttpRequestor requestor = StandardHttpRequestor.INSTANCE;
		private final String host;

		HostHttpRequestor(String host) {
			this.host = host;
		}

		String redirect(String url) {
			return url.replaceFirst("^https://[^/]+", "http://" + host);
		}

		public Response doGet(String url, Iterable<Header> headers) throws IOException {
			return requestor.doGet(redirect(url), headers);
		}

		public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
			return requestor.startPost(redirect(url), headers);
		}

		public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
			return requestor.startPut(redirect(url), headers);
		}
	}

	/**
	 * A token Dropbox refuses means the account is unlinked; anything else is a generic error
	 * with the exception's message.
	 */
	private void setError(Exception e) {
		if (e instanceof InvalidAccessTokenException) {
			mLastError = String.format(
					mContext.getString(R.string.fail_cloud_unlink),
					"Dropbox");
			mLastErrorCode = ERROR_UNLINK_ACCOUNT;
			return;
		}
		e.printStackTrace();
		mLastError = e.getLocalizedMessage();
		if (mLastError == null)
			mLastError = "Failed with Dropbox error.";
		mLastErrorCode = ERROR_GENERIC;
	}
}
