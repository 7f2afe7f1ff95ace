/*
 * Orders coverage timeframes by calling their own compareTo, and rejects a null on either side
 * with a ClassCastException whose message comes from logString.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.TelviRoObject;

import java.util.Comparator;

public class CoverageTimeframeComparator extends TelviRoObject implements Comparator<CoverageTimeframe>
{

    /**
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(final CoverageTimeframe schedule1, final CoverageTimeframe schedule2)
    {
        if (schedule1 == null || schedule2 == null)
        {
            throw new ClassCastException(logString(LogMessages.INVALID_COMP_TF, new Object[0]));
        }
        return schedule1.compareTo(schedule2);
    }
}
