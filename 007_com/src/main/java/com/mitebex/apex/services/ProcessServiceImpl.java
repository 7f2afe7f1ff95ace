/*
 * Passes each process request straight to the injected ProcessDAO and adds no logic of its own.
 * The DAO must be set through setProcessDAO before any method is called, or the call fails with a
 * NullPointerException.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.ProcessDAO;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.process.TelviRoProcess;
import com.mitebex.apex.services.view.ProcessService;

import java.util.List;

/**
 * Process service backed by the process DAO.
 */
public class ProcessServiceImpl extends TelviRoObject implements ProcessService {

    /** The data access object for the processes. */
    private ProcessDAO processDAO;

    @Override
    public TelviRoProcess getProcess(String interpreterId) {
        return getProcessDAO().getProcess(interpreterId);
    }

    @Override
    public List<String> getNodeOwnedInterpreters(List<String> interpreterIds, long nodeId) {
        return getProcessDAO().getNodeOwnedInterpreters(interpreterIds, nodeId);
    }

    @Override
    public void saveOrUpdateProcess(TelviRoProcess process) {
        getProcessDAO().saveOrUpdateProcess(process);
    }

    @Override
    public List<TelviRoProcess> getMainProcessesForEvent(Event event) {
        // Only the event id goes to the DAO here, whereas getProcessesForEvent passes the whole
        // event; a null event throws before the DAO is reached.
        return getProcessDAO().getMainProcessesForEvent(event.getId());
    }

    @Override
    public List<TelviRoProcess> getProcessesForEvent(Event event) {
        return getProcessDAO().getProcessesForEvent(event);
    }

    @Override
    public void deleteProcess(TelviRoProcess process) {
        getProcessDAO().deleteProcess(process);
    }

    /**
     * Every method reads the DAO through this getter, so a subclass override changes it for all of
     * them.
     */
    public ProcessDAO getProcessDAO() {
        return processDAO;
    }

    public void setProcessDAO(ProcessDAO processDAO) {
        this.processDAO = processDAO;
    }
}
