/*
 * Runtime exception that hands itself to an InternationalizedMessage as the held exception and
 * forwards the four interface methods to it. The technical text therefore joins the message passed
 * to super with the key, and a localized text set later replaces what Throwable reports.
 */
package com.mitebex.apex.services.properties.client;

public class InternationalizedRuntimeException extends RuntimeException
		implements InternationalizedException {
	private static final long serialVersionUID = 1586612812582194569L;

	@SuppressWarnings("unused")
	private InternationalizedRuntimeException() {
	};

	private InternationalizedMessage i15dMessage;

	public InternationalizedRuntimeException(String key, String technicalMessage) {
		super(technicalMessage);
		// The message only stores this reference and reads getMessage later, after super has set
		// it.
		this.i15dMessage = new InternationalizedMessage(key, this);
	}

	public InternationalizedRuntimeException(String key,
			String technicalMessage, Throwable cause) {
		super(technicalMessage, cause);
		this.i15dMessage = new InternationalizedMessage(key, this);
	}

	@Override
	public String getLocalizedMessage() {
		// No recursion: the delegate calls getMessage, which this class leaves as Throwable's and
		// which returns the technical message.
		return i15dMessage.getLocalizedMessage();
	}

	@Override
	public String getTechinicalMessage() {
		return i15dMessage.getTechinicalMessage();
	}

	@Override
	public String getUserMessageKey() {
		return i15dMessage.getUserMessageKey();
	}

	@Override
	public void setLocalizedMessage(String message) {
		i15dMessage.setLocalizedMessage(message);
	}
}
