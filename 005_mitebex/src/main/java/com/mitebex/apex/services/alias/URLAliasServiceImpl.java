/*
 * Lets callers create, look up, save and check the uniqueness of URL aliases, and delete expired
 * ones, by delegating each operation to an injected DAO. The DAO must be set before use.
 */
package com.mitebex.apex.services.alias;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.URLAliasDAO;
import com.mitebex.apex.model.alias.URLAlias;
import com.mitebex.apex.model.alias.URLAliasImpl;
import com.mitebex.apex.services.LogMessages;

public class URLAliasServiceImpl extends TelviRoObject implements URLAliasService {
	
	private URLAliasDAO urlAliasDAO;


	public URLAliasDAO getUrlAliasDAO() {
		return urlAliasDAO;
	}

	public void setUrlAliasDAO(URLAliasDAO urlAliasDAO) {
		this.urlAliasDAO = urlAliasDAO;
	}

	@Override
	public URLAlias createURLAlias(String key, String destURL, int expirationMinutes) {
		URLAlias urlAlias = new URLAliasImpl(key, destURL, expirationMinutes);
		saveOrUpdateURLAlias(urlAlias);
		return urlAlias;
	}

	@Override
	public URLAlias getURLAlias(Long id) {
		return getUrlAliasDAO().getURLAlias(id);
	}

	@Override
	public URLAlias getURLAliasByKey(String key) {
		// Uses the DAO's String overload of getURLAlias, which differs from the Long overload used
		// for id lookups.
		return getUrlAliasDAO().getURLAlias(key);
	}

	@Override
	public void saveOrUpdateURLAlias(URLAlias urlAlias) {
		getUrlAliasDAO().saveOrUpdate(urlAlias);
	}

	@Override
	public boolean isURLAliasKeyUnique(String key, Long id) {
		return getUrlAliasDAO().isURLAliasKeyUnique(key, id);
	}
	
	@Override
	public void deleteExpiredAliases() {
		// Writes a debug entry before the DAO deletes the expired aliases.
		logDebug(LogMessages.DELETE_EXPIRED_ALIAS);
		getUrlAliasDAO().deleteExpiredAliases();
	}


}
