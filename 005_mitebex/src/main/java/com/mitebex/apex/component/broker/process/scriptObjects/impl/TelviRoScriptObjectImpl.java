/*
 * Base for script objects that need the broker's script object factory and node context. The
 * constructor gives each instance a random UUID object key, and hydrate fills the two transient
 * references from a TelviRoHydrationController passed as the first parameter. Helpers let
 * subclasses add writable ScriptVariables by name and value.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.component.broker.process.TelviRoHydrationController;
import com.mitebex.apex.component.broker.process.scriptObjects.TelviRoScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.TelviRoScriptObjectFactory;
import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import java.util.List;
import java.util.UUID;

public class TelviRoScriptObjectImpl
        extends ScriptObjectImpl
        implements TelviRoScriptObject {
    /**
     * Being transient, these references are left out of Java serialization, so on a deserialized
     * instance they are null until hydrate or the setters run again.
     */
    private transient TelviRoScriptObjectFactory telviRoScriptObjectFactory;
    private transient NodeComponentContext nodeComponentContext;

    public TelviRoScriptObjectImpl() {
        super();
        // A random UUID gives distinct instances distinct keys with overwhelming probability.
        setObjectKey(UUID.randomUUID().toString());
    }

    @Override
    public TelviRoScriptObjectFactory getTelviRoScriptObjectFactory() {
        return telviRoScriptObjectFactory;
    }

    @Override
    public void setTelviRoScriptObjectFactory(
            TelviRoScriptObjectFactory telviRoScriptObjectFactory) {
        this.telviRoScriptObjectFactory = telviRoScriptObjectFactory;
    }

    public List<Object> registerRequired() {
        return createRequiredList(getTelviRoScriptObjectFactory());
    }

    @Override
    public NodeComponentContext getNodeComponentContext() {
        return nodeComponentContext;
    }

    @Override
    public void setNodeComponentContext(NodeComponentContext nodeComponentContext) {
        this.nodeComponentContext = nodeComponentContext;
    }

    protected void addScriptVariable(
            String name, String value, boolean isLocal) {
        // Treats the value as raw by passing isRawValue as true.
        addScriptVariable(name, value, isLocal, true);
    }

    protected void addScriptVariable(
            String name, String value, boolean isLocal, boolean isRawValue) {
        ScriptVariable var = new ScriptVariable();
        var.setName(name);
        var.setValue(value, isRawValue);
        var.setWritable(true);
        addVariable(var);
    }

    @Override
    public void hydrate(List<Object> parameters) {
        // An empty list throws TelviRoInvalidStateException before any field is set. The
        // controller must sit at index 0, and any other type there fails the cast below with
        // ClassCastException.
        if (parameters.size() <= 0) {
            throw new TelviRoInvalidStateException(
                    logString(LogMessages.INVALID_HYDRATION));
        }

        TelviRoHydrationController controller =
                (TelviRoHydrationController) parameters.get(0);
        ensureValidParameter(controller);
        setTelviRoScriptObjectFactory(
                controller.getTelviRoScriptObjectFactory());
        setNodeComponentContext(controller.getNodeComponentContext());
    }
}
