/*
 * Adds setters to the version metadata, a link back to its ScriptPackage, the package name and the
 * set of scripts; scripts can be found by name and type, listed by type or added one at a time,
 * and getMainScript returns the main one.
 */
package com.mitebex.apex.model.scripts;

import java.util.List;
import java.util.Set;

/**
 * One version of a script package, holding its scripts.
 */
public interface ScriptPackageVersion extends ScriptPackageVersionMetaData {
    Script getScript(String name, ScriptType type);
    List<Script> getScriptsByType(ScriptType type);
    void setVersion(String value);
    void setRevision(long value);
    void setNotes(String value);
    void setScriptPackage(ScriptPackage scriptPackage);
    void setStatus(ScriptPackageVersionStatus value);
    boolean addScript(Script script);
    ScriptPackage getScriptPackage();
    Set<Script> getScripts();
    Script getMainScript();
    String getScriptPackageName();
    void setId(long value);
    void setScripts(Set<Script> scripts);
    void setScriptPackageName(String scriptPackageName);
}
