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

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * This is the implementation of <code>LocaleDAO</code>
 * interface.  It used Hibernate as the persistence mechanism.
 * 
 */

public class LocaleDAOImpl extends HibernateDaoSupport implements LocaleDAO {

	private static final String QUERY_ALL_LANGUAGES = decode("");
	private static final String QUERY_ALL_COUNTRIES = decode("");
	private static final String QUERY_ALL_TIMEZONES = decode("");
	private static final String QUERY_COUNTRY_BY_CODE = decode("");
	private static final String QUERY_COUNTRY_BY_NAME = decode("");
	private static final String QUERY_LANGUAGE_BY_NAME = decode("");
	private static final String QUERY_TIMEZONE_BY_NAME = decode("");
	private static final String ID_PROPERTY = decode("");
	
	private LogProxy logProxy = new LogProxy(getClass());

    /**
     * Unmasks a stored string by XOR-ing each character with a rotating five-value key.
     */
    private static String decode(String masked) {
    	char[] chars = masked.toCharArray();
    	for (int i = 0; i < chars.length; i++) {
    		int key;
    		switch (i % 5) {
    			case 0:
    				key = 22;
    				break;
    			case 1:
    				key = 112;
    				break;
    			case 2:
    				key = 77;
    				break;
    			case 3:
    				key = 50;
    				break;
    			default:
    				key = 18;
    				break;
    		}
    		chars[i] = (char) (chars[i] ^ key);
    	}
    	return new String(chars).intern();
    }

    public Region getRegion(long regionId) {
    	return getHibernateTemplate().get(Region.class, regionId);
    }

    public List<Language> getAllLanguages() {
    	return (List) getHibernateTemplate().find(QUERY_ALL_LANGUAGES);
    }

    /**
     * @see com.mitebex.apex.dao.LocaleDAO#getAllTimeZones()
     */
    public List<TimeZone> getAllTimeZones() {
    	return (List) getHibernateTemplate().find(QUERY_ALL_TIMEZONES);
    }
    
    /**
     * @see com.mitebex.apex.dao.LocaleDAO#getAllCountries()
     */
    public List<Country> getAllCountries() {
		return (List) getHibernateTemplate().find(QUERY_ALL_COUNTRIES);
    }
    
    /**
     * @see com.mitebex.apex.dao.LocaleDAO#getCountryById(String)
     */
    public Country getCountryById(String id) {
    	Country country = null;
    	
    	if (id != null) {
    		country = getHibernateTemplate().get(Country.class, Long.parseLong(id));
    	}
    	
        return country;
    }
    
    public Country getCountryByCode(String countryCode) {
    	if (countryCode == null) {
    		throw new TelviRoInvalidArgumentException(
    				getLogProxy().logString(LogMessages.INVALID_COUNTRY_CODE));
    	}
    	
    	Country result = null;
    	
    	// Query for the country
		Collection<Country> countries = (List) getHibernateTemplate().find(QUERY_COUNTRY_BY_CODE, countryCode);
		
		// If the collection is null or empty, we'll return a null reference.
		if (countries != null && !countries.isEmpty()) {
			// There should only be one... if there is more than
			// one result, we'll throw an exception.
			if (countries.size() == 1) {
				// The collection size was 1, we'll return that item.
				result = countries.toArray(new Country[countries.size()])[0];
			} else {
				// The collection was not null or empty, so it must be
				// equal to something greater than one. There should only
				// be one item for the country code given, so we'll throw an
				// exception.
				throw new TelviRoInvalidDataException(
						getLogProxy().logString(LogMessages.TOO_MANY_DATA));				
			}
		}
		
		return result;
    }
    
    public Country getCountryByName(String name) {
    	if (name == null) {
    		throw new TelviRoInvalidArgumentException(
    				getLogProxy().logString(LogMessages.INVALID_COUNTRY_NAME));
    	}
    	
    	Country result = null;
    	
    	// Query for the country
		Collection<Country> countries = (List) getHibernateTemplate().find(QUERY_COUNTRY_BY_NAME, name);
		
		// If the collection is null or empty, we'll return a null reference.
		if (countries != null && !countries.isEmpty()) {
			// There should only be one... if there is more than
			// one result, we'll throw an exception.
			if (countries.size() == 1) {
				// The collection size was 1, we'll return that item.
				result = countries.toArray(new Country[countries.size()])[0];
			} else {
				// The collection was not null or empty, so it must be
				// equal to something greater than one. There should only
				// be one item for the country name given, so we'll throw an
				// exception.
				throw new TelviRoInvalidDataException(
						getLogProxy().logString(LogMessages.TOO_MANY_DATA));				
			}
		}
		
		return result;
    }
    
    public Language getLanguageByName(String name) {
    	if (name == null) {
    		throw new TelviRoInvalidArgumentException(
    				getLogProxy().logString(LogMessages.INVALID_LANGUAGE_NAME));
    	}
    	
    	Language result = null;
    	
    	// Query for the language
		Collection<Language> languages =
			(List) getHibernateTemplate().find(QUERY_LANGUAGE_BY_NAME, name);
		
		// If the collection is null or empty, we'll return a null reference.
		if (languages != null && !languages.isEmpty()) {
			// There should only be one... if there is more than
			// one result, we'll throw an exception.
			if (languages.size() == 1) {
				// The collection size was 1, we'll return that item.
				result = languages.toArray(new Language[languages.size()])[0];
			} else {
				// The collection was not null or empty, so it must be
				// equal to something greater than one. There should only
				// be one item for the language name given, so we'll throw an
				// exception.
				throw new TelviRoInvalidDataException(
						getLogProxy().logString(LogMessages.TOO_MANY_DATA));				
			}
		}
		
		return result;
    }
    
    public TimeZone getTimezoneByName(String name) {
    	if (name == null) {
    		throw new TelviRoInvalidArgumentException(
    				getLogProxy().logString(LogMessages.INVALID_TIMEZONE_NAME));
    	}
    	
    	TimeZone result = null;
    	
    	// Query for the timezone
		Collection<TimeZone> timeZones =
			(List) getHibernateTemplate().find(QUERY_TIMEZONE_BY_NAME, name);
		
		// If the collection is null or empty, we'll return a null reference.
		if (timeZones != null && !timeZones.isEmpty()) {
			// There should only be one... if there is more than
			// one result, we'll throw an exception.
			if (timeZones.size() == 1) {
				// The collection size was 1, we'll return that item.
				result = timeZones.toArray(new TimeZone[timeZones.size()])[0];
			} else {
				// The collection was not null or empty, so it must be
				// equal to something greater than one. There should only
				// be one item for the timezone name given, so we'll throw an
				// exception.
				throw new TelviRoInvalidDataException(
						getLogProxy().logString(LogMessages.TOO_MANY_DATA));				
			}
		}
		
		return result;
    }

    @SuppressWarnings("unchecked")
	public Collection<Country> getCountries(Collection<String> ids) {
    	Collection<Country> countries = new LinkedList<Country>();
    	if (ids != null && ids.size() > 0) {
	    	Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
	    	Criteria criteria = session.createCriteria(Country.class);
	    	criteria.add(Restrictions.in(ID_PROPERTY, convertToLong(ids)));
	    	countries = criteria.list();
    	}
    	return countries;
    }

    public Collection<Country> getCountries(String[] idList) {
    	Collection<Country> countries = new LinkedList<Country>();
    	
    	if (idList != null && idList.length > 0) {
    		countries.addAll(getCountries(Arrays.asList(idList)));
    	}
    	
    	return countries;
    }

    public Language getLanguageById(long id) {
    	return getHibernateTemplate().get(Language.class, id);
    }

    @SuppressWarnings("unchecked")
	public Collection<Language> getLanguages(Collection<String> ids) {
    	Collection<Language> languages = new LinkedList<Language>();
    	if (ids != null && ids.size() > 0) {
	    	Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
	    	Criteria criteria = session.createCriteria(Language.class);
	    	criteria.add(Restrictions.in(ID_PROPERTY, convertToLong(ids)));
	    	languages = criteria.list();
    	}
    	return languages;
    }
    
    public Collection<Language> getLanguages(String[] idList) {
    	Collection<Language> languages = new LinkedList<Language>();
    	
    	if (idList != null && idList.length > 0) {
    		languages.addAll(getLanguages(Arrays.asList(idList)));
    	}
    	
    	return languages;
    }

    public TimeZone getTimeZoneById(long id) {
    	return getHibernateTemplate().get(TimeZone.class, id);
    }

    @SuppressWarnings("unchecked")
	public Collection<TimeZone> getTimeZones(Collection<String> ids) {
    	Collection<TimeZone> timeZones = new LinkedList<TimeZone>();
    	if (ids != null && ids.size() > 0) {
	    	Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
	    	Criteria criteria = session.createCriteria(TimeZone.class);
	    	criteria.add(Restrictions.in(ID_PROPERTY, convertToLong(ids)));
	    	timeZones = criteria.list();
    	}
    	return timeZones;
    }
    
    public Collection<TimeZone> getTimeZones(String[] idList) {
    	Collection<TimeZone> timeZones = new LinkedList<TimeZone>();
    	
    	if (idList != null && idList.length > 0) {
    		timeZones.addAll(getTimeZones(Arrays.asList(idList)));
    	}
    	
    	return timeZones;
    }
    
    private Collection<Long> convertToLong(Collection<String> ids) {
    	Collection<Long> longIds = new LinkedList<Long>();
    	
    	if (ids != null && !ids.isEmpty()) {
    		for (String id : ids) {
    			longIds.add(Long.parseLong(id));
    		}
    	}
    	
    	return longIds;
    }
	
	private LogProxy getLogProxy() {
		return logProxy;
	}
	
}
