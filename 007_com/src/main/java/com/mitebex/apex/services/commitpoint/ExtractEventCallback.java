package com.mitebex.apex.services.commitpoint;

import com.mitebex.apex.model.event.Event;

/**
 * Receives, one at a time, the events whose commit points have expired.
 */
public interface ExtractEventCallback {

    /**
     * @return true when the event was taken care of, so that its commit point is renewed
     */
    boolean onReceiveEvent(Event event);
}
