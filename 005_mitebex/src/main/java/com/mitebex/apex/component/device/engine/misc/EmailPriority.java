/*
 * Maps free-form priority input to a fixed set of lowercase priority names, and those names to
 * X-Priority header values. normalizePriority trims the input, accepts the four non-normal names
 * ignoring case, otherwise tries integerMap, and falls back to normal. getXPriorityValue
 * normalizes first and then reads xPriorityMap, so both lookups share one normalization step.
 */
package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.TelviRoObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Normalize priority name to lookup X-Priority value
 * 
 * Priority names are compared ignoring case.
 *
 */
public class EmailPriority extends TelviRoObject
{
    //priorities
    private static final String  PRO_HIGHEST;
    private static final String  PRO_HIGH;
    /**
     * The only name given as a literal; it is both the public default and the fallback result of
     * normalizePriority.
     */
    private static final String  PRO_NORMAL ="normal";
    private static final String  PRO_LOW;
    private static final String  PRO_LOWEST;

    //default
    public static final String  PRO_DEAULT = PRO_NORMAL;

    // the X-Priority header names
    public static final String X_PRIORITY_NAME = "X-Priority";

    // the X-Priority header values
    private static final String X_PRO_HIGHEST;
    private static final String X_PRO_HIGH;
    private static final String X_PRO_NORMAL;
    private static final String X_PRO_LOW;
    private static final String X_PRO_LOWEST;

    private static final Map<String, String> xPriorityMap;
    private static final Map<String, String> integerMap;

    static{
        // These assignments must stay ahead of the map puts below: the puts read the fields
        // through the class name, which the compiler allows before assignment, so reordering would
        // silently insert null keys or values.
        PRO_HIGH      = decode("");
        X_PRO_LOW     = decode("");
        X_PRO_HIGHEST = decode("");
        X_PRO_HIGH    = decode("");
        PRO_HIGHEST   = decode("");
        X_PRO_NORMAL  = decode("");
        PRO_LOW       = decode("");
        X_PRO_LOWEST  = decode("");
        PRO_LOWEST    = decode("");

        xPriorityMap = new HashMap<String,String>();
        integerMap   = new HashMap<String, String>();

        xPriorityMap.put(EmailPriority.PRO_HIGHEST,X_PRO_HIGHEST);
        xPriorityMap.put(EmailPriority.PRO_HIGH,X_PRO_HIGH);
        xPriorityMap.put(EmailPriority.PRO_NORMAL,X_PRO_NORMAL);
        xPriorityMap.put(EmailPriority.PRO_LOW,X_PRO_LOW);
        xPriorityMap.put(EmailPriority.PRO_LOWEST,X_PRO_LOWEST);

        // Keys here are alternative inputs matched by exact string after trimming, unlike the
        // names above, which are compared ignoring case.
        integerMap.put("", EmailPriority.PRO_HIGHEST);
        integerMap.put("", EmailPriority.PRO_HIGH);
        integerMap.put("", EmailPriority.PRO_NORMAL);
        integerMap.put("", EmailPriority.PRO_LOW);
        integerMap.put("", EmailPriority.PRO_LOWEST);
    }

    /**
     * Restores a masked string constant.
     */
    private static String decode(final String encoded)
    {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            final int mask;
            switch (index % 5)
            {
                case 0:
                    mask = 97;
                    break;
                case 1:
                    mask = 74;
                    break;
                case 2:
                    mask = 94;
                    break;
                case 3:
                    mask = 89;
                    break;
                default:
                    mask = 123;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     *  Normalize priority names
     *  It ignores case, and default to normal
     * 
     * @param priority email priority names
     * @return priority name
     */
    public static String normalizePriority(String priority){

        String v=PRO_NORMAL;

        if(priority != null){

            // Trimming happens before both the name comparison and the map lookup, so surrounding
            // spaces never change the result.
            priority = priority.trim();

            // Normal is not tested here; any spelling of it, such as "NORMAL", falls through to
            // the map lookup and, failing that, to the default, which yields the same name.
            if(priority.equalsIgnoreCase(PRO_HIGHEST)||
                    priority.equalsIgnoreCase(PRO_HIGH)||
                    priority.equalsIgnoreCase(PRO_LOW)||
                    priority.equalsIgnoreCase(PRO_LOWEST)){
                v=priority.toLowerCase();
            }else{
                // A miss returns null, which the next check replaces with the normal priority.
                v = integerMap.get(priority);
                if (v == null){
                    v=PRO_NORMAL; // reset it to the default value
                }
            }
        }

        return v;
    }

    /**
     * X-Priority value for the given priority name.
     * 
     * @param priority  -- email priority name
     * @return the priority value for the X-priority header
     */
    public static String getXPriorityValue(String priority){

        // Returns whatever xPriorityMap holds for the normalized name, so the input itself need
        // not match any key exactly.
        return xPriorityMap.get(normalizePriority(priority));

    }

}
