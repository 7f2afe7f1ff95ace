/*
 * Reads locale reference data (regions, languages, countries and time zones) through Spring's
 * HibernateTemplate. Single rows come back by primary key, or by name or code through HQL. The
 * name and code lookups reject a null argument, return null when nothing matches and throw when
 * several rows match. Batch lookups take string ids, convert them to longs and run one Criteria IN
 * query on the current session. The array overloads delegate to the collection overloads. The log
 * proxy only builds exception message text.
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

    /**
     * Used only to turn LogMessages keys into exception message text through logString.
     */
    private LogProxy logProxy = new LogProxy(this.getClass());

    /**
     * The three list queries have no where or order by clause, so they return every row in
     * whatever order the database yields.
     */
    private final static String QUERY_ALL_LANGUAGES = "from com.mitebex.apex.model.location.Language";
    private final static String QUERY_ALL_COUNTRIES = "from com.mitebex.apex.model.location.Country";
    private final static String QUERY_ALL_TIMEZONES = "from com.mitebex.apex.model.location.TimeZone";

    /**
     * Each ? placeholder is bound positionally by the single extra argument passed to
     * HibernateTemplate.find.
     */
    private final static String QUERY_COUNTRY_BY_CODE = "from com.mitebex.apex.model.location.Country country where " +
            "country.countryCode = ?";

    private final static String QUERY_COUNTRY_BY_NAME = "from com.mitebex.apex.model.location.Country country where " +
            "country.name = ?";

    private final static String QUERY_LANGUAGE_BY_NAME = "from com.mitebex.apex.model.location.Language language where " +
            "language.name = ?";

    private final static String QUERY_TIMEZONE_BY_NAME = "from com.mitebex.apex.model.location.TimeZone tz where " +
            "tz.name = ?";

    public LocaleDAOImpl() {
    }

    public Region getRegion(long regionId) {
        // get returns null when no Region has this id; regionId is autoboxed to a Long key.
        return (Region) getHibernateTemplate().get(Region.class, regionId);
    }

    public List<Language> getAllLanguages() {
        return (List<Language>) getHibernateTemplate().find(QUERY_ALL_LANGUAGES);
    }

    public List<com.mitebex.apex.model.location.TimeZone> getAllTimeZones() {
        return (List<com.mitebex.apex.model.location.TimeZone>) getHibernateTemplate().find(QUERY_ALL_TIMEZONES);
    }

    public List<Country> getAllCountries() {
        return (List<Country>) getHibernateTemplate().find(QUERY_ALL_COUNTRIES);
    }

    public Country getCountryById(String id) {
        // A null id gives null without any query; a non-numeric id such as "abc" makes
        // Long.parseLong throw NumberFormatException.
        Country result = null;
        if (id != null) {
            result = (Country) getHibernateTemplate().get(Country.class, Long.parseLong(id));
        }
        return result;
    }

    /**
     * Get country by the country code.
     *
     * @param countryCode Country code of the country.
     * @return Country object.
     */
    public Country getCountryByCode(String countryCode) {
        Collection<Country> countries;

        if (countryCode == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_COUNTRY_CODE));
        }
        countries = getHibernateTemplate().find(QUERY_COUNTRY_BY_CODE, countryCode);
        // No match gives null and one match is returned. Two or more rows sharing the code raise
        // TelviRoInvalidDataException rather than picking one.
        if (countries == null || countries.isEmpty()) {
            return null;
        } else if (countries.size() == 1) {
            return (Country) (countries.toArray())[0];
        } else {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.TOO_MANY_DATA));
        }

    }

    /**
     * Get country by the country name.
     *
     * @param name Name of the country.
     * @return Country object.
     */
    public Country getCountryByName(String name) {
        Collection<Country> countries;

        // Follows the same null, one or many contract as getCountryByCode, including the exception
        // on duplicates.
        if (name == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_COUNTRY_NAME));
        }
        // The match is plain HQL equality, so whether case or trailing spaces matter depends on
        // the database's comparison rules.
        countries = getHibernateTemplate().find(QUERY_COUNTRY_BY_NAME, name);
        if (countries == null || countries.isEmpty()) {
            return null;
        } else if (countries.size() == 1) {
            return (Country) (countries.toArray())[0];
        } else {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.TOO_MANY_DATA));
        }
    }

    /**
     * Get language by the language name.
     *
     * @param name Name of the language.
     * @return Language object.
     */
    public Language getLanguageByName(String name) {
        Collection<Language> languages;

        if (name == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_LANGUAGE_NAME));
        }
        // Same null, one or many rule as the country lookups: two languages sharing a name raise
        // TelviRoInvalidDataException.
        languages = getHibernateTemplate().find(QUERY_LANGUAGE_BY_NAME, name);
        if (languages == null || languages.isEmpty()) {
            return null;
        } else if (languages.size() == 1) {
            return (Language) (languages.toArray())[0];
        } else {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.TOO_MANY_DATA));
        }
    }

    /**
     * Get timezone by the timezone name.
     *
     * @param name Name of the timezone.
     * @return TimeZone object.
     */
    public com.mitebex.apex.model.location.TimeZone getTimezoneByName(String name) {
        Collection<com.mitebex.apex.model.location.TimeZone> timezones;

        if (name == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_TIMEZONE_NAME));
        }
        // Same null, one or many rule: two time zones with the same name raise
        // TelviRoInvalidDataException.
        timezones = getHibernateTemplate().find(QUERY_TIMEZONE_BY_NAME, name);
        if (timezones == null || timezones.isEmpty()) {
            return null;
        } else if (timezones.size() == 1) {
            return (com.mitebex.apex.model.location.TimeZone) (timezones.toArray())[0];
        } else {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.TOO_MANY_DATA));
        }
    }

    /**
     * Null or empty input returns an empty LinkedList without touching the session. Otherwise one
     * IN query on id returns the matches, ids with no row are skipped and a repeated id yields its
     * row once.
     */
    public Collection<Country> getCountries(Collection<String> countryIds) {
        List<Country> countries = new LinkedList<Country>();
        if (countryIds != null && countryIds.size() > 0) {
            // getCurrentSession uses the session bound to the current context rather than a
            // template callback, so callers must run where such a session exists.
            Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
            countries = session.createCriteria(Country.class)
                    .add(Restrictions.in("id", convertToLong(countryIds)))
                    .list();
        }
        return countries;
    }

    /**
     * Wraps the array with Arrays.asList and copies the results into a new LinkedList, so the
     * caller always gets a list, empty for null or zero-length input.
     */
    public Collection<Country> getCountries(String[] countryIds) {
        List<Country> countries = new LinkedList<Country>();
        if (countryIds != null && countryIds.length > 0) {
            countries.addAll(getCountries(Arrays.asList(countryIds)));
        }
        return countries;
    }

    public Language getLanguageById(long id) {
        return (Language) getHibernateTemplate().get(Language.class, id);
    }

    /**
     * Same IN-query pattern as getCountries(Collection); a non-numeric id aborts the whole call
     * with NumberFormatException from convertToLong.
     */
    public Collection<Language> getLanguages(Collection<String> languageIds) {
        List<Language> lans = new LinkedList<Language>();
        if (languageIds != null && languageIds.size() > 0) {
            Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
            lans = session.createCriteria(Language.class)
                    .add(Restrictions.in("id", convertToLong(languageIds)))
                    .list();
        }
        return lans;
    }


    public Collection<Language> getLanguages(String[] languageIds) {
        List<Language> lans = new LinkedList<Language>();
        if (languageIds != null && languageIds.length > 0) {
            lans.addAll(getLanguages(Arrays.asList(languageIds)));
        }
        return lans;
    }


    /**
     * TimeZone here is the imported model class, the same type written out in full in
     * getAllTimeZones, not java.util.TimeZone.
     */
    public TimeZone getTimeZoneById(long id) {
        return (TimeZone) getHibernateTemplate().get(TimeZone.class, id);
    }

    /**
     * Same IN-query pattern as the country and language batch lookups, with the same empty-input
     * short cut.
     */
    public Collection<TimeZone> getTimeZones(Collection<String> ids) {
        List<TimeZone> timeZones = new LinkedList<TimeZone>();
        if (ids != null && ids.size() > 0) {
            Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
            timeZones = session.createCriteria(TimeZone.class)
                    .add(Restrictions.in("id", convertToLong(ids)))
                    .list();
        }
        return timeZones;
    }


    public Collection<TimeZone> getTimeZones(String[] ids) {
        List<TimeZone> timeZones = new LinkedList<TimeZone>();
        if (ids != null && ids.length > 0) {
            timeZones.addAll(getTimeZones(Arrays.asList(ids)));
        }
        return timeZones;
    }

    /**
     * Parses each id with Long.parseLong, so "12" becomes 12L. A null or non-numeric entry throws
     * NumberFormatException and the batch query never runs.
     */
    private Collection<Long> convertToLong(Collection<String> ids) {
        Collection<Long> result = new LinkedList<Long>();
        if (ids != null && !ids.isEmpty()) {
            for (String str : ids) {
                result.add(Long.parseLong(str));
            }
        } else {
            return result;
        }
        return result;
    }

    private LogProxy getLogProxy() {
        return this.logProxy;
    }
}
