/*
 * Creates processes tied to a given event, in a main or a handler variant.
 */
package com.mitebex.apex.model.process;

import com.mitebex.apex.model.event.Event;

public interface ProcessFactory {

    public TelviRoProcess createMainProcess(Event event);

    public TelviRoProcess createHandlerProcess(Event event);
}
