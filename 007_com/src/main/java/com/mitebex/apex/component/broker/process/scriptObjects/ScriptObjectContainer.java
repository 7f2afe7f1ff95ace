/*
 * Pairs a script object with the ScriptObjectProxy it came from, so both can be carried and
 * replaced together.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy;

/**
 * Holds a loaded script object together with the proxy it was loaded through.
 */
public interface ScriptObjectContainer {

	ScriptObjectProxy getProxy();

	void setProxy(ScriptObjectProxy proxy);

	ScriptObject getScriptObject();

	void setScriptObject(ScriptObject scriptObject);
}
