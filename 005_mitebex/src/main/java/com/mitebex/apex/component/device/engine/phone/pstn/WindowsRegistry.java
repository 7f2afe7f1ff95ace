/*
 * Reads and writes one string value in the Windows registry through a native wrapper. The
 * constructor loads the wrapper's native library and then creates the wrapper. The read and write
 * methods build the same key path by joining the root, engine, config and protocol constants in
 * that order and pass it to the wrapper.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.registry.Win32RegistryWrapper;

public class WindowsRegistry extends TelviRoObject {

    private static final String REGISTRY_ROOT = decode("");

    private static final String ENGINE_SUB_KEY = decode("");

    private static final String CONFIG_SUB_KEY = decode("");

    private static final String GLOBAL_CALL_PROTOCOL = decode("");

    private Win32RegistryWrapper registryWrapper = null;

    public WindowsRegistry() {
        // The native library is loaded on every construction, before the wrapper exists or any
        // registry call is made through it.
        Win32RegistryWrapper.loadLibrary();
        setRegistryWrapper(new Win32RegistryWrapper());
    }

    public String readGlobalCallProtocol() {
        // The write method builds this path the same way, so a change to the order or to the
        // constants must be made in both methods for them to reach the same entry.
        StringBuffer protocolKeyBuf = new StringBuffer(REGISTRY_ROOT);
        protocolKeyBuf.append(ENGINE_SUB_KEY);
        protocolKeyBuf.append(CONFIG_SUB_KEY);
        protocolKeyBuf.append(GLOBAL_CALL_PROTOCOL);

        // The result is whatever the wrapper returns for this path.
        return getRegistryWrapper().readStringFromRegistry(protocolKeyBuf.toString());
    }

    public void writeGlobalCallProtocol(String globalCallProtocol) {
        StringBuffer protocolKeyBuf = new StringBuffer(REGISTRY_ROOT);
        protocolKeyBuf.append(ENGINE_SUB_KEY);
        protocolKeyBuf.append(CONFIG_SUB_KEY);
        protocolKeyBuf.append(GLOBAL_CALL_PROTOCOL);

        getRegistryWrapper().writeString2Registry(protocolKeyBuf.toString(), globalCallProtocol);

    }

    private Win32RegistryWrapper getRegistryWrapper() {
        return registryWrapper;
    }

    private void setRegistryWrapper(Win32RegistryWrapper registryAPI) {
        this.registryWrapper = registryAPI;
    }

    /** Decodes an encoded string constant. */
    private static String decode(String encoded) {
        // Uses the same scheme as the other classes, an XOR with a mask chosen by index modulo 5,
        // but with its own masks, so only this class's decode turns its constants back into text.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 44;
                    break;
                case 1:
                    mask = 3;
                    break;
                case 2:
                    mask = 102;
                    break;
                case 3:
                    mask = 61;
                    break;
                default:
                    mask = 63;
                    break;
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
    }

}
