package com.mitebex.apex.component.device.engine;

import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class AdminEmailGeneratorImpl extends NodeSubcomponentImpl implements AdminEmailGenerator {

	private static final String TRANSPORT = decode("");
	private static final int NO_PORT_SPECIFIED = -1;

	private Session session;
	private Transport transport;
	
	private int port = NO_PORT_SPECIFIED;
	private String sender;
	private String host;

	public boolean sendMail(String content, String subject, String toEmailAddress) {
		 this.refreshConfiguration();	
		 if (!this.isConfigured()) {
			 // we aren't ready to send email yet
			 return false;
		 }
		 
		 try {
			 String host = this.getHost();					//this is the host name of the smtp server
			 int port = this.getPort();						//this is the port that the smtp server is
		 											//listening on
			 
			 // create properties
			 Properties props = new Properties();
			
			 //create a Session object
			 Session session = Session.getDefaultInstance(props);
			 setSession(session);

			 //create a new transport object
			 this.setTransport(this.getSession().getTransport(TRANSPORT));
			 this.getTransport().connect(host, port, null, null);
			
			 InternetAddress addresses[] = new InternetAddress[1];
			 addresses[0] = new InternetAddress(toEmailAddress);
	
			 //create a message
			 MimeMessage msg = new MimeMessage(this.getSession());
			 InternetAddress sender = new InternetAddress(this.getSender());
			 msg.setFrom(sender);
			 msg.setRecipients(Message.RecipientType.TO, addresses);
			 
			 //add the subject
			 msg.setSubject(subject);
			
			 //add the message
			 msg.setText(content);

			 // then send the message!
			 this.getTransport().sendMessage(msg, addresses);
		} catch(Exception e) {
			// the exception is logged by the ExceptionLogging aspect
			return false;
		}
		return true;
	}

	private boolean isConfigured() {
		return this.getPort() != NO_PORT_SPECIFIED &&
				this.getHost() != null &&
				this.getSender() != null;
	}

	private void refreshConfiguration() {
		Configuration config = 
			this.getNodeComponentContext().getConfiguration();
		
		if (config.containsKey(ConfigurationParameterKey.GLOBAL_MAIL_HOST)) {
			ConfigurationParameter hostConfig = 
				config.get(ConfigurationParameterKey.GLOBAL_MAIL_HOST);
			if (hostConfig.getValue() != null) {
				this.setHost(hostConfig.getValue());
			}
		}
		
		if (config.containsKey(ConfigurationParameterKey.GLOBAL_MAIL_PORT)) {
			ConfigurationParameter portConfig = 
				config.get(ConfigurationParameterKey.GLOBAL_MAIL_PORT);
			if (portConfig.getValue() != null) {
				this.setPort(portConfig.getIntValue());
			}
		}
		
		if (config.containsKey(ConfigurationParameterKey.GLOBAL_MAIL_SENDER)) {
			ConfigurationParameter senderConfig = 
				config.get(ConfigurationParameterKey.GLOBAL_MAIL_SENDER);
			if (senderConfig.getValue() != null) {
				this.setSender(senderConfig.getValue());
			}
		}
		
	}

	private Transport getTransport() {
		return transport;
	}

	private void setTransport(Transport transport) {
		this.transport = transport;
	}

	private Session getSession() {
		return session;
	}

	private void setSession(Session session) {
		this.session = session;
	}

	private String getHost() {
		return host;
	}

	private void setHost(String host) {
		this.host = host;
	}

	private int getPort() {
		return port;
	}

	private void setPort(int port) {
		
		this.port = port;
		
	}

	private String getSender() {
		return sender;
	}

	private void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * Decodes an encoded string: a single character string is first XORed with 0x52,
	 * then every character is XORed with a repeating five character key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x52;
		}
		int[] key = { 127, 68, 39, 115, 82 };
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ key[i % 5]);
		}
		return new String(chars).intern();
	}
}
