/*
 * Exposes the broker's registry of process managers keyed by incident id, along with a setter for
 * the global script directory.
 */
package com.mitebex.apex.component.broker.process;

import com.mitebex.apex.component.node.NodeComponentContext;

import java.util.Collection;
import java.util.Set;

public interface ProcessBrokerContext extends NodeComponentContext {
    
    public ProcessManager getProcessManager(String incidentId);
    public boolean containsProcessManager(String incidentId);
    public Collection<ProcessManager> getProcessManagers();
    public Set<String> getIncidentIds();
    public void setScriptGlobalDir(String globalDir);

}
