/*
 * Combines date rules into one rule: a date or range counts when some inclusive rule yields it and
 * no exclusive rule removes it. Range queries union the inclusive rules' results and subtract the
 * exclusive ones through the inherited normalizer. Occurrence queries first span the inclusive
 * results with findRangeForRanges and only look up exclusions inside that span. When a site is set
 * and the first inclusive rule found is a RepeatingPattern, queries are first routed through
 * getSiteHolidays, which wraps a site-holiday rule and a site-less copy of this container in a new
 * container. The container also writes itself as JDOM XML and clones its child rules.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.exceptions.TelviRoBadStateArgumentException;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.foundation.utility.JDOMUtility;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;

public class DateRuleContainer extends DateRuleImpl {

	/**
	 * Rules whose ranges are unioned into the result; as a HashSet its iteration order is not
	 * insertion order, which matters for getSiteHolidays.
	 */
	private Set<DateRule> inclusiveRules = new HashSet<DateRule>();
	/**
	 * Rules whose ranges are subtracted from the inclusive union; in inRange a match here wins
	 * over any inclusive match.
	 */
	private Set<DateRule> exclusiveRules = new HashSet<DateRule>();
    /**
     * Site whose holidays are applied; while null, no query builds the site-holiday wrapper.
     */
    private Site site;
    /**
     * Chooses in getSiteHolidays whether site holidays are added to (true) or subtracted from
     * (false) this container's ranges.
     */
    private boolean includeSiteHolidays;
    
	public DateRuleContainer() {
	}
    
    /**
     * Copies only the two rule sets, not site, so the copy's getSiteHolidays returns null; that is
     * what stops the site-holiday wrapper from wrapping itself again without end. The child rule
     * objects are shared with this container, not cloned.
     */
    private DateRuleContainer(final DateRuleContainer rule) {
    	this.inclusiveRules.addAll(rule.inclusiveRules);
    	this.exclusiveRules.addAll(rule.exclusiveRules);
    }
    
    /**
     * Counts entries in both sets, null entries included.
     */
    public int getSize() {
    	return getInclusiveRules().size() + getExclusiveRules().size();
    }
    
    public boolean hasRules() {
    	int ruleCount = getSize();
    	
    	if (ruleCount > 0) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
	/**
	 * Get XML representation of this object
	 * @return XML representation of this object
	 */
	public String toXML() {
		return JDOMUtility.getXMLOutputter(true).outputString(toDocument());
	}
	
	/**
	 * Builds a date-rule-container element holding an inclusive-rules and an exclusive-rules
	 * element, then appends it under the rule-display root made by the base class.
	 */
	public Document toDocument() {
		final Element dateRuleContainer = new Element("date-rule-container");
		

		final Element inclusiveRules = new Element("inclusive-rules");
		for(DateRule incRule:this.getInclusiveRules()) {
			// removeContent detaches the child rule's content from its own Document so it can be
			// given a new parent here; JDOM refuses content that still has a parent.
			inclusiveRules.addContent(incRule.toDocument().removeContent());
		}
		dateRuleContainer.addContent(inclusiveRules);
		

		final Element exclusiveRules = new Element("exclusive-rules");
		for(DateRule excRule:this.getExclusiveRules()) {
			exclusiveRules.addContent(excRule.toDocument().removeContent());
		}
		dateRuleContainer.addContent(exclusiveRules);
		
		final Document document = super.toDocument();
		document.getRootElement().addContent(dateRuleContainer);	
		
		return document;
	}
    
    /**
     * Pushes the time zone down to each non-null child rule; the container keeps no zone itself,
     * and a site-holiday wrapper is built fresh on each query rather than stored.
     */
    public void setTimeZone(final TimeZone timeZone) {
        for(DateRule currRule : getInclusiveRules()) {
            if(currRule != null) {
                currRule.setTimeZone(timeZone);
            }
        }
        for(DateRule currRule : getExclusiveRules()) {
            if(currRule != null) {
                currRule.setTimeZone(timeZone);
            }
        }
    }
    
   /**
    * Unions the start ranges of inclusive rules, then subtracts exclusive ones. A rule of exactly
    * class SiteHoliday (the getClass test excludes subclasses) contributes its getDateRanges
    * instead of getStartRanges. When getSiteHolidays returns a wrapper, the whole computation is
    * handed to it, and the site-less copy inside it runs the else branch.
    */
   public SortedSet<DateRange> getStartRanges(final DateRange dates) {
	   DateRuleContainer container = this.getSiteHolidays();
	   
	   if (container != null) {
		   return container.getStartRanges(dates);
	   }
	   else {
	        SortedSet<DateRange> results = new TreeSet<DateRange>();
	
	        for(DateRule currRule : getInclusiveRules()) {
	            if(currRule != null && currRule.getClass().equals(SiteHoliday.class)) {
	                // An empty holiday result adds nothing, so it is skipped.
	                if(((SiteHoliday)currRule).getDateRanges(dates).size() > 0) {
	                    results.addAll(currRule.getDateRanges(dates));
	                }
	            } else if(currRule != null) {
	                results.addAll(currRule.getStartRanges(dates));
	            }
	        }
	
	        for(DateRule currRule : getExclusiveRules()) {
	            if(currRule != null && currRule.getClass().equals(SiteHoliday.class)) {
	                if(((SiteHoliday)currRule).getDateRanges(dates).size() > 0) {
	                    // Each subtraction replaces results with the normalizer's output, so later
	                    // exclusions act on what earlier ones left.
	                    results = this.normalizer.subtractDateRanges(results, currRule.getDateRanges(dates));
	                }
	            } else if(currRule != null) {
	                results = this.normalizer.subtractDateRanges(results, currRule.getStartRanges(dates));
	            }
	        }
	        return results;
	   }
    }
    
   /**
    * Takes the start ranges and keeps those that are neither before the window start nor after its
    * end and have nonzero length, clipped to the window. For a window [10,20], a range [5,12] for
    * which inRange(10) holds has its copy's start moved to 10, giving [10,12].
    */
   public SortedSet<DateRange> getDateRanges(final DateRange dates) {
        Date start = dates.getStartDate();
        Date end = dates.getEndDate();
        SortedSet<DateRange> results = this.getStartRanges(dates);
        SortedSet<DateRange> filtered = new TreeSet<DateRange>();
        for(DateRange range : results) {
        	DateRange truncatedRange = new DateRangeImpl(range);
        	if(range == null) { 
        		continue;
        	}
        	if(range.before(start) || range.after(end)) {
        		continue;
        	}
        	
        	// don't want ranges that start and end at the same time
        	if (range.getStartDate().equals(range.getEndDate())) {
        		continue;
        	}
        	// Both clips act on the same copy, so a range that contains both window ends comes out
        	// equal to the window.
        	if (range.inRange(start)) {
        		truncatedRange.setStartDate(start);
        		filtered.add(truncatedRange);
        	}
        	if (range.inRange(end)) {
        		truncatedRange.setEndDate(end);
        		filtered.add(truncatedRange);
        	}
        	// Ranges needing no clipping reach the result only through this line, as an unmodified
        	// copy.
        	filtered.add(truncatedRange);
        }
        
        return filtered;
       }

   /**
    * True when any start range computed for the window overlaps that window; the window also
    * bounds the search.
    */
   public boolean hasShiftInRange(final Date start, final Date end) {
       final DateRange dates = new DateRangeImpl();
       dates.setStartDate(start);
       dates.setEndDate(end);

       final SortedSet<DateRange> results = this.getStartRanges(dates);

       for (final DateRange range : results) {
           if (range.overlaps(dates)) {
               return true;
           }
       }

       return false;
   }

   /**
    * Exclusions are checked first, so a date matched by both an exclusive and an inclusive rule is
    * out of range. With no matching inclusive rule, or no rules at all, the answer is false.
    */
   public boolean inRange(final Date checkDate) {
	   DateRuleContainer container = this.getSiteHolidays();
	   if (container != null) {
		   return container.inRange(checkDate);
	   }
	   else {
		   for(DateRule exclusiveRule : getExclusiveRules()) {
			   if(exclusiveRule != null && exclusiveRule.inRange(checkDate)) {
				   return false;
			   }
		   }
	        for(DateRule inclusiveRule : getInclusiveRules()) {
	            if(inclusiveRule != null && inclusiveRule.inRange(checkDate)) {
	                return true;
	            }
	        }
	
	        return false;
	   }

    }

    /**
     * Gathers each inclusive rule's previous occurrence, spans them, collects exclusive ranges
     * only inside that span, subtracts, and returns the last range left in sort order, or null
     * when none is left. Exclusions are not looked up at all when no inclusive rule had an
     * occurrence.
     */
    public DateRange getPreviousOccurrence(final Date targetDate) {
    	DateRuleContainer container = this.getSiteHolidays();
    	
    	if (container != null) {
        	return container.getPreviousOccurrence(targetDate);
    	}
    	else {
            SortedSet<DateRange> includes = new TreeSet<DateRange>();
            SortedSet<DateRange> excludes = new TreeSet<DateRange>();
    
            for(DateRule currRule : getInclusiveRules()){
                if(currRule != null) {
                    DateRange range = currRule.getPreviousOccurrence(targetDate);
                    if(range != null) {
                        includes.add(range);
                    }
                }
            }
            // Bounds the exclusion lookup to the period the candidate ranges cover instead of
            // querying the exclusive rules without limits.
            DateRange range = findRangeForRanges(includes);
            if(range != null) {
                for(DateRule currRule : getExclusiveRules()) {
                    if(currRule != null && currRule.getClass().equals(SiteHoliday.class)) {
                        if(((SiteHoliday)currRule).getDateRanges(range).size() > 0) {
                            excludes.addAll(currRule.getDateRanges(range));
                        }
                    } else if(currRule != null) {
                        excludes.addAll(currRule.getStartRanges(range));
                    }
                }
            }
            SortedSet<DateRange> results = this.normalizer.subtractDateRanges(includes, excludes);
            if(results.isEmpty()) {
                return null;
            }
    
            return results.last();
    	}
    }

    /**
     * Same steps as getPreviousOccurrence but with each rule's next occurrence, returning the
     * first surviving range in sort order.
     */
    public DateRange getNextOccurrence(final Date targetDate) {
    	DateRuleContainer container = this.getSiteHolidays();
    	
    	if (container != null) {
        	return container.getNextOccurrence(targetDate);
    	}
    	else {
            SortedSet<DateRange> includes = new TreeSet<DateRange>();
            SortedSet<DateRange> excludes = new TreeSet<DateRange>();

            for(DateRule rule : getInclusiveRules()){
                if(rule != null) {
                    DateRange newRange = rule.getNextOccurrence(targetDate);
                    if(newRange != null) {
                        includes.add(newRange);
                    }
                }
            }
            DateRange range = findRangeForRanges(includes);
            if(range != null) {
                for(DateRule currRule : getExclusiveRules()) {
                    if(currRule != null && currRule.getClass().equals(SiteHoliday.class)) {
                        if(((SiteHoliday)currRule).getDateRanges(range).size() > 0) {
                            excludes.addAll(currRule.getDateRanges(range));
                        }
                    } else if(currRule != null) {
                        excludes.addAll(currRule.getStartRanges(range));
                    }
                }
            }
            SortedSet<DateRange> ranges = this.normalizer.subtractDateRanges(includes, excludes);
            if(ranges == null || ranges.isEmpty()) {
            	return null;
            }
            
            return ranges.first();
    	}
    }
    
    /**
     * Same steps with each rule's first occurrence; the first surviving range in sort order is
     * returned.
     */
    public DateRange getFirstOccurrence(final Date targetDate) {
    	DateRuleContainer container = this.getSiteHolidays();
    	
    	if (container != null) {
        	return container.getFirstOccurrence(targetDate);
    	}
    	else {
            SortedSet<DateRange> includes = new TreeSet<DateRange>();
            SortedSet<DateRange> excludes = new TreeSet<DateRange>();

            for(DateRule rule : getInclusiveRules()){
                if(rule != null) {
                    DateRange newRange = rule.getFirstOccurrence(targetDate);
                    if(newRange != null) {
                        includes.add(newRange);
                    }
                }
            }
            DateRange range = findRangeForRanges(includes);
            if(range != null) {
                for(DateRule currRule : getExclusiveRules()) {
                    if(currRule != null && currRule.getClass().equals(SiteHoliday.class)) {
                        if(((SiteHoliday)currRule).getDateRanges(range).size() > 0) {
                            excludes.addAll(currRule.getDateRanges(range));
                        }
                    } else if(currRule != null) {
                        excludes.addAll(currRule.getStartRanges(range));
                    }
                }
            }
            SortedSet<DateRange> ranges = this.normalizer.subtractDateRanges(includes, excludes);
            if(ranges == null || ranges.isEmpty()) {
            	return null;
            }
            
            return ranges.first();
    	}
    }

    /**
     * Returns the smallest range covering every range in the set, or null for an empty set.
     * Example: [3,5] and [1,4] give [1,5]. The setters act on a new DateRangeImpl, so the set's
     * own range objects are not changed.
     */
    private DateRange findRangeForRanges(final Set<DateRange> ranges) {
        DateRange range = null;

        for(DateRange currRange : ranges) {
            if (range == null) {
                range = new DateRangeImpl(currRange);
            }

            if(currRange.getStartDate().before(range.getStartDate())) {
                range.setStartDate(currRange.getStartDate());
            }
            if(currRange.getEndDate().after(range.getEndDate())) {
                range.setEndDate(currRange.getEndDate());
            }
        }
        return range;
    }

    /**
     * Both iterators run over the live sets, so removing through them changes the container.
     */
    public Iterator<DateRule> getInclusiveRuleIterator() {
        return getInclusiveRules().iterator();
    }

    public Iterator<DateRule> getExclusiveRuleIterator() {
        return getExclusiveRules().iterator();
    }

    /**
     * The set ignores a rule equal to one already held and accepts null.
     */
    public void addInclusiveRule(final DateRule rule) {
        Set<DateRule> includes = getInclusiveRules();
        includes.add(rule);
    }

    public boolean hasInclusiveRule(final DateRule rule) {
        Set<DateRule> includes = getInclusiveRules();
        return includes.contains(rule);
    }
    
    /**
     * Linear scan over the inclusive rules comparing getId.
     */
    public boolean hasInclusiveRuleById(final long ruleId) {
        for(DateRule rule : getInclusiveRules()) {
        	if (rule.getId() == ruleId) {
        		return true;
        	}
        }
        return false;
    }
    
    /**
     * Matches on description text rather than on rule equality; a null argument gives false.
     */
    public boolean hasInclusiveRuleByDescription(final DateRule dateRule) {
        if(dateRule == null) {
            return false;
        }
        for(DateRule rule : getInclusiveRules()) {
        	if(rule.getDescription().equals(dateRule.getDescription())) {
              return true;
          }
        }
        return false;
    }

    public void removeInclusiveRule(final DateRule rule) {
        Set<DateRule> includes = getInclusiveRules();
        includes.remove(rule);
    }
    
    public void removeAllInclusiveRules() {
        getInclusiveRules().clear();
    }
    
    public void removeAllExclusiveRules() {
        getExclusiveRules().clear();
    }
    
    /**
     * Clears both sets in place, so any set reference obtained from the getters sees them emptied.
     */
    public void removeAllRules() {
    	this.removeAllInclusiveRules();
    	this.removeAllExclusiveRules();
    }

    public void addExclusiveRule(final DateRule rule) {
        Set<DateRule> excludes = getExclusiveRules();
        excludes.add(rule);
    }

    public boolean hasExclusiveRule(final DateRule rule) {
        Set<DateRule> excludes = getExclusiveRules();
        return excludes.contains(rule);
    }
    
    public boolean hasExclusiveRuleById(final long ruleId) {
        for(DateRule rule : getExclusiveRules()) {
        	if (rule.getId() == ruleId) {
        		return true;
        	}
        }
        return false;
    }
    
    public boolean hasExclusiveRuleByDescription(final DateRule dateRule) {
        if(dateRule == null) {
            return false;
        }
        for(DateRule rule : getExclusiveRules()) {
        	if(rule.getDescription().equals(dateRule.getDescription())) {
              return true;
          }
        }
        return false;
    }

    public void removeExclusiveRule(final DateRule rule) {
        Set<DateRule> excludes = getExclusiveRules();
        excludes.remove(rule);
    }

	public Set<DateRule> getInclusiveRules() {
		return inclusiveRules;
	}

	/**
	 * Replaces the set reference without copying, so later changes through the container alter the
	 * caller's set and the other way round.
	 */
	public void setInclusiveRules(final Set<DateRule> inclusiveRules) {
		this.inclusiveRules = inclusiveRules;
	}

	protected Set<DateRule> getExclusiveRules() {
		return exclusiveRules;
	}

	/**
	 * Same sharing as setInclusiveRules.
	 */
	protected void setExclusiveRules(final Set<DateRule> exclusiveRules) {
		this.exclusiveRules = exclusiveRules;
	}
	
	public DateRuleType getType() {
		return DateRuleType.CONTAINER;
	}
	
	/**
	 * Both type getters return CONTAINER regardless of state.
	 */
	public DateRuleType getDateRuleType() {
		return DateRuleType.CONTAINER;
	}

	/**
	 * Only CONTAINER is accepted and nothing is stored, since the type is fixed; any other value
	 * throws TelviRoBadStateArgumentException.
	 */
	protected void setDateRuleType(final DateRuleType dateRuleType) {
		if (dateRuleType != DateRuleType.CONTAINER) {
			throw new TelviRoBadStateArgumentException("Attempt to set date rule container as being a non date rule container");
		}
	}

	@Override
	public List<Object> registerMyEquates() {
		// Equality for this container covers its type and both rule sets; site and
		// includeSiteHolidays are not listed.
		return createEquatesList(new Object[]{getDateRuleType(),getInclusiveRules(),getExclusiveRules()});
	}
	
	/*
	 * Clones this DateRuleContainer and all contained DateRules
	 * @see com.mitebex.apex.model.time.DateRuleImpl#clone()
	 */
	public Object clone() throws java.lang.CloneNotSupportedException {
		// Builds a new container and copies settings through setters; id is not copied. Each child
		// rule is replaced in the copy by the result of its own clone().
		DateRuleContainer dateRuleContainer = new DateRuleContainer();

		// The value is always CONTAINER, so this call cannot throw.
		dateRuleContainer.setDateRuleType(getDateRuleType());
		dateRuleContainer.setExcludeHolidays(isExcludeHolidays());
		dateRuleContainer.setDescription(getDescription());
		dateRuleContainer.setVisible(isVisible());
		dateRuleContainer.setSite(getSite());
		dateRuleContainer.setIncludeSiteHolidays(isIncludeSiteHolidays());
		
		if(getInclusiveRules() != null) {
			for(DateRule inclusiveRule : getInclusiveRules()) {
				dateRuleContainer.addInclusiveRule((DateRule)inclusiveRule.clone());
			}
		}

		if(getExclusiveRules() != null) {
			for(DateRule exclusiveRule : getExclusiveRules()) {
				dateRuleContainer.addExclusiveRule((DateRule)exclusiveRule.clone());
			}
		}

		return dateRuleContainer;
	}

    public boolean isIncludeSiteHolidays() {
        return this.includeSiteHolidays;
    }


    public void setIncludeSiteHolidays(boolean includeSiteHolidays) {
        this.includeSiteHolidays = includeSiteHolidays;
    }


    public DateRuleContainer getSiteHolidays() {
     	// With several inclusive rules, which one is tested follows HashSet iteration order.
     	final DateRule dateRule = getInclusiveRules().isEmpty() ? null : (DateRule) getInclusiveRules().iterator().next();
 		
     	// Only get site holidays if a site is set and if the date rule is a repeating pattern
    	 if (this.getSite() != null && (dateRule != null && dateRule.getClass().equals(RepeatingPattern.class))) 
    	 {
    		 // The wrapper holds a HolidayContainer for the site, built from the pattern's holiday
    		 // start hour and minute, holiday duration and until date, plus a site-less copy of
    		 // this container as an inclusive rule. Holidays go into the inclusive set when
    		 // includeSiteHolidays is true and into the exclusive set otherwise. A new wrapper is
    		 // built on every call.
    		 DateRuleContainer siteHolidays = new DateRuleContainer();
    		 HolidayContainer holidayContainer = new HolidayContainer(
    		       this.getSite(), 
    		       ((RepeatingPattern)dateRule).getHolidayStartHour().intValue(), 
    		       ((RepeatingPattern)dateRule).getHolidayStartMinute().intValue(), 
    		       ((RepeatingPattern)dateRule).getHolidayDurationHour(),
    		       ((RepeatingPattern)dateRule).getHolidayDurationMinute());
    		 holidayContainer.setEndDate(((RepeatingPattern)dateRule).getUntil());
    		 if (this.isIncludeSiteHolidays()) {
    			 // The wrapper was just created, so these clears act on empty sets.
    			 siteHolidays.getInclusiveRules().clear();
        		 siteHolidays.getInclusiveRules().add(holidayContainer);
    		 }
    		 else {
    			 siteHolidays.getExclusiveRules().clear();
        		 siteHolidays.getExclusiveRules().add(holidayContainer);
    		 }
        	 
        	 // The copy has no site, so queries handed to it do not wrap again.
        	 siteHolidays.addInclusiveRule(new DateRuleContainer(this));
        	 
    		 return siteHolidays;
    	 }
    	return null;
    }

    public Site getSite() {
        return this.site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

	
}
