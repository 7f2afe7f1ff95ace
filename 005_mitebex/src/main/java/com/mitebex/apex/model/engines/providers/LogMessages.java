/*
 * Holds message texts for invalid SMPP configuration, covering the NPI and TON values of the
 * address range, the source address and the default destination address. Each constant gets its
 * text through the constructor and exposes it with getLogMessage. The setter is private, so the
 * text cannot change after construction.
 */
package com.mitebex.apex.model.engines.providers;

public enum LogMessages implements com.mitebex.foundation.log.LogMessages {
	SMPP_INVALID_ADDR_RAN_NPI       ("Invalid SMPP configuration data. Invalid address range NPI"),
	SMPP_INVALID_ADDR_RAN_TON       ("Invalid SMPP configuration data. Invalid address range TON"),
	SMPP_INVALID_SRC_NPI            ("Invalid SMPP configuration data. Invalid source address NPI"),
	SMPP_INVALID_SRC_TON            ("Invalid SMPP configuration data. Invalid source address TON"),
	SMPP_INVALID_DEFAULT_NPI        ("Invalid SMPP configuration data. Invalid default destination address NPI"),
	SMPP_INVALID_DEFAULT_TON        ("Invalid SMPP configuration data. Invalid default destination address TON");

	private String logMessage;

	LogMessages(String logMessage) {
		setLogMessage(logMessage);
	}
	
	public String getLogMessage() {
		return logMessage;
	}
	private void setLogMessage(String logMessage) {
		this.logMessage = logMessage;
	}
}
