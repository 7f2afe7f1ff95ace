/*
 * Defines a fixed set of log message texts, one per enum constant, for the logging contract named
 * by LogMessages. Each constant passes its text to the private constructor, which stores it
 * through a private setter, and getLogMessage hands it back unchanged. Texts that contain {0}
 * carry one placeholder that a caller is expected to fill with a value such as a thread, a package
 * name or an id.
 */
package com.mitebex.apex;

import com.mitebex.foundation.log.LogMessages;

public enum ModelLogMessages implements LogMessages {
	INVALID_ORG_ID("Attempt to get a orginaztion with a invalid id."),
	OPENED_CONNECTION("Thread {0} got a connection from the pool."),
	CLOSED_CONNECTION("Thread {0} returned a connection to the pool."),
	NAME_TOO_LONG("Name cannot be longer than 100"),
	INVALID_SPACK_NAME("Attempt to get script package with null name."),
	INVALID_COMP_TYPE("Cannot compare to NULL component types."),
	DUPLICATE_SPACK_NAME("Found more than one script package with the name: {0}"),
	INVALID_SPACK("Cannot save a null package."),
	INVALID_UPDATE_SPACK("Cannot update a package with a null name."),
	INVALID_UPDATE_SPACK_1("Cannot update from a null package."),
	INVALID_UPDATE_SPACK_2("Attempt to update non-existant package: {0}"),
	INVALID_SAVE_SVER("Cannot save a null version."),
	INVALID_SAVE_SVER_1("Cannot save a version with a null package."),
	INVALID_SAVE_S("Cannot save a null script."),
	INVALID_SAVE_S_1("Cannot save a script with a null version."),
	INVALID_SPACK_V1("No Script Package found for version id: {0}"),
	INVALID_SPACK_V("Cannot persist a NULL scriptPackageVersion"),
	TOO_MANY_SPACK("More than one script package associated to script package version id: {0}"),
	INVALID_DEF_VALUE("Default value expected but not configured for {0}"),
	INVALID_BAUD("Baud Rate cannot be less than 300"),
	INVALID_INTERVAL("Polling Interval cannot be less than 10"),
	INVALID_SIM("Sim PIN cannot be longer then 25"),
	INVALID_PPORT("Proxy Port cannot be smaller than 1025 or larger than 65535"),
	INVALID_PLOGIN("Proxy Login cannot be longer then 25"),
	INVALID_PPASS("Proxy Password cannot be longer then 25"),
	INVALID_CH_NULL_VER("Attempt to check in null version."),
	INVALID_CH_PACK_VER("Attempt to check in version without a package."),
	INVALID_CH_NULL_SC("Attempt to check in version with null scripts."),
	INVALID_ADD_NULL_SPACK("Attempt to add or update null script package."),
	SCRIPT_RUNTIME_EXCEEDED("Maximum script runtime exceeded.");
	
	/**
	 * Runs once per constant when the enum class is loaded, so every constant has its text set
	 * before any caller can read it.
	 */
	private ModelLogMessages(String logMessage) {
		this.setLogMessage(logMessage);
	}
	
	/**
	 * Only the constructor writes this field, through the private setter, so the text of a
	 * constant never changes afterwards.
	 */
	private String logMessage;
	
	public String getLogMessage() {
		return logMessage;
	}
	private void setLogMessage(String logMessage) {
		this.logMessage = logMessage;
	}
}
