// Stand-in for WctpClientOperations of the Arch Wireless WCTP client library (com.arch.wctp), which
// no registry serves. It builds the XML requests of the Wireless Communications Transfer Protocol
// (WCTP 1.3, a public protocol for sending text messages to pagers over HTTP) that the project
// posts to the provider: a client message, a client message with multiple-choice responses, and
// a status query. Written from the protocol's message layout, not from the vendor's library.
package com.arch.wctp;

public class WctpClientOperations
{
	private static final String HEAD = "<?xml version=\"1.0\"?>\n"
			+ "<!DOCTYPE wctp-Operation SYSTEM \"http://dtd.wctp.org/wctp-dtd-v1r3.dtd\">\n"
			+ "<wctp-Operation wctpVersion=\"wctp-dtd-v1r3\">\n";
	private static final String TAIL = "</wctp-Operation>\n";

	public WctpClientOperations()
	{
	}

	/**
	 * A wctp-SubmitClientMessage with an alphanumeric payload. The values must already be XML
	 * escaped (convertAmp, convertAll).
	 *
	 * @param submitTimestamp the submit time in WCTP form (yyyy-MM-ddTHH:mm:ss)
	 * @param recipientId the pager (PIN) the message goes to
	 * @param message the text
	 * @param senderId the sender (account) as the provider knows it
	 * @param allowResponse whether the recipient may reply
	 */
	public String submitMessage(String submitTimestamp, String recipientId, String message, String senderId,
			boolean allowResponse)
	{
		return HEAD + submitHeader(submitTimestamp, recipientId, senderId, allowResponse)
				+ "  <wctp-Payload>\n"
				+ "   <wctp-Alphanumeric>" + text(message) + "</wctp-Alphanumeric>\n"
				+ "  </wctp-Payload>\n"
				+ " </wctp-SubmitClientMessage>\n" + TAIL;
	}

	/**
	 * A wctp-SubmitClientMessage whose payload is a multiple-choice message (wctp-MCR): the text
	 * and the answers the recipient can pick.
	 */
	public String submitMCRMessage(String submitTimestamp, String recipientId, String message, String senderId,
			String[] choices, boolean allowResponse)
	{
		StringBuilder sb = new StringBuilder(HEAD);
		sb.append(submitHeader(submitTimestamp, recipientId, senderId, allowResponse));
		sb.append("  <wctp-Payload>\n   <wctp-MCR>\n");
		sb.append("    <wctp-Message>").append(text(message)).append("</wctp-Message>\n");
		if (choices != null)
		{
			for (String choice : choices)
				sb.append("    <wctp-Choice>").append(text(choice)).append("</wctp-Choice>\n");
		}
		sb.append("   </wctp-MCR>\n  </wctp-Payload>\n </wctp-SubmitClientMessage>\n").append(TAIL);
		return sb.toString();
	}

	/** a wctp-ClientQuery for the status (and replies) of a message sent earlier */
	public String clientQuery(String senderId, String recipientId, String trackingNumber)
	{
		return HEAD + " <wctp-ClientQuery senderID=\"" + text(senderId) + "\" recipientID=\"" + text(recipientId)
				+ "\" trackingNumber=\"" + text(trackingNumber) + "\"/>\n" + TAIL;
	}

	/** escapes '&' for XML */
	public String convertAmp(String s)
	{
		return s == null ? null : s.replace("&", "&amp;");
	}

	/** escapes the other XML reserved characters; '&' is left to convertAmp */
	public String convertAll(String s)
	{
		if (s == null)
			return null;
		return s.replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static String submitHeader(String submitTimestamp, String recipientId, String senderId, boolean allowResponse)
	{
		return " <wctp-SubmitClientMessage>\n"
				+ "  <wctp-SubmitClientHeader submitTimestamp=\"" + text(submitTimestamp) + "\">\n"
				+ "   <wctp-ClientOriginator senderID=\"" + text(senderId) + "\"/>\n"
				+ "   <wctp-ClientMessageControl allowResponse=\"" + allowResponse + "\"/>\n"
				+ "   <wctp-Recipient recipientID=\"" + text(recipientId) + "\"/>\n"
				+ "  </wctp-SubmitClientHeader>\n";
	}

	private static String text(String s)
	{
		return s == null ? "" : s.trim();
	}
}
