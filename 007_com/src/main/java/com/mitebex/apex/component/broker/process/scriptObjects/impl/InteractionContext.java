/*
 * Carries the data for one interaction as a mutable bean: a notification commodity and its numeric
 * id, a script package version, and a list of script object proxies. Callers fill it through
 * setters and the add method, then read it back through getters; nothing is validated or linked
 * between fields.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy;

import java.util.ArrayList;
import java.util.List;

public class InteractionContext extends TelviRoObject {

    private NotificationCommodity notificationCommodity;
    private List<ScriptObjectProxy> scriptObjectProxies;
    private ScriptPackageVersion scriptPackageVersion;
    /**
     * Holds 0 until set, so an unset id cannot be told apart from an id of 0.
     */
    private long notificationId;

    public InteractionContext(){
    }
    
    public NotificationCommodity getNotificationCommodity() {
        return notificationCommodity;
    }

    public void setNotificationCommodity(NotificationCommodity notificationCommodity) {
        this.notificationCommodity = notificationCommodity;
    }

    /**
     * Goes through the getter so the list exists before the add.
     */
    public void addScriptObjectProxy(ScriptObjectProxy scriptObjectProxy){
        this.getScriptObjectProxies().add(scriptObjectProxy);
    }

    /**
     * Never returns null: a null field, including after setScriptObjectProxies(null), becomes a
     * new empty list, and the stored list itself is returned, so changes made by callers change
     * this object's contents.
     */
    public List<ScriptObjectProxy> getScriptObjectProxies() {
        if (scriptObjectProxies == null){
            scriptObjectProxies = new ArrayList<ScriptObjectProxy>();
        }
        return scriptObjectProxies;
    }

    public void setScriptObjectProxies(List<ScriptObjectProxy> scriptObjectProxies) {
        this.scriptObjectProxies = scriptObjectProxies;
    }

    public ScriptPackageVersion getScriptPackageVersion() {
        return scriptPackageVersion;
    }

    public void setScriptPackageVersion(ScriptPackageVersion scriptPackageVersion) {
        this.scriptPackageVersion = scriptPackageVersion;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

}
