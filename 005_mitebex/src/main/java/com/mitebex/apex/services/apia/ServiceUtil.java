/*
 * Static helpers that join a domain and a name into a single-delimiter service ID and split such
 * IDs apart again. The two parsers validate through isServiceID first and throw on a malformed ID.
 */
package com.mitebex.apex.services.apia;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.foundation.utility.StringUtility;

//-------------------------------------------------------------------------------------------------------------------------
/**
 * Builds and parses Integration Service IDs.  An ID is the trimmed domain and the trimmed integration service name,
 * delimited by the 'pipe' ('|') character.  Neither the domain nor the name may contain the '|' character.
 */
public class ServiceUtil
{
	private static final char ID_DELIM = '|';


	/**
	 * Emptiness and the delimiter are checked on the untrimmed values, and then each part is
	 * trimmed. So (' fire ', 'alarm ') yields 'fire|alarm'.
	 */
	public static String getServiceID(String domain, String name)
	{
		StringUtility.checkEmptyString(domain, new TelviRoInvalidArgumentException(LogMessages.EMPTY_DOMAIN.getLogMessage()));
		StringUtility.checkEmptyString(name, new TelviRoInvalidArgumentException(LogMessages.EMPTY_NAME.getLogMessage()));

		if (domain.indexOf(ID_DELIM) != -1)
		{
			throw new TelviRoInvalidArgumentException(LogMessages.DOMAIN_HAS_DELIM.getLogMessage(domain, ID_DELIM));
		}

		if (name.indexOf(ID_DELIM) != -1)
		{
			throw new TelviRoInvalidArgumentException(LogMessages.NAME_HAS_DELIM.getLogMessage(name, ID_DELIM));
		}

		// The capacity is the untrimmed lengths plus one for the delimiter, which is enough for
		// the trimmed result.
		StringBuffer	buf	= new StringBuffer(domain.length() + name.length() + 1);

		buf.append(domain.trim());
		buf.append(ID_DELIM);
		buf.append(name.trim());

		return buf.toString();
	}

	public static String getDomainFromServiceID(String id)
	{
		if (! isServiceID(id))
		{
			throw new TelviRoInvalidArgumentException(LogMessages.MALFORMED_SERVICE_ID.getLogMessage(id, ID_DELIM));
		}
		// isServiceID guaranteed exactly one delimiter, so the first index is the only one.
		int	delimIdx = id.indexOf(ID_DELIM);

		return id.substring(0, delimIdx).trim();
	}

	public static String getNameFromServiceID(String id)
	{
		if (! isServiceID(id))
		{
			throw new TelviRoInvalidArgumentException(LogMessages.MALFORMED_SERVICE_ID.getLogMessage(id, ID_DELIM));
		}
		int delimIdx = id.indexOf(ID_DELIM);

		return id.substring(delimIdx + 1).trim();
	}

	/**
	 * Requires exactly one delimiter with a non-empty part on each side: 'a|b' passes, while 'ab',
	 * '|b' and 'a|b|c' fail. Null returns false instead of throwing.
	 */
	public static boolean isServiceID(String id)
	{
		if (id == null)
		{
			return false;
		}

		int	firstDelimIdx	= id.indexOf(ID_DELIM);
		int	lastDelimIdx	= id.lastIndexOf(ID_DELIM);

		if ((firstDelimIdx == -1) || (firstDelimIdx != lastDelimIdx))
		{
			return false;
		}

		String	domain	= id.substring(0, firstDelimIdx);
		String	name	= id.substring(firstDelimIdx + 1);

		if (StringUtility.isEmptyString(domain))
		{
			return false;
		}

		if (StringUtility.isEmptyString(name))
		{
			return false;
		}

		return true;
	}

	/**
	 * Accepts either a service ID or a bare domain: 'fire|alarm' gives 'fire', and 'fire ' also
	 * gives 'fire'. Any string without exactly one delimiter is treated as a bare domain and only
	 * trimmed.
	 */
	public static String getDomainFromClientID(String id)
	{
		if (id == null)
		{
			throw new TelviRoNullArgumentException("id");
		}

		if (isServiceID(id))
		{
			return getDomainFromServiceID(id);
		}

		return id.trim();
	}
}
