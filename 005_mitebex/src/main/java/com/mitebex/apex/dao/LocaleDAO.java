/*
 * Declares only lookups for regions, languages, time zones and countries, by id, code or name,
 * singly or in batches.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Language;
import com.mitebex.apex.model.location.Region;
import com.mitebex.apex.model.location.TimeZone;

import java.util.Collection;
import java.util.List;

public interface LocaleDAO {

  public Region getRegion(final long id);

  public List<Language> getAllLanguages();

  public List<TimeZone> getAllTimeZones();

  public List<Country> getAllCountries();

  /**
   * Countries are found by String id, code or name; languages and time zones by a long id.
   */
  public Country getCountryById(final String id);

  public Country getCountryByCode(final String code);

  /**
   * Each batch lookup has a Collection overload and a String array overload taking the same codes.
   */
  public Collection<Country> getCountries(final Collection<String> codes);

  public Collection<Country> getCountries(final String[] codes);

  public Country getCountryByName(final String name);

  public Language getLanguageByName(final String languageName);

  public TimeZone getTimezoneByName(final String name);

  public Language getLanguageById(final long languageId);

  public Collection<Language> getLanguages(final Collection<String> codes);

  public Collection<Language> getLanguages(final String[] codes);

  public TimeZone getTimeZoneById(final long id);

  /**
   * Time zones in batch are selected by String ids, while getTimeZoneById takes a long.
   */
  public Collection<TimeZone> getTimeZones(final Collection<String> ids);

  public Collection<TimeZone> getTimeZones(final String[] ids);
}
