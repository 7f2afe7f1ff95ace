/*
 * Static helpers for an installer's file work: copying directory trees, writing and removing MD5
 * checksum files in each directory, reshaping path strings, reading text files as one string or as
 * lines, and formatting exceptions. The three tree walkers, removeChecksums, generateChecksums and
 * copyFile, recurse through child paths built from the canonical parent path plus each File.list
 * entry. copyFile passes each file's streams to copyStream, which reuses one lazily allocated
 * static buffer and is synchronized so two copies never fill it at once. combinePaths and both
 * text readers build their paths through the one-argument normalizePath.
 */
package com.mitebex.installer.support.io;

import com.mitebex.installer.support.security.ChecksumFile;
import com.mitebex.installer.support.security.ChecksumFileItem;
import com.mitebex.installer.support.security.MessageHash;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class FileUtils {
	public static final String FORMAT_ISO_8859_1 = "ISO-8859-1";
	public static final String FORMAT_UTF8 = "UTF-8";

	/**
	 * Constants
	 */
	private static final char CHAR_BACK_SLASH = '\\';
	private static final char CHAR_FORWARD_SLASH = '/';
	private static final String STR_BACK_SLASH = "\\";
	private static final String STR_FORWARD_SLASH = "/";
	private static final String EMPTY_STRING = "";
	private static final String STR_LF = "\n";
	/**
	 * Name of the checksum file written into, and deleted from, each directory; generateChecksums
	 * also leaves it out when hashing.
	 */
	private static final String STR_CHECKSUM_FILE = ".checksum.mitebex.xml";
	private static final int MAX_BUFFER_SIZE = 8196;
	/**
	 * Shared copy buffer, created on the first copyStream call and only used inside that
	 * synchronized method.
	 */
	private static byte[] streamBuffer = null;
	
	/**
	 * Only static members are used, so instances are never needed.
	 */
	private FileUtils() {
		super();
	}

	/**
	 * Recursively deletes the checksum files below the given directory.
	 */
	public static void removeChecksums(File thePath) throws Exception {
		// A plain file or a missing path returns at once, so only directory trees are walked.
		if (!thePath.isDirectory()) {
			//nothing to do.
			return;
		}

		String theCanonicalPath = thePath.getCanonicalPath();
		String[] fileList = thePath.list();
		int intIndex = 0;

		for (intIndex = 0; intIndex < fileList.length; intIndex++) {

			//Skip the "." and ".." entries
			if ((fileList[intIndex].compareTo(".") == 0)
					|| (fileList[intIndex].compareTo("..") == 0)) {
				continue;
			}

			// Children are built from the canonical parent, so every recursive call gets an
			// absolute path.
			File theObject = new File(theCanonicalPath + File.separator
					+ fileList[intIndex]);

			if (theObject.isDirectory()) {
				removeChecksums(theObject);
			} else {

				// Only an exact, case-sensitive name match is deleted; all other files stay.
				if (fileList[intIndex].compareTo(STR_CHECKSUM_FILE) == 0) {
					theObject.delete();
				}
			}

		}

	}

	/**
	 * Recursively writes an MD5 checksum file into each directory below the given one.
	 */
	public static void generateChecksums(File thePath) throws Exception {
		if (!thePath.isDirectory()) {
			//nothing to do.
			return;
		}

		String theCanonicalPath = thePath.getCanonicalPath();
		String[] fileList = thePath.list();
		int intIndex = 0;
		// One record set per directory, holding only this directory's regular files by bare name;
		// subdirectories get their own checksum file through the recursive call.
		ChecksumFile theChecksumFile = new ChecksumFile(theCanonicalPath);

		for (intIndex = 0; intIndex < fileList.length; intIndex++) {

			//Skip the "." and ".." entries and the checksum file itself
			if ((fileList[intIndex].compareTo(".") == 0)
					|| (fileList[intIndex].compareTo("..") == 0)
					|| (fileList[intIndex].compareTo(STR_CHECKSUM_FILE) == 0)) {
				// Skipping an existing checksum file keeps it from being hashed into the new one.
				continue;
			}

			File theObject = new File(theCanonicalPath + File.separator
					+ fileList[intIndex]);

			if (theObject.isDirectory()) {
				// The subdirectory's checksum file is saved by this call, before this directory's
				// own file is written.
				generateChecksums(theObject);
			} else {
				//build checksum record for file.
				MessageHash md5Hash = new MessageHash(new File(
						theCanonicalPath + File.separator + fileList[intIndex]),
						MessageHash.HASH_MD5);

				theChecksumFile.addChecksum(new ChecksumFileItem(
						fileList[intIndex], md5Hash.toHexString()));
			}
		}

		//If the list is EMPTY, there is nothing to do. Do NOT write a checksum file for empty directories.
		if (theChecksumFile.size() == 0) {
			// A directory that holds only subdirectories also ends up with no checksum file.
			return;
		}

		theChecksumFile.saveToFile(theCanonicalPath + File.separator
				+ STR_CHECKSUM_FILE, MessageHash.HASH_MD5);
	}

	/******************************************************** 
	 * 
	 * Class Utilities
	 * 
	 ********************************************************/

	/**
	 * 
	 * @param streamIn
	 * @param streamOut
	 */
	public synchronized static void copyStream(InputStream streamIn,
			OutputStream streamOut) throws Exception {

		int bytesRead = 0;

		//Lazy Alloc
		if (streamBuffer == null) {
			streamBuffer = new byte[MAX_BUFFER_SIZE];
		}

		// read returns -1 only at end of stream, and each write passes bytesRead, so a short last
		// read copies only the bytes it filled.
		while ((bytesRead = streamIn.read(streamBuffer)) > -1) {
			streamOut.write(streamBuffer, 0, bytesRead);
		}
	}

	/**
	 * 
	 * @param sourceObject
	 * @param destObject
	 */
	public static void copyFile(File sourceObject, File destObject)
			throws Exception {

		if (sourceObject.isDirectory()) {
			if (!destObject.exists()) {
				// Existing destination directories are reused, so files there that the source
				// lacks stay in place.
				destObject.mkdirs();
			}

			String theSourcePath = sourceObject.getCanonicalPath();
			String theDestPath = destObject.getCanonicalPath();
			String[] fileList = sourceObject.list();
			int intIndex = 0;

			for (intIndex = 0; intIndex < fileList.length; intIndex++) {

				//Skip the "." and ".." entries
				if ((fileList[intIndex].compareTo(".") == 0)
						|| (fileList[intIndex].compareTo("..") == 0)) {
					continue;
				}

				File sourceFile = new File(theSourcePath + File.separator
						+ fileList[intIndex]);
				File destFile = new File(theDestPath + File.separator
						+ fileList[intIndex]);

				copyFile(sourceFile, destFile);
			}
		} else {
			//delete file if it exists
			if (destObject.exists()) {
				// An existing destination file is deleted before a new stream writes the copied
				// bytes.
				destObject.delete();
			}

			FileInputStream streamIn = new FileInputStream(sourceObject);
			FileOutputStream streamOut = new FileOutputStream(destObject);

			copyStream(streamIn, streamOut);

			streamIn.close();
			streamOut.close();
		}
	}

	public static String removeTrailingSlash(String inPath) throws Exception {

		// Drops one trailing slash of either kind: "a/b/" gives "a/b", "a//" gives "a/", and "a/b"
		// comes back unchanged.
		if ((inPath.lastIndexOf(STR_FORWARD_SLASH) != (inPath.length() - 1))
				&& (inPath.lastIndexOf(STR_BACK_SLASH) != (inPath.length() - 1))) {

			return inPath;

		} else {
			return inPath.substring(0, (inPath.length() - 1));
		}
	}

	public static String combinePaths(String rootPath, String subPath)
			throws Exception {
		String delimStr = EMPTY_STRING;
		// Both parts go through the one-argument normalizePath, which appends File.separator when
		// neither kind of slash ends the string.
		String normalizedRoot = FileUtils.normalizePath(rootPath);
		String normalizedSubPath = FileUtils.normalizePath(subPath);

		// A leading slash on the sub path is removed so joining does not give a double slash.
		if (normalizedSubPath.charAt(0) == CHAR_FORWARD_SLASH) {
			normalizedSubPath = normalizedSubPath.substring(1, normalizedSubPath
					.length()-1);
		}

		if (normalizedRoot.charAt(normalizedRoot.length() - 1) != CHAR_FORWARD_SLASH) {
			delimStr = STR_FORWARD_SLASH;
		}

		return normalizedRoot + delimStr + normalizedSubPath;
	}

	public static String normalizePath(String filePath, boolean isFilePath)
			throws Exception {
		int intIndex = 0;
		String outPath = filePath;

		// Null or empty input gives an empty string, with no slash added.
		if ((outPath == null) || (outPath.length() == 0)) {
			return EMPTY_STRING;
		}

		StringBuffer normalizedPath = new StringBuffer(outPath);

		// Every backslash becomes a forward slash, so "C:\dir" turns into "C:/dir" and, with
		// isFilePath false, is returned as "C:/dir/".
		for (intIndex = 0; intIndex < normalizedPath.length(); intIndex++) {
			if (normalizedPath.charAt(intIndex) == CHAR_BACK_SLASH) {
				normalizedPath.setCharAt(intIndex, CHAR_FORWARD_SLASH);
			}
		}

		//convert StringBuffer back to a String.
		outPath = normalizedPath.toString();

		if (isFilePath) {
			//File paths get no trailing slash.
			return outPath;
		}

		//Still here. Ensure that a forward slash ending exists.
		if (outPath.lastIndexOf(STR_FORWARD_SLASH) == (outPath.length() - 1)) {
			//all is well
			return outPath;
		}

		//still here. add the forward slash
		return (outPath + FileUtils.STR_FORWARD_SLASH);

	}

	/**
	 * Ensures that the path ends with a slash, adding the platform separator if needed.
	 */
	public static String normalizePath(String filePath) throws Exception {
		if ((filePath == null) || (filePath.length() == 0)) {
			return EMPTY_STRING;
		}

		// Either kind of slash counts as an ending and nothing inside the string is changed;
		// otherwise the platform separator is added, so "dir" becomes "dir\" on Windows and "dir/"
		// elsewhere.
		if (filePath.lastIndexOf(STR_BACK_SLASH) == (filePath.length() - 1)) {
			//all is well
			return filePath;
		}

		if (filePath.lastIndexOf(STR_FORWARD_SLASH) == (filePath.length() - 1)) {
			//all is well
			return filePath;
		}

		//still here. add the platform separator
		return (filePath + File.separator);
	}

	public static String stringFromFile(String filePath, String fileName)
			throws Exception {

		// Defaults to ISO-8859-1, while stringArrayFromFile defaults to UTF-8.
		return stringFromFile(filePath, fileName, FileUtils.FORMAT_ISO_8859_1);
	}

	public static String stringFromFile(String filePath, String fileName,
			String format) throws Exception {
		String lineIn = null;
		StringBuffer theStringBuffer = new StringBuffer();
		BufferedReader theBufferedReader = null;
		String theFilePath = "";
		// The file name is appended right after the normalized directory: "conf" and "a.txt" give
		// "conf/a.txt" on Unix.
		theFilePath = FileUtils.normalizePath(filePath) + fileName;

		try {

			theBufferedReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(theFilePath), format));

			while ((lineIn = theBufferedReader.readLine()) != null) {
				// Every line, the last one included, is followed by "\n", so CRLF endings come
				// back as LF and a non-empty file always ends with a newline.
				theStringBuffer.append(lineIn + FileUtils.STR_LF);
			}

		} catch (Exception error) {
			// Any failure, such as a missing file or an unknown charset name, is rethrown as a
			// plain Exception that carries only the original's toString text, without the cause.
			throw new Exception(error.toString());
		} finally {
			try {
				// The reader is closed in finally; an exception thrown here replaces one already
				// on its way out.
				if (theBufferedReader != null) {
					theBufferedReader.close();
				}

			} catch (IOException error) {
				throw new Exception(error.toString());
			}

		}

		//Return the contents of the file.
		return theStringBuffer.toString();

	}

	public static String[] stringArrayFromFile(String filePath, String fileName)
			throws Exception {

		// Defaults to UTF-8, unlike the ISO-8859-1 default of stringFromFile.
		return stringArrayFromFile(filePath, fileName, FileUtils.FORMAT_UTF8);

	}

	public static String[] stringArrayFromFile(String filePath,
			String fileName, String format) throws Exception {
		String lineIn = null;
		ArrayList stringArray = new ArrayList();

		BufferedReader theBufferedReader = null;
		String theFilePath = "";
		theFilePath = FileUtils.normalizePath(filePath) + fileName;

		try {

			theBufferedReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(theFilePath), format));

			while ((lineIn = theBufferedReader.readLine()) != null) {
				// readLine strips line terminators; an empty file gives a zero-length array.
				stringArray.add(lineIn);
			}

		} catch (Exception error) {
			throw new Exception(error.toString());
		} finally {
			try {
				if (theBufferedReader != null) {
					theBufferedReader.close();
				}

			} catch (IOException error) {
				throw new Exception(error.toString());
			}

		}

		//Return the contents of the file.
		return (String[]) stringArray.toArray(new String[0]);
	}

	public static String getPath(String filePath) {
		int intPathEnd = 0;
		int intBackSlashPosition = 0;
		int intForwardSlashPosition = 0;
		int intHardDrivePosition = 0;
		String outPath = filePath;

		// Cuts at the last slash of either kind, leaving it out, or just after a drive colon that
		// comes later: "C:\dir\f.txt" gives "C:\dir", "C:f.txt" gives "C:", and "f.txt" gives an
		// empty string.
		if ((outPath != null) && (outPath.length() != 0)) {

			//Search for the position of the LAST back slash.
			intBackSlashPosition = filePath.lastIndexOf(CHAR_BACK_SLASH);

			//Search for the position of the LAST forward slash.
			intForwardSlashPosition = filePath.lastIndexOf(CHAR_FORWARD_SLASH);

			//Search for the possible ":" of a hard drive: e.g."C:" or "D:" etc.
			intHardDrivePosition = filePath.lastIndexOf(":");

			//The path ends before the last back slash or forward slash.
			if ((intBackSlashPosition != -1) && (intBackSlashPosition > intPathEnd)) {
				intPathEnd = intBackSlashPosition;
			}

			if ((intForwardSlashPosition != -1)
					&& (intForwardSlashPosition > intPathEnd)) {
				intPathEnd = intForwardSlashPosition;
			}

			//A drive colon after the last slash is kept in the path.
			if ((intHardDrivePosition != -1)
					&& (intHardDrivePosition > intPathEnd)) {
				intPathEnd = intHardDrivePosition + 1;
			}

			//Return the substring
			return filePath.substring(0, intPathEnd);
		} else {
			return EMPTY_STRING;
		}
	}

	public static void appendToLog(String filePath, String outputString) {
		FileHandler handler = null;

		try {
			// Each call opens its own handler on filePath, publishes one SEVERE record through the
			// handler's default XML formatter, then flushes and closes it; errors are printed,
			// never thrown.
			handler = new FileHandler(filePath);
			LogRecord newRecord = new LogRecord(Level.SEVERE, outputString);
			handler.publish(newRecord);
			handler.flush();
			handler.close();
		} catch (Exception error) {
			System.out.println(error.getMessage());
			error.printStackTrace();

		}
	}

	/**
	 * A null, missing or non-directory path throws, so a false result only means the directory has
	 * entries.
	 */
	public static boolean isEmpty(String directory) throws Exception {
		if (directory == null)
			throw new Exception("Directory parameter is null.");

		File dir = new File(directory);

		if (dir.exists() == false) {
			throw new Exception("Directory [" + directory + "] does not exist.");
		}

		if (dir.isDirectory() == false) {
			throw new Exception("[" + directory + "] is NOT a valid directory.");
		}

		File[] files = dir.listFiles();

		for (int i = 0; i < files.length; i++) {

			if (files[i].getName().equalsIgnoreCase(".") == true) {
				continue;
			}

			if (files[i].getName().equalsIgnoreCase("..") == true) {
				continue;
			}

			// The first entry other than "." or ".." decides the result.
			return false;
		}

		return true;

	}
	
	public static String formatError(Exception theError) {
		return (formatError(theError, false));
	}

	public static String formatError(Exception theError, boolean includeStackTrace) {
	    
	    String outString = null;
	    
	    if(includeStackTrace) {
	        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	        // The stack trace is printed into memory through a PrintStream over the byte array,
	        // then placed after the toString line.
	        theError.printStackTrace( new PrintStream(byteStream));
	        outString = theError.toString() + STR_LF + byteStream.toString();
	    } else {
	        outString = theError.toString();
	    }
	    
	    return outString;
	}

}
