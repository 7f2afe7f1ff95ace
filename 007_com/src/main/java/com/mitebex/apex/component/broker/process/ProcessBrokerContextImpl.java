/*
 * Holds one broker's process managers, one per incident id, in a concurrent map created on first
 * use. getProcessManager builds a missing manager through the factory and registers the incident
 * with the event service as an active continuation on this node. On every lookup it refreshes the
 * script directory and node id. The script directory is read and written under the object lock, so
 * a value set by one thread is seen by the others.
 */
package com.mitebex.apex.component.broker.process;

import com.mitebex.apex.component.node.NodeComponentContextImpl;
import com.mitebex.apex.services.node.EventService;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessBrokerContextImpl extends NodeComponentContextImpl implements ProcessBrokerContext {
    
    private ConcurrentHashMap<String,ProcessManager> processManagersByIncident;
    private ProcessManagerFactory processManagerFactory;
    private String scriptGlobalDir;
    private EventService eventService;

    public EventService getEventService() {
        return eventService;
    }

    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

    @Override
    public ProcessManager getProcessManager(String incidentId) {
        ProcessManager ret = this.getProcessManagersByIncident().get(incidentId);
         // Two threads may both miss here; putIfAbsent lets only one manager be stored, so a
         // losing thread gets the stored one and its own new manager is dropped.
         if(ret == null) {
             ProcessManager newPM = this.getProcessManagerFactory().createProcessManager(incidentId);
             ret = this.getProcessManagersByIncident().putIfAbsent(incidentId, newPM);
             if(ret == null) {
                 ret = newPM;
                 // Runs only for the thread whose manager was stored, so the continuation is
                 // recorded once per stored manager.
                 this.getEventService().addActiveContinuation(incidentId, this.getNodeComponentModel().getNodeId());
             }
        }
        
        // Applied to new and existing managers alike, so this replaces the log directory the
        // factory set; it is null until setScriptGlobalDir is called.
        ret.setGlobalScriptLogDir(this.getScriptGlobalDir());
        ret.setCurrentProcessingNodeId(this.getNodeComponentModel().getNodeId());
        
        return ret;
    }
    
    public boolean containsProcessManager(String incidentId) {
        return this.getProcessManagersByIncident().containsKey(incidentId);
    }

    private ConcurrentHashMap<String,ProcessManager> getProcessManagersByIncident() {
        if(this.processManagersByIncident == null) {
            this.processManagersByIncident = new ConcurrentHashMap<String,ProcessManager>();
        }
        return this.processManagersByIncident;
    }

    public ProcessManagerFactory getProcessManagerFactory() {
        return processManagerFactory;
    }

    public void setProcessManagerFactory(ProcessManagerFactory processManagerFactory) {
        this.processManagerFactory = processManagerFactory;
    }

    @Override
    public Set<String> getIncidentIds() {
        return this.getProcessManagersByIncident().keySet();
    }

    @Override
    public Collection<ProcessManager> getProcessManagers() {
        return this.getProcessManagersByIncident().values();
    }

    private synchronized String getScriptGlobalDir() {
        return this.scriptGlobalDir;
    }

    @Override
    public synchronized void setScriptGlobalDir(String globalDir) {
        this.scriptGlobalDir = globalDir;
    }

}
