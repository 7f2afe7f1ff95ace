/*
 * Fills an EventSuspendMessage with every kind of field a bus message carries, clones it, and
 * checks that the copy is a separate object of the same subclass with equal values, nested list,
 * map and poster included.
 */
package com.mitebex.foundation.component.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.mitebex.apex.component.communication.messages.EventSuspendMessage;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/**
 * Message bus (node start): a message is copied through its XStream XML form. XStream
 * 1.4.18 and later read back only allowed types, so the copy fails unless the project's types are
 * on the allow list.
 */
public class MessageBusMessageCopyTest
{
    @Test
    public void copyKeepsTypeIdAndFields()
    {
        // The constructor's number is the first event id and addEventId appends, so the list reads
        // 41 then 42.
        EventSuspendMessage message = new EventSuspendMessage("incident-7", 41L);
        message.addEventId(42L);
        message.setLastActionUser("operator");
        message.setId(1234L);
        message.setTimeToLive(60000L);
        message.setAttemptTime(new Date(1600000000000L));
        // A routing property and a poster descriptor make the copy also cover a nested map and a
        // nested object.
        message.getMessageProperties().put(RoutingProperty.INCIDENT_ID, "incident-7");
        MessageBusComponentDescriptor poster = new MessageBusComponentDescriptor();
        poster.setComponentId("dispatcher");
        poster.setMessageBusId(3L);
        message.setPoster(poster);

        // clone() is typed as MessageBusMessage, so the subclass getters below need the cast.
        MessageBusMessage copy = message.clone();

        assertNotSame(message, copy);
        assertSame(EventSuspendMessage.class, copy.getClass());
        assertEquals(1234L, copy.getId());
        EventSuspendMessage suspend = (EventSuspendMessage) copy;
        assertEquals("incident-7", suspend.getIncident());
        assertEquals(Arrays.asList(41L, 42L), suspend.getEventIds());
        // Distinct list instances show the event ids were copied, not shared between the two
        // messages.
        assertNotSame(message.getEventIds(), suspend.getEventIds());
        assertEquals("operator", suspend.getLastActionUser());
        assertEquals(Long.valueOf(60000L), copy.getTimeToLive());
        assertEquals(new Date(1600000000000L), copy.getAttemptTime());
        assertEquals("incident-7", copy.getMessageProperties().get(RoutingProperty.INCIDENT_ID));
        assertEquals("dispatcher", copy.getPoster().getComponentId());
        assertEquals(3L, copy.getPoster().getMessageBusId());
    }
}
