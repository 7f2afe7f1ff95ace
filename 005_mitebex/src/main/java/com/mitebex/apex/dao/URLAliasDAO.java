/*
 * Declares URL alias storage: lookup by id or by key, a key uniqueness check given an id, save,
 * and deletion of expired aliases.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.alias.URLAlias;

public interface URLAliasDAO {

    void saveOrUpdate(URLAlias urlAlias);

    URLAlias getURLAlias(Long aliasId);

    URLAlias getURLAlias(String key);

    boolean isURLAliasKeyUnique(String key, Long id);

    void deleteExpiredAliases();
}
