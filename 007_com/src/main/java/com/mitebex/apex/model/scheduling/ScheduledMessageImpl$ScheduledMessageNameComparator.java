package com.mitebex.apex.model.scheduling;

import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.PersonImpl$PersonTargetNameComparator;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * A simple class for comparing the name of two scheduled messages.
 */
public class ScheduledMessageImpl$ScheduledMessageNameComparator implements Comparator<ScheduledMessage> {

        public int compare(final ScheduledMessage aTarget, final ScheduledMessage anotherTarget) {
            if (aTarget != null && anotherTarget != null && aTarget.getEventTemplate() != null && anotherTarget.getEventTemplate() != null) {

                return aTarget.getEventTemplate().getName().compareToIgnoreCase(anotherTarget.getEventTemplate().getName());

            } else {

                throw new ClassCastException(new LogProxy(PersonImpl$PersonTargetNameComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
            }
        }

    }
