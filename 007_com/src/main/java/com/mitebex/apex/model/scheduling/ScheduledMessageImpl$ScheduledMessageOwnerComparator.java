package com.mitebex.apex.model.scheduling;

import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.PersonImpl$PersonTargetNameComparator;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

/**
 * A simple class for comparing the owner of two scheduled messages.
 */
public class ScheduledMessageImpl$ScheduledMessageOwnerComparator implements Comparator<ScheduledMessage> {

        public int compare(final ScheduledMessage aTarget, final ScheduledMessage anotherTarget) {
            if (aTarget != null && anotherTarget != null && aTarget.getEventTemplate() != null && anotherTarget.getEventTemplate() != null) {

                return aTarget.getEventTemplate().getOwner().getDisplayName().compareToIgnoreCase(anotherTarget.getEventTemplate().getOwner().getDisplayName());

            } else {

                throw new ClassCastException(new LogProxy(PersonImpl$PersonTargetNameComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
            }
        }

    }
