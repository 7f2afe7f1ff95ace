/*
 * Works out which countries, languages and time zones are not yet in a caller's set, and finds
 * single entries by id, either in a caller-supplied collection or through the LocaleDAO. The
 * getAvailable methods take the DAO's full collection, remove the current entries and return a
 * TreeSet in the elements' natural ordering. The WithId methods scan the given collection and
 * reject a null or empty id or a null collection. Every other lookup delegates to the DAO, so
 * setLocaleDAO must be called first.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.LocaleDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Language;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.services.view.LocaleService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Implementation of the LocaleService containing related business logic not accomplished by using
 * the LocaleDAO, such as working out which countries, languages and time zones are still available
 * and looking them up by id.
 */
public class LocaleServiceImpl extends TelviRoObject implements LocaleService
{
	/** The locale dao. */
	private LocaleDAO localeDAO;

	@Override
	public SortedSet<Language> getAvailableLanguages(SortedSet<Language> currentLanguages)
	{
		Collection<Language> allLangs = getLocaleDAO().getAllLanguages();
		// removeAll matches on Language equality and changes the collection the DAO returned, so
		// that collection must be mutable. Example: all {en, fr, de} minus current {fr} leaves en
		// and de.
		allLangs.removeAll(currentLanguages);
		return new TreeSet<Language>(allLangs);
	}

	@Override
	public SortedSet<TimeZone> getAvailableTimeZones(SortedSet<TimeZone> currentTimeZones)
	{
		Collection<TimeZone> allTimeZones = getLocaleDAO().getAllTimeZones();
		// Same removal as for languages, matched by TimeZone equality against the DAO's own
		// collection.
		allTimeZones.removeAll(currentTimeZones);
		return new TreeSet<TimeZone>(allTimeZones);
	}

	@Override
	public SortedSet<Country> getAvailableCountries(SortedSet<Country> currentCountries)
	{
		Collection<Country> allCountries = getLocaleDAO().getAllCountries();
		// Same removal again, matched by Country equality; an empty current set returns every
		// country.
		allCountries.removeAll(currentCountries);
		return new TreeSet<Country>(allCountries);
	}

	@Override
	public Country getCountryWithId(String id, Collection<Country> countries)
	{
		// A null or empty id, or a null collection, throws TelviRoInvalidArgumentException. A
		// valid id that is absent returns null. An empty collection returns null without ever
		// parsing the id.
		Country returnCountry = null;
		if (!StringUtility.isEmptyString(id) && countries != null)
		{
			for (Country country : countries)
			{
				// The id is reparsed for each element. The first match ends the scan, so when ids
				// are duplicated the earliest in iteration order wins.
				if (country.getId() == Long.parseLong(id))
				{
					returnCountry = country;
					break;
				}
			}
		}
		else
		{
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SEAR_COUNTRY));
		}

		return returnCountry;
	}

	@Override
	public Language getLanguageWithId(String id, SortedSet<Language> availableLanguages)
	{
		Language returnLanguage = null;
		// Follows the same rules as getCountryWithId: a null or empty id or a null set throws with
		// the language message, and an absent id returns null.
		if (!StringUtility.isEmptyString(id) && availableLanguages != null)
		{
			for (Language lang : availableLanguages)
			{
				// The set is sorted, so the first match is the lowest-ordered language with that
				// id.
				if (lang.getId() == Long.parseLong(id))
				{
					returnLanguage = lang;
					break;
				}
			}
		}
		else
		{
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SEAR_LAN));
		}

		return returnLanguage;
	}

	@Override
	public TimeZone getTimeZoneWithId(String id, SortedSet<TimeZone> availableTimeZones)
	{
		TimeZone returnTimeZone = null;
		// Rejects a null or empty id or a null set with the time zone message; an absent id
		// returns null.
		if (!StringUtility.isEmptyString(id) && availableTimeZones != null)
		{
			for (TimeZone tz : availableTimeZones)
			{
				// getId returns an object here and longValue is called on it, so a time zone with
				// a null id throws NullPointerException during the scan.
				if (tz.getId().longValue() == Long.parseLong(id))
				{
					returnTimeZone = tz;
					break;
				}
			}
		}
		else
		{
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SEAR_TIMEZONE));
		}

		return returnTimeZone;
	}

	@Override
	public Country getCountryById(String countryId)
	{
		// The country id is passed as a string, whereas the language and time zone lookups parse
		// theirs first.
		return getLocaleDAO().getCountryById(countryId);
	}

	@Override
	public Country getCountryByCode(String countryCode)
	{
		return getLocaleDAO().getCountryByCode(countryCode);
	}

	@Override
	public Collection<Country> getCountries(Collection<String> ids)
	{
		return getLocaleDAO().getCountries(ids);
	}

	@Override
	public Collection<Country> getCountries(String[] ids)
	{
		return getLocaleDAO().getCountries(ids);
	}
	
	@Override
	public Collection<Language> getLanguages(Collection<String> ids)
	{
		return getLocaleDAO().getLanguages(ids);		
	}
	
	@Override
	public Collection<Language> getLanguages(String[] ids)
	{
		return getLocaleDAO().getLanguages(ids);
	}

	@Override
	public Language getLanguageById(String languageId)
	{
		// A null or non-numeric id throws NumberFormatException before the DAO is reached.
		return getLocaleDAO().getLanguageById(Long.parseLong(languageId));
	}

	@Override
	public TimeZone getTimeZoneById(String timeZoneId)
	{
		// Parsed the same way as languageId, so "7" becomes 7L and "x" throws
		// NumberFormatException.
		return getLocaleDAO().getTimeZoneById(Long.parseLong(timeZoneId));
	}

	@Override
	public Collection<TimeZone> getTimeZones(Collection<String> ids)
	{
		return getLocaleDAO().getTimeZones(ids);
	}

	@Override
	public Collection<TimeZone> getTimeZones(String[] ids)
	{
		return getLocaleDAO().getTimeZones(ids);
	}
	
	/**
	 * Sets the locale dao.
	 * 
	 * @param localeDAO
	 *            the locale dao set
	 */
	public void setLocaleDAO(LocaleDAO localeDAO)
	{
		this.localeDAO = localeDAO;
	}

	/**
	 * Gets the locale dao.
	 * 
	 * @return the locale dao
	 */
	public LocaleDAO getLocaleDAO()
	{
		return localeDAO;
	}

}
