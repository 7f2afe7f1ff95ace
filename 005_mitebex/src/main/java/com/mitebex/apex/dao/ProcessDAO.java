/*
 * Declares persistence for script processes. A process can be looked up by id or by interpreter
 * id, and a list of interpreter ids can be narrowed for a node. Event-scoped queries return the
 * current main process, all main processes or all processes. A notification's main process can be
 * fetched, and processes can be saved and deleted.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.process.TelviRoProcess;
import java.util.List;

public interface ProcessDAO {

    TelviRoProcess getProcess(long processId);

    TelviRoProcess getProcess(String interpreterId);

    List<String> getNodeOwnedInterpreters(List<String> interpreterIds, long nodeId);

    void saveOrUpdateProcess(TelviRoProcess n);

    TelviRoProcess getCurrentMainProcessForEvent(long eventId);

    List<TelviRoProcess> getMainProcessesForEvent(long eventId);

    List<TelviRoProcess> getProcessesForEvent(Event event);

    TelviRoProcess getMainProcessForNotification(long notificationId);

    void deleteProcess(TelviRoProcess process);
}
