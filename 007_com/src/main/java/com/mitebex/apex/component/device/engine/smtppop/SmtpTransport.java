/*
 * Sends a live notification as a MIME email over SMTP using JavaMail. connect builds a session
 * from a copy of the system properties plus the engine and provider settings, picks the secure or
 * plain transport, and logs in with or without credentials; disconnect closes the transport and
 * clears the connected flag. write needs setMessage and connect first: makeMessage reads
 * recipients, sender, reply-to, priority, subject and attachment URLs from the notification's
 * commodity, builds a plain, alternative or nested multipart body, and the transport sends it.
 * Failures are logged and rethrown as recoverable or unrecoverable transport exceptions.
 */
package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.EmailPriority;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.engines.providers.SmtpServiceProvider;
import com.mitebex.apex.model.engines.settings.EmailEngineSetting;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;
import com.sun.mail.smtp.SMTPTransport;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.URLDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

class SmtpTransport extends AbstractEngineTransport
{

	private static final String TRANSPORT_SMTP = "";

	private static final String TRANSPORT_SMTPS = "";

	private static final String CONTENT_FORMAT_TEXT = "";

	private static final String CONTENT_FORMAT_HTML = "";

	private static final String CONTENT_ALT_TYPE = "";

	private static final String CONTENT_ROOT_TYPE = "";

	private static final String REPLY_TO = "";

	public static final String URI_SCHEME_CLASSPATH = "";

	/**
	 * Guards connect against a second call; set only after the transport connects, and cleared by
	 * disconnect even when closing fails.
	 */
	private boolean connected = false;

	/**
	 * Replaced on every connect; makeMessage builds each MimeMessage on this session, so the
	 * properties set in connect also apply to the messages.
	 */
	private Session mailSession;

	/**
	 * Stays null until connect obtains a transport, which is why disconnect checks for null.
	 */
	private Transport transport = null;

	/**
	 * Supplies every header, recipient and attachment value that makeMessage reads, plus the
	 * device PIN added to the TO list.
	 */
	private LiveNotification message;

	/**
	 * Performs a login to the configured Smtp server. A socket connection is established and the login credentials are then passed through.
	 */

	@Override
	@SuppressExceptionLogging
	public void connect()
	{
		SmtpServiceProvider serviceProvider = (SmtpServiceProvider) this.getServiceProvider();
		EmailEngineSetting engineSettings = (EmailEngineSetting) this.getEngineSettings();

		// A second connect while connected is rejected rather than opening another session over
		// the existing transport.
		if (this.isConnected())
		{
			throw new TelviRoInvalidStateException();
		}
		try
		{
			// The clone keeps the settings added by EmailProperties out of the JVM-wide system
			// properties, so other sessions don't see them.
			Properties props = (Properties) System.getProperties().clone();
			EmailProperties.getInstance().setProperties(engineSettings, serviceProvider, props);
			this.setMailSession(Session.getInstance(props));
			this.getMailSession().setDebug(this.isDebugLoggingEnabled());

			// Session debug output goes to EmailLogOutputStream; autoflush makes each println
			// reach it at once.
			this.getMailSession().setDebugOut(new PrintStream(new EmailLogOutputStream(), true));

			if (serviceProvider.isUsingSSL())
			{
				this.setTransport(this.getMailSession().getTransport(TRANSPORT_SMTPS));
			}
			else
			{
				this.setTransport(this.getMailSession().getTransport(TRANSPORT_SMTP));
			}
			
			// setLocalHost exists only on SMTPTransport and sets the name announced in EHLO/HELO.
			// A failed local host lookup is caught by the generic handler below and reported as an
			// unreachable server.
			if (getTransport() instanceof SMTPTransport) {
				((SMTPTransport)getTransport()).
					setLocalHost(InetAddress.getLocalHost().getCanonicalHostName());
			}
			
			// An empty account means connecting without authentication, so user and password are
			// passed as null.
			if (!StringUtility.isEmptyString(serviceProvider.getAccount()))
			{
				this.getTransport().connect(serviceProvider.getServerAddress(), serviceProvider.getServerPort(), serviceProvider.getAccount(),
					serviceProvider.getPassword());
			}
			else
			{
				this.getTransport().connect(serviceProvider.getServerAddress(), serviceProvider.getServerPort(), null, null);
			}

			// Set last, so any failure above leaves the flag false and connect can be retried.
			this.setConnected(true);
		}
		catch (AuthenticationFailedException authFailedException)
		{
			// AuthenticationFailedException is a MessagingException, so this catch must come
			// before the generic one. Bad credentials are the only case thrown as unrecoverable;
			// every other failure is recoverable.
			this.logError(LogMessages.EMAIL_SMTP_AUTHENTICATION_ERROR, serviceProvider.getName(), serviceProvider.getServerAddress(),
				serviceProvider.getServerPort(), authFailedException.getLocalizedMessage());

			throw new TransportUnrecoverableException(this.logString(LogMessages.EMAIL_SMTP_AUTHENTICATION_ERROR, serviceProvider.getName(),
				serviceProvider.getServerAddress(), serviceProvider.getServerPort(), authFailedException.getLocalizedMessage()));
		}
		catch (Exception Ex)
		{
			// The log message depends on whether a proxy is configured, and the proxy address,
			// port and login are included in it. Only the thrown text also carries the underlying
			// exception message.
			if (engineSettings.hasProxy())
			{
				this.logError(LogMessages.EMAIL_SERVER_UNREACHABLE_PROXY_ERROR, serviceProvider.getServerAddress(),
					serviceProvider.getServerPort(), engineSettings.getProxyAddress(), engineSettings.getProxyPort(), engineSettings.getProxyLoginID(),
					serviceProvider.getName());
				throw new TransportRecoverableException(this.logString(LogMessages.EMAIL_SERVER_UNREACHABLE_PROXY_ERROR,
					serviceProvider.getServerAddress(), serviceProvider.getServerPort(), engineSettings.getProxyAddress(), engineSettings.getProxyPort(),
					engineSettings.getProxyLoginID(), serviceProvider.getName(), Ex.getMessage()));
			}
			else
			{
				this.logError(LogMessages.EMAIL_SERVER_UNREACHABLE_ERROR, serviceProvider.getServerAddress(), serviceProvider.getServerPort(),
					serviceProvider.getName());
				throw new TransportRecoverableException(this.logString(LogMessages.EMAIL_SERVER_UNREACHABLE_ERROR, serviceProvider.getServerAddress(),
					serviceProvider.getServerPort(), serviceProvider.getName(), Ex.getMessage()));
			}
		}
	}

	/**
	 * Disconnects and exits from SMTP and closes resources used
	 */
	@Override
	public synchronized void disconnect()
	{
		try
		{
			if (this.getTransport() != null)
			{
				// Null-safe for a connect that failed before a transport was obtained.
				this.getTransport().close();
			}
		}
		catch (Exception e)
		{
			// A failing close is wrapped as recoverable; the finally block still marks the
			// transport disconnected.
			throw new TransportRecoverableException(e);
		}
		finally
		{
			this.setConnected(false);
		}
	}

	/**
	 * messageBody becomes the HTML body. Sending goes to message.getAllRecipients(), which joins
	 * the TO, CC and BCC lists set in makeMessage. Only MessagingException, including
	 * AddressException from a bad address, is turned into a recoverable error; the invalid-data
	 * exception for an empty sender propagates unchanged.
	 */
	@SuppressExceptionLogging
	public void write(String recipientAddress, String textMessage, String messageBody, boolean hasAttachments)
	{
		try
		{
			Message message = makeMessage(textMessage, messageBody, hasAttachments);
			this.getTransport().sendMessage(message, message.getAllRecipients());
		}
		catch (javax.mail.MessagingException me)
		{
			this.logError(LogMessages.UNHANDLED_EXCEPTION, this.getDeviceEngine().getProtocol().toString(), me.getMessage());
			throw new TransportRecoverableException(me);
		}
	}

	private Message makeMessage(String textMessage, String htmlMessage, boolean hasAttachments) throws MessagingException
	{
		SmtpServiceProvider serviceProvider = (SmtpServiceProvider) this.getServiceProvider();
		MimeMultipart contentMessage = null;

		NotificationCommodity commodity = this.getMessage().getNotificationCommodity();
		List<String> recipientTo = commodity.getStringListValue("");
		List<String> recipientCc = commodity.getStringListValue("");
		List<String> recipientBcc = commodity.getStringListValue("");
		List<String> attachmentUrls = commodity.getStringListValue("");
		String priority = commodity.getStringValue("");
		String sender = commodity.getStringValue("");

		if (StringUtility.isEmptyString(sender))
		{
			// The sender falls back to one built from the provider. If that is also empty, the
			// next check rejects the message before anything is built.
			sender = this.createSenderByProvider((SmtpServiceProvider) this.getServiceProvider());
		}

		if (StringUtility.isEmptyString(sender))
		{
			throw new TelviRoInvalidDataException(this.logString(LogMessages.EMAIL_EMPTY_SENDER_ERROR));
		}

		String subject = commodity.getStringValue("");

		// check if pin address will be added to the TO list.
		if (!recipientTo.contains(this.getMessage().getDevicePIN().toString()))
		{
			recipientTo.add(this.getMessage().getDevicePIN().toString());
		}

		Message message = new MimeMessage(this.getMailSession());
		message.setFrom(new InternetAddress(sender));

		// A reply-to value from the commodity overrides the provider's. The header is set only
		// when one of the two is non-empty.
		String replyTo = commodity.getStringValue("");
		if (StringUtility.isEmptyString(replyTo))
		{
			replyTo = serviceProvider.getReplyTo();
		}

		if (!StringUtility.isEmptyString(replyTo))
		{
			message.setHeader(SmtpTransport.REPLY_TO, replyTo);
		}

		// size stays 0, so each block below runs only for a non-empty list. Each address passes
		// through createInternetAddress, which may append the provider domain.
		int size = 0;
		int index = 0;

		if (recipientTo.size() > size)
		{
			InternetAddress[] recipients = new InternetAddress[recipientTo.size()];
			while (index < recipients.length)
			{
				recipients[index] = this.createInternetAddress(recipientTo.get(index));
				index = index + 1;
			}
			message.setRecipients(RecipientType.TO, recipients);
		}
		// index is shared by the three loops, so it must be reset; without this the CC loop would
		// start at the TO count and leave leading array slots null.
		index = 0;

		if (recipientCc.size() > size)
		{
			InternetAddress[] recipients = new InternetAddress[recipientCc.size()];
			while (index < recipients.length)
			{
				recipients[index] = this.createInternetAddress(recipientCc.get(index));
				index = index + 1;
			}
			message.setRecipients(RecipientType.CC, recipients);
		}
		index = 0;

		if (recipientBcc.size() > size)
		{
			InternetAddress[] recipients = new InternetAddress[recipientBcc.size()];
			while (index < recipients.length)
			{
				recipients[index] = this.createInternetAddress(recipientBcc.get(index));
				index = index + 1;
			}
			message.setRecipients(RecipientType.BCC, recipients);
		}

		// The priority header value comes from EmailPriority's mapping of the commodity's priority
		// string.
		message.setHeader("", EmailPriority.getXPriorityValue(priority));
		message.setSentDate(new Date());

		if (!StringUtility.isEmptyString(subject))
		{
			message.setSubject(subject);
		}

		// -- set the body/content (with attachments if any)
		boolean hasHtml = !StringUtility.isEmptyString(htmlMessage);

		if (hasHtml)
		{
			if (hasAttachments && attachmentUrls != null && attachmentUrls.size() > 0)
			{
				contentMessage = this.createHtmlMessageWithAttachment(textMessage, htmlMessage, attachmentUrls);
			}
			else
			{
				contentMessage = this.createHtmlMessage(textMessage, htmlMessage);
			}
		}
		else
		{
			if (hasAttachments && attachmentUrls != null && attachmentUrls.size() > 0)
			{
				contentMessage = this.createMessageWithAttachment(textMessage, attachmentUrls);
			}
			else
			{
				contentMessage = this.createMessage(textMessage);
			}
		}

		message.setContent(contentMessage);
		// Transport.sendMessage does not call saveChanges itself, so it is called here to update
		// headers such as Message-ID and the content types before sending.
		message.saveChanges();

		return message;
	}

	/**
	 * Wraps the text as the single part of a root-type multipart, so every message body has the
	 * same multipart shape.
	 */
	private MimeMultipart createMessage(String msgContent) throws MessagingException
	{
		MimeMultipart multipartTree = new MimeMultipart(SmtpTransport.CONTENT_ROOT_TYPE);
		BodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setText(msgContent);
		multipartTree.addBodyPart(messageBodyPart);

		return multipartTree;
	}

	/**
	 * The text part is added first, then one part for each attachment URL, in list order.
	 */
	private MimeMultipart createMessageWithAttachment(String msgContent, List<String> attachmentUrls) throws MessagingException
	{
		MimeMultipart multipartTree = new MimeMultipart(SmtpTransport.CONTENT_ROOT_TYPE);
		BodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setText(msgContent);
		multipartTree.addBodyPart(messageBodyPart);

		Iterator<String> contentUrl = attachmentUrls.iterator();

		while (contentUrl.hasNext())
		{
			this.addAttachment(contentUrl.next(), multipartTree);
		}

		return multipartTree;
	}

	/**
	 * Builds the two alternatives with the plain text part before the HTML part, under the
	 * alternative multipart type.
	 */
	private MimeMultipart createHtmlMessage(String textMessage, String htmlMessage) throws MessagingException
	{
		MimeMultipart multipart = new MimeMultipart(SmtpTransport.CONTENT_ALT_TYPE);
		BodyPart textAlt = new MimeBodyPart();
		textAlt.setContent(textMessage, SmtpTransport.CONTENT_FORMAT_TEXT);
		multipart.addBodyPart(textAlt);

		BodyPart htmlAlt = new MimeBodyPart();
		htmlAlt.setContent(htmlMessage, SmtpTransport.CONTENT_FORMAT_HTML);
		multipart.addBodyPart(htmlAlt);

		return multipart;
	}

	/**
	 * Nests the text/HTML alternative pair inside a single body part of the root multipart, so
	 * attachments become siblings of the whole pair.
	 */
	private MimeMultipart createHtmlMessageWithAttachment(String textMessage, String htmlMessage, List<String> attachmentUrls) throws MessagingException
	{
		MimeMultipart mainMultipart = new MimeMultipart(SmtpTransport.CONTENT_ROOT_TYPE);

		// ---- INNER ALT CONTENT -----------------------
		MimeBodyPart bodyPart = new MimeBodyPart();
		MimeMultipart alternativeMultiPart = new MimeMultipart(SmtpTransport.CONTENT_ALT_TYPE);

		BodyPart textAlt = new MimeBodyPart();
		textAlt.setContent(textMessage, SmtpTransport.CONTENT_FORMAT_TEXT);
		alternativeMultiPart.addBodyPart(textAlt);

		BodyPart htmlAlt = new MimeBodyPart();
		htmlAlt.setContent(htmlMessage, SmtpTransport.CONTENT_FORMAT_HTML);
		alternativeMultiPart.addBodyPart(htmlAlt);

		bodyPart.setContent(alternativeMultiPart);
		mainMultipart.addBodyPart(bodyPart);

		// add attachments
		Iterator<String> contentUrl = attachmentUrls.iterator();

		while (contentUrl.hasNext())
		{
			this.addAttachment(contentUrl.next(), mainMultipart);
		}
		return mainMultipart;
	}

	@SuppressExceptionLogging
	private void addAttachment(String urlString, MimeMultipart parentMultipart)
	{
		try
		{
			String sourceUrlStr = null;
			String contentId = null;

			// syntax format -> source URL, delimiter, content ID
			if (urlString.contains(""))
			{
				int stringLength = urlString.length();
				int pos = urlString.indexOf("");
				sourceUrlStr = urlString.substring(0, pos);

				// A source with the classpath prefix is resolved through the context class loader
				// and replaced by that resource's external URL form.
				if (sourceUrlStr != null && sourceUrlStr.startsWith(SmtpTransport.URI_SCHEME_CLASSPATH))
				{
					String resource = sourceUrlStr.substring(SmtpTransport.URI_SCHEME_CLASSPATH.length());
					URL url = Thread.currentThread().getContextClassLoader().getResource(resource);
					if(url == null)
					{
						throw new TelviRoNotFoundException(this.logString(LogMessages.EMAIL_ATTACHMENT_MISSING_RESOURCE, resource));
					}
					sourceUrlStr = url.toExternalForm();
				}
				
				// The content ID is everything after the delimiter; for a bare URL it stays null.
				contentId = urlString.substring(pos + 1, stringLength);
			}

			if (sourceUrlStr == null)
			{
				sourceUrlStr = urlString;
			}

			// Opens the source once so an unreachable URL fails here and the attachment is
			// skipped, instead of the failure surfacing during send.
			this.checkURL(sourceUrlStr);

			URL url = new URL(sourceUrlStr);

			MimeBodyPart part = new MimeBodyPart();
			URLDataSource dataSource = new URLDataSource(url);

			part.setDataHandler(new DataHandler(dataSource));
			String fileName = dataSource.getName();

			// Holds the position of the last '/'. The file name is the text after it; for example,
			// a source ending in /img/logo.png is named logo.png. With no slash, the data source's
			// own name is kept.
			int urlLength = sourceUrlStr.lastIndexOf('/');

			if (urlLength >= 0)
			{
				fileName = sourceUrlStr.substring(urlLength + 1, sourceUrlStr.length());
			}

			part.setContentID(contentId);

			part.setFileName(fileName);
			parentMultipart.addBodyPart(part);
		}
		catch (Exception e)
		{
			this.logError(LogMessages.EMAIL_ADD_ATTACHMENT_FAILED, new Object[] { e });
		}
	}

	/**
	 * The address is used as given when it already contains the separator or no domain is
	 * configured. Otherwise the separator and the trimmed provider domain are appended.
	 * InternetAddress then parses the result and throws AddressException if it is malformed.
	 */
	private InternetAddress createInternetAddress(String address) throws AddressException
	{
		String domain = ((SmtpServiceProvider) this.getServiceProvider()).getDomainName();
		StringBuffer sbAddress = new StringBuffer();

		if (address.contains("") || (StringUtility.isEmptyString(domain)))
		{
			sbAddress.append(address);
		}
		else
		{
			sbAddress.append(address).append("").append(domain.trim());
		}

		InternetAddress internetAddress = new InternetAddress(sbAddress.toString());

		return internetAddress;
	}

	private void checkURL(String urlString) throws MalformedURLException, IOException
	{
		URL url = new URL(urlString);
		// The fetched content is discarded; the call is made only because it throws when the URL
		// can't be opened or read.
		url.getContent();
	}

	private String createSenderByProvider(SmtpServiceProvider serviceProvider)
	{
		String sender = null;
		String senderDisplay = serviceProvider.getSender();

		if (StringUtility.isEmptyString(senderDisplay))
		{
			senderDisplay = serviceProvider.getAccount();
		}

		String domain = serviceProvider.getDomainName();

		if (!StringUtility.isEmptyString(senderDisplay))
		{
			if (senderDisplay.indexOf('@') >= 0)
			{
				sender = senderDisplay;
			}
			else
			{
				if (!StringUtility.isEmptyString(domain))
				{
					sender = new StringBuilder(senderDisplay).append("").append(domain).toString();
				}
				else
				{
					sender = senderDisplay;
				}
			}
		}
		return sender;
	}

	private boolean isConnected()
	{
		return this.connected;
	}

	private void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	private Session getMailSession()
	{
		return this.mailSession;
	}

	private void setMailSession(Session mailSession)
	{
		this.mailSession = mailSession;
	}

	private LiveNotification getMessage()
	{
		return this.message;
	}

	/**
	 * Must be called before write; each write reads whichever notification was set last.
	 */
	public void setMessage(LiveNotification message)
	{
		this.message = message;
	}

	private Transport getTransport()
	{
		return this.transport;
	}

	private void setTransport(Transport transport)
	{
		this.transport = transport;
	}
}
