package com.mitebex.apex.component.communication.messages;

import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Inbound event message which contains a list of events to be published to the subscriber.
 * 
 *  
 */
public class InboundEventMessageImpl extends MessageBusMessageImpl implements InboundEventMessage {

    // when set, only the subscriber with this URL is awarded a score
    private static String targetedSubscriberURL;
    
	// assigned to this event when a score is requested against this client.
    private double random = Math.random();
    
	/**
	 * IDs of the events carried by this message.
	 */
    private List<String> eventIds;

    /**
     * Incident ID of these provider events.
     */
    private String incidentId;


    /**
     * Restricts scoring to the subscriber registered with this URL; null lifts the restriction.
     */
    public static void setTargetedSubscriberURL(String targetedSubscriberURL) {
        InboundEventMessageImpl.targetedSubscriberURL = targetedSubscriberURL;
    }

    /* (non-Javadoc)
	 * @see com.mitebex.apex.component.communication.messages.InboundEventMessage#addEventId(java.lang.String)
	 */
    public void addEventId(String eventId) {
        getEventIds().add(eventId);
    }


    /* (non-Javadoc)
	 * @see com.mitebex.apex.component.communication.messages.InboundEventMessage#getEventIds()
	 */
	public List<String> getEventIds() {
        if (eventIds == null) {
            eventIds = new ArrayList<String>();
        }
        return eventIds;
    }

    /* (non-Javadoc)
	 * @see com.mitebex.apex.component.communication.messages.InboundEventMessage#getIncidentId()
	 */
    public String getIncidentId() {
        return incidentId;
    }

    /* (non-Javadoc)
	 * @see com.mitebex.apex.component.communication.messages.InboundEventMessage#setIncidentId(java.lang.String)
	 */
    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }

    /**
     * Scores the specified subscriber.
     * @param criteria Describes message criteria and destination.
     * @return Scoring indication to the caller. 0 if the message may not be consumed and > 0 if it may.
     *         Larger positive numbers indicate a better score, such that the message should be routed to
     *         a subscriber that generates a higher score over another that generated a lower score.
     */
    public int scoreSubscriber(RoutingCriteria criteria) {
        if (criteria == null) {
            return 0;
        } else {
            String recipient = criteria.get(RoutingProperty.MESSAGE_BUS_URL);

            if (recipient == null)
                return 0;
            else {
                if (targetedSubscriberURL != null) {
                    if (targetedSubscriberURL.equalsIgnoreCase(recipient)) {
                        return 1;
                    }
                    else {
                        return 0;
                    }
                }

                setRandom(Math.random());
                double actualRand = getRandom() * 100;

                // Otherwise a random score of at least 1.
                return (actualRand > 1 ? (int) (1.0 * actualRand) : 1);
            }
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(STRINGS[1]);
        buffer.append(incidentId);
        buffer.append(STRINGS[0]);
        for (String eventId : getEventIds()) {
            buffer.append("");
            buffer.append(eventId);
            buffer.append("");
        }
        String toReturn = buffer.toString();
        return toReturn;
    }

    private void setRandom(double rand) {
		this.random = rand;
	}

	private double getRandom() {
		return (random);
	}

	private static final String[] STRINGS;

	static {
		{
			char[] chars = "".toCharArray();
			for (int i = 0, ct = chars.length; i < ct; ++i) {
				chars[i] = (char) (chars[i] ^ "%O;Z\u0009".charAt(i % 5));
			}
			STRINGS = new String[] {(String.valueOf(chars)).intern(), null};
		}
		{
			char[] chars = "".toCharArray();
			for (int i = 0, ct = chars.length; i < ct; ++i) {
				chars[i] = (char) (chars[i] ^ "%O;Z\u0009".charAt(i % 5));
			}
			STRINGS[1] = (String.valueOf(chars)).intern();
		}
	}
}
