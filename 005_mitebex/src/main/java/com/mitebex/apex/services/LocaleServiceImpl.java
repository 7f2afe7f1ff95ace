/*
 * Provides locale reference data, namely languages, time zones and countries, through an injected
 * LocaleDAO. The available-items methods subtract the caller's current selection from the full DAO
 * list and return the rest in sorted order. The with-id methods search a collection supplied by
 * the caller. The remaining lookups pass ids, codes or names to the DAO, parsing string ids to
 * long where the DAO expects a number.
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

public class LocaleServiceImpl extends TelviRoObject implements LocaleService
{

    /**
     * Null until setLocaleDAO runs; every DAO-backed method needs it set.
     */
    private LocaleDAO localeDAO;

    public SortedSet<Language> getAvailableLanguages(final SortedSet<Language> currentLanguages)
    {
        final Collection<Language> allLanguages = getLocaleDAO().getAllLanguages();
        // removeAll changes the collection the DAO returned, matching elements by equals; for
        // example, all {A, B, C} minus current {B} leaves {A, C}. The TreeSet then orders the rest
        // by their natural ordering.
        allLanguages.removeAll(currentLanguages);
        return new TreeSet<Language>(allLanguages);
    }

    public SortedSet<TimeZone> getAvailableTimeZones(final SortedSet<TimeZone> currentTimeZones)
    {
        Collection<TimeZone> allTimeZones = getLocaleDAO().getAllTimeZones();
        allTimeZones.removeAll(currentTimeZones);
        return new TreeSet<TimeZone>(allTimeZones);
    }

    public SortedSet<Country> getAvailableCountries(final SortedSet<Country> currentCountries)
    {
        Collection<Country> allCountries = getLocaleDAO().getAllCountries();
        allCountries.removeAll(currentCountries);
        return new TreeSet<Country>(allCountries);

    }

    public Country getCountryWithId(String countryId, Collection<Country> countrySet)
    {
        // Unlike the holiday id lookup, an empty id or a null collection throws
        // TelviRoInvalidArgumentException with a message built from LogMessages. An id with no
        // match still returns null, and a non-numeric id throws NumberFormatException.
        if (StringUtility.isEmptyString(countryId) || countrySet == null)
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SEAR_COUNTRY));
        for (Country country : countrySet)
            if (country.getId() == Long.parseLong(countryId))
                return country;

        return null;
    }

    public Language getLanguageWithId(String languageId, SortedSet<Language> languageSet)
    {
        // Follows the same contract as getCountryWithId, using the language message.
        if (StringUtility.isEmptyString(languageId) || languageSet == null)
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SEAR_LAN));
        for (Language language : languageSet)
            if (language.getId() == Long.parseLong(languageId))
                return language;
        return null;
    }

    public com.mitebex.apex.model.location.TimeZone getTimeZoneWithId(String timeZoneId,
                    SortedSet<com.mitebex.apex.model.location.TimeZone> timeZoneSet)
    {
        if (StringUtility.isEmptyString(timeZoneId) || timeZoneSet == null)
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SEAR_TIMEZONE));
        for (TimeZone timeZone : timeZoneSet)
            if (timeZone.getId() == Long.parseLong(timeZoneId))
                return timeZone;
        return null;
    }

    /**
     * Find a Country by its code.
     */
    public Country getCountryByCode(String countryCode)
    {
        return getLocaleDAO().getCountryByCode(countryCode);
    }

    public Collection<Country> getCountries(Collection<String> countryIds)
    {
        return getLocaleDAO().getCountries(countryIds);
    }

    /**
     * The array and collection overloads pass their ids straight to the matching DAO overload.
     */
    public Collection<Country> getCountries(String[] countryIds)
    {
        return getLocaleDAO().getCountries(countryIds);
    }

    public Collection<Language> getLanguages(Collection<String> languageIds)
    {
        return getLocaleDAO().getLanguages(languageIds);
    }

    public Collection<Language> getLanguages(String[] languageIds)
    {
        return getLocaleDAO().getLanguages(languageIds);
    }

    public TimeZone getTimeZoneById(String id)
    {
        // Parsed here because the DAO takes a long; a non-numeric id throws NumberFormatException.
        final long idLong = Long.parseLong(id);
        return getLocaleDAO().getTimeZoneById(idLong);
    }

    public Language getLanguageById(String id)
    {
        final long idLong = Long.parseLong(id);
        return getLocaleDAO().getLanguageById(idLong);
    }

    public Language getLanguageByName(String name)
    {
        return getLocaleDAO().getLanguageByName(name);
    }

    public Country getCountryById(String id)
    {
        // The string id goes to the DAO unparsed, unlike the time zone and language lookups above.
        return getLocaleDAO().getCountryById(id);
    }

    public Collection<TimeZone> getTimeZones(Collection<String> ids)
    {
        return getLocaleDAO().getTimeZones(ids);
    }

    public Collection<TimeZone> getTimeZones(String[] ids)
    {
        return getLocaleDAO().getTimeZones(ids);
    }

    public void setLocaleDAO(LocaleDAO localeDAO)
    {
        this.localeDAO = localeDAO;
    }

    public LocaleDAO getLocaleDAO()
    {
        return localeDAO;
    }
}
