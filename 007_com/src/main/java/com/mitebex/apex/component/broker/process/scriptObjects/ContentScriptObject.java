package com.mitebex.apex.component.broker.process.scriptObjects;

/**
 * Script view of the content of a notification: its variables are the content fields.
 */
public interface ContentScriptObject extends TelviRoScriptObject {
}
