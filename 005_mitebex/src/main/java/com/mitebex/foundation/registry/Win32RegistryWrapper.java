package com.mitebex.foundation.registry;

import com.mitebex.foundation.exceptions.FoundationNativeException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Java class implementation for java program access to windows based
 * registry.
 *
 */
public final class Win32RegistryWrapper {

    /**
     * Library to be loaded.
     */
    private static final String LIBRARY_PATH = decode(unmask(""));
    /**
     * Flag to determine if the library is loaded.
     */
    private static boolean libraryLoaded;

    /**
     * The lock for the loadLibrary method.
     */
    private static ReentrantLock lock = new ReentrantLock();

    private native int nativeWriteString2Registry(String keyName, String data);

    private native int nativeWriteNumeric2Registry(String keyName, int data);

    private native int nativeReadStringFromRegistry(String keyName,
                                                    StringBuffer strBuffer);

    private native int nativeReadNumericFromRegistry(String keyName,
                                                     int[] value);

    private native String nativeGetErrorDescription(int errorCode);

    /**
     * Method to load native library once. Exceptions are logged by the
     * ExceptionLogging aspect and rethrown as FoundationRuntimeException.
     */
    public static void loadLibrary() {
        getLock().lock();
        try {
            if (!isLibraryLoaded()) {
                System.loadLibrary(LIBRARY_PATH);
                setLibraryLoaded(true);
            }
        } catch (Exception e) {
            throw new FoundationRuntimeException(e);
        } finally {
            getLock().unlock();
        }
    }

    /**
     * Java method to write string value to registry.
     *
     * @param keyName - Registry key name.
     * @param data    - Registry key value.
     */
    public void writeString2Registry(String keyName, String data) {
        int errorCode = nativeWriteString2Registry(keyName, data);
        if (errorCode != 0) {
            String lastError = nativeGetErrorDescription(errorCode);
            if (null != lastError) {
                lastError = lastError.trim();
            }
            throw new FoundationNativeException(lastError);
        }
    }

    /**
     * Java method to write numeric value to registry.
     *
     * @param keyName - Registry key name.
     * @param data    - Registry key value.
     */
    public void writeNumeric2Registry(String keyName, int data) {
        int errorCode = nativeWriteNumeric2Registry(keyName, data);
        if (errorCode != 0) {
            String lastError = nativeGetErrorDescription(errorCode);
            if (null != lastError) {
                lastError = lastError.trim();
            }
            throw new FoundationNativeException(lastError);
        }
    }

    /**
     * Java method to read string value from registry.
     *
     * @param keyName - Registry key name.
     * @return key value.
     */
    public String readStringFromRegistry(String keyName) {
        StringBuffer strBuffer = new StringBuffer();
        int errorCode = nativeReadStringFromRegistry(keyName, strBuffer);
        if (errorCode != 0) {
            String lastError = nativeGetErrorDescription(errorCode);
            if (null != lastError) {
                lastError = lastError.trim();
            }
            throw new FoundationNativeException(lastError);
        }
        return strBuffer.toString();

    }

    /**
     * Java method to read numeric value from registry.
     *
     * @param keyName - Registry key name.
     * @return key value.
     */
    public long readNumericFromRegistry(String keyName) {
        int intValue[] = new int[1];
        int errorCode = nativeReadNumericFromRegistry(keyName, intValue);
        if (errorCode != 0) {
            String lastError = nativeGetErrorDescription(errorCode);
            if (null != lastError) {
                lastError = lastError.trim();
            }
            throw new FoundationNativeException(lastError);
        }
        //convert int to long
        return (long) intValue[0];
    }

    private static ReentrantLock getLock() {
        return lock;
    }

    private static boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    private static void setLibraryLoaded(boolean loaded) {
        libraryLoaded = loaded;
    }

    /**
     * Converts an encoded string to characters, masking a single-character
     * string with its own key.
     */
    private static char[] unmask(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x44;
        }
        return chars;
    }

    /**
     * Decodes the characters with a rolling five-value key.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 34;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
