/*
 * Base contract of the node's script objects. Each holds the factory that created it, the context
 * of the node component it runs in, its persistence proxy and a wrapped object. The factory and
 * context are set from outside, either through their setters or through hydrate after loading.
 */
package com.mitebex.apex.component.broker.process.scriptObjects;

import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy;

import java.util.List;

/**
 * Script object of the node: knows the factory that made it and the context of the node component
 * whose process runs it.
 */
public interface TelviRoScriptObject extends ScriptObject {

	TelviRoScriptObjectFactory getTelviRoScriptObjectFactory();

	void setTelviRoScriptObjectFactory(TelviRoScriptObjectFactory telviRoScriptObjectFactory);

	NodeComponentContext getNodeComponentContext();

	void setNodeComponentContext(NodeComponentContext nodeComponentContext);

	/**
	 * Restores the transient references of a loaded object; the first parameter is the
	 * TelviRoHydrationController.
	 */
	void hydrate(List<Object> parameters);

	ScriptObjectProxy getProxy();

	void setProxy(ScriptObjectProxy proxy);

	/**
	 * Write-only: the interface offers no getter for the wrapped object.
	 */
	void setObject(Object object);
}
