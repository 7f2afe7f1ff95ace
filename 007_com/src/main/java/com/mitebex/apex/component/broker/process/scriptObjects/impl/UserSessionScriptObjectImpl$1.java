/*
 * Builds a constant map from four order names to NotificationOrder values, each pairing a boolean
 * flag with ascending or descending ResponseOrder. The names are stored XOR-encoded and are
 * decoded once during class initialization, before any constructor call registers them.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.dao.ResponseOrder;
import com.mitebex.foundation.utility.StringConstantMap;

final class UserSessionScriptObjectImpl$1 extends StringConstantMap<UserSessionScriptObjectImpl.NotificationOrder> {
	   // Order names are stored encoded and decoded at class load
	   private static final String[] ORDER_NAMES = {decode(""), decode(""), decode(""), decode("")};

	   UserSessionScriptObjectImpl$1()
	    {
	        // Indices 2 and 3 get false and indices 0 and 1 get true, and each pair adds ASC
	        // before DESC.
	        add(ORDER_NAMES[2], new UserSessionScriptObjectImpl.NotificationOrder(false, ResponseOrder.ASC));
	        add(ORDER_NAMES[3], new UserSessionScriptObjectImpl.NotificationOrder(false, ResponseOrder.DESC));
	        add(ORDER_NAMES[0], new UserSessionScriptObjectImpl.NotificationOrder(true, ResponseOrder.ASC));
	        add(ORDER_NAMES[1], new UserSessionScriptObjectImpl.NotificationOrder(true, ResponseOrder.DESC));
	    }

	   private static String decode(String encoded)
	    {
	        char[] chars = encoded.toCharArray();
	        for (int i = 0; i < chars.length; i++) {
	            // XOR with the same key restores the character, so index 7 uses key 109 because 7
	            // % 5 is 2.
	            chars[i] ^= keyAt(i);
	        }
	        return new String(chars).intern();
	    }

	   private static char keyAt(int index)
	    {
	        // The key repeats every five characters, so indices 0, 5 and 10 all use 8.
	        switch (index % 5) {
	            case 0:
	                return 8;
	            case 1:
	                return 23;
	            case 2:
	                return 109;
	            case 3:
	                return 58;
	            default:
	                return 77;
	        }
	    }
}
