/*
 * Holds a field name and a mandatory flag; validate returns a status for the first problem it
 * finds, or null when there is none.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.foundation.utility.StringUtility;

/**
 * A company custom field to add: its name and whether it is mandatory. Checkbox and password
 * fields use this type as is; text, decimal and list fields extend it with their own settings.
 */
public class SoapCompanyCustomField {
	private String name;
	private boolean mandatory;

	public SoapCompanyCustomField() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	/**
	 * Null when the field can be added; CUSTOM_FIELD_NAME_REQUIRED when it has no name.
	 */
	public SoapReturnStatus validate() {
		// StringUtility.isEmptyString decides what counts as missing. The mandatory flag is never
		// examined, so it cannot make validation fail.
		if (StringUtility.isEmptyString(name)) {
			return SoapReturnStatus.CUSTOM_FIELD_NAME_REQUIRED;
		}
		return null;
	}
}
