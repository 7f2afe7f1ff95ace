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

	/**
	 * An unsaved alias for the host whose key carries the notification id and the response
	 * choice, encrypted and URL-encoded, followed by a checksum when checksums are on.
	 */
	public URLAlias createURLAliasForREB(String host, long notificationId, String responseChoice);
}
