package com.mitebex.apex.services.view;

import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Language;
import com.mitebex.apex.model.location.TimeZone;

import java.util.Collection;
import java.util.SortedSet;

/**
 * Service Interface defining methods related to time zones, languages and
 * other locale-specific things.
 */
public interface LocaleService {

    /**
     * Returns an ordered Set of Country objects.
     *
     * @param existingCountries existing countries to check against and compute subset of
     * @return an ordered Set of Country objects not matching existingCountries parameter
     */
    public SortedSet<Country> getAvailableCountries( SortedSet<Country> existingCountries);

    /**
     * Helper method for returning the <code>Country</code> with the matching id from the provided <code>Collection</code> of
     * <code>Country</code> objects.
     *
     * @param countryId the id of the object on which a match should be performed.
     * @param countries the <code>Collection</code> of <code>Country</code> objects to check.
     * @return the matching <code>Country</code> object, else <code>null</code>.
     */
    public Country getCountryWithId(String countryId, Collection<Country> countries);

    /**
     * Wrapper method for getting a <code>Language</code> with a matching Id in a set of languages
     *
     * @param id <code>String</code> id to get
     * @param languages <code>SortedSet</code> of <code>Language</code> s used to filtr on
     * @return a <code>Language</code>
     */
    public Language getLanguageWithId(String id, SortedSet<Language> languages);

    /**
     * Wrapper method for getting a <code>TimeZone</code> with a matching Id in a set of timezones
     *
     * @param id <code>String</code> id to get
     * @param timeZones <code>SortedSet</code> of time zone s used to filtr on
     * @return a time zone object
     */
    public TimeZone getTimeZoneWithId(String id, SortedSet<TimeZone> timeZones);

    /**
     * Method for retrieving a Country entity by the database id.
     *
     * @param countryId the database of the <code>Country</code> to retrive
     * @return the <code>Country</code> with the matching databas id,
     * else <code>null</code> if none are found.
     */
    public Country getCountryById(String countryId);

    /**
     * Method to retrieve a country via its code.
     *
     * @param countryCode the country to accurdately bring back
     * @return  a country based on the supplied code, else returns null
     */
    public Country getCountryByCode(String countryCode);

    /**
     * Method for retrieving a Collection of <code>Country</code> objects that have the same country code.
     *
     * @param countryCodes the database code of the <code>Country</code> to retrieve
     * @return a <code>Collection</code> of <code>Country</code> with the matching country Code,
     * else <code>null</code> if none are found.
     */
    public Collection<Country> getCountries(Collection<String> countryCodes);

    /**
     * Method for retrieving a Collection of <code>Country</code> objects that have the same country code.
     *
     * @param countryCodes the database code of the <code>Country</code> to retrieve
     * @return a <code>Collection</code> of <code>Country</code> with the matching country Code,
     * else <code>null</code> if none are found.
     */
    public Collection<Country> getCountries(String[] countryCodes);

    /**
     * Method for retrieving a Language entity by the database id.
     * @param langId the ID of the <code>Language</code> to retrieve
     * @return the <code>Language</code> with the matching database id,
     * else <code>null</code> if none are found.
     */
    public Language getLanguageById(String langId);

    /**
     * Method for retrieving a Collection of <code>Language</code> objects that have the same database ID.
     * @param langIds the database IDs of the <code>Language</code>s to retrieve
     * @return a <code>Collection</code> of <code>Language</code> with the matching database ID,
     * else <code>null</code> if none are found.
     */
    public Collection<Language> getLanguages(Collection<String> langIds);

    /**
     * Method for retrieving a Collection of <code>Language</code> objects that have the same database ID.
     * @param langCodes the database IDs of the <code>Language</code>s to retrieve
     * @return a <code>Collection</code> of <code>Language</code> with the matching database ID,
     * else <code>null</code> if none are found.
     */
    public Collection<Language> getLanguages(String[] langCodes);

    /**
     * Method for retrieving a TimeZone entity by the database ID.
     *
     * @param timeZoneId the database id of the <code>TimeZone</code> to retrieve.
     * @return the <code>TimeZone</code> with the matching database ID,
     * else <code>null</code> if none are found.
     */
    public TimeZone getTimeZoneById(String timeZoneId);

    /**
     * Method for retrieving a Collection of <code>TimeZone</code> objects
     * that have the same time zone ID (i.e. America/Los_Angeles).
     *
     * @param timeZoneIds the time zone IDs (i.e. America/Los_Angeles) of the
     * <code>TimeZone</code> objects to retrieve.
     * @return a <code>Collection</code> of <code>TimeZone</code> objects with
     * the matching time zone ID, else <code>null</code> if none are found.
     */
    public Collection<TimeZone> getTimeZones(Collection<String> timeZoneIds);

    /**
     * Method for retrieving a Collection of <code>TimeZone</code> objects
     * that have the same time zone ID (i.e. America/Los_Angeles).
     *
     * @param timeZoneIds the time zone IDs (i.e. America/Los_Angeles) of the
     * <code>TimeZone</code> objects to retrieve.
     * @return a <code>Collection</code> of <code>TimeZone</code> objects with
     * the matching time zone ID, else <code>null</code> if none are found.
     */
    public Collection<TimeZone> getTimeZones(String[] timeZoneIds);

    /**
     * Method for retrieving all available System languages from the supplied list parameter.
     *
     * @param existingLanguages <code>Set</code> of existing {@link Language}s
     * @return a <code>Set</code> of <code>Language</code> available
     */
    public SortedSet<Language> getAvailableLanguages( SortedSet<Language> existingLanguages );

    /**
     * Query method for retrieving all available timezones.
     *
     * @param existingTimeZones the set of time zones used as a filter
     * @return SortedSet
     */
    public SortedSet<TimeZone> getAvailableTimeZones(SortedSet<TimeZone> existingTimeZones);
}
