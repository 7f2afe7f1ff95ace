package com.mitebex.apex.component.broker.process.scriptObjects;

/**
 * Script view of a recipient (person, device or group) of a notification.
 */
public interface RecipientScriptObject extends TelviRoScriptObject {

	/**
	 * @return the name of the recipient's category
	 */
	String getRecipientCategory();

	/**
	 * @return the id of the recipient
	 */
	long getRecipientId();

	/**
	 * @return the company the recipient belongs to
	 */
	CompanyScriptObject getCompany();
}
