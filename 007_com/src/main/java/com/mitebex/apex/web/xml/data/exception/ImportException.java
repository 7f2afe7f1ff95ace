/*
 * Carries an error type and its string parameters through the data import. The plain message is
 * built once from the type and the parameters. getLocalizedMessage asks the service for the
 * translated text on each call, and Throwable.toString uses getLocalizedMessage, so a printed
 * exception shows the translated form.
 */
package com.mitebex.apex.web.xml.data.exception;

import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.util.Arrays;
import java.util.Locale;

/**
 * A data import error. The localized message is the text of the given error message type from
 * the error message service, with the parameters filled in (for example the row's name that was
 * not found). Without a service the message is the type name and its parameters.
 */
public class ImportException extends Exception {
	private static final long serialVersionUID = 4302185618402736601L;

	/**
	 * Because the field is transient, it is null after deserialization, and the plain message is
	 * used instead.
	 */
	private final transient ErrorMessageService service;
	private final ErrorMessageType type;
	private final String[] errorParams;

	public ImportException(ErrorMessageService service, ErrorMessageType type, String... errorParams) {
		// Parameters "Sales" and "Bob" produce the type followed by " [Sales, Bob]"; with no
		// parameters the message is the type alone.
		super(type + (errorParams.length > 0 ? " " + Arrays.asList(errorParams) : ""));
		this.service = service;
		this.type = type;
		this.errorParams = errorParams;
	}

	public ErrorMessageType getType() {
		return type;
	}

	@Override
	public String getLocalizedMessage() {
		if (service == null) {
			return getMessage();
		}
		// Uses the JVM default locale, not one taken from the current request.
		return service.getMessage(Locale.getDefault(), type, (Object[]) errorParams);
	}
}
