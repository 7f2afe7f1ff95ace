/*
 * Holds a script object and its persistence proxy as two separate mutable references. Setting one
 * leaves the other untouched, and both start null after the no-argument constructor, so callers
 * must set each one they later read.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.component.broker.process.scriptObjects.ScriptObjectContainer;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy;

public class ScriptObjectContainerImpl implements ScriptObjectContainer {
    private ScriptObject scriptObject;
    private ScriptObjectProxy proxy;

    public ScriptObjectContainerImpl() {
    }

    @Override
    public ScriptObjectProxy getProxy() {
        return this.proxy;
    }

    @Override
    public void setProxy(ScriptObjectProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public ScriptObject getScriptObject() {
        return this.scriptObject;
    }

    @Override
    public void setScriptObject(ScriptObject scriptObject) {
        this.scriptObject = scriptObject;
    }
}
