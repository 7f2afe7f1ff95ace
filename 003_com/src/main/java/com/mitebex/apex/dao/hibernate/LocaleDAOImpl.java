/*
 * Reads reference data (regions, languages, countries and time zones) through Hibernate. Single
 * ids and full lists go through the HibernateTemplate, and batches of ids go through Criteria
 * queries on the session factory's current session. Every name or code lookup follows the same
 * rule: a null argument throws TelviRoInvalidArgumentException, no match returns null, one match
 * is returned, and more than one throws TelviRoInvalidDataException. The batch methods take ids as
 * strings, parse them to longs, and return an empty list for null or empty input. Each array
 * overload delegates to its collection form.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LocaleDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Language;
import com.mitebex.apex.model.location.Region;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.foundation.log.LogProxy;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.classic.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class LocaleDAOImpl extends HibernateDaoSupport implements LocaleDAO {
	
	private LogProxy logProxy = new LogProxy(this.getClass());
	
	private static final String QUERY_ALL_LANGUAGES = "from com.mitebex.apex.model.location.Language";

	private static final String QUERY_ALL_COUNTRIES = "from " + Country.class.getName();

	private static final String QUERY_ALL_TIMEZONES = "from " + TimeZone.class.getName();

	/**
	 * UPPER on both sides makes the code match ignore case, so "us" and "US" find the same row.
	 */
	private static final String QUERY_COUNTRY_BY_CODE = "from " + Country.class.getName() + " country where UPPER(country.countryCode) = UPPER(?)";
	
	/**
	 * Names must match exactly, including case.
	 */
	private static final String QUERY_COUNTRY_BY_NAME = "from " + Country.class.getName() + " country where country.name = ?";

	private static final String QUERY_LANGUAGE_BY_NAME = "from " + Language.class.getName() + " language where language.name = ?";

	private static final String QUERY_TIMEZONE_BY_NAME = "from " + TimeZone.class.getName() + " tz where tz.name = ?";

	private static final String QUERY_TIMEZONE_BY_NAME_IGNORE_CASE = "from " + TimeZone.class.getName() + " tz where UPPER(tz.name) = UPPER(?)";


	public Region getRegion(long regionId) {
		return (Region)getHibernateTemplate().get(Region.class, regionId);
	}
	
	@SuppressWarnings("unchecked")
	public List<Language> getAllLanguages() {
		return getHibernateTemplate().find(QUERY_ALL_LANGUAGES);
	}
	
	@SuppressWarnings("unchecked")
	public List<TimeZone> getAllTimeZones() {
		return getHibernateTemplate().find(QUERY_ALL_TIMEZONES);
	}

	@SuppressWarnings("unchecked")
	public List<Country> getAllCountries() {
		return getHibernateTemplate().find(QUERY_ALL_COUNTRIES);
	}

	/* Returns a Country object by its id 
	 */
	public Country getCountryById(final String id) {
		Country result = null;
		// A null id returns null without querying.
		if (id != null) {
			result = (Country) getHibernateTemplate().get(
					Country.class, Long.parseLong(id)); // throws NumberFormatException if id is not numeric
		}
		return result;
	}

	
	@SuppressWarnings("unchecked")
	public Country getCountryByCode(String countryCode){
		if (countryCode == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_COUNTRY_CODE));
		}
		Collection<Country> countries = getHibernateTemplate().find(QUERY_COUNTRY_BY_CODE, countryCode);
		if (countries == null || countries.isEmpty()){
			return null;
		} 
		// A second match is an error, not a choice. For example, rows coded "us" and "US" both
		// match a case-insensitive search for "Us", and the method throws.
		if (countries.size() == 1){
			return (Country)countries.toArray()[0];
		} 
		else {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.TOO_MANY_DATA));
		}
	}

	@SuppressWarnings("unchecked")
	public Country getCountryByName(String name){
		if (name == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_COUNTRY_NAME));
		}
		Collection<Country> countries = getHibernateTemplate().find(QUERY_COUNTRY_BY_NAME, name);
		if (countries == null || countries.isEmpty()){
			return null;
		} 
		// Two countries with the same name cause TelviRoInvalidDataException rather than an
		// arbitrary pick.
		if (countries.size() == 1){
			return (Country)countries.toArray()[0];
		} 
		else {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.TOO_MANY_DATA));
		}
	}

	@SuppressWarnings("unchecked")
	public Language getLanguageByName(String name){
		if (name == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_LANGUAGE_NAME));
		}
		Collection<Language> languages = getHibernateTemplate().find(QUERY_LANGUAGE_BY_NAME, name);
		if (languages == null || languages.isEmpty()){
			return null;
		} 
		// Duplicate language names are rejected the same way as duplicate countries.
		if (languages.size() == 1){
			return (Language)languages.toArray()[0];
		} 
		else {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.TOO_MANY_DATA));
		}
	}
	
	public TimeZone getTimezoneByName(String name){
		// Case-sensitive form of the shared time zone lookup.
		return getTimezoneByName(name, false);
	}

	public TimeZone getTimezoneByNameIgnoreCase(String name){
		// Case-insensitive form, for callers whose input may differ in case from the stored name.
		return getTimezoneByName(name, true);
	}
	
	@SuppressWarnings("unchecked")
	private TimeZone getTimezoneByName(String name, boolean ignoreCase){
		if (name == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_TIMEZONE_NAME));
		}
		// The flag only chooses which HQL to run; the null check and the one-match rule are the
		// same for both.
		String query = (ignoreCase ? QUERY_TIMEZONE_BY_NAME_IGNORE_CASE : QUERY_TIMEZONE_BY_NAME);
		Collection<TimeZone> timezones = getHibernateTemplate().find(query, name);
		if (timezones == null || timezones.isEmpty()){
			return null;
		} 
		if (timezones.size() == 1){
			return (TimeZone)timezones.toArray()[0];
		} 
		else {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.TOO_MANY_DATA));
		}
	}
	
	/**
	 * Returns a collection of <code>Country</code> objects using the ids provided
	 * 
	 * @param countryIds
	 */	
	public Collection<Country> getCountries(Collection<String> countryIds) {
		List<Country> countries = new LinkedList<Country> ();
		if (countryIds != null && countryIds.size() > 0) {
			// getCurrentSession needs a session bound to the current context, such as an open
			// transaction; Hibernate throws if none is bound.
			Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
			// Ids with no row are simply missing from the result. The list from the Criteria
			// replaces the empty LinkedList.
			countries = session.createCriteria(Country.class).add(Restrictions.in("id", convertToLong(countryIds))).list();
		}		
		return countries;
	}
	
	/**
	 * Returns a collection of <code>Country</code> objects using the ids provided
	 * 
	 * @param countryIds
	 */
	public Collection<Country> getCountries(String[] countryIds) {
		List<Country> countries = new LinkedList<Country> ();
		if (countryIds != null && countryIds.length > 0) {
			// The results are copied into a new LinkedList, so the array form always returns that
			// list type.
			countries.addAll(getCountries(Arrays.asList(countryIds)));
		}		
		return countries;
	}


	/**
	 * Returns a <code>Language</code> object using the id provided
	 * 
	 * @param id 
	 */
	public Language getLanguageById(long id) {
		return (Language)getHibernateTemplate().get(Language.class, id);
	}

	/**
	 * Returns a <code>Collection</code> of <code>Language</code> objects using the ids provided
	 * 
	 * @param languageIds 
	 */
	public Collection<Language> getLanguages(Collection<String> languageIds) {
		List<Language> lans = new LinkedList<Language> ();
		if (languageIds != null && languageIds.size() > 0) {
			Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
			// Same pattern as getCountries, so an unknown id leaves no entry and an unparsable id
			// throws.
			lans = session.createCriteria(Language.class).add(Restrictions.in("id", convertToLong(languageIds))).list();
		}		
		return lans;
	}
	
	/**
	 * Returns a <code>Collection</code> of <code>Language</code> objects using the ids provided
	 * 
	 * @param languageIds 
	 */
	public Collection<Language> getLanguages(String[] languageIds) {
		List<Language> lans = new LinkedList<Language> ();
		if (languageIds != null && languageIds.length > 0) {
			// A null or empty array returns the empty list without querying.
			lans.addAll(getLanguages(Arrays.asList(languageIds)));
		}		
		return lans;
	}

	/**
	 * Returns a <code>TimeZone</code> object using the id provided
	 * 
	 * @param id 
	 */
	public TimeZone getTimeZoneById(long id) {		
		return (TimeZone)getHibernateTemplate().get(TimeZone.class, id);
	}

	/**
	 * Returns a <code>Collection</code> of <code>TimeZone</code> objects using the ids provided
	 * 
	 * @param ids 
	 */
	public Collection<TimeZone> getTimeZones(Collection<String> ids) {
		List<TimeZone> timeZones = new LinkedList<TimeZone> ();
		if (ids != null && ids.size() > 0) {
			Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
			// The current session must be bound here as well, as with countries and languages.
			timeZones = session.createCriteria(TimeZone.class).add(Restrictions.in("id", convertToLong(ids))).list();
		}		
		return timeZones;
	}
	
	/**
	 * Returns a <code>Collection</code> of <code>TimeZone</code> objects using the ids provided
	 * 
	 * @param ids 
	 */	
	public Collection<TimeZone> getTimeZones(String[] ids) {
		List<TimeZone> timeZones = new LinkedList<TimeZone> ();
		if (ids != null && ids.length > 0) {
			// Copies the delegate's result, like the other array overloads.
			timeZones.addAll(getTimeZones(Arrays.asList(ids)));
		}		
		return timeZones;
	}
	
	/////////////////////////////////////////////////////////////////////////
	// ----- PRIVATE HELPER METHODS -----                                 //
	///////////////////////////////////////////////////////////////////////
	private Collection<Long> convertToLong(Collection<String> ids){
		// Each id goes through Long.parseLong, so one null or non-numeric entry such as " 12"
		// throws NumberFormatException and fails the whole batch.
		Collection<Long> result = new LinkedList<Long>();
		if (ids != null && !ids.isEmpty()){
			for (String str : ids){
				result.add(Long.parseLong(str));
			}
		}
		return result;
	}

	private com.mitebex.foundation.log.LogProxy getLogProxy() {
		// Returns the single per-instance LogProxy that is used to build the exception messages.
		return logProxy;
	}
}
