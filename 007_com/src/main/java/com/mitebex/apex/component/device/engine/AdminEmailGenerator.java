package com.mitebex.apex.component.device.engine;

public interface AdminEmailGenerator {
	/** sendMail
	 * 
	 * @param message
	 * @param subject
	 * @param recipientEmailAddress
	 * @return false in the case of error.
	 */
	public boolean sendMail(String message, String subject, String recipientEmailAddress);
}
