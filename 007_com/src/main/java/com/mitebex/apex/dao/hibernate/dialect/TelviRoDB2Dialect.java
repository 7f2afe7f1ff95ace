/*
 * Configures Hibernate for DB2 by registering extra HQL functions under names held in
 * functionNames, most rendered through TelviRoDB2StringSQLFunction and one returning a UTC
 * timestamp type. It also steers id generation toward sequences. The constructor reads a static
 * flag shared with TelviRoDB2StringSQLFunction and may invert TelviRoObject.z, so building a
 * dialect changes how later renders behave.
 */
package com.mitebex.apex.dao.hibernate.dialect;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;

import org.hibernate.Hibernate;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.function.NoArgSQLFunction;
import org.hibernate.dialect.function.StandardSQLFunction;

public class TelviRoDB2Dialect extends DB2Dialect {

	@SuppressWarnings({"deprecation"})
	public TelviRoDB2Dialect()  {
        super();
        // The flag is read at entry; if it is true at that moment, TelviRoObject.z is inverted at
        // the end, so each dialect built while it is true flips z once.
        boolean flag = TelviRoDB2StringSQLFunction.enabled;
        // This function takes no arguments and its result is mapped through TimestampUTCUserType;
        // the false argument makes Hibernate emit the bare name, without empty parentheses, when
        // it is called with no arguments.
        registerFunction(functionNames[9], new NoArgSQLFunction(functionNames[10], Hibernate.custom(TimestampUTCUserType.class), false));
        registerFunction(functionNames[6], new TelviRoDB2StringSQLFunction(functionNames[6]));
        registerFunction(functionNames[12], new TelviRoDB2StringSQLFunction(functionNames[12]));
        registerFunction(functionNames[8], new TelviRoDB2StringSQLFunction(functionNames[8]));
        registerFunction(functionNames[3], new TelviRoDB2StringSQLFunction(functionNames[3]));
        // Variants given a type report that fixed return type (here long); the one-argument ones
        // fall back to StandardSQLFunction's default, which takes the type from the first
        // argument.
        registerFunction(functionNames[0], new TelviRoDB2StringSQLFunction(functionNames[0], Hibernate.LONG));
        registerFunction(functionNames[2], new TelviRoDB2StringSQLFunction(functionNames[2]));
        registerFunction(functionNames[7], new TelviRoDB2StringSQLFunction(functionNames[7]));
        registerFunction(functionNames[4], new TelviRoDB2StringSQLFunction(functionNames[4], Hibernate.STRING));
        registerFunction(functionNames[1], new TelviRoDB2StringSQLFunction(functionNames[1], Hibernate.INTEGER));
        // This is registered under the name at index 5 but built with the name at index 4, so an
        // HQL call to the former renders SQL using the latter's name.
        registerFunction(functionNames[5], new TelviRoDB2StringSQLFunction(functionNames[4], Hibernate.STRING));
        // As a plain StandardSQLFunction, its arguments pass through without the wrapping done by
        // TelviRoDB2StringSQLFunction.
        registerFunction(functionNames[11], new StandardSQLFunction(functionNames[11],Hibernate.INTEGER));
        if (flag) {
            TelviRoObject.z = !TelviRoObject.z;
        }
    }
	
	@Override
	public boolean supportsIdentityColumns() {		
		return false;
	}

	@Override
	public boolean supportsSequences() {
		return true;
	}

    // Reverses the XOR masking (five-value repeating key) applied to stored string literals.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 3;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The array is built once at class initialization, before any constructor runs, so the
     * registrations always see resolved names.
     */
    private static final String [] functionNames = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), 
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")};
}
