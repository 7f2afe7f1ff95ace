package com.mitebex.apex.component.device.engine.notes;

import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.TransportRecoverableException;
import com.mitebex.apex.component.device.engine.exceptions.TransportUnrecoverableException;
import com.mitebex.apex.component.device.engine.misc.EmailPriority;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.model.engines.providers.NotesServiceProvider;
import com.mitebex.apex.model.engines.settings.NotesEngineSetting;
import com.mitebex.apex.model.engines.settings.NotesEngineSettingElement;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.activation.DataSource;
import javax.activation.URLDataSource;

import lotus.domino.Document;
import lotus.domino.MIMEEntity;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;
import lotus.domino.Stream;

import java.util.Base64;

/**
 * A transport used by the Notes engine to send notifications as MIME mail
 * through a Lotus Domino server.
 */
class NotesTransport extends AbstractEngineTransport {
	// string table with item names, header names, content field keys and the charset
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode("")
	};

	private static final int CONNECTION_TIMEOUT = 1000 * 120;
	private static final String SSL_ENABLE_STRING = decode(""); 
	private static final String CONTENT_FORMAT_TEXT = decode("");
	private static final String CONTENT_FORMAT_HTML= decode("");
	private static final String CONTENT_ALT_TYPE = decode("");
	private static final String CONTENT_ROOT_TYPE = decode("");
	private static final String CONTENT_TYPE = decode("");
	private static final String ATTACH_CONTENT_POS = decode("");
	private static final String ATTACH_CONTENT_TYPE = decode("");
	private static final int MAX_BUFFER_SIZE = 1024;
	
	// stores the LiveNotification object being written to the device
	private LiveNotification message;

	// the notes session
	private Session dominoSession;

	// the database used by notes software, used to create the Document object
	private lotus.domino.Database dominoDb;

	// the setting element used by the notes engine instance
	private NotesEngineSettingElement settingElement;

	// the timer used to generate a connection timeout
	private static Timer connectionTimer = new Timer(STRINGS[20]);

	// a connection timeout task used to timeout when the device attempts
	// to connect for too long but does not throw an exception
	private ConnectionTimeoutTask connectionTimerTask;

	/**
	 * The internal connection timeout task.
	 */
	private class ConnectionTimeoutTask extends TimerTask {

		private AbstractEngineTransport parent;

		/**
		 * Default, basic constructor
		 */
		public ConnectionTimeoutTask(AbstractEngineTransport parent) {
			this.parent = parent;
		}

		/**
		 * When the task runs disconnects the connection thus forcing the transport to throw an exception and
		 * cancels the task so that it will not run again.
		 */
		@Override
		public void run() {
			try {
				parent.disconnect();
			} catch (TransportUnrecoverableException e) {
				// we already timed out trying to connect so no issue if we do not
				// disconnect cleanly
			}
			this.cancel();
		}
	}
	
	@Override
	@SuppressExceptionLogging
	public void connect() {
		String user = getSettingElement().getAccount();
		String password = getSettingElement().getPassword();
		String server = getSettingElement().getServerAddress();
		String dbName = getSettingElement().getMailBox();

		setConnectionTimerTask(new ConnectionTimeoutTask(this));
		connectionTimer.schedule(getConnectionTimerTask(), CONNECTION_TIMEOUT);
		try {

			if (getSettingElement().isUsingSSL()) {
				String[] sslString = { SSL_ENABLE_STRING };
				setDominoSession(NotesFactory.createSession(server, sslString, user, password));
			} else {
				setDominoSession(NotesFactory.createSession(server, user, password));
			}
			setDominoDb(getDominoSession().getDatabase(server, dbName));
			logInfo(LogMessages.NOTES_CONNECTION_SUCCESS, getDominoSession().getUserName());

		} catch (NotesException e) {
			if (e.id == 4442) {
				logThrowable(e, LogMessages.NOTES_GENERAL_CONNECTION_ERROR);
				throw new TransportUnrecoverableException(e);
			}
			logThrowable(e, LogMessages.NOTES_GENERAL_CONNECTION_ERROR);
			throw new TransportRecoverableException(e);
		} catch (Exception e) {
			logThrowable(e, LogMessages.NOTES_GENERAL_CONNECTION_ERROR);
			throw new TransportRecoverableException(e);
		} finally {
			getConnectionTimerTask().cancel();
			connectionTimer.purge();
		}
	}

	@Override
	public synchronized void disconnect() {

		try {
			if (getDominoDb() != null)
				getDominoDb().recycle();
		} catch (NotesException e) {
			logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, e);
		}

		try {
			if (getDominoSession() != null)
				getDominoSession().recycle();
		} catch (NotesException e) {
			logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, e);
		}
	}

	@SuppressExceptionLogging
	public void write(String notificationId, String messageMimeType, String message, boolean success) {
		Document emailDoc = null;
		try {
			getDominoSession().setConvertMIME(false);
			emailDoc = getDominoDb().createDocument();
			setDocument(emailDoc, getSettingElement(), messageMimeType, message, success);			
			emailDoc.send(false);

		} catch (Exception e) {
			throw new TransportRecoverableException(e);
		}
		finally {
			try {
				getDominoSession().setConvertMIME(true);		
			} catch (Exception e) {
					logWarn(LogMessages.SERIAL_PORT_DISCONNECT_FAILED, e);
			}
		}
	}

	/**
	 * Sets the values of the document object, which is used to send the email
	 * 
	 * @param doc
	 *            the document to which the email information will be set
	 * @param settings
	 *            the notes engine setting element used to create the document
	 * @param msg
	 *            the plain text message
	 * @param htmlMessage
	 *            the HTML version of the message
	 * @param hasAttachments
	 *            whether the attachments of the notification are added
	 * @throws NotesException
	 *             if the notes transport is disconnected
	 * @throws UnsupportedEncodingException
	 *             if the message encoding is not supported
	 */
	private void setDocument(Document doc, NotesEngineSettingElement settings, String msg, String htmlMessage,
			boolean hasAttachments) throws NotesException,
			UnsupportedEncodingException {

		NotesServiceProvider sp = (NotesServiceProvider) getServiceProvider();
		Stream iStream = getDominoSession().createStream();		

		doc.replaceItemValue(STRINGS[16], STRINGS[17]);

		List<String> attachments = 
			getMessage().getContentListField(STRINGS[15]);
		String sender = getMessage().getContentStringField(STRINGS[14]);

		if (StringUtility.isEmptyString(sender)) {
			sender = settings.getSender();
		}
		// don't set the sender if neither the notification nor the settings have one
		if (!StringUtility.isEmptyString(sender))
			doc.replaceItemValue(STRINGS[13], sender);

		MIMEEntity mimeRoot = doc.createMIMEEntity();

		boolean hasHtml = !StringUtility.isEmptyString(htmlMessage);

		if (hasHtml) {
			if (hasAttachments && (attachments != null)
					&& attachments.size() > 0) {
				createRootHeader(mimeRoot, settings, sp, CONTENT_ROOT_TYPE);
				createHtmlMessageWithAttachment(msg, htmlMessage, attachments,
						mimeRoot, iStream);				
				return;
			}
			createRootHeader(mimeRoot, settings, sp, CONTENT_ALT_TYPE);
			createHtmlMessage(msg, htmlMessage, mimeRoot, iStream);			
			return;
		}
		if (hasAttachments && (attachments != null)
				&& attachments.size() > 0) {
			createRootHeader(mimeRoot, settings, sp, CONTENT_ROOT_TYPE);
			createMessageWithAttachment(msg, attachments, mimeRoot, iStream);
			return;
		}

		createRootHeader(mimeRoot, settings, sp, CONTENT_ROOT_TYPE);
		createMessage(msg, mimeRoot, iStream);
	}

	/**
	 * Creates MIMEHeader, which contains additional information such as toList,
	 * ccList and the priorities and such, to the MIMRoot file header
	 * 
	 * @param mime
	 *            the notes MIMEContent file header of which the additional
	 *            information will be added
	 * @param settings
	 *            the notes engine setting element used
	 * @param sp
	 *            the notes service provider engine containing additional
	 *            settings for the notes engine
	 * @param mimeType
	 *            the content type of the root entity
	 * @throws NotesException
	 *             if the notes transport is disconnected
	 * @throws UnsupportedEncodingException
	 *             if encoding is not supported
	 */
	private void createRootHeader(MIMEEntity mime,
			NotesEngineSettingElement settings, NotesServiceProvider sp,
			String mimeType) throws NotesException,
			UnsupportedEncodingException {
		List<String> toList = getMessage().getContentListField(STRINGS[2]);
		List<String> ccList = getMessage().getContentListField(STRINGS[3]);
		List<String> bccList = getMessage().getContentListField(STRINGS[5]);
		String priority = getMessage().getContentStringField(STRINGS[1]);
		
		if (!toList.contains(getMessage().getDevicePIN().toString())) {
			toList.add(getMessage().getDevicePIN().toString());
		}

		String replyTo = getMessage().getContentStringField(STRINGS[6]);
		if (StringUtility.isEmptyString(replyTo)) {
			replyTo = sp.getReplyTo();
		}

		// Create and set content type and priority property in mime content
		// header
		mime.createHeader(CONTENT_TYPE).setHeaderVal(mimeType);
		mime.createHeader(STRINGS[4]).setHeaderVal(
				EmailPriority.getXPriorityValue(priority));

		String precedence = getMessage().getContentStringField(STRINGS[12]);
		if (!( StringUtility.isEmptyString(precedence))) {
			mime.createHeader(STRINGS[9]).setHeaderVal(precedence);
		}

		// Add each header element to the mime content header if list is
		// not empty
		if (toList.size() > 0) {
			StringBuffer tmp = new StringBuffer();
			for (String s : toList) {
				tmp.append(s);
				tmp.append("");
				
			}

			mime.createHeader(STRINGS[11]).setHeaderVal(
					tmp.substring(0, tmp.length() - 1));
		}

		if (ccList.size() > 0) {
			StringBuffer tmp = new StringBuffer();
			for (String s : ccList) {
				tmp.append(s);
				tmp.append("");
			}
			mime.createHeader(STRINGS[7]).setHeaderVal(
					tmp.substring(0, tmp.length() - 1));
		}

		if (bccList.size() > 0) {
			StringBuffer tmp = new StringBuffer();
			for (String s : bccList) {
				tmp.append(s);
				tmp.append("");
			}
			mime.createHeader(STRINGS[8]).setHeaderVal(
					tmp.substring(0, tmp.length() - 1));
		}
				
		// Set the reply address
		if (!StringUtility.isEmptyString(replyTo)) {
			mime.createHeader(STRINGS[10]).setHeaderVal(replyTo);
		}
		logDebug(LogMessages.NOTES_OUTBOUND_HEADERS, mime.getHeaders());		
	}

	/**
	 * Sets overall content of the incoming message to the Notes
	 * MIMEEntity
	 * 
	 * @param msg
	 *            the incoming message for which content will be added
	 * @param child
	 *            the MIMEEntity object which represents the file contents
	 * @param is
	 *            the Stream object used to write the content to
	 * @throws NotesException
	 *             when the service is not available
	 * @throws UnsupportedEncodingException
	 *             if the message encoding is not supported
	 */
	private void createMessage(String msg, MIMEEntity child, Stream is)
			throws NotesException, UnsupportedEncodingException {

		MIMEEntity subChild = child.createChildEntity();
		is.write(msg.getBytes(STRINGS[0]));
		subChild.setContentFromBytes(is, CONTENT_FORMAT_TEXT,
				1726);
		subChild.encodeContent(1726);
		is.truncate();
	}

	/**
	 * Sets message with it's attachment to a notes email message
	 * 
	 * @param msg
	 *            Message for which is added to the MIME element
	 * @param attach
	 *            List of attachments
	 * @param child
	 *            the MIMEEntity object attached by the message
	 * @param is
	 *            stream object for the mime entity
	 * @throws NotesException
	 *             when the service is not available
	 * @throws UnsupportedEncodingException
	 *             if the message encoding is not supported
	 */
	private void createMessageWithAttachment(String msg,
			List<String> attach, MIMEEntity child, Stream is)
			throws NotesException, UnsupportedEncodingException {
		createMessage(msg, child, is);

		for (String s : attach) {
			addAttachment(s, child, is);
		}
	}

	/**
	 * Sets the overall message entity to the notes email content
	 * 
	 * @param msg
	 *            the plain text message
	 * @param htmlMsg
	 *            the HTML message
	 * @param child
	 *            the MIMEEntity object which represents the file contents
	 * @param is
	 *            the Stream object used to write the content to
	 * @throws NotesException
	 *             when the service is not available
	 * @throws UnsupportedEncodingException
	 *             if the message encoding is not supported
	 */
	private void createHtmlMessage(String msg, String htmlMsg,
			MIMEEntity child, Stream is) throws NotesException,
			UnsupportedEncodingException {

		MIMEEntity subChild = child.createChildEntity();
		is.write(msg.getBytes(STRINGS[0]));
		subChild.setContentFromBytes(is, CONTENT_FORMAT_TEXT,
				1726);
		subChild.encodeContent(1726);
		is.truncate();

		subChild = child.createChildEntity();
		is.write(htmlMsg.getBytes(STRINGS[0]));
		subChild.setContentFromBytes(is, CONTENT_FORMAT_HTML,
				1726);
		subChild.encodeContent(1726);
		is.truncate();
	}

	/**
	 * Add the HTML message and incorporate an attachment into the mime entity
	 * used by notes
	 * 
	 * @param msg
	 *            the text message for which the entity will represent
	 * @param htmlMsg
	 *            the message in html format
	 * @param attach
	 *            the attachment in to the mime entity
	 * @param child
	 *            the entity for which the mimes are added into
	 * @param is
	 *            the stream object used to set mime content
	 * @throws NotesException
	 *             when the service is unavailable
	 * @throws UnsupportedEncodingException
	 *             if the message encoding is not supported
	 */
	private void createHtmlMessageWithAttachment(String msg,
			String htmlMsg, List<String> attach, MIMEEntity child, Stream is)
			throws NotesException, UnsupportedEncodingException {
		MIMEEntity subChild1 = child.createChildEntity();
		subChild1.createHeader(CONTENT_TYPE).setHeaderVal(CONTENT_ALT_TYPE);

		MIMEEntity subChild2 = subChild1.createChildEntity();
		is.write(msg.getBytes(STRINGS[0]));
		subChild2.setContentFromBytes(is, CONTENT_FORMAT_TEXT,
				1726);
		subChild2.encodeContent(1726);
		is.truncate();

		subChild2 = subChild1.createChildEntity();
		is.write(htmlMsg.getBytes(STRINGS[0]));
		subChild2.setContentFromBytes(is, CONTENT_FORMAT_HTML,
				1726);
		subChild2.encodeContent(1726);
		is.truncate();

		for (String str : attach) {
			addAttachment(str, child, is);
		}
	}

	/**
	 * Add an email attachment to the MIME entity
	 * 
	 * @param attach
	 *            the attachment URL
	 * @param child
	 *            the entity for which the attach content is added to
	 * @param is
	 *            the stream object used to set the attachments
	 */
	private void addAttachment(String attach, MIMEEntity child, Stream is) {
		try {
			checkURL(attach);
			String sFileName = getFileName(attach);

			String sEncContentData = getOneAttachment(attach);
			// Create a subentity for the attachment
			MIMEEntity subChild3 = child.createChildEntity();
			subChild3.createHeader(ATTACH_CONTENT_POS).setHeaderVal(STRINGS[19] + sFileName + "");
			is.writeText(sEncContentData);
			subChild3.setContentFromText(is, STRINGS[18] + sFileName
					+ "", 1727);
			is.truncate();
		} catch (MalformedURLException e) {
			logError(LogMessages.EMAIL_ADD_ATTACHMENT_FAILED, e);
		} catch (Exception e) {
			logError(LogMessages.EMAIL_ADD_ATTACHMENT_FAILED, e);
		}
	}

	/**
	 * Returns the file name of an attachment from a URL
	 * 
	 * @param path
	 *            the filepath string for which the substring is returned
	 * @return the part of the path after the last slash
	 */
	private String getFileName(String path) {

		String result = path;
		int index = path.lastIndexOf('/');
		if (index >= 0) {
			result = path.substring(index + 1, path.length());
		}
		return result;
	}

	/**
	 * Reads the attachment at the given URL and returns its content Base64 encoded
	 * 
	 * @param path
	 *            the URL of the attachment
	 * @return String representing the attachment
	 * @throws IOException
	 *             if the attachment cannot be read
	 */
	private String getOneAttachment(String path) throws IOException {
		URL url = new URL(path);
		DataSource ds = new URLDataSource(url);
		InputStream is = ds.getInputStream();

		byte buff[] = new byte[MAX_BUFFER_SIZE];
		byte result[] = null;
		int count = 0;
		int cumCount = 0;
		count = is.read(buff);
		while (count > 0) {
			cumCount += count;
			if (result == null) {
				result = new byte[count];
				System.arraycopy(buff, 0, result, 0, count);
			} else {
				byte[] tmp = result;
				result = new byte[cumCount];
				System.arraycopy(tmp, 0, result, 0, cumCount - count);
				System.arraycopy(buff, 0, result, cumCount - count, count);
			}
			count = is.read(buff);
		}
		return Base64.getMimeEncoder().encodeToString(result);
	}

	/**
	 * Checks that the attachment URL can be opened
	 * 
	 * @param path
	 *            the URL of the attachment
	 * @throws MalformedURLException
	 *             if the url is malformed
	 * @throws IOException
	 *             if the content cannot be retrieved
	 */
	private void checkURL(String path) throws MalformedURLException, IOException {
		URL url = new URL(path);
		url.getContent();
	}

	// gets the notes engine setting element
	private NotesEngineSettingElement getSettingElement() {

		if (settingElement == null) {
			settingElement = (NotesEngineSettingElement) ((NotesEngineSetting) getEngineSettings())
					.getElementSettings().get(0);
		}

		return settingElement;
	}

	// gets the live notification message being written to the device
	private LiveNotification getMessage() {
		return message;
	}

	/**
	 * sets the value of the notification object
	 * 
	 * @param message
	 *            the notification to be set
	 */
	public void setMessage(LiveNotification message) {
		this.message = message;
	}

	/* Get the Domino database */
	public lotus.domino.Database getDominoDb() {
		return dominoDb;
	}

	/* Set the Domino database */
	public void setDominoDb(lotus.domino.Database dominoDb) {
		this.dominoDb = dominoDb;
	}

	/* Get the Domino session */
	public lotus.domino.Session getDominoSession() {
		return dominoSession;
	}

	/* Set the Domino session */
	public void setDominoSession(lotus.domino.Session dominoSession) {
		this.dominoSession = dominoSession;
	}

	// gets the connection time out task
	private ConnectionTimeoutTask getConnectionTimerTask() {
		return connectionTimerTask;
	}

	// sets the connection time out task
	private void setConnectionTimerTask(
			ConnectionTimeoutTask connectionTimerTask) {
		this.connectionTimerTask = connectionTimerTask;
	}

	// reverses the XOR masking of the string table entries
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		// single characters carry an extra mask
		if (chars.length == 1) {
			chars[0] ^= 0x60;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 18;
					break;
				case 1:
					key = 109;
					break;
				case 2:
					key = 27;
					break;
				case 3:
					key = 12;
					break;
				default:
					key = 96;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
