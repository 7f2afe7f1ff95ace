/*
 * Wraps a PersistentScriptInterpreter and forwards every ScriptInterpreter call to it, so scripts,
 * objects, interpretation and termination all live in that one delegate. The wrapper differs in
 * three places: objects added through it are marked non-persistent after the delegate receives
 * them, isSessionPersistent reports false, and persist does nothing. Callers can therefore drive a
 * persistent engine while keeping the session and the objects they add out of persistence.
 */
package com.mitebex.foundation.interpreter.invoqscript.processor;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreter;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptInterpreterException;
import com.mitebex.foundation.interpreter.invoqscript.script.InvoqScript;

import java.util.Map;
import java.util.Set;

public class TransientScriptInterpreter extends FoundationObject implements
		ScriptInterpreter {

	/**
	 * Held as the interface type, but only ever assigned, through setInterpreter, from the
	 * PersistentScriptInterpreter given to the constructor.
	 */
	private ScriptInterpreter interpreter;

	public TransientScriptInterpreter(PersistentScriptInterpreter interpreter) {
		setInterpreter(interpreter);
	}

	@Override
	public String getScriptInterpreterId() {
		return getInterpreter().getScriptInterpreterId();
	}

	@Override
	public boolean scriptObjectExist(String name) {
		return getInterpreter().scriptObjectExist(name);
	}

	@Override
	public void addScriptObject(ScriptObject scriptObject) {
		getInterpreter().addScriptObject(scriptObject);
		// The persistence flag is cleared only after the delegate has accepted the object, and it
		// is cleared on the same instance the caller passed in.
		scriptObject.setPersistent(false);

	}

	@Override
	public ScriptObject getScriptObject(String name) {
		return getInterpreter().getScriptObject(name);
	}

	@Override
	public void setScript(InvoqScript script)
			throws ScriptInterpreterException {
		getInterpreter().setScript(script);

	}

	@Override
	public InvoqScript addSubscript(InvoqScript subScript)
			throws ScriptInterpreterException {
		return getInterpreter().addSubscript(subScript);
	}

	@Override
	public InvoqScript addRestoredSubscript(InvoqScript subScript)
			throws ScriptInterpreterException {
		return getInterpreter().addRestoredSubscript(subScript);
	}

	@Override
	public StateEvent interpret() {
		return getInterpreter().interpret();

	}

	private ScriptInterpreter getInterpreter() {
		return interpreter;
	}

	private void setInterpreter(PersistentScriptInterpreter interpreter) {
		this.interpreter = interpreter;
	}

	@Override
	public void terminate() {
		getInterpreter().terminate();

	}

	@Override
	public boolean isSessionPersistent() {
		// Answers false without asking the delegate, which matches the persist method below doing
		// nothing.
		return false;
	}

	@Override
	public void persist() {
		// For Transient Interpreter nothing to do.
	}

	@Override
	public Map<String, ScriptObject> getScriptObjects() {
		return getInterpreter().getScriptObjects();
	}

	@Override
	public void setGeneratorId(String generatorId) {
		getInterpreter().setGeneratorId(generatorId);
	}

	@Override
	public Set<String> getObjectKeys() {
		return getInterpreter().getObjectKeys();
	}

	@Override
	public boolean changeObjectName(String oldName, String newName) {
		return getInterpreter().changeObjectName(oldName, newName);
	}

}
