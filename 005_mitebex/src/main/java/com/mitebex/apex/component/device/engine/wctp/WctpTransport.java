/*
 * Sends WCTP notifications and status queries to a provider server over one HttpURLConnection.
 * connect opens the connection, through an optional HTTP proxy that may carry Base64 credentials.
 * sendMessage then picks a one-way, two-way or multiple-response message for the current
 * notification, writes it to the output stream, and uses checkResponse to read and parse the reply
 * into a tracking code. query writes a status query and maps the parsed answer to a QueryResult.
 * The connection field is the shared state: isConnected only tests it for null, so connect must
 * run before any write, and disconnect clears it.
 */
package com.mitebex.apex.component.device.engine.wctp;

import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.Converter;
import com.mitebex.apex.component.device.engine.tasks.AbstractQueryEngineTask.QueryResult;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.engines.providers.WctpServiceProvider;
import com.mitebex.apex.model.engines.settings.WctpEngineSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.NonNullElementArrayList;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Date;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.Base64;

/**
 * This class handles all communication for the WCTP engine protocol.
 * 
 */
final class WctpTransport extends AbstractEngineTransport
{
	/**
	 * Both values are in milliseconds, as setConnectTimeout and setReadTimeout expect, so 120000
	 * is two minutes each.
	 */
	private static final int DEFAULT_TIMEOUT = 120000;
	private static final int DEFAULT_READ_TIMEOUT = 120000;
	/**
	 * Request header name that createConnection uses for proxy credentials; it is filled in by the
	 * static initializer.
	 */
	private static final String PROXY_AUTH;
	private static final String PROXY_AUTH_METHOD;
	/**
	 * Chunk size readResponse uses when the server sends no content length.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 1024;
	/**
	 * Threshold for both the HTTP status and the code parsed from the WCTP body: 200 passes, while
	 * 300, 404 or 500 count as failures.
	 */
	private static final int WCTP_FAILED_CODE_TRASHHOLD = 300;

	/**
	 * Null means not connected; createConnection sets it, and disconnect or a malformed URL in
	 * connect clears it.
	 */
	private HttpURLConnection connection;
	/**
	 * Last reply text found by query; it starts empty so getReply returns a string before any
	 * query has run.
	 */
	private String reply = ""; //$NON-NLS-1$
	private WctpClientMessenger creator = new WctpClientMessenger();
	private WctpClientParser parser = new WctpClientParser();
	/**
	 * Notification being sent; setMessage must run before sendMessage, which reads its PIN,
	 * content fields, id and company name.
	 */
	private com.mitebex.apex.model.notifications.live.LiveNotification message;
	/**
	 * When true and the notification lists pagers, sendMessage sends a multiple-response message
	 * for a two-way device.
	 */
	private boolean lastMessage;

	/**
	 * Fails with TelviRoInvalidStateException if a connection already exists. A malformed server
	 * URL is wrapped as unrecoverable. Any other failure is logged with the server URL and proxy
	 * settings and wrapped as recoverable; this includes timeouts and a ClassCastException from a
	 * non-HTTP URL.
	 */
	@Override
	public void connect()
	{
		if (this.isConnected())
		{
			throw new TelviRoInvalidStateException();
		}

		try
		{
			this.createConnection();

			/*
			 * Enable reading the reply and writing the request.
			 */
			this.getConnection().setDoInput(true);
			// Without doOutput set to true, getOutputStream in the write methods and query would
			// throw.
			this.getConnection().setDoOutput(true);
			this.getConnection().setAllowUserInteraction(false);

			/*
			 * Set 2 minute timeouts for connection and reading.
			 */

			this.getConnection().setConnectTimeout(DEFAULT_TIMEOUT);
			this.getConnection().setReadTimeout(DEFAULT_READ_TIMEOUT);

			// Opens the link now, so an unreachable server fails inside this method's catch blocks
			// and not on the first write.
			this.getConnection().connect();
		}
		catch (final MalformedURLException emurl)
		{
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(emurl, joinPoint0);
			// Clearing the field keeps isConnected false so that connect may be called again.
			this.setConnection(null);
			throw new TransportUnrecoverableException(emurl);
		}
		catch (final Exception exception)
		{
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(exception, joinPoint0);
			final WctpEngineSetting engineSettings = (WctpEngineSetting) this.getEngineSettings();
			final WctpServiceProvider provider = (WctpServiceProvider) this.getServiceProvider();
			this.logError(LogMessages.SERVER_UNREACHABLE_URL_PROXY_ERROR, provider.getServerUrl(), engineSettings.getProxyAddress(), engineSettings.getProxyPort(),
					engineSettings.getProxyLoginID());
			throw new TransportRecoverableException(exception);
		}

	}

	/**
	 * The one-element trackingCode array is an output slot that checkResponse fills. Two-way
	 * devices get either a multiple-response message or a two-way message, and one-way devices get
	 * a plain message. An IOException becomes recoverable, while a TransportUnrecoverableException
	 * from checkResponse passes through. On success the method returns a provider-delivered event
	 * that carries the tracking code.
	 */
	public ProcessNotificationResponseMessage sendMessage(final String companyName)
	{
		final WctpServiceProvider wctpProvider = (WctpServiceProvider) this.getServiceProvider();
		final String[] trackingCode = new String[1];
		final List<String> devicePins = new NonNullElementArrayList<String>();
		// The converted PIN is the only entry in devicePins, and each write method reads it as
		// pins.get(0).
		final String fromPin = Converter.getInstance().convertPIN(this.getMessage().getDevicePIN().toString(), wctpProvider);
		devicePins.add(fromPin);
		// Pager list and body are read from the notification's content under keys taken from the
		// string table.
		final List<String> pagerList = this.getMessage().getContentListField(STRINGS[1]);
		final String messageBody = this.getMessage().getContentStringField(STRINGS[2]);
		try
		{
			if (this.getMessage().getDevice2WayCapability())
			{
				if ((pagerList.size() > 0) && this.isLastMessage())
				{
					this.writeMCRSMessage(devicePins, messageBody, pagerList, trackingCode, companyName);
					if (WctpDeviceEngine.z)
					{
						this.write2WayMessage(devicePins, messageBody, trackingCode, companyName);
					}
				}
				else
				{
					this.write2WayMessage(devicePins, messageBody, trackingCode, companyName);
				}

				// An empty tracking code after a two-way send only causes a warning; the delivered
				// event is still built, with an empty code.
				if (StringUtility.isEmptyString(trackingCode[0]))
				{
					/*
					 * The server returned no tracking code; log a warning.
					 */
					this.logWarn(LogMessages.WCTP_EMPTY_CLAIM);
					if (WctpDeviceEngine.z)
					{
						this.writeMessage(devicePins, messageBody, companyName); // write an one way message
					}
				}
			}
			else
			{
				this.writeMessage(devicePins, messageBody, companyName); // write an one way message
			}
		}
		catch (final IOException ioException)
		{
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ioException, joinPoint1);
			throw new TransportRecoverableException(ioException);
		}

		// Reached only when no exception was thrown.
		final ProcessNotificationResponseMessage response = NotificationStatusEventFactory.getInstance().createProviderDeliveredEvent(this.getMessage().getId(),
				this.getDeviceEngine().getNode(), trackingCode);
		response.setCompanyName(this.getMessage().getCompanyName());
		if (AbstractEngineTransport.z)
		{
			WctpDeviceEngine.z = !WctpDeviceEngine.z;
		}
		return response;
	}

	/**
	 * Passes useClaims as true, so createSimpleMessage builds a plain message with the messenger
	 * flag false. The tracking code read here is local and discarded, so a one-way send leaves
	 * sendMessage's code null.
	 */
	private void writeMessage(final List<String> pins, final String body, final String companyName) throws IOException
	{
		final String messageString = this.createSimpleMessage(pins.get(0), body, companyName, true, null);
		this.logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[0], messageString);

		final String[] trackingCode = new String[1];
		this.getConnection().getOutputStream().write(messageString.getBytes());
		this.checkResponse(trackingCode);
	}

	private void writeMCRSMessage(final List<String> pins, final String body, final List<String> pagers, final String[] trackingCode, final String companyName)
			throws IOException
	{
		if (!this.isConnected())
		{
			throw new TelviRoInvalidStateException();
		}

		// The array is sized to the list, so toArray fills it in place; a non-null array makes
		// createSimpleMessage choose createMCRMessage.
		final String[] claim = new String[pagers.size()];
		final String messageString = this.createSimpleMessage(pins.get(0), body, companyName, false, pagers.toArray(claim));
		this.logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[0], messageString);

		this.getConnection().getOutputStream().write(messageString.getBytes());
		this.checkResponse(trackingCode);
	}

	/**
	 * Passes useClaims as false and no pager array, so createSimpleMessage calls createMessage
	 * with the final flag set to true.
	 */
	private void write2WayMessage(final List<String> pins, final String body, final String[] trackingCode, final String companyName) throws IOException
	{
		if (!this.isConnected())
		{
			throw new TelviRoInvalidStateException();
		}
		final String messageString = this.createSimpleMessage(pins.get(0), body, companyName, false, null);
		this.logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[0], messageString);

		this.getConnection().getOutputStream().write(messageString.getBytes());
		this.checkResponse(trackingCode);
	}

	/**
	 * opaqueData[0] must hold the data returned by the earlier send. Unlike checkResponse, failed
	 * status checks return FAILED instead of throwing, but an IOException here is unrecoverable.
	 * Checks run in order: HTTP status, parsed code, reply, delivered, queued. In the normal path
	 * the first match is returned, and SUCCESS comes back when none match.
	 */
	public QueryResult query(final String callerId, final String replyText, final String[] opaqueData)
	{
		QueryResult result = QueryResult.FAILED;

		if (!this.isConnected())
		{
			throw new TelviRoInvalidStateException();
		}

		/*
		 * Build the status query for the earlier message.
		 */
		final String msgString = this.getCreator().createQueryMessage(callerId, replyText, opaqueData[0]);
		this.logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[0], msgString);

		try
		{
			this.getConnection().getOutputStream().write(msgString.getBytes());
			// getResponseCode sends the written request and reads the status line; an HTTP 500,
			// for example, yields FAILED.
			if (this.getConnection().getResponseCode() >= WCTP_FAILED_CODE_TRASHHOLD)
			{
				this.logError(LogMessages.WCTP_SERVER_ERROR, this.getConnection().getResponseMessage());
				if (!WctpDeviceEngine.z)
				{
					return result;
				}
			}

			final String response = this.readResponse();
			final int responseCode = this.getParser().getResponseCode(response);
			// A parsed code of zero counts as a failure just like codes of 300 and above.
			if ((responseCode >= WCTP_FAILED_CODE_TRASHHOLD) || (responseCode == 0))
			{
				this.logError(LogMessages.WCTP_SERVER_ERROR, this.getParser().findCode(responseCode));
				if (!WctpDeviceEngine.z)
				{
					return result;
				}
			}

			if (this.getParser().checkForReply(response) != null)
			{
				// A non-null reply is stored through setReply, which trims it, and getReply
				// exposes it to callers.
				this.setReply(this.getParser().checkForReply(response));
				result = QueryResult.MSG_REPLIED;
				if (!WctpDeviceEngine.z)
				{
					return result;
				}
			}

			if (this.getParser().checkIfDelivered(response))
			{
				result = QueryResult.MSG_DELIVERED;
				if (!WctpDeviceEngine.z)
				{
					return result;
				}
			}

			if (this.getParser().checkIfQueued(response))
			{
				result = QueryResult.MSG_QUEUED;
				if (!WctpDeviceEngine.z)
				{
					return result;
				}
			}
			result = QueryResult.SUCCESS;
			return result;
		}
		catch (final IOException ioe)
		{
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(ioe, joinPoint2);
			throw new TransportUnrecoverableException(ioe);
		}
	}

	/**
	 * Calling this twice is harmless, because the second call finds a null connection and does
	 * nothing.
	 */
	@Override
	public synchronized void disconnect()
	{
		if (this.getConnection() != null)
		{
			// Disconnect from the server.
			this.getConnection().disconnect();
			this.setConnection(null);
		}
	}

	/**
	 * The server URL comes from the provider, and a MalformedURLException passes up to connect.
	 * With a proxy, the connection goes through an HTTP proxy at the configured address and port.
	 * If authentication is set, the trimmed login ID and the password are joined, Base64-encoded,
	 * prefixed with a table entry and added under PROXY_AUTH.
	 */
	private void createConnection() throws MalformedURLException, IOException
	{
		final WctpEngineSetting engineSettings = (WctpEngineSetting) this.getEngineSettings();
		final WctpServiceProvider provider = (WctpServiceProvider) this.getServiceProvider();
		final URL url = new URL(provider.getServerUrl());
		URLConnection connection = null;

		if (engineSettings.hasProxy())
		{
			/*
			 * Only HTTP proxies are used.
			 */
			final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(engineSettings.getProxyAddress(), engineSettings.getProxyPort()));
			connection = url.openConnection(proxy);
			this.setConnection((HttpURLConnection) connection);
			if (engineSettings.hasAuthentication())
			{
				final Base64.Encoder base64 = Base64.getEncoder();
				final String encodedCredentials = base64.encodeToString((engineSettings.getProxyLoginID().trim() + "" + engineSettings.getProxyPassword()).getBytes());
				final String cntntString = STRINGS[6] + encodedCredentials;
				this.getConnection().addRequestProperty(PROXY_AUTH, cntntString);
			}
		}
		else
		{
			connection = url.openConnection();
			this.setConnection((HttpURLConnection) connection);
		}
	}

	/**
	 * First any HTTP status of 300 or above is logged and thrown as unrecoverable with the
	 * server's message. Then the body's WCTP code is checked the same way, with zero also failing,
	 * so HTTP 200 with WCTP 401 still throws. Otherwise the parsed tracking code goes into
	 * trackingCode[0].
	 */
	private void checkResponse(final String[] trackingCode) throws IOException
	{
		if (this.getConnection().getResponseCode() >= WCTP_FAILED_CODE_TRASHHOLD)
		{
			this.logError(LogMessages.WCTP_SERVER_ERROR, this.getConnection().getResponseMessage());
			throw new TransportUnrecoverableException(this.getConnection().getResponseMessage());
		}

		final String response = this.readResponse();
		final int responseCode = this.getParser().getResponseCode(response);
		if ((responseCode >= WCTP_FAILED_CODE_TRASHHOLD) || (responseCode == 0))
		{
			this.logError(LogMessages.WCTP_SERVER_ERROR, this.getParser().findCode(responseCode));
			throw new TransportUnrecoverableException(this.getParser().findCode(responseCode));
		}

		trackingCode[0] = this.getParser().getTrackingCode(response);
		if (StringUtility.isEmptyString(trackingCode[0]))
		{
			// A null or empty code is normalized to an empty string, so callers test one value.
			trackingCode[0] = ""; //$NON-NLS-1$
			if (!WctpDeviceEngine.z)
			{
				return;
			}
		}
		// A code that contains the given table entry, ignoring case and surrounding spaces, is
		// cleared as well, so sendMessage treats it as having no tracking code.
		if (trackingCode[0].trim().toLowerCase().indexOf(STRINGS[8]) >= 0)
		{
			trackingCode[0] = ""; //$NON-NLS-1$
		}
	}

	/**
	 * The provider account, when set, is used as the sender identity. Otherwise the sender gets a
	 * suffix from the table, added only when missing, so nothing is doubled. useClaims picks
	 * createMessage with false, a null pager array picks createMessage with true, and otherwise
	 * createMCRMessage is used. Each message is stamped with the current time.
	 */
	private String createSimpleMessage(final String destination, final String sender, final String message, final boolean useClaims,
			final String[] mcrs)
	{
		String upidSender = ""; //$NON-NLS-1$
		final WctpServiceProvider provider = (WctpServiceProvider) this.getServiceProvider();

		/*
		 * Must be connected before calling this method.
		 */
		if (!this.isConnected())
		{
			throw new TelviRoInvalidStateException();
		}

		/*
		 * If the Provider account value is set then use it.
		 */
		if (!StringUtility.isEmptyString(provider.getAccount()))
		{
			upidSender = provider.getAccount();
		}
		else
		{ // If not use the one set from AP
			if (sender != null)
			{
				upidSender = sender.endsWith(STRINGS[7]) ? sender : sender + STRINGS[7];
			}
		}

		String messageString;
		if (useClaims)
		{
			messageString = this.getCreator().createMessage(Converter.getInstance().convert2WctpTimestampString(new Date()), destination, message, upidSender,
					provider.getPassword(), false);
		}
		else if (mcrs == null)
		{
			messageString = this.getCreator().createMessage(Converter.getInstance().convert2WctpTimestampString(new Date()), destination, message, upidSender,
					provider.getPassword(), true);
		}
		else
		{
			messageString = this.getCreator().createMCRMessage(Converter.getInstance().convert2WctpTimestampString(new Date()), destination, message, upidSender,
					provider.getPassword(), mcrs, true);
		}

		if (!StringUtility.isEmptyString(provider.getXmlVariable()))
		{
			// A non-empty provider XML variable is prepended to the message text.
			messageString = provider.getXmlVariable() + "" + messageString;
		}

		return messageString;
	}

	/**
	 * With a known content length, the method allocates exactly that many bytes and reads until
	 * the total reaches the length. Otherwise it reads 1024-byte chunks until read returns zero or
	 * -1. Bytes become text in the platform default charset. If the content type contains a table
	 * entry, the body is URL-decoded with the charset named by another entry.
	 */
	private String readResponse() throws IOException
	{
		byte inputBuffer[] = null;
		int bytesRead = 0;
		int totalRead = 0;
		int contentLength = 0;

		contentLength = this.getConnection().getContentLength();
		final String contentType = this.getConnection().getContentType();
		final InputStream in = this.getConnection().getInputStream();
		final StringBuffer inputData = new StringBuffer();

		if (contentLength > 0)
		{
			inputBuffer = new byte[contentLength];
			do
			{
				bytesRead = in.read(inputBuffer);
				inputData.append(new String(inputBuffer, 0, bytesRead));
				totalRead += bytesRead;
			}
			while (totalRead < inputBuffer.length);
		}
		else
		{ // length unknown, read until the stream ends
			final byte[] buffer = new byte[WctpTransport.DEFAULT_BUFFER_SIZE];
			do
			{
				bytesRead = in.read(buffer);

				if (bytesRead > 0)
				{
					inputData.append(new String(buffer, 0, bytesRead));
				}
			}
			while ((bytesRead > 0) && (!WctpDeviceEngine.z));
		}

		String response = inputData.toString();
		if ((contentType != null) && contentType.toLowerCase().contains(STRINGS[4]))
		{
			response = URLDecoder.decode(response, STRINGS[3]);
		}

		this.logDebug(LogMessages.LOG_MESSAGE_TRAFIC, STRINGS[5], response);
		return response;
	}

	/**
	 * Connected means only that a connection object exists, not that its socket is still open.
	 */
	private boolean isConnected()
	{
		if (this.getConnection() != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public String getReply()
	{
		return this.reply;
	}

	/**
	 * Non-empty replies are stored trimmed; empty ones are stored unchanged.
	 */
	private void setReply(final String reply)
	{
		if (!StringUtility.isEmptyString(reply))
		{
			this.reply = reply.trim();
			if (!WctpDeviceEngine.z)
			{
				return;
			}
		}
		this.reply = reply;
	}

	/**
	 * Returns the message this transport is sending.
	 * 
	 * @return LiveNotification object that represents this message.
	 */
	public com.mitebex.apex.model.notifications.live.LiveNotification getMessage()
	{
		return this.message;
	}

	/**
	 * Must be called before sendMessage, which dereferences the stored notification.
	 */
	public void setMessage(
			final com.mitebex.apex.model.notifications.live.LiveNotification message)
	{
		this.message = message;
	}

	private HttpURLConnection getConnection()
	{
		return this.connection;
	}

	private WctpClientParser getParser()
	{
		return this.parser;
	}

	private WctpClientMessenger getCreator()
	{
		return this.creator;
	}

	private void setConnection(final HttpURLConnection conn)
	{
		this.connection = conn;
	}

	public boolean isLastMessage()
	{
		return this.lastMessage;
	}

	/**
	 * Read by sendMessage to decide whether a multiple-response message is sent.
	 */
	public void setLastMessage(final boolean lastMessage)
	{
		this.lastMessage = lastMessage;
	}

	/**
	 * Passed to ExceptionLogging from the catch blocks in connect, sendMessage and query, in that
	 * order.
	 */
	private static final JoinPoint.EnclosingStaticPart joinPoint0;
	private static final JoinPoint.EnclosingStaticPart joinPoint1;
	private static final JoinPoint.EnclosingStaticPart joinPoint2;
	/**
	 * Table filled once at class load; index 0 labels outgoing traffic in debug logs and index 5
	 * labels incoming traffic.
	 */
	private static final String[] STRINGS;

	static
	{
		// Any failure here, such as Class.forName not finding a class, is rethrown unchanged.
		// Because this runs in a static initializer, a non-Error throwable reaches callers as
		// ExceptionInInitializerError, and later uses of the class fail.
		try
		{
			PROXY_AUTH_METHOD = decode("");
			PROXY_AUTH = decode("");
			STRINGS = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
					decode(""), decode("") };

			// Join points used by the exception logging aspect.
			final Factory factory = new Factory(STRINGS[10], Class.forName(STRINGS[9]));
			// The factory and the three join points are built once from table entries and shared
			// by all instances.
			joinPoint0 = factory.makeESJP(decode(""), factory.makeMethodSig("", decode(""), STRINGS[9], "", "", "", decode("")), 104);
			joinPoint1 = factory.makeESJP(decode(""), factory.makeMethodSig("", decode(""), STRINGS[9], decode(""), decode(""), "", decode("")), 135);
			joinPoint2 = factory.makeESJP(decode(""), factory.makeMethodSig("", decode(""), STRINGS[9], decode(""), decode(""), "", decode("")), 273);
		}
		catch (final Throwable ex)
		{
			throw rethrow(ex);
		}
	}

	/**
	 * Decodes an entry of the encoded string table.
	 */
	private static String decode(final String encoded)
	{
		// Each char is XORed with a key that repeats every five positions: 113, 31, 34, 93, 4.
		// Position 7, for example, uses 34 because 7 mod 5 is 2. A one-char input is XORed with 4
		// before the loop as well. The result is interned, so equal entries share one instance.
		final char[] chars = encoded.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 4;
		}
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 113;
					break;
				case 1:
					key = 31;
					break;
				case 2:
					key = 34;
					break;
				case 3:
					key = 93;
					break;
				default:
					key = 4;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * The unchecked cast to T is erased, so no ClassCastException occurs and a checked Throwable
	 * escapes without being declared. The RuntimeException return type is never produced; it only
	 * lets callers write throw rethrow(ex) so the compiler accepts the static final fields as
	 * assigned.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T
	{
		throw (T) x;
	}

}
