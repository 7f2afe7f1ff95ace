package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceResponseScriptObject;

/**
 * Implementation of the ExternalServiceResponseScriptObject interface.
 */
public class ExternalServiceResponseScriptObjectImpl extends TelviRoScriptObjectImpl implements
		ExternalServiceResponseScriptObject {

	private boolean wasSuccessful;

	// Literals are stored masked and unmasked once when the class is loaded.
	private static final String RESPONSE_VARIABLE = decodeLiteral("");
	private static final String RESPONSE_VARIABLE_VALUE = decodeLiteral("");

    public ExternalServiceResponseScriptObjectImpl()
    {
        addScriptVariable(RESPONSE_VARIABLE, RESPONSE_VARIABLE_VALUE, true, false);
    }

	/**
	 * Unmasks a literal that is stored XOR-masked with a rolling five-value key.
	 */
	private static String decodeLiteral(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 123;
				break;
			case 1:
				mask = 25;
				break;
			case 2:
				mask = 117;
				break;
			case 3:
				mask = 124;
				break;
			default:
				mask = 98;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}
