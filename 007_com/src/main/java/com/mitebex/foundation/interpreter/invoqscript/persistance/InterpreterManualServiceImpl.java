/*
 * Exposes the manual interpreter operations, listing persisted interpreter IDs and deleting one
 * interpreter, by forwarding each call unchanged to an injected ScriptPersistanceService that
 * setPersistance must supply first.
 */
package com.mitebex.foundation.interpreter.invoqscript.persistance;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptInterpreterManualService;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.ScriptPersistanceException;

import java.util.Collection;

public class InterpreterManualServiceImpl extends FoundationObject implements ScriptInterpreterManualService {

	/**
	 * While this is unset, both public methods throw a NullPointerException, since getPersistance
	 * returns it without a check.
	 */
	private ScriptPersistanceService persistance;

	/**
	 * Return a collection of the persisted Interpreter IDs.
	 */
	public Collection<String> getAllPersistedInterpreterIDs() throws ScriptPersistanceException {
		return getPersistance().getAllPersistedInterpreterIDs();
	}

	/**
	 * Delete the specified persisted ScriptInterpreter.
	 */
	public void deleteInterpreter(String interpreterId) {
		// Neither this method nor ScriptPersistanceService.deleteInterpreter checks interpreterId
		// before it reaches the context service.
		getPersistance().deleteInterpreter(interpreterId);
	}

	private ScriptPersistanceService getPersistance() {
		return persistance;
	}

	public void setPersistance(ScriptPersistanceService persistance) {
		this.persistance = persistance;
	}
}
