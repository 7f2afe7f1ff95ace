/*
 * Holds the state of one script-driven process (status, triggering event, parent and child
 * processes, scripts, and the keys of the script objects it owns or shares) and prepares script
 * interpreters for it. A caller runs one of the setup overloads to get an interpreter loaded with
 * the main script, subscripts and script objects, then passes it to start, which marks the process
 * RUNNING and interprets. Script objects are read and written through the factory's object
 * service; saveScriptObjects records unseen keys as owned so later setups reload them. The owned
 * and shared key sets and the interpreter id are created lazily on first use.
 */
package com.mitebex.apex.model.process;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterFactory;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.processor.StateEvent;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class TelviRoProcessImpl extends TelviRoObject implements TelviRoProcess {

  private long id;
  private ProcessType type;
  private ProcessStatus status;
  private Event event;
  private String interpreterId;
  private Set<TelviRoProcess> children;
  private TelviRoProcess parent;
  private Script responseScript;
  private Set<String> ownedScriptObjectKeys;
  private Set<String> sharedScriptObjectKeys;
  private transient InvoqScript invoqScript;
  private Script mainScript;
  private ScriptPackageVersion scriptPackageVersion;


  /**
   * Every new process starts as CREATED; start moves it to RUNNING.
   */
  public TelviRoProcessImpl(){
    setStatus(ProcessStatus.CREATED);
  }

  @Override
  public ScriptPackageVersion getScriptPackageVersion() {
    return scriptPackageVersion;
  }

  @Override
  public void setScriptPackageVersion(ScriptPackageVersion scriptPackageVersion) {
    this.scriptPackageVersion = scriptPackageVersion;
  }

  @Override
  public Script getResponseScript() {
    return responseScript;
  }

  @Override
  public void setResponseScript(Script responseScript) {
    this.responseScript = responseScript;
  }

  @Override
  public Set<TelviRoProcess> getChildren() {
    return children;
  }

  @Override
  public void setChildren(Set<TelviRoProcess> children) {
    this.children = children;
  }

  @Override
  public Event getEvent() {
    return event;
  }

  @Override
  public long getEventId() {
    // Returns 0 when no event is attached, so callers get a number rather than a null dereference.
    if ( getEvent() == null ){
      return 0L;
    }
    return getEvent().getId();
  }

  @Override
  public void setEvent(Event event) {
    this.event = event;
  }

  @Override
  public void setInterpreterId(String interpreterId) {
    this.interpreterId = interpreterId;
  }

  @Override
  public String getInterpreterId() {
    // Generated once on first read and then reused, so later setup calls ask the factory for the
    // persistent interpreter under the same id unless setInterpreterId replaces it.
    if ( interpreterId == null ){
      interpreterId = UUID.randomUUID().toString();
    }
    return interpreterId;
  }

  @Override
  public TelviRoProcess getParent() {
    return parent;
  }

  @Override
  public void setParent(TelviRoProcess parent) {
    this.parent = parent;
  }

  @Override
  public long getId() {
    return id;
  }

  @Override
  public void setId(long id) {
    this.id = id;
  }

  @Override
  public ProcessStatus getStatus() {
    return status;
  }

  @Override
  public void setStatus(ProcessStatus status) {
    this.status = status;
  }

  /**
   * Creates the persistent interpreter named by getInterpreterId and loads scripts and script
   * objects into it through setupEnvrionment.
   */
  @Override
  public ScriptInterpreter setup(String incidentId, ScriptInterpreterFactory interpreterFactory) {


    // Setup.
    ScriptInterpreter scriptInterpreter =
        interpreterFactory.createPersistentInterpreter(getInterpreterId());
    setupEnvrionment(interpreterFactory, scriptInterpreter);

    return scriptInterpreter;
  }

  /**
   * Same loading as the overload above, but into an interpreter the caller already has.
   */
  @Override
  public ScriptInterpreter setup(ScriptInterpreterFactory interpreterFactory,
      ScriptInterpreter scriptInterpreter) {
    setupEnvrionment(interpreterFactory, scriptInterpreter);
    return scriptInterpreter;

  }

  /**
   * Rebuilds an interpreter from objects the caller has already restored, then fills in any owned
   * or shared keys those objects did not cover by loading them from the object service.
   */
  @Override
  public ScriptInterpreter setup(ScriptInterpreterFactory interpreterFactory,
      Collection<ScriptObject> scriptObjects) {

    ScriptInterpreter scriptInterpreter =
        interpreterFactory.createPersistentInterpreter(getInterpreterId());
    setupScript(scriptInterpreter);

    Set<String> keys = new HashSet<>(getOwnedScriptObjectKeys().size() +
        getSharedScriptObjectKeys().size());
    keys.addAll(getOwnedScriptObjectKeys());
    keys.addAll(getSharedScriptObjectKeys());

    // First add all the restored ScriptObjects
    for ( ScriptObject scriptObject : scriptObjects ){
      scriptInterpreter.addScriptObject(scriptObject);
      // Removing the key here keeps the service lookup below from loading a second copy of an
      // object that was already restored.
      keys.remove(scriptObject.getObjectKey());
    }

    for ( String key : keys ){
      ScriptObject scriptObject = interpreterFactory.getObjectManualService().getScriptObject(key);
      if ( scriptObject != null ){
        scriptInterpreter.addScriptObject(scriptObject);
        continue;
      }
      // A key with no stored object is logged and skipped, so the interpreter may start with fewer
      // objects than the key sets name.
      logError(LogMessages.NO_OWN_SCRIPT_OBJECT, key);
    }

    return scriptInterpreter;
  }

  @Override
  public StateEvent start(ScriptInterpreter scriptInterpreter) {
    // The status changes before interpret runs, so it reads RUNNING even if interpretation throws.
    setStatus(ProcessStatus.RUNNING);
    return scriptInterpreter.interpret();
  }

  @Override
  public ScriptInterpreter setup(ScriptInterpreterFactory scriptInterpreterFactory) {
    // Requires an attached event; with none, getEvent() returns null and this call fails.
    return setup(getEvent().getIncidentId(), scriptInterpreterFactory);
  }

  @Override
  public ProcessType getType() {
    return type;
  }

  @Override
  public void setType(ProcessType type) {
    this.type = type;
  }

  @Override
  public void addOwnedScriptObjectKey(String key) {
    getOwnedScriptObjectKeys().add(key);
  }

  @Override
  public Set<String> getOwnedScriptObjectKeys() {
    // Created on first access, so the add methods and callers receive a live, non-null set; a null
    // passed to the setter is replaced here.
    if ( ownedScriptObjectKeys == null ){
      ownedScriptObjectKeys = new HashSet<>();
    }
    return ownedScriptObjectKeys;
  }

  @Override
  public void setOwnedScriptObjectKeys(Set<String> scriptObjectKeys) {
    this.ownedScriptObjectKeys = scriptObjectKeys;
  }

  @Override
  public void addSharedScriptObjectKey(String key) {
    getSharedScriptObjectKeys().add(key);
  }

  @Override
  public Set<String> getSharedScriptObjectKeys() {
    if ( sharedScriptObjectKeys == null ){
      sharedScriptObjectKeys = new HashSet<>();
    }
    return sharedScriptObjectKeys;
  }

  @Override
  public void setSharedScriptObjectKeys(Set<String> sharedScriptObjectKeys) {
    this.sharedScriptObjectKeys = sharedScriptObjectKeys;
  }

  @Override
  public void saveScriptObjects(ScriptInterpreterFactory scriptInterpreterFactory,
      Collection<ScriptObject> objects) {
    for ( ScriptObject scriptObject : objects ){

      // Make sure it is owned
      if ( !getOwnedScriptObjectKeys().contains(scriptObject.getObjectKey()) &&
          !getSharedScriptObjectKeys().contains(scriptObject.getObjectKey()) ){
        getOwnedScriptObjectKeys().add(scriptObject.getObjectKey());
      }

      // Save it
      scriptInterpreterFactory.getObjectManualService().saveScriptObject(scriptObject);
    }
  }

  /**
   * Method used to setup the interpreter.
   */
  @SuppressExceptionLogging
  private void setupEnvrionment(final ScriptInterpreterFactory interpreterFactory,
      ScriptInterpreter scriptInterpreter) {

    setupScript(scriptInterpreter);

    // First, add all ScriptObjects known to the Interpreter.
    final Set<String> namesAdded = new HashSet<>();
    // Each key the interpreter already reports is resolved through the object service; a failure
    // on one key is logged and the loop moves on to the next.
    Set<String> globalScriptObjectKeys = scriptInterpreter.getObjectKeys();
    for( String key : globalScriptObjectKeys ){

      try {
        ScriptObject object = interpreterFactory.getObjectManualService().getScriptObject(key);
        if ( object == null ) {
          logError(LogMessages.NO_OWN_SCRIPT_OBJECT, key);
          continue;
        }

        // First add to interpreter
        scriptInterpreter.addScriptObject(object);
        // Names, not keys, are recorded, so an owned or shared object whose name matches one
        // already added is skipped below even if its key differs.
        namesAdded.add(object.getName());

      } catch(Exception ex) {
        logError(LogMessages.NO_SHARE_SCRIPT_OBJECT, key);
      }
    }

    // Add all owned objects that don't overlap with global
    for ( ScriptObject scriptObject : getScriptObjects(interpreterFactory) ){

      if ( namesAdded.contains(scriptObject.getName()) ){
        continue;
      }

      scriptInterpreter.addScriptObject(scriptObject);
    }
  }

  /**
   * Method to setup the script based on this instance.
   * @param scriptInterpreter - Interpreter to load the script to.
   */
  private void setupScript(ScriptInterpreter scriptInterpreter) {
    // Set the main script for the interpreter
    if ( getInvoqScript() != null ){
      // A directly set InvoqScript takes precedence and no subscripts are added; the field is
      // transient, so after Java serialization it is null and the package path below is used
      // instead.
      scriptInterpreter.setScript(getInvoqScript());
      return;
    }

    // This path needs both mainScript and scriptPackageVersion to be set.
    scriptInterpreter.setScript(getMainScript().getInvoqScript());

    // Add Subscripts
    for ( Script script : getScriptPackageVersion().getScripts() ){
      // Every other script in the package version becomes a restored subscript; the main script is
      // recognized by id so it is not loaded twice.
      if ( script.getId() == getMainScript().getId() ){
        continue;
      }
      scriptInterpreter.addRestoredSubscript(script.getInvoqScript());
    }
  }

  /**
   * Method used to get the ScriptObjects associated with this instance.
   * @return Associated Script Object.
   */
  private Set<ScriptObject> getScriptObjects(
      ScriptInterpreterFactory interpreterFactory) {

    Set<ScriptObject> objects = new HashSet<>();


    // Owned
    for ( String key : getOwnedScriptObjectKeys() ){
      ScriptObject scriptObject =
          interpreterFactory.getObjectManualService().getScriptObject(key);
      if ( scriptObject != null ){
        objects.add(scriptObject);
        continue;
      }
      logError(LogMessages.NO_OWN_SCRIPT_OBJECT, key);
    }

    // Shared
    for ( String key : getSharedScriptObjectKeys() ){
      ScriptObject scriptObject =
          interpreterFactory.getObjectManualService().getScriptObject(key);
      if ( scriptObject != null ){
        objects.add(scriptObject);
        continue;
      }
      logError(LogMessages.NO_SHARE_SCRIPT_OBJECT, key);
    }

    return objects;
  }

  @Override
  public void setInvoqScript(InvoqScript invoqScript) {
    // Setting this makes setupScript ignore mainScript and the package's scripts.
    this.invoqScript = invoqScript;
  }

  private InvoqScript getInvoqScript() {
    return invoqScript;
  }

  @Override
  public Script getMainScript() {
    return mainScript;
  }

  @Override
  public void setMainScript(Script mainScript) {
    this.mainScript = mainScript;
  }
}
