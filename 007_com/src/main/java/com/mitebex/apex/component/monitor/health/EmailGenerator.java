package com.mitebex.apex.component.monitor.health;

public interface EmailGenerator {

	/**
	 * Sends an email with content and subject.
	 * @param content The email content
	 * @param subject The email subject
	 * @return True if successful.
	 */

	public boolean sendMail( String content, String subject );

	/**
	 * Sends an email with the default subject.
	 * @param content The email content
	 * @return True if successful.
	 */
	public boolean sendMail( String content );

}
