/*
 * Base for date rules: it holds an id, a description, a visibility flag and a holiday-exclusion
 * flag. Subclasses supply raw date and start ranges, which the shared normalizer merges into
 * coalesced sets. Serialization builds a JDOM document holding only a root element, and toXML
 * pretty-prints that document. Rules are ordered by description, and cloning is refused.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.foundation.utility.JDOMUtility;

import java.util.SortedSet;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This abstract class implements the DateRule interface, and is the base
 * class for DateRule implementations.
 */
public abstract class DateRuleImpl extends TelviRoAuditableModelObject implements DateRule {

    /** Left 0; read by obfuscated branches of the subclasses. */
    public static int z;

	private long id;
	private String description;
	private boolean visible = false;
	private boolean excludeHolidays = false;
    /**
     * Each instance takes this from DateRangeNormalizerImpl.getInstance() at construction; it is
     * protected, so subclasses can use or replace it.
     */
    protected DateRangeNormalizer normalizer = DateRangeNormalizerImpl.getInstance();
	private static final String rootElementName;

	static {
		// The root element name is stored XOR-encoded
		char[] chars = "".toCharArray();
		// Each character is XORed with a key picked by its position modulo 5, so the key sequence
		// repeats every five characters; position 7, for example, gives 7 % 5 = 2 and takes the
		// case 2 key.
		for (int pos = 0; pos < chars.length; pos++) {
			int key;
			switch (pos % 5) {
				case 0:
					key = 9;
					break;
				case 1:
					key = 117;
					break;
				case 2:
					key = 43;
					break;
				case 3:
					key = 24;
					break;
				default:
					key = 39;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ key);
		}
		rootElementName = new String(chars).intern();
	}

    /**
	 * @return the id
	 */
	@Override
	public long getId() {
		return id;
	}
	
	/**
	 * @see com.mitebex.apex.model.time.DateRule#setId(long)
	 */
	@Override
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @see com.mitebex.apex.model.time.DateRule#getDescription()
	 */
	@Override
	public String getDescription() {
		return description;
	}

	/**
	 * @see com.mitebex.apex.model.time.DateRule#setDescription(String)
	 */
	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * No-Op: setTimeZone in DateRules doesn't do anything.
	 */
	@Override
	public void setTimeZone(TimeZone tz) {}

	/**
	 * @return the visible
	 */
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * @return the excludeHolidays
	 */
	@Override
	public boolean isExcludeHolidays() {
		return excludeHolidays;
	}

	public void setExcludeHolidays(boolean excludeHolidays) {
		this.excludeHolidays = excludeHolidays;
	}

	@Override
	public SortedSet<DateRange> getCoalescedDateRanges(DateRange range) {
    	// getDateRanges is the subclass's raw result for the range; addDateRanges merges it, with
    	// null as its second argument.
    	SortedSet<DateRange> dateRanges = getDateRanges(range);
    	return normalizer.addDateRanges(dateRanges, null);
	}
	
	@Override
	public SortedSet<DateRange> getCoalescedStartRanges(DateRange range) {
       SortedSet<DateRange> startRanges = getStartRanges(range);
       return normalizer.addDateRanges(startRanges, null);
	}
	
	@Override
	public String toXML() {
		return JDOMUtility.getPrettyFormatXMLOutputter().outputString(toDocument());
	}

	@Override
	public Document toDocument() {
		Document document = new Document();
		Element rootElement = new Element(rootElementName);
		document.setRootElement(rootElement);
		return document;
	}
	
	@Override
	public int compareTo(DateRule obj) {
		// A null description counts as an empty string, so undescribed rules compare equal to each
		// other and sort before described ones under case-sensitive String order.
		String myDescription = getDescription() == null ? "" : getDescription();
		String otherDescription = obj.getDescription() == null ? "" : obj.getDescription();
		return myDescription.compareTo(otherDescription);
	}

	/**
	 * Cloning is not supported; always throws.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// logString builds the message from the message key, with no arguments.
		throw new CloneNotSupportedException(logString(LogMessages.INVALID_ARULE_CLO, new Object[] {}));
	}

}
