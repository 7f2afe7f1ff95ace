/*
 * Carries an event and its template as a commodity tagged with the EVENT type, and prints both
 * fields in toString between two label strings that are decoded once when the class loads.
 */
package com.mitebex.apex.component.communication;

import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventTemplate;

public class EventCommodity extends Commodity {

    private Event event;
    private EventTemplate eventTemplate;

    public EventCommodity() {
        super();
    }

    public Event getEvent() {
        return (event);
    }

    public void setEvent(Event event) {
        this.event = event;
    }

    public EventTemplate getEventTemplate() {
        return eventTemplate;
    }

    public void setEventTemplate(EventTemplate eventTemplate) {
        this.eventTemplate = eventTemplate;
    }

    /**
     * Always returns EVENT, whichever event or template is set.
     */
    public CommodityType getCommodityType() {
        return (CommodityType.EVENT);
    }

    /**
     * Built during class initialisation; index 0 goes before the event and index 1 before the
     * template in toString.
     */
    private static final String[] labels = new String[]{decode(""), decode("")};

    // Decodes a string literal stored in scrambled form.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key cycles through five values by position, so index 6 gives 6 % 5 = 1 and uses
            // key 36.
            switch (i % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 94;
                    break;
            }
            // XOR undoes itself, so applying the same key sequence twice gives back the input.
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public String toString() {
        // String concatenation prints an unset field as "null".
        return (labels[0] + event + labels[1] + eventTemplate + '}');
    }
}
