package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * File Cache.  This class has the following features:
 * <ul>
 * <li>Files are added to the cache by calling getData(File file).
 * <li>Once added to the cache, files are kept in the cache until a later add call for the same file contains a file with a lastModifiedDate greater than the date when the file was added to the cache.  In other words, files that have not changed are only added to cache once.
 * <li>The default total cache size is 10 megs (See totalMaxBytes)
 * <li>On add, the total size of all cached files is checked.  If the cache is larger than totalMaxBytes, files are dropped from cache in LRU order until size is no more than totalMaxBytes or only one file is left.
 * <li>Directories, empty files and files larger than totalMaxBytes are logged as invalid and not cached.
 * </ul>
 */
public class SipPlayFileCache extends TelviRoObject {
	
	private static final long DEFAULT_MAX_TOTAL_BYTES = 10*1024*1024l; // 10 megs
	
	private Map<String, Element> fileData = new HashMap<String, Element>();

	private List<String> accessOrder = new LinkedList<String>();
	
	private long totalMaxBytes = DEFAULT_MAX_TOTAL_BYTES;
	private long totalBytes = 0;

	
	private ReentrantLock lock = new ReentrantLock();
	
	/**
	 * Get Data for the file
	 * @param file
	 * @return File byte[] Or null if file was too large or otherwise had an error.
	 */
	@SuppressExceptionLogging
	public byte[] getData(File file) {
		byte [] data = null;
		
		Element fileElement = null;
		String filePath = ""; 
		
		getLock().lock();
		try {
			filePath = file.getCanonicalPath();
			
			if (getFileData().containsKey(filePath)) {
				fileElement = getFileData().get(filePath);
				
				// Check for modified date greater than last modified
				if (fileElement != null) {
					Date cachedTime = fileElement.cachedTime;
					long modifiedTime = file.lastModified();
					
					if (cachedTime.getTime() < modifiedTime) {
						fileElement = addFile(file); // file has been modified, re-add it.
					}
				}
			} else {
				// File has not been added yet.  Ensure we add it.
				fileElement = addFile(file);
			}
		} catch (Exception e) {
			logError(LogMessages.CACHE_FAILED, filePath, e);
		} finally {
			getLock().unlock();
		}

		if (fileElement != null) {
			data = fileElement.data;
		}
		
		return data;
	}
	
	/**
	 * Returns a Set of file names that are currently in the cache.
	 * 
	 * @return File Names
	 */
	public Set<String> getCachedFileNames() {
		Set<String> cachedFilenames = null;
		getLock().lock();
		try {
			cachedFilenames = getFileData().keySet();
		} finally {
			getLock().unlock();
		}
		
		return cachedFilenames;
	}

	
	/**************************************************************************
	 * PRIVATE METHODS
	 **************************************************************************/
	private Element addFile(File file) throws IOException {
		
		Element fileElement = null;
		String filePath = file.getCanonicalPath();
		
		// Invalid Files
		long fileLength = file.length();
		if (file.isDirectory() || fileLength <= 0 || fileLength > totalMaxBytes || fileLength > Integer.MAX_VALUE) { // byte[] limit
			logError(LogMessages.CACHE_INVALID_FILE, filePath);
			return null;
		}
		
		// Cache file data
		byte[] data = readFile(file);

		fileElement = new Element();
		fileElement.data = data;
		fileElement.cachedTime = new Date();
		
		Element replacedElement = getFileData().put(filePath, fileElement);
		if (replacedElement != null && replacedElement.data != null) {
			totalBytes -= replacedElement.data.length;
		}
		getAccessOrder().remove(filePath);
		getAccessOrder().add(0, filePath); // Add to front (Beginning of List == most recently used)
		totalBytes += data.length;
		
		// If we exceed our cache size, we remove files starting in LRU order until
		// our cache size <= max.  We stop when only 1 file is left in access order.
		while(totalBytes > totalMaxBytes && getAccessOrder().size() > 1) {
			// accessOrder is guaranteed to have > 1 elements.
			String accessOrderPath = getAccessOrder().remove(getAccessOrder().size()-1);
			Element removedElement = getFileData().remove(accessOrderPath);

			if (removedElement != null 
					&& removedElement.data != null) {
					totalBytes -= removedElement.data.length;
			}
		}
		
		return fileElement;
	}
	
	private byte[] readFile(File file) throws IOException {
		FileInputStream fileStream = new FileInputStream(file); 
		BufferedInputStream bufferedStream = new BufferedInputStream(fileStream);
		byte[] fileData = new byte[(int)file.length()]; // We never add files that are bigger than int.max, so this is ok
		
		try {
			int index = 0;
			int nextRead = 0;
			while(nextRead >= 0 && fileData.length-index > 0) {
				nextRead = bufferedStream.read(fileData, index, fileData.length-index);
				if (nextRead > 0) {
					index += nextRead;
				}
			}
		} finally {
			bufferedStream.close();
			fileStream.close();
		}
		
		return fileData;
	}

	private Map<String, Element> getFileData() {
		return fileData;
	}

	private ReentrantLock getLock() {
		return lock;
	}
	
	private List<String> getAccessOrder() {
		return accessOrder;
	}

	public long getTotalMaxBytes() {
		return totalMaxBytes;
	}

	public void setTotalMaxBytes(long maxBytes) {
		this.totalMaxBytes = maxBytes;
	}

	
	private class Element {
		byte[] data;
		Date cachedTime;
	}
}
