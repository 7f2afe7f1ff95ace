/*
 * ProcessDAO takes an event id for its main-process query, whereas this service takes an Event for
 * both of its event queries. It also offers no lookup by process id and none by notification.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.process.TelviRoProcess;

import java.util.List;

/**
 * Service for the persisted script processes of the events.
 */
public interface ProcessService {

    /**
     * @return the process run by the given script interpreter, or null when there is none
     */
    TelviRoProcess getProcess(String interpreterId);

    /**
     * @return those of the given interpreter ids whose processes the given node owns
     */
    List<String> getNodeOwnedInterpreters(List<String> interpreterIds, long nodeId);

    /**
     * saveOrUpdateProcess and deleteProcess take the process object itself, the same as the
     * matching write methods in ProcessDAO.
     */
    void saveOrUpdateProcess(TelviRoProcess process);

    /**
     * @return the MAIN processes of the event
     */
    List<TelviRoProcess> getMainProcessesForEvent(Event event);

    /**
     * @return all processes of the event
     */
    List<TelviRoProcess> getProcessesForEvent(Event event);

    void deleteProcess(TelviRoProcess process);
}
