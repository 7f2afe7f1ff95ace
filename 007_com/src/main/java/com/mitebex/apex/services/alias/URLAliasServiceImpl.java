package com.mitebex.apex.services.alias;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.URLAliasDAO;
import com.mitebex.apex.model.alias.URLAlias;
import com.mitebex.apex.model.alias.URLAliasImpl;
import com.mitebex.apex.services.LogMessages;

public class URLAliasServiceImpl extends TelviRoObject implements URLAliasService
{
	private URLAliasDAO urlAliasDAO;

	/**
	 * @return the urlAliasDAO
	 */
	public URLAliasDAO getUrlAliasDAO() {
		return urlAliasDAO;
	}
	/**
	 * @param urlAliasDAO the urlAliasDAO to set
	 */
	public void setUrlAliasDAO(final URLAliasDAO urlAliasDAO) {
		this.urlAliasDAO = urlAliasDAO;
	}
	@Override
	public URLAlias createURLAlias(final String keyObject, final String urlObject, final int validTimeForAlias)
	{
		final URLAlias urlAlias = new URLAliasImpl(keyObject, urlObject, validTimeForAlias);
		saveOrUpdateURLAlias(urlAlias);
		return urlAlias;
	}
	@Override
	public URLAlias getURLAlias(final Long id)
	{
		return getUrlAliasDAO().getURLAlias(id);
	}
	@Override
	public URLAlias getURLAliasByKey(final String alias)
	{
		return getUrlAliasDAO().getURLAlias(alias);
	}
	@Override
	public void saveOrUpdateURLAlias(final URLAlias urlAlias)
	{
		getUrlAliasDAO().saveOrUpdate(urlAlias);
	}

	@Override
	public boolean isURLAliasKeyUnique(final String theKey, final Long theID)
	{
		return getUrlAliasDAO().isURLAliasKeyUnique(theKey, theID);
	}
	@Override
	public void deleteExpiredAliases() {
		logDebug(LogMessages.DELETE_EXPIRED_ALIAS);
		getUrlAliasDAO().deleteExpiredAliases();
	}
}
