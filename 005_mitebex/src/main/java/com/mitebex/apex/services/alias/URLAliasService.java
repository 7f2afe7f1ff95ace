package com.mitebex.apex.services.alias;

import com.mitebex.apex.model.alias.URLAlias;

public interface URLAliasService {
	
	/**
	 * The implementation persists the alias before returning it.
	 */
	public URLAlias createURLAlias(String hash, String destinationPath, int expirationMinutes);
	
	public URLAlias getURLAlias(Long id);
	
	public URLAlias getURLAliasByKey(String key);
	
	public void saveOrUpdateURLAlias(URLAlias urlAlias);
	
	public boolean isURLAliasKeyUnique(String key, Long id);
	
	public void deleteExpiredAliases();
}
