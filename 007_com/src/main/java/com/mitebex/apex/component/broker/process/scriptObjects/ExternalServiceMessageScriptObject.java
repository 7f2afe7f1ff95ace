/*
 * Exposes one operation, send, which takes no arguments and returns nothing.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

public interface ExternalServiceMessageScriptObject extends ScriptObject {

	void send();

}
