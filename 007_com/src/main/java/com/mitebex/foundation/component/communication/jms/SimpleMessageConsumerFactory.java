package com.mitebex.foundation.component.communication.jms;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.utility.StringUtility;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

public class SimpleMessageConsumerFactory implements MessageConsumerFactory {

    /**
     * @see com.mitebex.foundation.component.communication.jms.MessageConsumerFactory#createConsumer(javax.jms.Session)
     */
    @Override
    public MessageConsumer createConsumer(final Session session)
            throws JMSException {
        return session.createConsumer(getDestination(), getMessageSelector(), getNoLocal());
    }

    /**
     * @param destination
     *            the valid value of the destination member to set
     */
    private void setDestination(final Destination destination) {
        assert destination != null;
        this.destination = destination;
    }

    /**
     * @param messageSelector
     *            the valid value of the messageSelector member to set
     */
    private void setMessageSelector(final String messageSelector) {
        assert messageSelector == null
                || (messageSelector.length() > 0 && messageSelector.trim().length() == messageSelector.length());
        this.messageSelector = messageSelector;
    }

    /**
     * @param noLocal
     *            the valid value of the noLocal member to set
     */
    private void setNoLocal(final boolean noLocal) {
        this.noLocal = noLocal;
    }

    /**
     * @return the valid value of the destination member
     */
    private Destination getDestination() {
        assert this.destination != null;
        return this.destination;
    }

    /**
     * @return the valid value of the messageSelector member
     */
    private String getMessageSelector() {
        assert this.messageSelector == null
                || (this.messageSelector.length() > 0 && this.messageSelector.trim().length() == this.messageSelector.length());
        return this.messageSelector;
    }

    /**
     * @return the valid value of the noLocal member
     */
    private boolean getNoLocal() {
        return this.noLocal;
    }

    // Reverses the XOR masking applied to the string constants.
    private static String decode(final String text) {
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
            case 0:
                mask = 50;
                break;
            case 1:
                mask = 43;
                break;
            case 2:
                mask = 39;
                break;
            case 3:
                mask = 79;
                break;
            default:
                mask = 41;
                break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private Destination destination;

    private String messageSelector;

    private boolean noLocal;
    static final private String errorText;

    static {
        errorText = decode("");
    }

    public SimpleMessageConsumerFactory(final Destination aDestination,
            final String aMessageSelector, final boolean noLocal) {
        super();
        if (aDestination == null) {
            throw new FoundationNullArgumentException(SimpleMessageConsumerFactory.errorText);
        }
        setDestination(aDestination);
        setMessageSelector(StringUtility.normalize(aMessageSelector));
        setNoLocal(noLocal);
    }
}
