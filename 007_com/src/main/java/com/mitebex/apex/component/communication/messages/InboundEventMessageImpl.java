package com.mitebex.apex.component.communication.messages;

import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;

import java.util.ArrayList;
import java.util.List;

public class InboundEventMessageImpl extends MessageBusMessageImpl implements InboundEventMessage {

    private String incidentId;

    private List<String> eventIds;

    private double random = Math.random();

    @Override
    public void addEventId(String eventId) {
        getEventIds().add(eventId);
    }

    @Override
    public List<String> getEventIds() {
        if (eventIds == null) {
            eventIds = new ArrayList<String>();
        }
        return eventIds;
    }

    @Override
    public String getIncidentId() {
        return incidentId;
    }

    @Override
    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }


    /**
     * Scores a subscriber with a random weight.
     *
     * @param routingCriteria - routing Criteria
     * @return 0 when there is no message bus URL, otherwise a random score of at least 1
     */
    public int scoreSubscriber(RoutingCriteria routingCriteria) {
        // no routing criteria or no message bus URL scores zero
        int order = 0;
        String routingValue = routingCriteria == null ? null : routingCriteria.get(RoutingProperty.MESSAGE_BUS_URL);

        if (routingValue == null) {
            return order;
        } else {
            // the default score is 1
            order = 1;
            setRandom(Math.random());
            double val = getRandom() * 100;

            // scale by the random value only when it is greater than 1
            if (val > 1.0d) {
                order = (int) (order * val);
            }
        }
        return order;
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("");
        stringBuffer.append(incidentId);
        stringBuffer.append("");
        for (String eventId : getEventIds()) {
            stringBuffer.append("");
            stringBuffer.append(eventId);
            stringBuffer.append("");
        }
        return stringBuffer.toString();
    }


    private void setRandom(double random) {
        this.random = random;
    }

    private double getRandom() {
        return random;
    }
}
