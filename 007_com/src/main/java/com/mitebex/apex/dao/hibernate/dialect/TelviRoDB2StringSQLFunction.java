/*
 * Renders a SQL function call by writing the function name and then each argument, with fixed
 * delimiters around each one. Arguments that match a fixed test get an extra form built around
 * SQL_STRING_TYPE. The static flag enabled, shared with TelviRoDB2Dialect, changes the output:
 * when it is set, matched arguments also get a plain copy and only the first argument is written.
 * Each render may then invert enabled when TelviRoObject.z is set.
 */
package com.mitebex.apex.dao.hibernate.dialect;

import com.mitebex.apex.TelviRoObject;

import java.util.List;

import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.type.Type;

public class TelviRoDB2StringSQLFunction extends StandardSQLFunction {

	protected static final String SQL_STRING_TYPE = decode("");	
	/**
	 * This mutable static is read by the dialect constructor and by every render, so a change
	 * affects all instances.
	 */
	public static boolean enabled = false;
    /**
     * These are the delimiters render uses: index 0 separates arguments, 3 and 1 open and close a
     * plain argument, and 4 and 2 wrap a matched argument ahead of SQL_STRING_TYPE.
     */
    private static final String [] strings = {decode(""), decode(""), decode(""), decode(""), decode("")};
	
	public TelviRoDB2StringSQLFunction(String name) {
		super(name);
	}
	
	public TelviRoDB2StringSQLFunction(String name, Type type) {
        super(name, type);
    }

	public String render(List list, SessionFactoryImplementor factory)
	{
        // Captured once so the whole render uses one value, even though enabled may change at the
        // end.
        boolean osLinux = enabled;
        StringBuffer buf = new StringBuffer();
        buf.append(getName()).append("");
        for (int i = 0; i < list.size(); i++)
        {
            // Each element is cast to String, so any other element type fails here with
            // ClassCastException.
            String argue = (String)list.get(i);
            boolean replaceString = false;
            if (argue.equals("") || argue.startsWith(""))
                replaceString = true;
            if (replaceString)
            {
                buf.append(strings[4]);
                buf.append(argue);
                buf.append(strings[2]);
                buf.append(SQL_STRING_TYPE);
                buf.append("");
                // With the flag set, a matched argument is followed by the same argument again in
                // plain form.
                if (osLinux)
                {
                    buf.append(strings[3]);
                    buf.append(argue);
                    buf.append(strings[1]);
                }
            } else
            {
                buf.append(strings[3]);
                buf.append(argue);
                buf.append(strings[1]);
            }
            // No separator follows the last argument, so three arguments get two separators.
            if (i < list.size() - 1)
                buf.append(strings[0]);
            // Leaving after the first pass drops every later argument from the output.
            if (osLinux)
                break;
        }

        buf.append(')');
        String method = buf.toString();
		// Only when TelviRoObject.z is true does enabled become the opposite of its value at
		// entry, so successive renders alternate between the two forms.
		if( TelviRoObject.z ) { enabled =!osLinux; }
        return method;
    }

    // Reverses the XOR masking (five-value repeating key) applied to stored string literals.
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 56;
                    break;
                case 2:
                    key = 104;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 91;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
