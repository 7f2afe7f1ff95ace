/*
 * Manages the processes of one incident: starting main and handler processes, applying external
 * service responses, deleting, suspending and resuming events, and running continuations and
 * unfinished jobs. The factory and the broker context configure each instance through the setters
 * before handing it out.
 */
package com.mitebex.apex.component.broker.process;

import com.mitebex.apex.component.communication.Commodity;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;

public interface ProcessManager {
    
    void createMainProcess(String inboundMessageId);
    void createHandlerProcess(Commodity persistCommodity, long eventId);
    void processExternalServiceResponse(String processName, Commodity persistCommodity, String data, boolean moveDown);
    void processContinuations();
    void processUnfinishedJob();
    void processDeleteIncident();
    void setIncidentId(String incidentId);
    String getIncidentId();
    void processDeleteEvent(long eventId);
    void processResumeEvent(long eventId, String resumeData);
    void processSuspendEvent(long eventId, String suspendData);
    /**
     * Milliseconds since the epoch, stamped by the factory at creation.
     */
    long getTimeCreated();
    void setTimeCreated(long timeCreated);
    void setMaxRetrivedMessages(int maxRetrivedMessages);
    ScriptInterpreterFactory getScriptFactory();
    void setGlobalScriptLogDir(String globalScriptLogDir);
    void setCurrentProcessingNodeId(long nodeId);

}
