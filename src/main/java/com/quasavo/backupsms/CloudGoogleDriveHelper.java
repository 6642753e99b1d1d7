/*
 * Implements the cloud-storage operations against the Google Drive v2 REST API (titles, parents,
 * children lists) using an OAuth2 account credential. The account is picked through
 * startAuthentication and endAuthenticationOnActivityResult, or read from AppSharedPrefs by link
 * or isLinked. Each of these builds the static Drive client that the Drive operations use, so one
 * of them must run first. Path-based methods walk the folder chain from the Drive root with
 * getFolderId, then list, create or upload under the resulting folder id. Each operation reports
 * through the inherited mLastError and mLastErrorCode: 0 on success, ERROR_UNLINK_ACCOUNT (in most
 * operations) when Google asks for renewed consent, and ERROR_GENERIC for other failures.
 */
package com.quasavo.backupsms;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CloudGoogleDriveHelper extends CloudStorageHelper {
	/**
	 * Request codes passed to startActivityForResult; endAuthenticationOnActivityResult uses them
	 * to tell the account picker's result from the consent screen's.
	 */
	static final int REQUEST_ACCOUNT_PICKER = 901;
	static final int REQUEST_AUTHORIZATION = 902;
	static final String CloudName = "Google Drive";
	static final String TAG = CloudGoogleDriveHelper.class.getSimpleName();
	/**
	 * Connect and read timeout in milliseconds (30 s), applied to every request by the initializer
	 * in getDriveService.
	 */
	static final int HTTP_REQUEST_TIMEOUT = 30000;

	/**
	 * OAuth2 scopes requested for the credential: full Drive access plus the user's email and
	 * profile.
	 */
	private static final List<String> googleDriveSCOPES = Arrays
			.asList("https://www.googleapis.com/auth/drive",
					"https://www.googleapis.com/auth/userinfo.email",
					"https://www.googleapis.com/auth/userinfo.profile");

	private String googleDriveAccountName;
	private GoogleAccountCredential googleDriveCredential;
	/**
	 * Static, so all instances share one client; link, isLinked and the account-picker result each
	 * replace it.
	 */
	private static com.google.api.services.drive.Drive googleDriveService = null;

	public CloudGoogleDriveHelper(Context context) {
		super(context);

		mCloudType = CLOUD_GOOGLEDRIVE;
	}

	public String cloudName() {
		return CloudName;
	}

	/**
	 * Returns true only when Google Play services reports SUCCESS; any other status, or an
	 * exception from the check, gives false.
	 */
	public Boolean supported() {
		try {
			GoogleApiAvailability api = GoogleApiAvailability.getInstance();
			int result = api.isGooglePlayServicesAvailable(mContext);
			if (result == ConnectionResult.SUCCESS) {
				return true;
			} else {
				return false;
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Normalises a folder path to end with a slash. For example, null gives "/" and "Backup" gives
	 * "Backup/"; a path already ending in "/" is returned unchanged.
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
	 * Restores the session from the account name saved in AppSharedPrefs, with no network call. An
	 * empty saved name yields ERROR_UNLINK_ACCOUNT and leaves the client as it was.
	 */
	public int link() {
		int result = 0;
		googleDriveAccountName = AppSharedPrefs
				.getGoogleDriveAccountName(mContext);
		if (googleDriveAccountName.length() == 0) {
			mLastError = String.format(
					mContext.getString(R.string.fail_cloud_unlink),
					"Google Drive");
			mLastErrorCode = ERROR_UNLINK_ACCOUNT;
			result = mLastErrorCode;
		} else {
			googleDriveCredential = GoogleAccountCredential.usingOAuth2(
					mContext, googleDriveSCOPES);
			googleDriveCredential.setSelectedAccountName(googleDriveAccountName);
			googleDriveService = getDriveService(googleDriveCredential);
		}

		return result;
	}

	public int unlink() {
		return 0;
	}

	/**
	 * Same set-up as link, but it reports only whether a saved account exists and does not touch
	 * the error fields.
	 */
	public Boolean isLinked() {
		googleDriveAccountName = AppSharedPrefs
				.getGoogleDriveAccountName(mContext);
		if (googleDriveAccountName.length() == 0) {
			return false;
		} else {
			googleDriveCredential = GoogleAccountCredential.usingOAuth2(
					mContext, googleDriveSCOPES);
			googleDriveCredential.setSelectedAccountName(googleDriveAccountName);
			googleDriveService = getDriveService(googleDriveCredential);

			return true;
		}
	}

	/**
	 * Opens the Google account picker, so mContext has to be an Activity. The chosen account
	 * arrives later in endAuthenticationOnActivityResult with REQUEST_ACCOUNT_PICKER, and the
	 * credential built here is kept for that callback to fill in.
	 */
	public int startAuthentication() {
		googleDriveCredential = GoogleAccountCredential.usingOAuth2(mContext,
				googleDriveSCOPES);
		
        Activity mainActivity = (Activity)mContext;
		mainActivity.startActivityForResult(
				googleDriveCredential.newChooseAccountIntent(),
				REQUEST_ACCOUNT_PICKER);

		return 0;
	}

	/**
	 * Always false: this helper finishes authentication through activity results instead.
	 */
	public Boolean endAuthenticationOnResume() {
		return false;
	}

	/**
	 * Returns true when requestCode is one of this helper's two codes, whatever the result, and
	 * false otherwise so the caller can route it elsewhere.
	 */
	public Boolean endAuthenticationOnActivityResult(int requestCode,
			int resultCode, Intent data) {
		if (requestCode == REQUEST_ACCOUNT_PICKER) {
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getExtras() != null) {
				// The picked name is applied to the credential and the client but not saved. It is
				// stored only once authorization is confirmed, either below or in getAccountName.
				googleDriveAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				googleDriveCredential.setSelectedAccountName(googleDriveAccountName);
				googleDriveService = getDriveService(googleDriveCredential);
			}
			return true;
		} else if (requestCode == REQUEST_AUTHORIZATION) {
			if (resultCode == Activity.RESULT_OK) {
				// Consent was granted for the account picked earlier, so the name held in the
				// field is persisted.
				AppSharedPrefs.setGoogleDriveAccountName(mContext,
						googleDriveAccountName);
			}
			return true;
		}
		return false;
	}

	/**
	 * Uses an about() request as a probe that the credential works; its result is unused. On
	 * success the account name is saved and returned. On any failure null is returned and the
	 * error fields say why.
	 */
	public String getAccountName(Boolean autoStartAuthentication) {
		mLastErrorCode = 0;
		try {
			About about = googleDriveService.about().get().execute();
			AppSharedPrefs.setGoogleDriveAccountName(mContext,
					googleDriveAccountName);

			return googleDriveAccountName;

		} catch (UserRecoverableAuthIOException e) {
			if(e != null && e.getIntent() != null){
				// The consent intent is launched only when asked. Either way the caller gets
				// ERROR_UNLINK_ACCOUNT, and an OK result comes back as REQUEST_AUTHORIZATION.
				if (autoStartAuthentication) {
					Activity mainActivity = (Activity) mContext;
					mainActivity
							.startActivityForResult(e.getIntent(),
							REQUEST_AUTHORIZATION);
				}
				mLastError = String.format(
						mContext.getString(R.string.fail_cloud_unlink),
						"Google Drive");
				mLastErrorCode = ERROR_UNLINK_ACCOUNT;
			} else if (e != null) {
				e.printStackTrace();
				mLastError = e.getLocalizedMessage();
				if (mLastError == null)
					mLastError = "Failed with Google Drive error.";
				mLastErrorCode = ERROR_GENERIC;
			}
		} catch (Exception e) {
			e.printStackTrace();
			mLastError = e.getLocalizedMessage();
			if (mLastError == null)
				mLastError = "Failed with Google Drive error.";
			mLastErrorCode = ERROR_GENERIC;
		}

		return null;
	}

	/**
	 * Returns the id of the deepest folder in the path, or null for an empty path or on failure.
	 * If the whole chain already exists, its id is returned without creating anything; otherwise
	 * only the missing folders are created, below the deepest one that exists.
	 */
	public String createFolder(String filePath) {
		String folderId = null;
		String path = filePath;
		String folderName = null;
		try {
			// A null path throws here and ends as ERROR_GENERIC with a null result. For example,
			// "/Backup/SMS/" is trimmed to "Backup/SMS" and split into two names; empty segments
			// from "//" are skipped.
			path = path.trim();
			if (path.length() > 0) {
				if (path.startsWith("/"))
					path = path.substring(1);
				if (path.endsWith("/"))
					path = path.substring(0, path.length() - 1);

				String[] folders = path.split("/");

				// find deepest folder in current folder; "root" is the Drive alias for the
				// user's top-level folder.
				String parentId = "root";
				int n;
				for (n = 0; n < folders.length; n++) {
					folderName = folders[n].trim();
					if (folderName.length() == 0) {
						continue;
					}

					folderId = getFolderId(parentId, folderName);

					if (folderId == null) {
						// n stays at the first missing name so the creation loop below resumes
						// from it. For example, with Backup present and SMS absent, n is 1 and
						// parentId is Backup's id.
						break;
					}
					parentId = folderId;
				}

				// create the missing folders below the deepest one found
				if (folderId == null) {
					for (; n < folders.length; n++) {
						folderName = folders[n].trim();
						if (folderName.length() == 0) {
							continue;
						}

						folderId = createFolder(parentId, folderName);

						if (folderId == null) {
							break;
						}
						parentId = folderId;
					}
				}
			}
			// Also reached when a folder creation returned null, so a null id with code 0 is
			// possible.
			mLastErrorCode = 0;
		} catch (UserRecoverableAuthIOException e) {
			mLastError = String.format(
					mContext.getString(R.string.fail_cloud_unlink),
					"Google Drive");
			mLastErrorCode = ERROR_UNLINK_ACCOUNT;
		} catch (Exception e) {
			e.printStackTrace();
			mLastError = e.getLocalizedMessage();
			if (mLastError == null)
				mLastError = "Failed with Google Drive error.";
			mLastErrorCode = ERROR_GENERIC;
		}

		return folderId;
	}

	/**
	 * Lists the non-trashed direct children of the folder reached by walking filePath from the
	 * root. A name that is not found stops the walk and the deepest existing folder is listed
	 * instead; for example, "Backup/Missing" lists Backup. On failure the list holds whatever was
	 * collected before the error.
	 */
	public ArrayList<CloudStorageFile> getFilesInFolder(String filePath) {
		ArrayList<CloudStorageFile> fetchedFiles = new ArrayList<CloudStorageFile>();

		try {
			String folderId = "root";
			String path = filePath;
			String folderName;

			path = path.trim();
			if (path.length() > 0) {
				if (path.startsWith("/"))
					path = path.substring(1);
				if (path.endsWith("/"))
					path = path.substring(0, path.length() - 1);

				String[] folders = path.split("/");

				for (int n = 0; n < folders.length; n++) {
					folderName = folders[n].trim();
					if (folderName.length() == 0) {
						continue;
					}

					String subfolderId = getFolderId(folderId, folderName);
					if (subfolderId == null) {
						break;
					} else {
						folderId = subfolderId;
					}
				}
			}

			String query = String.format(Locale.US, "trashed = false and '%s' IN parents", folderId);
			Drive.Files.List request = googleDriveService.files().list().setQ(query);
			// Results come in pages. The next-page token from each response is set on the same
			// request, and the loop ends when the token is null or empty.
			do {
				FileList files = request.execute();
				for (File file : files.getItems()) {
					String mimeType = file.getMimeType();

					CloudStorageFile fetchedFile = new CloudStorageFile();
					fetchedFile.fileName = file.getTitle();
					fetchedFile.fileId = file.getId();
					fetchedFile.fileUrl = file.getDownloadUrl();
					fetchedFile.modified = new Date(file.getModifiedDate()
							.getValue());
					// A missing size is stored as 0 bytes.
					Long sizeVal = file.getFileSize();
					if (sizeVal == null) {
						fetchedFile.fileBytes = 0;
					} else {
						fetchedFile.fileBytes = sizeVal.longValue();
					}
					// Only the Drive folder MIME type marks a directory, matched without regard to
					// case.
					if (mimeType.compareToIgnoreCase("application/vnd.google-apps.folder") == 0) {
						fetchedFile.isDir = true;
					} else {
						fetchedFile.isDir = false;
					}
					fetchedFiles.add(fetchedFile);
				}
				request.setPageToken(files.getNextPageToken());
			} while (request.getPageToken() != null
					&& request.getPageToken().length() > 0);

			mLastErrorCode = 0;
		} catch (UserRecoverableAuthIOException e) {
			mLastError = String.format(
					mContext.getString(R.string.fail_cloud_unlink),
					"Google Drive");
			mLastErrorCode = ERROR_UNLINK_ACCOUNT;
		} catch (Exception e) {
			e.printStackTrace();
			mLastError = e.getLocalizedMessage();
			if (mLastError == null)
				mLastError = "Failed with Google Drive error.";
			mLastErrorCode = ERROR_GENERIC;
		}

		return fetchedFiles;
	}

	/**
	 * Removes the item by id, not by path. Returns 0 on success or the error code also stored in
	 * mLastErrorCode.
	 */
	public int deleteFile(String fileId) {
		try{
			Drive.Files.Delete request = googleDriveService.files().delete(fileId);
	    	request.execute();
	    	mLastErrorCode = 0;
		} catch (UserRecoverableAuthIOException e) {
			mLastError = String.format(
					mContext.getString(R.string.fail_cloud_unlink),
					"Google Drive");
			mLastErrorCode = ERROR_UNLINK_ACCOUNT;
		} catch (Exception e) {
			e.printStackTrace();
			mLastError = e.getLocalizedMessage();
			if (mLastError == null)
				mLastError = "Failed with Google Drive error.";
			mLastErrorCode = ERROR_GENERIC;
		}
    	return mLastErrorCode;
	}

	public int uploadFile(java.io.File sourceFile, String destFilePath,
			String destFolderId) {
		try {
			String mimeType;
			// The MIME type follows the suffix of destFilePath without checking for a dot. For
			// example, "sms.csv" gives text/csv, while "sms.xml" falls through to application/zip.
			if (destFilePath.endsWith("xls")) {
				mimeType = "application/vnd.ms-excel";
			} else if (destFilePath.endsWith("csv")) {
				mimeType = "text/csv";
			} else if (destFilePath.endsWith("vcf")) {
				mimeType = "text/vcard";
			} else {
				mimeType = "application/zip";
			}

			FileContent mediaContent = new FileContent(mimeType, sourceFile);

			File body = new File();
			// The whole destFilePath becomes the Drive title; the folder comes only from
			// destFolderId.
			body.setTitle(destFilePath);
			body.setMimeType(mimeType);

			// Set the folder of file to upload
			if (destFolderId != null) {
				ParentReference newParent = new ParentReference();
				newParent.setId(destFolderId);
				body.setParents(Arrays.asList(newParent));
			}

			// setConvert(false) keeps the upload in its own format instead of converting it to a
			// Google Docs type.
			Drive.Files.Insert request = googleDriveService.files().insert(body,
					mediaContent).setConvert(false);

			MediaHttpUploaderProgressListener uploadProgressListener = null;
			if (mUploadProgressListener != null) {
				uploadProgressListener = new MediaHttpUploaderProgressListener() {
					public void progressChanged(MediaHttpUploader uploader)
							throws IOException {
						// getProgress is a fraction from 0 to 1, so 0.25 becomes 25.0 percent.
						float progress = (float) (100 * uploader.getProgress());
						mUploadProgressListener.onProgress(progress);
					}
				};
			}

			// Progress reporting needs the resumable, chunked protocol: direct upload is turned
			// off and the smallest chunk size is used, so the listener fires after each chunk.
			// Without a listener the uploader keeps its defaults.
			if (uploadProgressListener != null) {
				MediaHttpUploader uploader = request.getMediaHttpUploader();
				uploader.setDirectUploadEnabled(false);
				uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
				uploader.setProgressListener(uploadProgressListener);
			}
			File file = request.execute();
			if (file == null) {
				mLastError = "Failed with Google Drive error.";
				mLastErrorCode = ERROR_GENERIC;
			} else {
				mLastErrorCode = 0;
			}
		} catch (UserRecoverableAuthIOException e) {
			mLastError = String.format(
					mContext.getString(R.string.fail_cloud_unlink),
					"Google Drive");
			mLastErrorCode = ERROR_UNLINK_ACCOUNT;
		} catch (Exception e) {
			e.printStackTrace();
			mLastError = e.getLocalizedMessage();
			if (mLastError == null)
				mLastError = "Failed with Google Drive error.";
			mLastErrorCode = ERROR_GENERIC;
		}

		return mLastErrorCode;
	}

	/**
	 * Downloads the item's content from its download URL into destFilePath, replacing any existing
	 * file. Returns 0 on success and ERROR_FILE_NOT_FOUND when the local file cannot be opened or
	 * the item has no download URL. Any other failure, auth errors included, gives ERROR_GENERIC.
	 */
	public int downloadFile(CloudStorageFile sourceFile, String destFilePath) {
		java.io.File localFile = new java.io.File(destFilePath);
        if(localFile.exists()){
        	localFile.delete();
        }
        
		FileOutputStream outputStream;
		try {
			// An open failure returns before any network request, so there is no stream to close.
			outputStream = new FileOutputStream(destFilePath);
		} catch (FileNotFoundException e) {
			mLastError = String.format(
					mContext.getString(R.string.fail_file_not_found),
					destFilePath);
			mLastErrorCode = ERROR_FILE_NOT_FOUND;

			return mLastErrorCode;
		}

		try {
			if (sourceFile.fileUrl != null && sourceFile.fileUrl.length() > 0) {
				MediaHttpDownloaderProgressListener downloadProgressListener = null;
				if (mDownloadProgressListener != null) {
					downloadProgressListener = new MediaHttpDownloaderProgressListener() {
						public void progressChanged(MediaHttpDownloader downloader)
								throws IOException {
							float progress = (float) (100 * downloader.getProgress());
							mDownloadProgressListener.onProgress(progress);
						}
					};
				}

				// The downloader reuses the client's transport and request initializer, so each
				// request carries the account credential and the 30 s timeouts.
				MediaHttpDownloader downloader = new MediaHttpDownloader(
						googleDriveService.getRequestFactory().getTransport(),
						googleDriveService.getRequestFactory().getInitializer());
				// Chunked downloading lets the progress listener report after each chunk.
				downloader.setDirectDownloadEnabled(false);
				if (downloadProgressListener != null) {
					downloader.setProgressListener(downloadProgressListener);
				}
				downloader.download(new GenericUrl(sourceFile.fileUrl),
						outputStream);
				mLastErrorCode = 0;
			} else {
				mLastErrorCode = ERROR_FILE_NOT_FOUND;
				mLastError = "The file doesn't have any content stored on Google Drive.";
			}
		} catch (Exception e) {
			e.printStackTrace();
			mLastError = e.getLocalizedMessage();
			if (mLastError == null)
				mLastError = "Failed with Google Drive error.";
			mLastErrorCode = ERROR_GENERIC;
		}
		// The stream is closed whatever the outcome of the download.
		try {
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return mLastErrorCode;
	}

	public int uploadAbort() {
		return 0;
	}

	/**
	 * Builds a Drive client with an Android HTTP transport and Gson JSON parsing. The root URL can
	 * be overridden through the backupsms.drive.rootUrl system property and otherwise is the
	 * library default.
	 */
	private com.google.api.services.drive.Drive getDriveService(
			final GoogleAccountCredential credential) {
		com.google.api.services.drive.Drive googleDriveSerivce = new com.google.api.services.drive.Drive.Builder(
				AndroidHttp.newCompatibleTransport(), new GsonFactory(),
				new HttpRequestInitializer() {
					public void initialize(HttpRequest request) {
						try {
							// Adds the account's authorization to each request, then sets both
							// timeouts. An exception here is only printed, and the request goes
							// out as it stands.
							credential.initialize(request);
							request.setConnectTimeout(HTTP_REQUEST_TIMEOUT);
							request.setReadTimeout(HTTP_REQUEST_TIMEOUT);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}).setRootUrl(System.getProperty("backupsms.drive.rootUrl", Drive.DEFAULT_ROOT_URL)).build();
		return googleDriveSerivce;
	}

	/**
	 * Looks for a non-trashed folder named folderName directly under parentId. Returns the first
	 * match's id, or null when there is none; among several folders with the same name, whichever
	 * Drive lists first is used.
	 */
	public String getFolderId(String parentId, String folderName)
			throws IOException, UserRecoverableAuthIOException {
		String folderId = null;
		// escape backslashes and quotes so the name stays a literal in the query
		String escapedName = folderName == null ? null
				: folderName.replace("\\", "\\\\").replace("'", "\\'");
		String query = String
				.format(Locale.US,
						"mimeType = 'application/vnd.google-apps.folder' and trashed = false and title = '%s'",
						escapedName);
		Drive.Children.List request = googleDriveService.children().list(
				parentId).setQ(query);
		ChildList files = request.execute();
		Iterator<ChildReference> iter = files.getItems().iterator();
		if (iter.hasNext()) {
			ChildReference file = iter.next();
			folderId = file.getId();
		}

		return folderId;
	}

	/**
	 * Creates a folder under parentId without checking for an existing one. Callers therefore look
	 * it up first with getFolderId, as the path version of createFolder does.
	 */
	public String createFolder(String parentId, String folderName)
			throws IOException, UserRecoverableAuthIOException {
		File body = new File();
		body.setTitle(folderName);
		body.setMimeType("application/vnd.google-apps.folder");
		ParentReference newParent = new ParentReference();
		newParent.setId(parentId);
		body.setParents(Arrays.asList(newParent));

		File folder = googleDriveService.files().insert(body).execute();

		return folder == null ? null : folder.getId();
	}
}
