/*
 * Holds the fixed messages shown by the command-line data load tool; each constant carries its
 * text, read back through getMessage.
 */
package com.mitebex.apex.datasynchronizer;

public enum PromptErrorMessages {
	/**
	 * The usage text is joined from literal pieces whose newlines and tabs lay out the command
	 * line and the two argument descriptions.
	 */
	USAGE_MESSAGE("DataSynchronizer : Data load tool Provided for TelviRo\n\n" +
				  "USAGE\n" +
				  "\tDataSync -f CONFIG_FILE -P PROPERTIES_FILE\n\n" +
				  "DESCRIPTION\n" +
				  "\tCONFIG_FILE\tValid path to configuration file\n" +
				  "\tPROPERTIES_FILE\tName of the properties file containing staging\n" +
				  "\t\t\tdatabase connection information.  Must be on CLASSPATH."),

	INVALID_NUMBER_OF_PARAM("An incorrect number of parameters were received."),
	INVALID_PARAM_FORMAT("Format of parameter is invalid, please see usage."),
	NULL_PARAM("One of the parameter passed in is NULL, please correct."),
	FAILED_TO_READ_CONFIG("Unable to read config file."),
	FAILED_TO_CONVERT_CONFIG("Unable to convert config file to stream."),
	FAILED_TO_PROCESS_CONFIG("Failed to process configuration.");

	/**
	 * Only the constructor sets this through the private setter, so callers can only read it.
	 */
	private String errorMessage;
	
	PromptErrorMessages(String errorMessage){
		setMessage(errorMessage);
	}

	public String getMessage() {
		return errorMessage;
	}

	private void setMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
