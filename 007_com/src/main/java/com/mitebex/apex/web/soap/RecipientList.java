/*
 * Wraps a SoapRecipient array. The constructor and setter store the given array itself, without
 * copying it.
 */
package com.mitebex.apex.web.soap;

/**
 * Soap object for a list of recipients
 *
 */
public class RecipientList {
	private SoapRecipient [] recipient;

	public RecipientList(SoapRecipient [] newRecipient) {
		recipient = newRecipient;
	}
	
	public void setRecipient(SoapRecipient [] newRecipient) {
		recipient = newRecipient;
	}
	
	public SoapRecipient [] getRecipient() {
		return recipient;
	}
}
