/*
 * Holds one scheduled message: the event template it sends, the Quartz cron trigger and job that
 * fire it, and its start and end dates. The date setters write through to the trigger, so
 * setCronTrigger must be called before setStartDate or setEndDate. getFrequency reduces the
 * template's ScheduleFrequency to a display label. The two nested comparators sort messages by
 * template name or by owner display name, ignoring case.
 */
package com.mitebex.apex.model.scheduling;

import com.mitebex.apex.component.scheduling.ScheduledMessageJob;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.event.EventTemplate;
import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;
import java.util.Date;

import org.quartz.CronTrigger;

public class ScheduledMessageImpl implements ScheduledMessage {

    private EventTemplate eventTemplate;
    private CronTrigger cronTrigger;
    private ScheduledMessageJob job;
    private Date startDate;
    private Date endDate;

    /**
     * These are the display labels returned by getFrequency; inside its switch the ONETIME case
     * label names the ScheduleFrequency constant, not this string.
     */
    private static final String ONETIME = "One Time Schedule";
    private static final String RECURRING = "Recurring Schedule";

    public CronTrigger getCronTrigger() {
        return cronTrigger;
    }

    public void setCronTrigger( CronTrigger cronTriggerIn ) {
        this.cronTrigger = cronTriggerIn;
    }

    public EventTemplate getEventTemplate() {
        return this.eventTemplate;
    }

    public void setEventTemplate( EventTemplate eventTemplateIn ) {
        this.eventTemplate = eventTemplateIn;
    }

    public ScheduledMessageJob getJob() {
        return this.job;
    }

    public void setJob( ScheduledMessageJob jobIn ) {
        this.job = jobIn;
    }

    /**
     * Stores the date and also sets it as the trigger's start time; with no trigger set this
     * throws NullPointerException after the field has already been assigned.
     */
    public void setStartDate(Date theStartDate) {
        startDate = theStartDate;
        cronTrigger.setStartTime(theStartDate);
    }
    public Date getStartDate() {
        return startDate;
    }
    /**
     * Same write-through as setStartDate, applied to the trigger's end time.
     */
    public void setEndDate(Date theEndDate) {
        endDate = theEndDate;
        cronTrigger.setEndTime(theEndDate);
    }
    public Date getEndDate() {
        return endDate;
    }

    /**
     * Only the ONETIME frequency yields the one-time label; every other value falls to default and
     * reads as recurring. A null template throws NullPointerException, and so does a null
     * frequency, because switching on a null enum throws.
     */
    public String getFrequency() {
        ScheduleFrequency freq = this.getEventTemplate().getScheduleFrequency();
        String freqString;
        switch ( freq ) {
            case ONETIME:
                freqString = ONETIME;
                break;
            default:
                freqString = RECURRING;
        }
        return freqString;
    }

    public static Comparator<ScheduledMessage> getScheduledMessageNameComparator() {
        return new ScheduledMessageNameComparator();
    }

    public static Comparator<ScheduledMessage> getScheduledMessageOwnerComparator() {
        return new ScheduledMessageOwnerComparator();
    }

    public static class ScheduledMessageNameComparator implements Comparator<ScheduledMessage> {
        /**
         * A null message, or a message with no event template, is rejected with
         * ClassCastException; template names are then compared case-insensitively, so "alpha" and
         * "Alpha" compare equal.
         */
        public int compare( ScheduledMessage scheduledMessage1, ScheduledMessage scheduledMessage2 ) {
            if ( scheduledMessage1 == null || scheduledMessage2 == null || scheduledMessage1.getEventTemplate() == null || scheduledMessage2.getEventTemplate() == null) {
                throw new ClassCastException(new LogProxy( PersonImpl.PersonTargetNameComparator.class ).logString( LogMessages.INVALID_PER_NULL_COMPARE ) );
            }
            return scheduledMessage1.getEventTemplate().getName().compareToIgnoreCase( scheduledMessage2.getEventTemplate().getName() );
        }
    }
    public static class ScheduledMessageOwnerComparator implements Comparator<ScheduledMessage> {
        /**
         * Same null checks as the name comparator, then the template owners' display names are
         * compared case-insensitively; a null owner or display name throws NullPointerException.
         */
        public int compare( ScheduledMessage scheduledMessage1, ScheduledMessage scheduledMessage2 ) {
            if ( scheduledMessage1 == null || scheduledMessage2 == null || scheduledMessage1.getEventTemplate() == null || scheduledMessage2.getEventTemplate() == null) {
                throw new ClassCastException(new LogProxy( PersonImpl.PersonTargetNameComparator.class ).logString( LogMessages.INVALID_PER_NULL_COMPARE ) );
            }
            return scheduledMessage1.getEventTemplate().getOwner().getDisplayName().compareToIgnoreCase( scheduledMessage2.getEventTemplate().getOwner().getDisplayName() );
        }
    }
}
