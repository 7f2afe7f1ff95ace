/*
 * Keeps GSM resources, fixing the protocol to GSM in the constructor, and on a failed check-in
 * closes the resource's serial port driver so the port is not left open.
 */
package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.ResourceManager;

public class GsmResourceManager extends ResourceManager {
    private static final String SETTING_KEY = decode("");

    public GsmResourceManager() {
        setProtocol(MessageProtocol.GSM);
    }

    // Strings are stored XOR-encoded.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int[] key = {93, 82, 42, 97, 70};
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ key[i % 5]);
        }
        return new String(chars).intern();
    }

    @Override
    public boolean checkInResource(Resource resource) {
        boolean result = super.checkInResource(resource);
        // The driver is closed only when the base check-in returns false; a successful check-in
        // leaves it open.
        if (!result && resource != null) {
            GsmSerialPortDriver portDriver = (GsmSerialPortDriver) resource.getSetting(SETTING_KEY);
            if (portDriver != null) portDriver.close();
        }
        return result;
    }
}
