package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.util.Date;

public abstract class TelviRoModelObject
    extends TelviRoObject
{
    private long id;
    private Date lastUpdate;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public Date getLastUpdate()
    {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    /**
     * Check the length of a string and validate it
     * @param svalue - The string value
     * @param sfield - The name of the field
     * @param minLength - The minimum length: null if only the max is checked
     * @param maxLength - The maximum length: null if only the min is checked
     */
    public void checkLength(String sfield, String svalue, Integer minLength, Integer maxLength)
    {
        int len;
        if ((svalue == null) || ((minLength == null) && (maxLength == null)))
            return;
        len = svalue.length();
        if (minLength == null)
        {
            if (len > maxLength.intValue())
            {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_SHORT, new Object[] {
                    sfield, Integer.valueOf(maxLength.intValue() + 1)
                }));
            }
        } else
        if (maxLength == null)
        {
            if (len < minLength.intValue())
            {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_LONG, new Object[] {
                    sfield, Integer.valueOf(minLength.intValue() - 1)
                }));
            }
        } else
        if (len < minLength.intValue() || len > maxLength.intValue())
        {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_MIDDLE, new Object[] {
                sfield, Integer.valueOf(minLength.intValue() - 1), Integer.valueOf(maxLength.intValue() + 1)
            }));
        }
    }

    /**
     * Check if the string matches the given regular expression
     * @param svalue - The string value
     * @param sfield - The name of the field
     * @param pattern - The regular expression
     */
    public void checkRegex(String sfield, String svalue, String pattern)
    {
        if (svalue == null)
            return;
        if (!svalue.matches(pattern))
        {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_MATCH, new Object[] {
                sfield, pattern
            }));
        } else
        {
            return;
        }
    }

    /**
     * Check if the number is between the specified range (inclusive)
     * @param sfield - The name of the field
     * @param value - The integer value
     * @param minValue - The minimum value: null if only the max is checked
     * @param maxValue - The maximum value: null if only the min is checked
     */
    public void checkRange(String sfield, Integer value, Integer minValue, Integer maxValue)
    {
        if (value == null || maxValue == null && minValue == null)
            return;
        if (minValue == null)
        {
            if (value.intValue() > maxValue.intValue())
            {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_NUM_SHORT, new Object[] {
                    sfield, maxValue
                }));
            }
        } else
        if (maxValue == null)
        {
            if (value.intValue() < minValue.intValue())
            {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_NUM_LONG, new Object[] {
                    sfield, minValue
                }));
            }
        } else
        if (value.intValue() < minValue.intValue() || value.intValue() > maxValue.intValue())
        {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_NUM_MIDDLE, new Object[] {
                sfield, minValue, maxValue
            }));
        }
    }

    /**
     * Check if the number is between the specified range (inclusive)
     * @param value - The long value
     * @param sfield - The name of the field
     * @param minValue - The minimum value: null if only the max is checked
     * @param maxValue - The maximum value: null if only the min is checked
     */
    public void checkRange(String sfield, Long value, Long minValue, Long maxValue)
    {
        if (value == null || maxValue == null && minValue == null)
            return;
        if (minValue == null)
        {
            if (value.longValue() > maxValue.longValue())
            {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_NUM_SHORT, new Object[] {
                    sfield, maxValue
                }));
            }
        } else
        if (maxValue == null)
        {
            if (value.longValue() < minValue.longValue())
            {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_NUM_LONG, new Object[] {
                    sfield, minValue
                }));
            }
        } else
        if (value.longValue() < minValue.longValue() || value.longValue() > maxValue.longValue())
        {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.MUST_NUM_MIDDLE, new Object[] {
                sfield, minValue, maxValue
            }));
        }
    }

    public static boolean flag = false;
}
