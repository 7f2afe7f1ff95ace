/*
 * Sends a plain-text mail to one recipient through JavaMail, using host, port and sender read from
 * the node configuration. Each sendMail call first reloads those three values and returns false if
 * any is still unset. Otherwise it builds a session and transport, connects with no user name or
 * password, and sends a MimeMessage. Any exception along the way becomes a false result instead of
 * being thrown.
 */
package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class AdminEmailGeneratorImpl extends NodeSubcomponentImpl implements AdminEmailGenerator {
	/**
	 * Protocol name passed to Session.getTransport, fixed when the class loads.
	 */
	private static final String TRANSPORT = decode("");
	/**
	 * Sentinel for an unconfigured port; isConfigured refuses to send while the port still holds
	 * it.
	 */
	private static final int NO_PORT_SPECIFIED = -1;
	
	private Session session;
	private Transport transport;
	private int port;
	private String sender;
	private String host;
	
	public AdminEmailGeneratorImpl() {
		super();
		
		this.port = NO_PORT_SPECIFIED;
	}
	
	public boolean sendMail(String message, String subject, String recipientEmailAddress) {
		// Reloading on every call lets configuration changes take effect on the next mail.
		this.refreshConfiguration();
		
		if (!this.isConfigured()) {
			return false;
		}
		
		try {
	        //create the Session with properties of the system
	        Properties props = new Properties();
	        // Session.getDefaultInstance returns a session shared within the JVM, so these empty
	        // properties count only on the call that creates it.
	        this.setSession(Session.getDefaultInstance(props));
	         
	        //get a transport implementation from JavaMail
	        this.setTransport(this.getSession().getTransport(TRANSPORT));
	
	        //connect to Mail host
	        this.getTransport().connect(this.getHost(), this.getPort(), null, null);
	
	        //create an array of addresses
	        Address[] addresses = {
	            new InternetAddress(recipientEmailAddress)};
	
	        //create a MIME message object
	        Message msg = new MimeMessage(this.getSession());
	
	        //set message headers and content
	        msg.setFrom(new InternetAddress(this.getSender()));
	        // The same address array is passed to sendMessage below, so the header and the actual
	        // delivery target agree.
	        msg.setRecipients(Message.RecipientType.TO, addresses);
	
	        msg.setSubject(subject);
	        msg.setText(message);
	
	        //send the message to appropriate transport
	        this.getTransport().sendMessage(msg, addresses);
		} catch (Exception e) {
			// Covers address parsing, connection and send failures alike; the caller only learns
			// that sending failed.
			return false;
		}
		
        return true;
	}

	private boolean isConfigured() {
		if (this.getPort() == NO_PORT_SPECIFIED || this.getHost() == null || this.getSender() == null) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * A missing key or a null value leaves the previous field value in place, so a value once set
	 * is kept until replaced.
	 */
	private void refreshConfiguration() {
		final Configuration configuration = this.getNodeComponentContext().getConfiguration();
		
		ConfigurationParameter cp;
		
		if (configuration.containsKey(ConfigurationParameterKey.GLOBAL_MAIL_HOST)) {
			cp = configuration.get(ConfigurationParameterKey.GLOBAL_MAIL_HOST);
			
			if (cp.getValue() != null) {
				this.setHost(cp.getValue());
			}
		}
		
		if (configuration.containsKey(ConfigurationParameterKey.GLOBAL_MAIL_PORT)) {
			cp = configuration.get(ConfigurationParameterKey.GLOBAL_MAIL_PORT);
			
			if (cp.getValue() != null) {
				// For example, a configured value of 25 replaces the -1 sentinel and lets
				// isConfigured pass once host and sender are also set.
				this.setPort(cp.getIntValue());
			}
		}
		
		if (configuration.containsKey(ConfigurationParameterKey.GLOBAL_MAIL_SENDER)) {
			cp = configuration.get(ConfigurationParameterKey.GLOBAL_MAIL_SENDER);
			
			if (cp.getValue() != null) {
				this.setSender(cp.getValue());
			}
		}
	}
	
	private Transport getTransport() {
		return this.transport;
	}

	private void setTransport(Transport transport) {
		this.transport = transport;
	}

	private Session getSession() {
		return this.session;
	}

	private void setSession(Session session) {
		this.session = session;
	}

	private String getHost() {
		return this.host;
	}

	private void setHost(String host) {
		this.host = host;
	}

	private int getPort() {
		return this.port;
	}

	private void setPort(int port) {
		this.port = port;
	}

	private String getSender() {
		return this.sender;
	}

	private void setSender(String sender) {
		this.sender = sender;
	}
	
	/**
	 * XORs each character with a five-entry key picked by index modulo 5 and interns the result; a
	 * one-character input is first XORed with an extra mask.
	 */
	private static String decode(String encoded) {
		final int[] key = { 98, 20, 122, 89, 13 };
		final char[] chars = encoded.toCharArray();
		
		// single character strings get an extra mask
		if (chars.length == 1) {
			chars[0] = (char) (chars[0] ^ 0xd);
		}
		
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		
		return new String(chars).intern();
	}
}
