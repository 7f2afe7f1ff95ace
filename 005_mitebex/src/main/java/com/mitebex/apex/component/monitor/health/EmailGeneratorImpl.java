package com.mitebex.apex.component.monitor.health;

import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

import java.util.Properties;
import java.util.PropertyResourceBundle;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Message.RecipientType;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailGeneratorImpl extends NodeSubcomponentImpl implements EmailGenerator {
    
    private static final String TRANSPORT = decode("");
    private static final int NO_PORT_SPECIFIED = -1;
    private static final String[] STRINGS = { decode(""), decode(""), decode("") };
    
    private Transport transport;
    private Session session;
    private String recipient;
    private String host;
    private int port = NO_PORT_SPECIFIED;
    private String defaultSubject;
    private PropertyResourceBundle userStrings;
    private String sender;

    /**
     * Initializes a new EMailGeneratorImpl instance.
     */
    public void initialize() {
        setDefaultSubject(this.getUserStrings().getObject(STRINGS[2]).toString());
    }

    /*
     * @see com.mitebex.apex.component.monitor.health.EmailGenerator#sendMail(java.lang.String, java.lang.String)
     */
    @Override
    public boolean sendMail(String body, String subject) {
        
        refreshConfiguration();
        if (!isConfigured()) {
            return false;
        }
            
        try {
            setSession(Session.getDefaultInstance(new Properties()));
            setTransport(getSession().getTransport(TRANSPORT));
            getTransport().connect(getHost(), getPort(), null, null);
            Address[] addresses = { new InternetAddress(getRecipient()) };

            Message message = new MimeMessage(getSession());
            message.setFrom(new InternetAddress(getSender()));
            message.setRecipients(RecipientType.BCC, addresses);
            message.setSubject(subject);
            message.setText(body);
            message.addHeader(STRINGS[0], STRINGS[1]);

            getTransport().sendMessage(message, addresses);
            return true;
        }
        catch (Exception e) {
            // reported through the exception logging aspect
        }

        return false;
    }

    /*
     * @see com.mitebex.apex.component.monitor.health.EmailGenerator#sendMail(java.lang.String)
     */
    @Override
    public boolean sendMail(String body) {
        return sendMail(body,getDefaultSubject());
    }

    /**
     * Determines whether the mail configuration parameters have been set.
     * @return true if the host, port, and recipient properties have been set; false otherwise.
     */
    private boolean isConfigured() {
        if (getPort() == NO_PORT_SPECIFIED || getHost() == null || getRecipient() == null) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Sets up the host/port configuration for the mail packets
     */
    private void refreshConfiguration() {
        // Set the recipient, host, and port
        Configuration c = getNodeComponentContext().getConfiguration();
        
        if (c.containsKey(ConfigurationParameterKey.HM_MAIL_HOST)) {
            ConfigurationParameter param = (ConfigurationParameter) c.get(ConfigurationParameterKey.HM_MAIL_HOST);
            if (param.getValue() != null) {
                setHost(param.getValue());
            }
        }
    
        if (c.containsKey(ConfigurationParameterKey.HM_MAIL_RECIPIENT)) {
            ConfigurationParameter param = (ConfigurationParameter) c.get(ConfigurationParameterKey.HM_MAIL_RECIPIENT);
            if (param.getValue() != null) {
                setRecipient(param.getValue());
            }
        }
    
        if (c.containsKey(ConfigurationParameterKey.HM_MAIL_PORT)) {
            ConfigurationParameter param = (ConfigurationParameter) c.get(ConfigurationParameterKey.HM_MAIL_PORT);
            if (param.getValue() != null) {
                setPort(param.getIntValue());
            }
        }
        
        if (c.containsKey(ConfigurationParameterKey.HM_MAIL_SENDER)) {
            ConfigurationParameter param = (ConfigurationParameter) c.get(ConfigurationParameterKey.HM_MAIL_SENDER);
            if (param.getValue() != null) {
                setSender(param.getValue());
            }
        }
        
        if (this.getSender() == null) {
            this.setSender(getRecipient());
        }
    }

    /**
     * Get transport property.
     *
     * @return Returns the transport.
     */
    private Transport getTransport() {
        return transport;
    }

    /**
     * Set transport property.
     *
     * @param transport The transport to set.
     */
    private void setTransport( Transport transport ) {
        this.transport = transport;
    }

    /**
     * Get session property.
     *
     * @return Returns the session.
     */
    private Session getSession() {
        return session;
    }

    /**
     * Set session property.
     *
     * @param session The session to set.
     */
    private void setSession( Session session ) {
        this.session = session;
    }

    /**
     * Get recipient property.
     *
     * @return Returns the recipient.
     */
    private String getRecipient() {
        return recipient;
    }

    /**
     * Set recipient property.
     *
     * @param recipient The recipient to set.
     */
    private void setRecipient( String recipient ) {
        this.recipient = recipient;
    }

    /**
     * Get host property.
     *
     * @return Returns the host.
     */
    private String getHost() {
        return host;
    }

    /**
     * Set host property.
     *
     * @param host The host to set.
     */
    private void setHost( String host ) {
        this.host = host;
    }

    /**
     * Get port property.
     *
     * @return Returns the port.
     */
    private int getPort() {
        return port;
    }

    /**
     * Set port property.
     *
     * @param port The port to set.
     */
    private void setPort( int port ) {
        this.port = port;
    }


    /**
     * Get defaultSubject property.
     *
     * @return Returns the defaultSubject.
     */
    private String getDefaultSubject() {
        return defaultSubject;
    }


    /**
     * Set defaultSubject property.
     *
     * @param defaultSubject The defaultSubject to set.
     */
    private void setDefaultSubject( String defaultSubject ) {
        this.defaultSubject = defaultSubject;
    }


    /**
     * Get userStrings property.
     *
     * @return Returns the userStrings.
     */
    public PropertyResourceBundle getUserStrings() {
        return userStrings;
    }


    /**
     * Set userStrings property.
     *
     * @param userStrings The userStrings to set.
     */
    public void setUserStrings( PropertyResourceBundle userStrings ) {
        this.userStrings = userStrings;
    }

    /**
     * Get sender property.
     *
     * @return Returns the sender.
     */
    private String getSender() {
        return sender;
    }

    /**
     * Set sender property.
     *
     * @param sender The sender to set.
     */
    private void setSender( String sender ) {
        this.sender = sender;
    }

    /**
     * Decodes an encoded string constant.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x3d;
        }
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 94;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
