/*
 * Looks up reference location data, meaning regions, languages, countries and time zones, through
 * the inherited Hibernate session. Lookups by code or name reject null input, fetch at most two
 * rows, and pass them to getFirst, which returns null for none, the entity for one, and throws
 * TelviRoInvalidDataException for two, so duplicate reference rows come out as errors. Lookups by
 * many ids take the ids as strings, parse them to Long through convertToLong, and return an empty
 * collection for null or empty input. Each array overload wraps its array in a list and delegates
 * to the matching collection overload.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LocaleDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Language;
import com.mitebex.apex.model.location.Region;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.foundation.log.LogProxy;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.query.Query;

/**
 * Implementation of LocaleDAO interface
 *
 */
public class LocaleDAOImpl extends GenericDAOImpl implements LocaleDAO {
	
	/**
	 * Used only to format messages for the exceptions thrown here, read through getLogProxy.
	 */
	private LogProxy logProxy = new LogProxy(this.getClass());

    private static final String QUERY_ALL_LANGUAGES = "from com.mitebex.apex.model.location.Language";
    private static final String QUERY_ALL_COUNTRIES = "from com.mitebex.apex.model.location.Country";
    private static final String QUERY_ALL_TIMEZONES = "from com.mitebex.apex.model.location.TimeZone";

    /**
     * UPPER is applied to both sides, so "us" and "US" match the same country.
     */
    private static final String QUERY_COUNTRY_BY_CODE = "from com.mitebex.apex.model.location.Country country where UPPER(country.countryCode) = UPPER(:code)";
    /**
     * Country, language and exact time zone names must match case and all.
     */
    private static final String QUERY_COUNTRY_BY_NAME = "from com.mitebex.apex.model.location.Country country where country.name = :name";
    private static final String QUERY_LANGUAGE_BY_NAME = "from com.mitebex.apex.model.location.Language language where language.name = :name";
    private static final String QUERY_TIMEZONE_BY_NAME = "from com.mitebex.apex.model.location.TimeZone tz where tz.name = :name";
    /**
     * Chosen by getTimezoneByName when ignoreCase is true; "utc" then matches a zone stored as
     * "UTC".
     */
    private static final String QUERY_TIMEZONE_BY_NAME_IGNORE_CASE = "from com.mitebex.apex.model.location.TimeZone tz where UPPER(tz.name) = UPPER(:name)";

    /** {@inheritDoc} */
    public Region getRegion(long regionId) {
        return get(Region.class, Long.valueOf(regionId));
    }

    /** {@inheritDoc} */
    public List<Language> getAllLanguages() {
        // Returns every row with no filter or ordering.
        return find(QUERY_ALL_LANGUAGES);
    }

    /** {@inheritDoc} */
    public List<TimeZone> getAllTimeZones() {
        return find(QUERY_ALL_TIMEZONES);
    }

    /** {@inheritDoc} */
    public List<Country> getAllCountries() {
        return find(QUERY_ALL_COUNTRIES);
    }

	/** {@inheritDoc}
	 */
	@Override
	public Country getCountryById(String id) {
		// A null id gives null without a query; a non-numeric id makes Long.parseLong throw
		// NumberFormatException.
		Country result = null;
		if(id != null) {
			result = get( Country.class, Long.parseLong(id));
		}
		return result;
	}

	/** {@inheritDoc}
	 * @throws TelviRoInvalidArgumentException if countryCode is null
	 * @throws TelviRoInvalidDataException if there is more than one country with the same countryCode in the database
	 */
	@Override
	public Country getCountryByCode(String countryCode) {
		if(countryCode == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().format(LogMessages.INVALID_COUNTRY_CODE));
		}

		// Two rows are enough for getFirst to tell one match from duplicates without loading every
		// duplicate.
		Query query = getSession().createQuery(QUERY_COUNTRY_BY_CODE)
								  .setParameter("code", countryCode)
								  .setFetchSize(2)
								  .setMaxResults(2);
		List<Country> list = HibernateCastUtil.list(query);
		return (Country)getFirst(list);
	}

	/** {@inheritDoc}
	 * @throws TelviRoInvalidArgumentException if name is null
	 * @throws TelviRoInvalidDataException if there is more than one country with the same name in the database
	 */
	@Override
	public Country getCountryByName(String name) {
		if(name == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().format(LogMessages.INVALID_COUNTRY_NAME));
		}

		Query query = getSession().createQuery(QUERY_COUNTRY_BY_NAME)
								  .setParameter("name", name)
								  .setFetchSize(2)
								  .setMaxResults(2);
		List<Country> list = HibernateCastUtil.list(query);
		return (Country)getFirst(list);
	}

	/** {@inheritDoc}
	 * @throws TelviRoInvalidArgumentException if name is null
	 * @throws TelviRoInvalidDataException if there is more than one language with the same name in the database
	 */
	@Override
	public Language getLanguageByName(String name) {
		if(name == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().format(LogMessages.INVALID_LANGUAGE_NAME));
		}

		Query query = getSession().createQuery(QUERY_LANGUAGE_BY_NAME)
								  .setParameter("name", name)
								  .setFetchSize(2)
								  .setMaxResults(2);
		List<Language> list = HibernateCastUtil.list(query);
		return (Language)getFirst(list);
	}

	/** Returns the first value in the list of Localizable entities;
	 *  if there are more then one the TelviRoInvalidDataException
	 *  is thrown
	 */
	private <T> T getFirst(List<T> list) {
		// Two rows throw TelviRoInvalidDataException, zero rows give null, and one row gives that
		// entity.
		if(list.size() > 1) {
			throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.TOO_MANY_DATA));
		}

		return (list.isEmpty() ? null : list.get(0));
	}
	
	/** {@inheritDoc}
     * @throws com.mitebex.apex.exceptions.TelviRoInvalidArgumentException if name is null
     * @throws com.mitebex.apex.exceptions.TelviRoInvalidDataException if there is more then one time zone with the same name in the database
	 */
	@Override
	public TimeZone getTimezoneByName(String name) {
		// Case-sensitive lookup; getTimezoneByNameIgnoreCase below passes true to compare in upper
		// case instead.
		return getTimezoneByName(name, false);
	}

	@Override
	public TimeZone getTimezoneByNameIgnoreCase(String name) {
		return getTimezoneByName(name, true);
	}
	
	private TimeZone getTimezoneByName(String name, boolean ignoreCase) {
		if(name == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().format(LogMessages.INVALID_TIMEZONE_NAME));
		}
		
		// Only the query changes with ignoreCase; the null check and the duplicate check apply to
		// both.
		String query = (ignoreCase ? QUERY_TIMEZONE_BY_NAME_IGNORE_CASE : QUERY_TIMEZONE_BY_NAME);
		Query q = getSession().createQuery(query)
		  .setParameter("name", name)
		  .setFetchSize(2)
		  .setMaxResults(2);
		List<TimeZone> list = HibernateCastUtil.list(q);
		return (TimeZone)getFirst(list);
	}

	/** {@inheritDoc}*/
	@Override
	public Collection<Country> getCountries(Collection<String> countryIds) {
		if(countryIds == null || countryIds.isEmpty()) {
			// Collections.emptyList is immutable, so callers must not add to this result.
			return Collections.emptyList();
		}

		Query id = getSession().createQuery("from Country where id in (:ids)")
				.setParameterList("ids", convertToLong(countryIds));
		return HibernateCastUtil.list(id);
	}
	
	/** {@inheritDoc}*/
	@Override
	public Collection<Country> getCountries(String[] countryIds) {
		// Unlike the collection overload, this always returns a new mutable LinkedList, even when
		// empty.
		List<Country> countries = new LinkedList<>();

        if( countryIds != null && countryIds.length > 0 ) {
			countries.addAll(getCountries( Arrays.asList(countryIds) ));
        }

        return countries;
	}

	/** {@inheritDoc}*/
    @Override
    public Language getLanguageById(long id) {
    	return get(Language.class, Long.valueOf(id));
    }

	/** {@inheritDoc} */
	@Override
	public Collection<Language> getLanguages(Collection<String> languageIds) {
		if(languageIds == null || languageIds.isEmpty()) {
			return Collections.emptyList();
		}

		Query id = getSession()
				.createQuery("from Language where id in (:ids)")
				.setParameterList("ids", convertToLong(languageIds));
		return HibernateCastUtil.list(id);
	}

	/** {@inheritDoc} */
	public Collection<Language> getLanguagesByDescription(Collection<String> descriptions) {
		// Descriptions are bound as strings and matched exactly; they are not parsed as ids.
		if(descriptions == null || descriptions.isEmpty()) {
			return Collections.emptyList();
		}

		Query names = getSession()
				.createQuery("from Language where description in (:descriptions)")
				.setParameterList("descriptions", descriptions);
		return HibernateCastUtil.list(names);
	}

	/** {@inheritDoc} */
	@Override
	public Collection<Language> getLanguages(String[] languageIds) {
		// Null or empty arrays skip the query and return the empty mutable list.
		List<Language> lans = new LinkedList<>();

        if( (languageIds != null) && (languageIds.length > 0) ) {
			lans.addAll(getLanguages( Arrays.asList(languageIds) ));
        }

        return lans;
	}

	/** {@inheritDoc} */
	@Override
	public TimeZone getTimeZoneById(long id) {
		return get(TimeZone.class, Long.valueOf(id));
	}

	/** {@inheritDoc} */
	@Override
	public Collection<TimeZone> getTimeZones(Collection<String> ids) {
		if(ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		}

		// Same pattern as getCountries: ids are parsed to Long and matched with an IN list.
		Query id = getSession().createQuery("from TimeZone where id in (:ids)")
				.setParameterList("ids", convertToLong(ids));
		return HibernateCastUtil.list(id);
	}

	/** {@inheritDoc}*/
	@Override
	public Collection<TimeZone> getTimeZones(String[] ids) {
		List<TimeZone> timeZones = new LinkedList<>();

        if( ids != null && ids.length > 0 ) {
			timeZones.addAll(getTimeZones( Arrays.asList(ids) ));
        }

        return timeZones;
	}

	/**
	 * Converts a Collection of String to a Collection of Long;
	 *
	 * @param ids collection of String
	 * @return a Collection of Long; if ids is empty, an empty collection
	 * will be returned
	 */
	private Collection<Long> convertToLong(Collection<String> ids) {
		// Keeps the input order; a null element or one that is not a number makes Long.parseLong
		// throw.
		Collection<Long> result = new LinkedList<>();
		if(ids != null && !ids.isEmpty() ) {
			for(String idString : ids) {
				result.add(Long.parseLong( idString) );
			}
		}
		return result;
	}

	private LogProxy getLogProxy() {
        return logProxy;
    }
}
