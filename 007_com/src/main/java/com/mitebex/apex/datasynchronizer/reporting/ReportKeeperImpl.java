/*
 * Collects success and failure incidents from a synchronization run and tags each with the process
 * level and table name open when it is submitted. startProcess and endProcess keep a stack of open
 * processes, and currentLevel and currentTableName follow that stack. Every submit method reads
 * those two fields. report then hands the collected incidents to a ReportHandler, which builds the
 * text.
 */
package com.mitebex.apex.datasynchronizer.reporting;

import com.mitebex.apex.TelviRoObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Keeps track of ProcessLevel and Processes.  Use to nest processes and report on sub processes in order to construct
 * a summary later on
 */
public class ReportKeeperImpl extends TelviRoObject implements ReportKeeper {
    protected static final String UNNAMED = "Un-Named";
    /**
     * Insertion-ordered; an incident equal to one already held is not added again.
     */
    private Set<Incident> incidentSet;
    private String companyName;
    /**
     * Open processes, innermost on top; startProcess pushes and endProcess pops.
     */
    private Stack<Identity> identities;
    /**
     * Level of the top identity, or INVALID when no process is open.
     */
    private ProcessLevel currentLevel;
    private String currentTableName;

    public ReportKeeperImpl() {
        if (incidentSet == null) {
            incidentSet = new LinkedHashSet<Incident>();
        }
        setCurrentTableName(UNNAMED);
        // Starting at INVALID lets a TABLE be the first process. ROW, FIELD and the joined levels
        // count as higher than INVALID, so startProcess ignores them until a TABLE is open.
        setCurrentLevel(ProcessLevel.INVALID);
        this.identities = new Stack<Identity>();
    }

    @Override
    public void startProcess(ProcessLevel level, String name) {
        // Only a strictly deeper level is pushed; a level equal to or higher than the current one
        // is ignored. Example: with TABLE open, ROW is pushed because 1 is not below 0, while a
        // second TABLE is dropped.
        if (level.isHigher(getCurrentLevel()) || level == getCurrentLevel()) {
            return;
        }
        setCurrentLevel(level);
        identities.push(new Identity(level, name));
        // Only a TABLE start changes the table name stamped on later incidents.
        if (level == ProcessLevel.TABLE) {
            setCurrentTableName(name);
        }
    }

    @Override
    public void startProcess(ProcessLevel level) {
        startProcess(level, UNNAMED);
    }

    @Override
    /**
     * name must match top of stack, level must be <= the identity level on top of stack
     */
    public void endProcess(ProcessLevel level, String name) {
        // A process must be open, since peek on an empty stack throws EmptyStackException. If the
        // name differs from the top's name, ignoring case, nothing changes.
        if (identities.peek().getName().equalsIgnoreCase(name)) {
            if (level != getCurrentLevel()) {
                // Ending a level deeper than the current one is ignored; for a higher level, every
                // top entry at that level or deeper is popped. Example: with [TABLE "A", ROW "A"],
                // endProcess(TABLE, "A") pops ROW and then TABLE, since TABLE counts as higher
                // than itself, which leaves the stack empty.
                if (!level.isHigher(getCurrentLevel())) return;
                while (!identities.isEmpty()
                        && (level.isHigher(identities.peek().getLevel()) || level.equals(identities.peek().getLevel()))) {
                    identities.pop();
                }
            } else {
                identities.pop();
            }
            // Level and table name are recomputed from whatever stays open, falling back to
            // INVALID and UNNAMED once the stack is empty.
            if (identities.size() > 0) {
                setCurrentLevel(identities.peek().getLevel());
                setCurrentTableName(previousTableName());
            } else {
                setCurrentLevel(ProcessLevel.INVALID);
                setCurrentTableName(UNNAMED);
            }
        }//otherwise ignore, not equivalent
    }

    protected String previousTableName() {
        // Index 0 is the earliest push, so the first open TABLE from the bottom supplies the name.
        // This is called only while the stack holds at least one identity.
        Identity[] parents = identities.toArray(new Identity[1]);
        for (int i = 0; i < parents.length; i++) {
            if (parents[i].isTable()) {
                return parents[i].getName();
            }
        }
        return UNNAMED;
    }

    @Override
    public void endProcess(ProcessLevel level) {
        endProcess(level, UNNAMED);
    }

    @Override
    public void submitSuccess(String externalKey, Map<String, Object> details) {
        // Each submit method stamps the incident with the level and table open at this moment, so
        // a submit before any startProcess records INVALID and UNNAMED.
        Incident incident = new SuccessIncident(externalKey, details);
        incident.setProcessLevel(getCurrentLevel());
        incident.setTableName(getCurrentTableName());
        getIncidentSet().add(incident);
    }

    @Override
    public void submitFailure(String externalKey, Map<String, Object> details, Exception e) {
        Incident incident = new FailureIncident(externalKey, details, e);
        incident.setProcessLevel(getCurrentLevel());
        incident.setTableName(getCurrentTableName());
        getIncidentSet().add(incident);
    }

    @Override
    public void submitPartialFailure(String externalKey, Map<String, Object> details, String description) {
        Incident incident = new PartialFailureIncident(externalKey, details, description);
        incident.setProcessLevel(getCurrentLevel());
        incident.setTableName(getCurrentTableName());
        getIncidentSet().add(incident);
    }

    @Override
    public void submitPartialFailure(String externalKey, Map<String, Object> details, Exception e) {
        Incident incident = new PartialFailureIncident(externalKey, details, e);
        incident.setProcessLevel(getCurrentLevel());
        incident.setTableName(getCurrentTableName());
        getIncidentSet().add(incident);
    }

    @Override
    public String report(ReportHandler reportHandler) {
        String report = new String();
        // The handler is given this keeper's own set rather than a copy.
        report = reportHandler.process(this.getIncidentSet());
        return report;
    }

    @Override
    public Iterator iterator() {
        return incidentSet.iterator();
    }

    public Set<Incident> getIncidentSet() {
        if (incidentSet == null) {
            incidentSet = new LinkedHashSet<Incident>();
        }
        return incidentSet;
    }

    /**
     * A HashSet given here replaces the insertion-ordered set, so later iteration follows the
     * HashSet's order.
     */
    public void setIncidentSet(HashSet<Incident> incidentSet) {
        this.incidentSet = incidentSet;
    }

    @Override
    public String getCompanyName() {
        return companyName;
    }

    @Override
    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * Object stores the name and level of the process
     *
     */
    protected static class Identity {
        private String name;
        private ProcessLevel level;


        public Identity(ProcessLevel level, String name) {
            setName(name);
            setLevel(level);
        }

        public boolean isTable() {
            if (getLevel() == ProcessLevel.TABLE) return true;
            return false;
        }

        protected ProcessLevel getLevel() {
            return level;
        }

        protected void setLevel(ProcessLevel level) {
            this.level = level;
        }

        protected String getName() {
            return name;
        }

        protected void setName(String name) {
            this.name = name;
        }

    }

    protected Stack<Identity> getIdentities() {
        return identities;
    }

    protected void setIdentities(Stack<Identity> identities) {
        this.identities = identities;
    }

    protected ProcessLevel getCurrentLevel() {
        return currentLevel;
    }

    protected void setCurrentLevel(ProcessLevel currentLevel) {
        this.currentLevel = currentLevel;
    }

    protected String getCurrentTableName() {
        return currentTableName;
    }

    protected void setCurrentTableName(String currentTableName) {
        this.currentTableName = currentTableName;
    }
}
