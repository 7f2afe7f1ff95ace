package com.mitebex.apex.services.alias;

import com.mitebex.apex.model.alias.URLAlias;

import java.util.Map;

public interface URLAliasService {
	
	/**
	 * The implementation persists the alias before returning it.
	 */
	public URLAlias createURLAlias(String hash, String destinationPath, int expirationMinutes);

	/**
	 * As the three-argument form, with the alias URL context and the non-empty-named parameters
	 * set before the alias is saved.
	 */
	public URLAlias createURLAlias(String targetUrl, String host, int timeoutInSeconds, String urlContext,
			Map<String, String> parameters);
	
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
