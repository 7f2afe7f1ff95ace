package com.mitebex.apex.component.monitor.health;

import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.foundation.log.ExceptionLogging;

import java.util.Properties;
import java.util.PropertyResourceBundle;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.aspectj.lang.JoinPoint.EnclosingStaticPart;
import org.aspectj.runtime.reflect.Factory;

public class EmailGeneratorImpl extends NodeSubcomponentImpl implements EmailGenerator {

	private static final String	TRANSPORT;

	private static final int	NO_PORT_SPECIFIED	= -1;

	private Session				session;

	private Transport			transport;

	private int					port			= NO_PORT_SPECIFIED;

	private String				sender;

	private String				host;

	private String				recipient;

	private String				defaultSubject;

	private PropertyResourceBundle	userStrings;

	/**
	 * initialize
	 */
	public void initialize() {
		// This code is initializing the email generator
		setDefaultSubject(getUserStrings().getObject(strings[2]).toString());
	}

	/**
	 * 
	 * @see com.mitebex.apex.component.monitor.health.EmailGenerator#sendMail(java.lang.String,
	 *      java.lang.String)
	 * @param content
	 * @param subject
	 * @return true if e-mail could be sent, false if there was an exception or the e-mail generator
	 *         isn't fully configured
	 */
	public boolean sendMail(String content, String subject) {
		// if a required piece is missing, stop trying to send the email
		this.refreshConfiguration();
		if (!isConfigured()) {
			return false;
		}

		boolean isEmailSent = false;

		try {
			this.setSession(Session.getDefaultInstance(new java.util.Properties()));
			this.setTransport(getSession().getTransport(TRANSPORT));
			getTransport().connect(this.getHost(), this.getPort(), null, null);

			Address[] recipients = new Address[] { new InternetAddress(//
					getRecipient()) };

			javax.mail.Message oscarReport = new javax.mail.internet.MimeMessage(getSession());
			oscarReport.setFrom(new InternetAddress(getSender()));
			oscarReport.setRecipients(Message.RecipientType.BCC, recipients);
			oscarReport.setSubject(subject);
			oscarReport.setText(content);
			oscarReport.addHeader(strings[0], strings[1]);
			getTransport().sendMessage(oscarReport, recipients);

			isEmailSent = true;
		}
		catch (Exception e) {
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
		}
		finally {
			// Release the mail server connection
			if (getTransport() != null && getTransport().isConnected()) {
				try {
					getTransport().close();
				}
				catch (MessagingException e) {
					// Closing failures do not affect the send result
				}
			}
		}

		return isEmailSent;
	}

	/**
	 * @see com.mitebex.apex.component.monitor.health.EmailGenerator#sendMail(java.lang.String)
	 */
	public boolean sendMail(String content) {
		return this.sendMail( content, this.getDefaultSubject() );
	}

	/**
	 * isConfigured() Checks that appropriate pieces of configuration information are set.
	 * 
	 * @return true if port, host and recipient are all set
	 */
	private boolean isConfigured() {
		// Check that pieces are not missing that are needed to allow e-mailing
		if ((this.getPort() == NO_PORT_SPECIFIED)
				|| (this.getHost() == null)
				|| (this.getRecipient() == null)) {

			// is missing a required parameter
			return false;
		}

		return true;
	}

	/**
	 * Refreshes the configuration of the appropriate pieces.
	 * 
	 */
	private void refreshConfiguration() {
		Configuration configuration = this.getNodeComponentContext().getConfiguration();

		ConfigurationParameter configParam;

		if (configuration.containsKey(ConfigurationParameterKey.HM_MAIL_HOST)) {
			configParam = configuration.get(ConfigurationParameterKey.HM_MAIL_HOST);
			if (configParam.getValue() != null) {
				this.setHost(configParam.getValue());
			}
		}

		if (configuration.containsKey(ConfigurationParameterKey.HM_MAIL_RECIPIENT)) {
			configParam = configuration.get(ConfigurationParameterKey.HM_MAIL_RECIPIENT);
			if (configParam.getValue() != null) {
				this.setRecipient(configParam.getValue());
			}
		}

		if (configuration.containsKey(ConfigurationParameterKey.HM_MAIL_PORT)) {
			configParam = configuration.get(ConfigurationParameterKey.HM_MAIL_PORT);
			if (configParam.getValue() != null) {
				this.setPort(configParam.getIntValue());
			}
		}

		if (configuration.containsKey(ConfigurationParameterKey.HM_MAIL_SENDER)) {
			configParam = configuration.get(ConfigurationParameterKey.HM_MAIL_SENDER);
			if (configParam.getValue() != null) {
				this.setSender(configParam.getValue());
			}
		}

		// Fall back to the recipient as the sender
		if (this.getSender() == null) {
			this.setSender(this.getRecipient());
		}
	}

	/**
	 * @return Returns the transport.
	 */
	private Transport getTransport() {
		return transport;
	}

	/**
	 * @param transport The transport to set.
	 */
	private void setTransport(Transport transport) {
		this.transport = transport;
	}

	/**
	 * @return Returns the session.
	 */
	private Session getSession() {
		return session;
	}

	/**
	 * @param session The session to set.
	 */
	private void setSession(Session session) {
		this.session = session;
	}

	/**
	 * @return Returns the recipient.
	 */
	private String getRecipient() {
		return recipient;
	}

	/**
	 * @param recipient The recipient to set.
	 */
	private void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	/**
	 * Returns the SMTP host to connect to.
	 */
	private String getHost() {
		return host;
	}

	/**
	 * Sets the SMTP host to connect to.
	 */
	private void setHost(String host) {
		this.host = host;
	}

	/**
	 * @return Returns the port.
	 */
	private int getPort() {
		return port;
	}

	/**
	 * @param port The port to set.
	 */
	private void setPort(int port) {
		this.port = port;
	}

	/**
	 * @return the defaultSubject
	 */
	private String getDefaultSubject() {
		return this.defaultSubject;
	}

	/**
	 * @param defaultSubject the defaultSubject to set
	 */
	private void setDefaultSubject(String defaultSubject) {
		this.defaultSubject = defaultSubject;
	}

	/**
	 * @return the user strings
	 */
	public PropertyResourceBundle getUserStrings() {
		return userStrings;
	}

	/**
	 * @param userStrings the user strings to set
	 */
	public void setUserStrings(PropertyResourceBundle userStrings) {
		this.userStrings = userStrings;
	}

	/**
	 * @return the sender
	 */
	private String getSender() {
		return this.sender;
	}

	/**
	 * @param sender the sender to set
	 */
	private void setSender(String sender) {
		this.sender = sender;
	}

	// *****************************Aspect Injected Variables*****************************//
	private static final EnclosingStaticPart ajc$tjp_0;

	private static final String[] strings;

	// First step of decoding an encoded string constant
	private static char[] toKeyChars(String str) {
		char key = (char) 51;
		char[] out = str.toCharArray();
		if (out.length < 2 && out.length != 0)
			out[0] ^= key;
		return out;
	}

	// Second step of decoding an encoded string constant
	private static String fromKeyChars(char[] in) {
		for (int j = 0; j < in.length; j++) {
			int x = (int) in[j];
			int diff;
			switch (j % 5) {
			case 0:
				diff = (char) 4;
				break;
			case 1:
				diff = (char) 120;
				break;
			case 2:
				diff = (char) 22;
				break;
			case 3:
				diff = '#';
				break;
			default:
				diff = '3';
				break;
			}
			x ^= diff;
			in[j] = (char) x;
		}
		return new String(in).intern();
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	static {
		try {
			TRANSPORT = fromKeyChars(toKeyChars(""));
			String[] ss = new String[5];
			int i = 0;
			String str2 = "";
			while (true) {
				String s;
				switch (i) {
				case 0:
					s = fromKeyChars(toKeyChars(str2));
					str2 = s;
					ss[i] = str2;
					str2 = "";
					i = 1;
					continue;
				case 1:
					s = fromKeyChars(toKeyChars(str2));
					str2 = s;
					ss[i] = str2;
					str2 = "";
					i = 2;
					continue;
				case 2:
					s = fromKeyChars(toKeyChars(str2));
					str2 = s;
					ss[i] = str2;
					str2 = "";
					i = 3;
					continue;
				case 3:
					s = fromKeyChars(toKeyChars(str2));
					str2 = s;
					ss[i] = str2;
					str2 = "";
					i = 4;
					continue;
				case 4:
					s = fromKeyChars(toKeyChars(str2));
					str2 = s;
					ss[i] = str2;
					break;
				}
				break;
			}
			strings = ss;
			Factory factory = new Factory(strings[4],
					Class.forName(strings[3]));
			ajc$tjp_0 = factory
					.makeESJP(
							fromKeyChars(toKeyChars("")),
							factory.makeMethodSig(
									"",
									fromKeyChars(toKeyChars("")),
									strings[3],
									fromKeyChars(toKeyChars("")),
									fromKeyChars(toKeyChars("")),
									"",
									fromKeyChars(toKeyChars(""))),
							64);
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}
}
