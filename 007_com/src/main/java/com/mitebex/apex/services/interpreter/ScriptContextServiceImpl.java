/*
 * Hands every script-context operation straight to the ScriptContextDAO set through
 * setScriptContextDAO, adding no logic of its own. Each method reads that DAO through
 * getScriptContextDAO, so the setter must run before any other call, or the call fails with a
 * NullPointerException.
 */
package com.mitebex.apex.services.interpreter;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.ScriptContextDAO;
import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterContext;
import com.mitebex.foundation.interpreter.services.ScriptContextService;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class ScriptContextServiceImpl extends TelviRoObject implements ScriptContextService {

    /**
     * Stored by reference exactly as given to the setter, with no null check.
     */
    private ScriptContextDAO scriptContextDAO;

    public void saveOrUpdateScriptContext(InterpreterContext scriptContext) {
        getScriptContextDAO().saveOrUpdateScriptContext(scriptContext);
    }

    public void saveNotPersistantedScriptContext(InterpreterContext scriptContext) {
        getScriptContextDAO().saveNotPersistantedScriptContext(scriptContext);
    }

    /**
     * Returns whatever the DAO returns for the id, unchanged.
     */
    public InterpreterContext removeScriptContext(String scriptContextId) {
        return getScriptContextDAO().removeScriptContext(scriptContextId);
    }

    public InterpreterContext getScriptContext(String scriptContextId) {
        return getScriptContextDAO().getScriptContext(scriptContextId);
    }

    /**
     * engineId and max go to the DAO unchanged; this class enforces no bound on max.
     */
    public List<InterpreterContext> getRunableScriptContextList(String engineId, int max) {
        return getScriptContextDAO().getRunableScriptContextList(engineId, max);
    }

    /**
     * Takes the same arguments as getRunableScriptContextList but returns the DAO's list of id
     * strings instead of contexts.
     */
    @Override
    public List<String> getRunableScriptContextIdList(String engineId, int max) {
        return getScriptContextDAO().getRunableScriptContextIdList(engineId, max);
    }

    public List<InterpreterContext> getInterpreterContexts(List<String> interpreterIds) {
        return getScriptContextDAO().getInterpreterContexts(interpreterIds);
    }

    public Collection<String> getAllPersistedInterpreterIDs() {
        return getScriptContextDAO().getAllPersistedInterpreterIDs();
    }

    public ScriptContextDAO getScriptContextDAO() {
        return scriptContextDAO;
    }

    public void setScriptContextDAO(ScriptContextDAO scriptContextDAO) {
        this.scriptContextDAO = scriptContextDAO;
    }

    /**
     * The id set is passed on as given, with no filtering or copying here.
     */
    @Override
    public void wakeupInterpreters(Set<String> interpreterIds) {
        getScriptContextDAO().wakeupInterpreters(interpreterIds);
    }

    @Override
    public void deleteInterpreter(String interpreterId) {
        getScriptContextDAO().deleteInterpreter(interpreterId);
    }
}
