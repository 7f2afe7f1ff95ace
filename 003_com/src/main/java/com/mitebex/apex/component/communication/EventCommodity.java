package com.mitebex.apex.component.communication;

import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventTemplate;

/**
 * Commodity for an {@link Event}.
 *
 */
public class EventCommodity extends Commodity {

    /**
     * The {@link Event} the commodity represents.
     */
    private Event event;

    /**
     * The EventTemplate of the Commodity.
     */
    private EventTemplate eventTemplate;

    /**
     * @return The {@link Event} which the Commodity represents.
     */
    public Event getEvent() {
        return event;
    }

    /**
     * Sets the source {@link Event} object of this {@link EventCommodity}.
     * @param event The {@link Event} from which to create the {@link Commodity}.
     */
    public void setEvent(Event event) {
        this.event = event;
    }

    /**
     * @return The EventTemplate of the Commodity.
     */
    public EventTemplate getEventTemplate() {
        return eventTemplate;
    }

    /**
     * Sets the {@link EventTemplate} of this Commodity.
     * @param eventTemplate The new {@link EventTemplate} of the Commodity.
     */
    public void setEventTemplate(EventTemplate eventTemplate) {
        this.eventTemplate = eventTemplate;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.component.communication.Commodity#getCommodityType()
     */
    public CommodityType getCommodityType() {
        return CommodityType.EVENT;
    }


    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LABELS[1]);
        buffer.append(event);
        buffer.append(LABELS[0]);
        buffer.append(eventTemplate);
        buffer.append('}');
        return (buffer.toString());
    }

    private static final String[] LABELS;

    static {
        {
            char[] chars = "".toCharArray();
            for (int i = 0, ct = chars.length; i < ct; ++i) {
                chars[i] = (char) (chars[i] ^ "x\"Sxu".charAt(i % 5));
            }
            LABELS = new String[] {(String.valueOf(chars)).intern(), null};
        }
        {
            char[] chars = "".toCharArray();
            for (int i = 0, ct = chars.length; i < ct; ++i) {
                chars[i] = (char) (chars[i] ^ "x\"Sxu".charAt(i % 5));
            }
            LABELS[1] = (String.valueOf(chars)).intern();
        }
    }
}
