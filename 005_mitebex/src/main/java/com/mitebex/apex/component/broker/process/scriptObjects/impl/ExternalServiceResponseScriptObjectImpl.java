/*
 * The response object that the request object's send() returns to a script. Every new instance
 * registers one script variable, named by STRINGS[0] with STRINGS[1] as its value, through the
 * parent's addScriptVariable. The two strings are unmasked once when the class loads, using the
 * same position-based XOR routine as the other script objects.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceResponseScriptObject;

public class ExternalServiceResponseScriptObjectImpl extends TelviRoScriptObjectImpl implements
        ExternalServiceResponseScriptObject {

    private boolean wasSuccessful;

    private static final String[] STRINGS = { unmask(""), unmask("") };

    // Literal strings are stored XOR-masked and unmasked once at class load.
    private static String unmask(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 11;
                    break;
                case 1:
                    mask = 28;
                    break;
                case 2:
                    mask = 66;
                    break;
                case 3:
                    mask = 55;
                    break;
                default:
                    mask = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    public ExternalServiceResponseScriptObjectImpl() {
        super();
        // Runs after the parent constructor, so the variable is added only once the parent's state
        // is initialized.
        this.addScriptVariable(STRINGS[0], STRINGS[1], true, false);
    }
}
