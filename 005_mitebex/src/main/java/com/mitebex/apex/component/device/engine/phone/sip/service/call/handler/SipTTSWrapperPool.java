/*
 * Chooses which text-to-speech wrapper the pool creates when it needs a new one. The choice
 * depends on a system property whose value is lowercased and checked against a prefix.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.call.handler;

public class SipTTSWrapperPool extends SipWrapperPool {

    private static final String[] STRINGS = { decode(""), decode("") };

    @Override
    SipSapiWrapper getNewWrapper() {
        // A value starting with STRINGS[0] selects the SAPI wrapper; any other value falls through
        // to the ATT wrapper.
        String value = System.getProperty(STRINGS[1]).toLowerCase();
        if (value.startsWith(STRINGS[0])) {
            return new SipSapiTTSWrapper();
        }
        return new SipAttTTSWrapper();
    }

    // Restores a string that is kept in scrambled form.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
