package com.mitebex.apex.model.time;

import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Site;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * implementation of a site holiday
 */
public class SiteHoliday extends AbstractHoliday {
  /** the site where the holiday would apply **/
  private Site site;

  /**
   * Create a new site holiday
   */
  public SiteHoliday() {
    super();
    this.setType(HolidayType.SITE);
  }

  /**
   * Create a new site holiday with a standard holiday as a backing
   * @param standardHoliday standard holiday
   */
  public SiteHoliday(Holiday standardHoliday) {
    this();
    this.setName(standardHoliday.getName());
    this.setDateRule(standardHoliday.getDateRule());
    this.setCountry(standardHoliday.getCountry());
    this.setOrganization(standardHoliday.getOrganization());
    this.setStandardHoliday(standardHoliday);
  }

  /**
   * Get the site for this holiday
   * @return the site
   */
  public Site getSite() {
    return site;
  }

  /**
   * Set the site for this holiday; a null site is ignored
   * @param site  site
   */
  public void setSite(Site site) {
    if(site != null) {
      this.site = site;
    }
  }

  /**
   * Get the country for this holiday
   * @return country
   */
  @Override
  public Country getCountry() {
    return this.site.getAddress().getCountry();
  }

  /**
   * Get the date ranges for this holiday
   * @param dateConstraint  date to constrain the range by
   * @return set of date ranges
   */
  @Override
  public SortedSet<DateRange> getDateRanges(DateRange dateConstraint) {
    SortedSet<DateRange> dateRanges = new TreeSet<DateRange>(getCoalescedDateRanges(dateConstraint));
    for(DateRange dateRange : dateRanges) {
      dateRange.applyTimeZone(this.getSite().getTimezone().getTimeZone());
    }
    return dateRanges;
  }
}
