package com.mitebex.apex.component.device.engine.smtppop;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.Converter;
import com.mitebex.apex.component.device.engine.misc.EmailMessageData;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.engines.settings.EmailEngineSetting;
import com.mitebex.apex.model.engines.settings.EmailEngineSettingElement;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;
import java.util.Vector;

import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;

/**
 * The email transport class specializes in retrieving messages from email
 * servers.
 * 
 */
final class EmailQueryTransport extends AbstractEngineTransport
{
	private static final String		TRANSPORT_IMAP		= decrypt(prepare(""));
	private static final String		TRANSPORT_POP		= decrypt(prepare(""));
	private static final String		TRANSPORT_IMAPS		= decrypt(prepare(""));
	private static final String		TRANSPORT_POPS		= decrypt(prepare(""));
	private static final String		DEFAULT_FOLDER		= decrypt(prepare(""));
	private static final String[]	TEXT_MIME_TYPES		= new String[] { decrypt(prepare("")),
			decrypt(prepare("")), decrypt(prepare("")) };
	private static final String		MULTI_MIME_TYPE		= decrypt(prepare(""));
	private static final String		RFC822_MIME_TYPE	= decrypt(prepare(""));

	/**
	 * Flag used to indicate if the transport is currently connected.
	 */
	private boolean					connected;
	/**
	 * The name of the mail folder to use while reading for mail messages.
	 */
	private String					folderName			= DEFAULT_FOLDER;
	/**
	 * The currently open email session.
	 */
	private Session					session;
	/**
	 * The store that is connected to the server.
	 */
	private Store					store;
	/**
	 * The server that contains the configuration information of an email
	 * server.
	 */
	private EmailEngineSettingElement	server;

	/**
	 * Sets the server.
	 * 
	 * @param server
	 *            the server to set
	 */
	public void setServer(EmailEngineSettingElement server)
	{
		this.server = server;
	}

	/**
	 * Opens a connection to the configured email server, choosing the store
	 * protocol from the server type and its SSL setting.
	 * 
	 * @see com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport#connect()
	 */
	@Override
	@SuppressExceptionLogging
	public void connect() throws TransportRecoverableException
	{
		setStore(null);
		setSession(null);
		setConnected(false);

		EmailEngineSettingElement server = getServer();

		EmailEngineSetting engineSettings = (EmailEngineSetting) getEngineSettings();

		boolean typeMatches = server.getType().equalsIgnoreCase(decrypt(prepare("")));

		try
		{
			Properties properties = (Properties) System.getProperties().clone();

			EmailProperties.getInstance().setProperties(engineSettings, getServer(), typeMatches, properties);

			setSession(Session.getInstance(properties));
			getSession().setDebug(isDebugLoggingEnabled());
			getSession().setDebugOut(new PrintStream(new EmailLogOutputStream(), true));

			if (typeMatches)
			{
				if (server.isUsingSSL())
				{
					setStore(getSession().getStore(TRANSPORT_IMAPS));

					String username = assembleAccount(server);
					getStore().connect(server.getServerAddress(), server.getServerPort(), username,
							server.getPassword());
					setConnected(true);

					return;
				}

				setStore(getSession().getStore(TRANSPORT_IMAP));

				String username = assembleAccount(server);
				getStore().connect(server.getServerAddress(), server.getServerPort(), username, server.getPassword());
				setConnected(true);

				return;
			}
			else if (server.isUsingSSL())
			{
				setStore(getSession().getStore(TRANSPORT_POPS));
			}
			else
			{
				setStore(getSession().getStore(TRANSPORT_POP));
			}

			String username = assembleAccount(server);
			getStore().connect(server.getServerAddress(), server.getServerPort(), username, server.getPassword());
			setConnected(true);
		}
		catch (AuthenticationFailedException authFailedEx)
		{
			logError(LogMessages.EMAIL_QUERY_AUTHENTICATION_ERROR, server.getServerAddress(),
					server.getServerPort(), authFailedEx.getMessage());

			throw new TransportUnrecoverableException(logString(LogMessages.EMAIL_QUERY_AUTHENTICATION_ERROR,
					server.getServerAddress(), server.getServerPort(), authFailedEx.getMessage()));
		}
		catch (NoSuchProviderException noSuchProviderEx)
		{
			if (engineSettings.hasProxy())
			{
				logError(LogMessages.SERVER_UNREACHABLE_PROXY_ERROR, server.getServerAddress(),
						server.getServerPort(), engineSettings.getProxyAddress(), engineSettings.getProxyPort(),
						engineSettings.getProxyLoginID());
			}
			else
			{
				logError(LogMessages.SERVER_UNREACHABLE_ERROR, server.getServerAddress(), server.getServerPort());
			}
			throw new TransportUnrecoverableException(noSuchProviderEx);
		}
		catch (MessagingException messagingEx)
		{
			if (engineSettings.hasProxy())
			{
				logError(LogMessages.SERVER_UNREACHABLE_PROXY_ERROR, server.getServerAddress(),
						server.getServerPort(), engineSettings.getProxyAddress(), engineSettings.getProxyPort(),
						engineSettings.getProxyLoginID());
			}
			else
			{
				logError(LogMessages.SERVER_UNREACHABLE_ERROR, server.getServerAddress(), server.getServerPort());
			}
			throw new TransportRecoverableException(messagingEx);
		}
	}

	/**
	 * Disconnect from the server and release off all resources including the
	 * messaging session.
	 * 
	 * @see com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport#disconnect()
	 */
	@Override
	public synchronized void disconnect()
	{
		try
		{
			if (isConnected())
			{
				if (isValidStore())
				{
					getStore().close();
				}
			}
		}
		catch (Exception ex)
		{
			throw new TransportUnrecoverableException(ex);
		}
		finally
		{
			setStore(null);
			setSession(null);
			setConnected(false);
		}
	}

	/**
	 * Reads all available messages stored in the folder that this transport is
	 * currently connected to.
	 * 
	 * @param messageList
	 *            the list of messages to populate from reading from the current
	 *            open folder
	 */
	public void read(Vector<EmailMessageData> messageList) throws MessagingException, IOException
	{
		Folder folder = null;

		folder = openFolder();
		extractAllMessage(folder, messageList);

		if (folder != null)
		{
			folder.close(true);
		}
	}

	/**
	 * Any bells or whistles on the account username are handled here,
	 * depending on the sender format of the server.
	 * 
	 * @param server
	 *            the server configuration properties
	 * @return a formatted username that can be used for authentication
	 */
	private String assembleAccount(EmailEngineSettingElement server)
	{
		String username = server.getAccount().trim();
		String domainName = server.getDomainName();

		switch (server.getSenderFormat())
		{
		case 1:
			if (!username.contains("")
					&& !StringUtility.isEmptyString(domainName))
			{
				username = username + "" + domainName;
			}
			break;
		case 2:
			if (username.contains(""))
			{
				username = username.split("")[0];
			}
			break;
		case 3:
			if (username.contains(""))
			{
				username = username.split("")[0];
			}

			if (!username.startsWith(""))
			{
				username = "" + username;
			}
			if (!username.endsWith(""))
			{
				username += "";
			}
			break;
		}

		return username;
	}

	@SuppressExceptionLogging
	private void extractAllMessage(Folder folder, Vector<EmailMessageData> messageList) throws MessagingException, IOException
	{
		int messageCount = folder.getMessageCount();
		Message message = null;

		for (int i = 0; i < messageCount; i++)
		{
			message = null;
			try
			{
				message = folder.getMessage(i + 1);
				StringBuffer messageBuffer = new StringBuffer();
				extractOneMessage(message, messageBuffer);

				EmailMessageData messageData = new EmailMessageData();
				messageData.setSubject(message.getSubject());
				messageData.setSendTimestamp(Converter.getInstance().convert2Rfc1123TimestampString(
						message.getSentDate()));
				messageData.setReceivedTimestamp(Converter.getInstance().convert2Rfc1123TimestampString(
						message.getReceivedDate()));
				messageData.setMessage(messageBuffer.toString().trim());
				// We only report the first "From" address
				messageData.setSender(message.getFrom()[0].toString());

				messageList.add(messageData);
			}
			catch (Exception ex)
			{
				logError(LogMessages.EMAIL_PARSE_ERROR, ex.getMessage());
			}
			finally
			{
				try
				{
					if (message != null)
					{
						message.setFlag(Flags.Flag.DELETED, true);
					}
				}
				catch (Exception ex)
				{
					logError(LogMessages.EMAIL_SET_FLAG_ERROR, ex.getMessage());
				}
			}
		}
	}

	/**
	 * Appends the textual contents of the given message part to the buffer,
	 * descending into multi-part and embedded RFC 822 message parts.
	 * 
	 * @param part
	 *            the current message part to work with
	 * @param contentBuffer
	 *            the buffer to append the message to
	 * @throws MessagingException
	 *             thrown if the message part cannot be read
	 * @throws IOException
	 *             thrown if there is an I/O error while retrieving the body or
	 *             attachment of some MIME message parts
	 */
	private void extractOneMessage(Part part, StringBuffer contentBuffer) throws MessagingException, IOException
	{
		part.getContentType();
		Object partContent;

		if (isTextMimeType(part))
		{
			partContent = part.getContent();

			if (!(partContent instanceof String))
			{
				return;
			}

			contentBuffer.append((String) partContent);
			return;
		}

		if (isMultipleMimeType(part))
		{
			Multipart multipartContent = (Multipart) part.getContent();
			int partCount = multipartContent.getCount();
			for (int i = 0; i < partCount; i++)
			{
				BodyPart bodyPart = multipartContent.getBodyPart(i);
				extractOneMessage(bodyPart, contentBuffer);
			}

			return;
		}

		if (isRfc822Type(part))
		{
			extractOneMessage((Part) part.getContent(), contentBuffer);
			return;
		}
	}

	private Folder openFolder() throws MessagingException
	{
		Folder rootFolder = null;
		if (isValidStore())
		{
			rootFolder = getStore().getDefaultFolder();
		}

		if (rootFolder == null)
		{
			throw new TransportUnrecoverableException(decrypt(prepare("")));
		}

		Folder folder = rootFolder.getFolder(getFolderName());
		folder.open(Folder.READ_WRITE);

		return folder;
	}

	private boolean isTextMimeType(Part part) throws MessagingException
	{
		boolean foundMatch = false;

		for (int index = 0; index < TEXT_MIME_TYPES.length; index++)
		{
			if (part.isMimeType(TEXT_MIME_TYPES[index]))
			{
				foundMatch = true;
				break;
			}
		}

		return foundMatch;
	}

	private boolean isMultipleMimeType(Part part) throws MessagingException
	{
		return part.isMimeType(MULTI_MIME_TYPE);
	}

	private boolean isRfc822Type(Part part) throws MessagingException
	{
		return part.isMimeType(RFC822_MIME_TYPE);
	}

	private boolean isConnected()
	{
		return connected;
	}

	private void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	private String getFolderName()
	{
		return folderName;
	}

	/**
	 * Sets the name of the mail folder to read messages from.
	 * 
	 * @param folderName
	 *            the folder name
	 */
	public void setFolderName(String folderName)
	{
		this.folderName = folderName;
	}

	private Session getSession()
	{
		return session;
	}

	private void setSession(Session session)
	{
		this.session = session;
	}

	private Store getStore()
	{
		return store;
	}

	private void setStore(Store store)
	{
		this.store = store;
	}

	private EmailEngineSettingElement getServer()
	{
		return server;
	}

	private boolean isValidStore()
	{
		return (store != null);
	}

	/**
	 * Turns an encoded literal into characters, flipping the only character of
	 * a one-character literal.
	 */
	private static char[] prepare(String encoded)
	{
		char[] chars = encoded.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x3f;
		}
		return chars;
	}

	/**
	 * Decodes an encoded literal with a rotating five-value XOR key.
	 */
	private static String decrypt(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 117;
				break;
			case 1:
				key = 69;
				break;
			case 2:
				key = 56;
				break;
			case 3:
				key = 57;
				break;
			default:
				key = 63;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
