package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 
 * During Agent dialing, we use SapiEngine to get corresponding Silence or Wav data from some resource(usually 
 * variables in Resource Bundle)Then we use SapiEngine.generateVoiceData() to get the silence or wav data. The generation
 * is expensive, so this cache keeps the generated data, and later it can be taken directly from the cache.  
 * SipPlayTtsCache is used to provide this cache capability. Actually you can consider its stored content as a 
 * "LRU" cache (key: String value: List<byte[]>)
 * Key to a cached item: key is created by combining the volume, content and voice name together 
 * into a single key string.  
 * The default maximum cache total memory size is 10M 
 *              
 *                
 */

public class SipPlayTtsCache extends TelviRoObject{
    private static final long DEFAULT_MAX_TOTAL_BYTES = 1024 * 1024 * 10;

    
    /**
     * The actual key ( key String) to cache value ( List container of byte[]) mapping
     */
    private Map<String, List<byte[]>> cachedData = new HashMap<String, List<byte[]>>();
    
    /**
     * This accessOrder is used to keep track of the cached keys, most recently added first
     */
    private List<String> accessOrder = new LinkedList<String>();
    
    /**
     * Maximum total memory( bytes number) that may be cached by this SipPlayTtsCache
     */
    private long totalMaxBytes = DEFAULT_MAX_TOTAL_BYTES;
    
    /**
     * Variable used for record the used bytes 
     */
    private long totalBytes;
    
    /**
     * Lock used for SipPlayTtsCache synchronization
     */
    private ReentrantLock lock = new ReentrantLock();

    @SuppressExceptionLogging
    public List<byte[]> getData(String key) {
        // Lock the cached data object and find the cached data.
        getLock().lock();
        try {
            return getCachedData().get(key);
        } finally {
            getLock().unlock();
        }
    }
    
    public boolean addData(String key, List<byte[]> value) {
        // First, we calculate the total bytes of this cached element(List<byte[]> value)
        int totalBytesAdded = 0;
        for (byte[] entry: value) {
            totalBytesAdded += entry.length;
        }
        
        // If the value size bigger than the max cache capacity( default is 10 MB), not store it and directly return false.
        if (totalBytesAdded > getTotalMaxBytes()) {
            return false;
        }
        getLock().lock();
        try {
            List<byte[]> replaced = getCachedData().put(key, value);
            if (replaced != null) {
                // The previous value for this key is no longer held
                for (byte[] bytes : replaced) {
                    totalBytes -= bytes.length;
                }
            }

            // Move the key for this entry to the beginning of the access list
            getAccessOrder().remove(key);
            getAccessOrder().add(0, key);
    
            // Increment the total bytes held in this cache
            totalBytes += totalBytesAdded;
    
            // Remove entries from the cache until the overall size of the cache is less than its maximum.
            // but never remove the last remaining entry, which is the one just added.
            while (totalBytes > totalMaxBytes && getAccessOrder().size() > 1) {
                String oldKey = getAccessOrder().remove(getAccessOrder().size() - 1);
                List<byte[]> old = getCachedData().remove(oldKey);
                if (old != null) {
                    int bytesRemoved = 0;
                    for (byte[] bytes : old) {
                        bytesRemoved += bytes.length;
                    }
                    totalBytes -= bytesRemoved;
                }
            }
        } catch (Exception e) {
            // The exception is logged via AOP; the data is simply not cached.
            return false;
        } finally {
            getLock().unlock();
        }
        return true;
    }
    
    public String createKey(String content, String voiceName, String volumeString) {
        StringBuffer buf = new StringBuffer();
        buf.append(volumeString);
        buf.append("");
        buf.append(content);
        buf.append("");
        buf.append("");
        buf.append(voiceName);
        buf.append("");
        return buf.toString();
    }
    
    private ReentrantLock getLock() {
        return lock;
    }
    
    private Map<String, List<byte[]>> getCachedData() {
        return cachedData;
    }
    
    public long getTotalMaxBytes() {
        return totalMaxBytes;
    }
    
    public void setTotalMaxBytes(long totalMaxBytes) {
        this.totalMaxBytes = totalMaxBytes;
    }

    private List<String> getAccessOrder() {
        return accessOrder;
    }
}
