/*
 * Declares fetching a script package by id, listing the packages under an apdId, and saving or
 * updating one.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.scripts.ScriptPackage;
import java.util.List;

public interface ScriptPackageDAO {

    ScriptPackage getScriptPackage(long pid);

    List<ScriptPackage> getScriptPackages(long apdId);

    void saveOrUpdate(ScriptPackage scriptPackage);
}
