package com.mitebex.apex.model;

import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * A comparator that compares two Person objects based on the display name of their preferred time zone.
 */
public class PersonImpl$PersonPreferredTimezoneComparator implements Comparator<Person> {
    /**
     * {@inheritDoc}
     */
    @Override
    public int compare( Person person1, Person person2 ) {
        if ( person1 == null || person2 == null ) {
            throw new ClassCastException( new LogProxy( PersonImpl$PersonPreferredTimezoneComparator.class ).logString(
                LogMessages.INVALID_PER_NULL_COMPARE, new Object[0] ) );
        }

        return person1.getPreferredTimezone().getTimeZone().getDisplayName()
                        .compareTo( person2.getPreferredTimezone().getTimeZone().getDisplayName() );
    }
}
