// Stand-in for WctpClientReceive of the Arch Wireless WCTP client library (com.arch.wctp), which no
// registry serves. It reads the XML responses of a WCTP 1.3 server (Wireless Communications
// Transfer Protocol): the result code of a submit or query, the tracking number the server gives
// a message, its delivery status and a reply from the recipient. Written from the protocol's
// message layout, not from the vendor's library.
package com.arch.wctp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WctpClientReceive
{
	private static final Pattern CODE = Pattern.compile("\\b(?:successCode|errorCode)\\s*=\\s*[\"'](\\d+)[\"']");
	private static final Pattern TRACKING = Pattern.compile("\\btrackingNumber\\s*=\\s*[\"']([^\"']*)[\"']");
	private static final Pattern MESSAGE_ID = Pattern.compile("\\bmessageID\\s*=\\s*[\"']([^\"']*)[\"']");
	private static final Pattern NOTIFICATION = Pattern.compile(
			"<wctp-Notification\\b[^>]*\\btype\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
	private static final Pattern REPLY = Pattern.compile(
			"<wctp-(?:ClientMessage|ClientResponse)\\b.*?<wctp-Alphanumeric>(.*?)</wctp-Alphanumeric>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public WctpClientReceive()
	{
	}

	/**
	 * the successCode or errorCode of the response; a WCTP response without either (a query
	 * response carries none) counts as accepted (200); 0 when the text is no WCTP response
	 */
	public int getResponseCode(String response)
	{
		String code = first(CODE, response);
		if (code != null)
			return Integer.parseInt(code);
		return response != null && response.contains("<wctp-") ? 200 : 0;
	}

	/** what a WCTP result code means, by its class */
	public String findCode(int code)
	{
		if (code >= 200 && code < 300)
			return code + ": request accepted";
		if (code >= 300 && code < 400)
			return code + ": request rejected by the WCTP server (protocol or XML error)";
		if (code >= 400 && code < 500)
			return code + ": request rejected (originator, recipient or message not accepted)";
		if (code >= 500 && code < 600)
			return code + ": WCTP server error";
		if (code >= 600 && code < 700)
			return code + ": request rejected by the carrier or subscriber service";
		return code + ": no WCTP result code in the response";
	}

	/** the tracking number the server gave the message; null when there is none */
	public String getTrackingCode(String response)
	{
		return first(TRACKING, response);
	}

	/** the message id the response refers to; null when there is none */
	public String getToken(String response)
	{
		return first(MESSAGE_ID, response);
	}

	public boolean checkIfDelivered(String response)
	{
		String type = first(NOTIFICATION, response);
		return type != null && (type.equalsIgnoreCase("DELIVERED") || type.equalsIgnoreCase("READ"));
	}

	public boolean checkIfQueued(String response)
	{
		String type = first(NOTIFICATION, response);
		return type != null && type.equalsIgnoreCase("QUEUED");
	}

	/** the text the recipient replied with; null when the response holds no reply */
	public String checkForReply(String response)
	{
		String reply = first(REPLY, response);
		if (reply == null)
			return null;
		return reply.trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	private static String first(Pattern p, String s)
	{
		if (s == null)
			return null;
		Matcher m = p.matcher(s);
		return m.find() ? m.group(1) : null;
	}
}
