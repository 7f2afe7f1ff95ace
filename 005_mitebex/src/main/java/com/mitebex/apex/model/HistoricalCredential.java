package com.mitebex.apex.model;

import java.util.Date;

/**
 * One credential text previously held by a web credential, linked by credential id, with the time
 * it was removed.
 */
public interface HistoricalCredential
{

	long getId();

	void setId(long id);

	/**
	 * Returns the ID of the web credential 
	 * @return
	 */
	long getCredentialId();

	/**
	 * Sets the ID of the web credential
	 * @param id
	 */
	void setCredentialId(long id);

	/**
	 * Get the old credential text
	 */
	String getCredential();

	/**
	 * Set the old credential text
	 * 
	 * @param credential
	 */
	void setCredential(String credential);

	/**
	 * Get the date time stamp that the old credential was removed
	 * @return
	 */
	Date getTimeStamp();

	/**
	 * Set the date time stamp of when the old credential was removed
	 * @param date
	 */
	void setTimeStamp(Date date);
}
