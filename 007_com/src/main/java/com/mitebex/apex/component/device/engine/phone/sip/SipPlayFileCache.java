package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class used as a cache of files to be played
 *
 */
public class SipPlayFileCache extends TelviRoObject  {
	/**
	 * Map containing cached files
	 */
	private Map<String,Element> fileData = new HashMap<String,Element>();
	/**
	 * List used to track access ordering
	 */
	private List<String> accessOrder = new LinkedList<String>();
	
	/**
	 * Default maximum size of cache
	 */
	private static final long DEFAULT_MAX_TOTAL_BYTES =  10 * 1024 * 1024;
	
	/**
	 * Maximum size (in bytes) of all cached files. Ex, 10*1024*1024 = 10MB of memory tops
	 */
	private long totalMaxBytes = DEFAULT_MAX_TOTAL_BYTES; 
	
	/**
	 * Current number of bytes in the cache
	 */
	private long totalBytes = 0;
	
	private ReentrantLock lock = new ReentrantLock();

	
	/**
	 * Returns the cached contents of the file, reading it in if it is not cached or stale
	 * 
	 * @param file
	 * @return the file contents, or null if the file could not be cached
	 */
	@SuppressExceptionLogging
	public byte[] getData(File file)  {
		String fileName = "";
		Element cacheElement = null;
		byte[] toReturn = null;
		getLock().lock();
		try {
			fileName = file.getCanonicalPath();
			
			if(getFileData().containsKey(fileName)) {
				cacheElement = getFileData().get(fileName);
			
				// if the cache has grown stale
				if(cacheElement!=null && cacheElement.cachedTime.getTime() < file.lastModified()) {				
					cacheElement = addFile(file);
				}
			} else {
				cacheElement = addFile(file);
			}
		} catch (Exception e) {
			// log and return nothing
			logError(LogMessages.CACHE_FAILED,fileName,e);
		} finally {
			getLock().unlock();
		}
		
		if(cacheElement!=null) {
			toReturn = cacheElement.data;
		}
				
		return toReturn;		
	}	
	
	/**
	 * Get list of file names in the cache
	 * @return
	 */
	public Set<String> getCachedFileNames() {
		Set<String> fileNames = null;
		
		getLock().lock();
		try {
		fileNames = getFileData().keySet();
		} finally {
			getLock().unlock();
		}
		
		return fileNames;
	}
	
	/**
	 * Read file contents into memory
	 * @param file
	 * @throws IOException
	 */
	private Element addFile(File file) throws IOException {	
		String fileName = file.getCanonicalPath();
		
		long length = file.length();
		if(file.isDirectory() || length<=0 || length>totalMaxBytes || length>Integer.MAX_VALUE) {
			logError(LogMessages.CACHE_INVALID_FILE,fileName);
			return null;
		}
		byte[] toCache = readFile(file);
		
		Element cacheElement = new Element();
		cacheElement.data = toCache;
		cacheElement.cachedTime = new Date();

		Element replaced = getFileData().put(fileName, cacheElement);
		if(replaced!=null && replaced.data!=null) {
			totalBytes-=replaced.data.length; // drop size of the stale entry
		}
		
		// UPDATE FILE SIZE
		getAccessOrder().remove(fileName); //remove entry
		getAccessOrder().add(0,fileName); //place at head of list
		totalBytes+=toCache.length; // add size to total
		
		//REMOVE least recently used files if we are past our limit
		while(totalBytes>totalMaxBytes && getAccessOrder().size()>1) {
			String key = getAccessOrder().remove(getAccessOrder().size()-1);
			Element toRemove = getFileData().remove(key);
			if(toRemove!=null && toRemove.data!=null) {
				totalBytes-=toRemove.data.length;
			}
		}
		return cacheElement;
	}
	
	
	private byte[] readFile(File file) throws IOException {					
		InputStream is = new FileInputStream(file);
		BufferedInputStream bis = new BufferedInputStream(is);
		byte byteArray[] = new byte[(int)file.length()];
		try {
		int offset = 0, numRead = 0;
		while ((offset < byteArray.length) && 
		(numRead = bis.read(byteArray,offset,byteArray.length - offset)) >= 0) {
			offset += numRead;
		}							
		} finally {
			bis.close();
			is.close();
		}
		return byteArray;
	}

	/**
	 * @return the data
	 */
	private Map<String, Element> getFileData() {
		return fileData;
	}

	/**
	 * @return the lock
	 */
	private ReentrantLock getLock() {
		return lock;
	}

	/**
	 * @return the accessOrder
	 */
	private List<String> getAccessOrder() {
		return accessOrder;
	}

	/**
	 * @return the totalMaxBytes
	 */
	public long getTotalMaxBytes() {
		return totalMaxBytes;
	}

	/**
	 * @param totalMaxBytes the totalMaxBytes to set
	 */
	public void setTotalMaxBytes(long totalMaxBytes) {
		this.totalMaxBytes = totalMaxBytes;
	}

	/**
	 * Contains the cache information for a single file
	 */
	private class Element {
		byte[] data;
		Date cachedTime;
	}
}
