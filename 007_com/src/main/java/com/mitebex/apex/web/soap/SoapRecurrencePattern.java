/*
 * Reuses every SoapRecurrence field unchanged under a separate element type.
 */
package com.mitebex.apex.web.soap;

/**
 * The recurrence pattern of a coverage recurrence; it carries the same values as a recurrence.
 */
public class SoapRecurrencePattern extends SoapRecurrence {

	public SoapRecurrencePattern() {
	}
}
