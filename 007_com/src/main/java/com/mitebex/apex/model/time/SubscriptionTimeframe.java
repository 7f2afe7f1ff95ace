/*
 * Declares a subscription timeframe with a date rule, a holiday switch, a web-update value and a
 * per-person default setter.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.model.Person;

public interface SubscriptionTimeframe extends Timeframe {
    void setDefaultTimeFrameForUser(Person person);
    DateRule getRule();
    boolean getIncludeHolidays();
    void setIncludeHolidays(boolean includeHolidays);
    Long getWebUpdated();
    void setWebUpdated(Long webUpdated);
    Object clone() throws CloneNotSupportedException;
}
