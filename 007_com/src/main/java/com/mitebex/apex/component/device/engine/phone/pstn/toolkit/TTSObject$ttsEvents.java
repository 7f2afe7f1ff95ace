/*
 * Forwards the adapter's asyncComplete event to its owning TTSObject, where it logs a fixed debug
 * message and then clears the owner's async-in-progress flag.
 */
package com.mitebex.apex.component.device.engine.phone.pstn.toolkit;

import jacozoom.ADXTTSLib._IADXTTSEventsAdapter;

class TTSObject$ttsEvents extends _IADXTTSEventsAdapter {


    /**
     * Set once by the constructor, and every event is forwarded to this object.
     */
    final TTSObject owner;

    private static final String MESSAGE = decode("");

    /**
     * Decodes a literal obscured with a rotating XOR key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters, so index 7 gives 7 % 5 = 2 and uses key 43.
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 95;
                    break;
                case 2:
                    key = 43;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled instance for equal text.
        return new String(chars).intern();
    }

    TTSObject$ttsEvents(TTSObject ttsObject) {
        super();
        owner = ttsObject;
    }

    public void asyncComplete() {
        owner.showDebug(MESSAGE);
        // This runs after the debug message has been logged.
        owner.setAsyncInProgress(false);
    }
}
