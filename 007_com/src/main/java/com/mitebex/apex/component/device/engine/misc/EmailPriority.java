package com.mitebex.apex.component.device.engine.misc;

import com.mitebex.apex.TelviRoObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to convert priority values between the standard X-Priority and
 * the Apex internal priority values.
 */
public class EmailPriority extends TelviRoObject {

    public static final String X_PRIORITY_NAME = "X-Priority";

    /** Apex value of Highest priority for email message. */
    private static final String PRO_HIGHEST = "";

    /** Apex value of High priority for email message. */
    private static final String PRO_HIGH = "";

    /** Apex value of Normal priority for email message. */
    private static final String PRO_NORMAL = "normal";

    /** Apex value of Low priority for email message. */
    private static final String PRO_LOW = "";

    /** Apex value of Lowest priority for email messages. */
    private static final String PRO_LOWEST = "";

    /** Apex value of default priority for email messages. */
    public static final String PRO_DEAULT = PRO_NORMAL;

    /** X-Priority value of Highest priority for email message. */
    private static final String X_PRO_HIGHEST = "";

    /** X-Priority value of High priority for email message. */
    private static final String X_PRO_HIGH = "";

    /** X-Priority value of Normal priority for email message. */
    private static final String X_PRO_NORMAL = "";

    /** X-Priority value of Low priority for email message. */
    private static final String X_PRO_LOW = "";

    /** X-Priority value of Lowest priority for email message. */
    private static final String X_PRO_LOWEST = "";

    private static final Map<String, String> xPriorityMap = new HashMap<String, String>();

    private static final Map<String, String> integerMap = new HashMap<String, String>();

    static {
        xPriorityMap.put(PRO_HIGHEST, X_PRO_HIGHEST);
        xPriorityMap.put(PRO_HIGH, X_PRO_HIGH);
        xPriorityMap.put(PRO_NORMAL, X_PRO_NORMAL);
        xPriorityMap.put(PRO_LOW, X_PRO_LOW);
        xPriorityMap.put(PRO_LOWEST, X_PRO_LOWEST);
        integerMap.put("", PRO_HIGHEST);
        integerMap.put("", PRO_HIGH);
        integerMap.put("", PRO_NORMAL);
        integerMap.put("", PRO_LOW);
        integerMap.put("", PRO_LOWEST);

    }

    /**
     * Check if a string is one of Apex recognized priority values. If a string
     * is recognized, same value will be returned. Otherwise, normal priority
     * will be returned.
     * 
     * @param strPriority
     *            The input priority string
     * @return Recognized priority value
     */
    public static String normalizePriority(String strPriority) {
        String result = PRO_DEAULT;
        if (strPriority != null) {
            String temp =  strPriority.trim();

            if (temp.equalsIgnoreCase(PRO_HIGHEST) || temp.equalsIgnoreCase(PRO_HIGH)
                    || temp.equalsIgnoreCase(PRO_LOW) || temp.equalsIgnoreCase(PRO_LOWEST)) {
                result = temp.toLowerCase();
            } else {
                String tempResult = integerMap.get(temp);
                if (tempResult != null) {
                    result = tempResult;
                } else {
                    result = PRO_DEAULT;
                }
            }
        }

        return result;
    }

    /**
     * Get an X-Priority value for the given priority value. If the input
     * priority is recognized, appropriate X-Priority value will be returned,
     * otherwise an null reference will be returned.
     * 
     * @param strPriority
     *            The input priority value
     * @return a String contains x-priority value or null reference
     */
    public static String getXPriorityValue(String strPriority) {
        String priority = normalizePriority(strPriority);
        return xPriorityMap.get(priority);
    }
}
