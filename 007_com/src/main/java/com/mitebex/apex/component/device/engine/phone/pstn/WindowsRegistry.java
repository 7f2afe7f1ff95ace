/*
 * Reads and writes one string value in the Windows registry through Win32RegistryWrapper. The
 * constructor loads the wrapper's library and then creates the single wrapper instance that both
 * methods use. Reading and writing build the identical key path, so a value written is the one
 * later read back.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.registry.Win32RegistryWrapper;

/**
 * <p>
 * <code>WindowsRegistry</code> reads and writes the Global Call protocol in the Windows registry.
 * </p>
 */
public class WindowsRegistry extends TelviRoObject {
	
	private Win32RegistryWrapper registryWrapper;
	
    /**
     * The four constants are joined with no separator, in the order root, engine sub key, config
     * sub key, protocol name. Any separator the key path needs must already be part of these
     * strings.
     */
    private static final String REGISTRY_ROOT;
    
    private static final String ENGINE_SUB_KEY;
    
    private static final String CONFIG_SUB_KEY;
    
    private static final String GLOBAL_CALL_PROTOCOL;
    
    static {
    	REGISTRY_ROOT = decode("");
    	GLOBAL_CALL_PROTOCOL = decode("");
    	CONFIG_SUB_KEY = decode("");
    	ENGINE_SUB_KEY = decode("");
	}

    public WindowsRegistry() {
        super();
        // Called before the wrapper is constructed, so the library load happens first for every
        // new instance.
        Win32RegistryWrapper.loadLibrary();
        setRegistryWrapper(new Win32RegistryWrapper());
    }

    public String readGlobalCallProtocol() {
        // A fresh buffer is built on each call, so no state is shared between reads and writes.
        StringBuffer regKey = new StringBuffer(REGISTRY_ROOT);
        regKey.append(ENGINE_SUB_KEY);
        regKey.append(CONFIG_SUB_KEY);
        regKey.append(GLOBAL_CALL_PROTOCOL);
        return getRegistryWrapper().readStringFromRegistry(regKey.toString());
    }

    public void writeGlobalCallProtocol(String licenseStr) {
        StringBuffer regKey = new StringBuffer(REGISTRY_ROOT);
        regKey.append(ENGINE_SUB_KEY);
        regKey.append(CONFIG_SUB_KEY);
        regKey.append(GLOBAL_CALL_PROTOCOL);
        // The licenseStr argument is passed unchanged to the wrapper as the value stored under the
        // protocol key.
        getRegistryWrapper().writeString2Registry(regKey.toString(), licenseStr);
    }

	private Win32RegistryWrapper getRegistryWrapper() {
		return registryWrapper;
	}

	private void setRegistryWrapper(Win32RegistryWrapper registryWrapper) {
		this.registryWrapper = registryWrapper;
	}

	/**
	 * <p>De-obfuscates the string</p>
	 * @param obfuscatedLine
	 *           input string
	 * @return de-obfuscated string
	 */
	private static String decode(String obfuscatedLine) {
		char[] arrayOfChar = obfuscatedLine.toCharArray();
		int length = arrayOfChar.length;
		int index = 0;
		// Keys cycle every five characters; for example index 6 gives 6 % 5 = 1 and key 101.
		do {
			int key;
			switch (index % 5) {
				case 0:
					key = 2;
					break;
				case 1:
					key = 101;
					break;
				case 2:
					key = 89;
					break;
				case 3:
					key = 63;
					break;
				default:
					key = 100;
					break;
			}
			arrayOfChar[index] = (char) (arrayOfChar[index] ^ key);
			index++;
		} while (index < length);
		return new String(arrayOfChar).intern();
	}
	
}
