package com.quasavo.backupsms;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class ZipCompressEncrypt {
	private ZipFile zipFile;
	private String mZipFilePath = null;
	private String zipPassword;

	public Boolean createZipFile(String zipFilePath) {
		mZipFilePath = zipFilePath;
		try {
			// Initiate ZipFile object with the path/name of the zip file.
			zipFile = new ZipFile(zipFilePath);
			zipPassword = null;
		} catch (ZipException e) {
			e.printStackTrace();
			return false;
		}

 
		return true;
	}

	public void setPassword(String password) {
		zipPassword = password;
	}

	public Boolean addFileToZip(String filePath, String FileNameInZip,
			String FilePathInZip) {
		// Initiate Zip Parameters which define various properties such
		// as compression method, etc.
		ZipParameters parameters = new ZipParameters();

		// set compression method to deflate compression
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);

		// DEFLATE_LEVEL_FASTEST - Lowest compression level but higher speed of
		// compression
		// DEFLATE_LEVEL_FAST - Low compression level but higher speed of
		// compression
		// DEFLATE_LEVEL_NORMAL - Optimal balance between compression level/speed
		// DEFLATE_LEVEL_MAXIMUM - High compression level with a compromise of
		// speed
		// DEFLATE_LEVEL_ULTRA - Highest compression level but low speed
		parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

		if (FilePathInZip != null) {
			parameters.setRootFolderInZip(FilePathInZip);
		}

		// Set the file name in the zip
		parameters.setFileNameInZip(FileNameInZip);

		// Set the encryption flag to true
		if (zipPassword != null) {
			parameters.setEncryptFiles(true);

			// Set the encryption method to AES-256; the legacy Zip Standard Encryption is weak.
			// unZipFile reads both.
			parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
			parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);

			// Set password
			parameters.setPassword(zipPassword);
		}

		// Now add the file to the zip file
		try {
			zipFile.addFile(new File(filePath), parameters);
		} catch (ZipException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public Boolean closeZipFile() {

		return true;
	}

	public Boolean isEncrypted(String zipFilePath) {
		try {
			ZipFile zipFile = new ZipFile(zipFilePath);
			if (zipFile.isEncrypted()) {
				return true;
			}
		} catch (ZipException e) {
			e.printStackTrace();
		}
		return false;

	}

	public Boolean unZipFile(String zipFilePath, String unzipRootPath) {
		try {
			ZipFile zipFile = new ZipFile(zipFilePath);
			if (zipPassword != null) {
				zipFile.setPassword(zipPassword);
			}

			// Every entry must resolve to a location under the path specified
			File rootDir = new File(unzipRootPath).getCanonicalFile();
			List fileHeaders = zipFile.getFileHeaders();
			if (fileHeaders != null) {
				for (Object header : fileHeaders) {
					String entryName = ((FileHeader) header).getFileName();
					if (!isWithinDirectory(rootDir, entryName)) {
						return false;
					}
				}
			}

			// Extracts all files to the path specified
			zipFile.extractAll(unzipRootPath);

		} catch (ZipException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	private static boolean isWithinDirectory(File rootDir, String entryName)
			throws IOException {
		String rootPath = rootDir.getPath();
		String targetPath = new File(rootDir, entryName).getCanonicalPath();
		String prefix = rootPath.endsWith(File.separator) ? rootPath
				: rootPath + File.separator;
		return targetPath.equals(rootPath) || targetPath.startsWith(prefix);
	}
}
