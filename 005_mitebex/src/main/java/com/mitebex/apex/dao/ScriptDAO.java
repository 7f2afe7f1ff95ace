/*
 * Declares fetching a script by id, and saving or updating one.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.scripts.Script;

public interface ScriptDAO {

    Script getScript(long id);

    void saveOrUpdate(Script script);
}

