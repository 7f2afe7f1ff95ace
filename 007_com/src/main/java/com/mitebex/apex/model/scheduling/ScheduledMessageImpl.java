package com.mitebex.apex.model.scheduling;

import com.mitebex.apex.component.scheduling.ScheduledMessageJob;
import com.mitebex.apex.model.event.EventTemplate;
import com.mitebex.apex.model.time.ScheduleFrequency;

import java.util.Comparator;
import java.util.Date;

import org.quartz.CronTrigger;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.foundation.log.LogProxy;

/**
 * A Scheduled Message is used to hold a Trigger as well as an Event Template.
 */
public class ScheduledMessageImpl implements ScheduledMessage {

    private CronTrigger cronTrigger;
    private EventTemplate eventTemplate;
    private ScheduledMessageJob job;

    private Date startDate;
    private Date endDate;


    private static final String ONETIME = xorString(xorChars(""));
    private static final String RECURRING = xorString(xorChars(""));

    /**
     * {@inheritDoc}
     */
    public CronTrigger getCronTrigger() {
        return cronTrigger;
    }

    /**
     * {@inheritDoc}
     */
    public void setCronTrigger(CronTrigger cronTrigger) {
        this.cronTrigger = cronTrigger;
    }

    /**
     * {@inheritDoc}
     */
    public EventTemplate getEventTemplate() {
        return eventTemplate;
    }

    /**
     * {@inheritDoc}
     */
    public void setEventTemplate(EventTemplate eventTemplate) {
        this.eventTemplate = eventTemplate;
    }

    /**
     * {@inheritDoc}
     */
    public ScheduledMessageJob getJob() {
        return job;
    }

    /**
     * {@inheritDoc}
     */
    public void setJob(final ScheduledMessageJob job) {
        this.job = job;
    }

    /**
     * {@inheritDoc}
     */
    public void setStartDate(final Date startDate) {
        this.startDate = startDate;
        cronTrigger.setStartTime(startDate);
    }

    /**
     * {@inheritDoc}
     */
    public Date getStartDate() {
        return this.startDate;
    }

    /**
     * {@inheritDoc}
     */
    public void setEndDate(final Date endDate) {
        this.endDate = endDate;
        cronTrigger.setEndTime(endDate);
    }

    /**
     * {@inheritDoc}
     */
    public Date getEndDate() {
        return this.endDate;
    }

    /**
     * {@inheritDoc}
     */
    public String getFrequency() {
        ScheduleFrequency frequency = getEventTemplate().getScheduleFrequency();
        switch (frequency) {
            case ONETIME:
                return ONETIME;
            default:
                return RECURRING;
        }
    }

    /**
     * Returns a comparator ordering scheduled messages by the name of their event template.
     */
    public static Comparator<ScheduledMessage> getScheduledMessageNameComparator() {
        return new ScheduledMessageNameComparator();
    }

    /**
     * Returns a comparator ordering scheduled messages by the owner of their event template.
     */
    public static Comparator<ScheduledMessage> getScheduledMessageOwnerComparator() {
        return new ScheduledMessageOwnerComparator();
    }

    /*
     * First step of decoding a string constant: single characters get their own key.
     */
    private static char[] xorChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x59;
        }
        return cs;
    }

    /*
     * Second step of decoding a string constant: xors every character with a rotating key.
     */
    private static String xorString(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 89;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        return new String(cs).intern();
    }


/**
 * A simple class for comparing the name of two scheduled messages.
 */
public static class ScheduledMessageNameComparator implements Comparator<ScheduledMessage> {

        public int compare(final ScheduledMessage aTarget, final ScheduledMessage anotherTarget) {
            if (aTarget != null && anotherTarget != null && aTarget.getEventTemplate() != null && anotherTarget.getEventTemplate() != null) {

                return aTarget.getEventTemplate().getName().compareToIgnoreCase(anotherTarget.getEventTemplate().getName());

            } else {

                throw new ClassCastException(new LogProxy(PersonImpl.PersonTargetNameComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
            }
        }

    }

/**
 * A simple class for comparing the owner of two scheduled messages.
 */
public static class ScheduledMessageOwnerComparator implements Comparator<ScheduledMessage> {

        public int compare(final ScheduledMessage aTarget, final ScheduledMessage anotherTarget) {
            if (aTarget != null && anotherTarget != null && aTarget.getEventTemplate() != null && anotherTarget.getEventTemplate() != null) {

                return aTarget.getEventTemplate().getOwner().getDisplayName().compareToIgnoreCase(anotherTarget.getEventTemplate().getOwner().getDisplayName());

            } else {

                throw new ClassCastException(new LogProxy(PersonImpl.PersonTargetNameComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
            }
        }

    }
}
