/*
 * Base for date rules: holds id, description, visibility and a holiday-exclusion flag, and gives
 * subclasses a shared DateRangeNormalizer singleton for combining ranges. The coalescing helpers
 * call the subclass's getDateRanges or getStartRanges and pass the result through the normalizer.
 * Subclasses build XML by adding elements under the bare rule-display root made here. Rules sort
 * by description, and clone fails unless a subclass overrides it.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.foundation.utility.JDOMUtility;

import java.util.SortedSet;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Base class for classes which implement {@link DateRule}s.
 */
public abstract class DateRuleImpl extends TelviRoAuditableModelObject implements DateRule {

   /**
    * Identifier.
    */
   private long id;
   
   /** Label which identifies this DateRule. */
   private String description;
   
   /** Whether this DateRule is visible */
   private boolean visible = false;
   
   /** Whether holidays should be excluded */
   private boolean excludeHolidays = false;
   
   /** Helper object that implements the work of coalescing */
   protected DateRangeNormalizer normalizer = DateRangeNormalizerImpl.getInstance();


	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
	   this.description = description;
	}

	/**
	 * Does nothing here; subclasses that pass a zone on to their rules override it.
	 */
	public void setTimeZone(final TimeZone timeZone) {
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	public boolean isExcludeHolidays() {
		return excludeHolidays;
	}

	public void setExcludeHolidays(final boolean excludeHolidays) {
		this.excludeHolidays = excludeHolidays;
	}

    public SortedSet<DateRange> getCoalescedDateRanges(final DateRange dates) {

        SortedSet<DateRange> results = this.getDateRanges(dates);
        // The normalizer's add is called with null as the second argument, so only the subclass's
        // own ranges go into the coalesced result.
        results = normalizer.addDateRanges(results, null);
        return results;
    }

    public SortedSet<DateRange> getCoalescedStartRanges(final DateRange dates) {
        SortedSet<DateRange> results = this.getStartRanges(dates);
        results = normalizer.addDateRanges(results, null);
        return results;
    }
    
    public String toXML() {
    	return JDOMUtility.getPrettyFormatXMLOutputter().outputString(this.toDocument());    	
    }
    
    public Document toDocument() {
    	final Document document = new Document();
    	
    	final Element rootElement = new Element("rule-display");
    	document.setRootElement(rootElement);
    	
    	return document;
    }

    /**
     * Orders rules by description with null read as the empty string; two rules with equal
     * descriptions compare as 0 even when they differ otherwise.
     */
    public int compareTo(DateRule dateRule)
    {
        // null descriptions throw exception in string.compareTo()
        String desc1 = (this.getDescription() == null) ? "" : this.getDescription();
        String desc2 = (dateRule.getDescription() == null) ? "" : dateRule.getDescription();
        return desc1.compareTo(desc2);
    }

    public Object clone() throws java.lang.CloneNotSupportedException {
		// Base rules refuse cloning; subclasses such as DateRuleContainer override this to build
		// their copies.
		throw new CloneNotSupportedException(logString(LogMessages.INVALID_ARULE_CLO, new Object[0]));
	}
}
