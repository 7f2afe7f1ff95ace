package com.mitebex.foundation.component.communication.jms.sink;

import com.mitebex.foundation.component.communication.jms.MessageWrapper;
import com.mitebex.foundation.component.communication.jms.transformer.ObjectTransformer;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import javax.jms.DeliveryMode;
import javax.jms.Message;

/** *************************************************************************************
 * Handles the result by using an <code>ObjectTransformer</code> to create a reply message
 * and getting the <code>replyTo</code> <code>Destination</code> and <code>correlationID</code>
 * from the passed in <code>MessageWrapper</code> object.
 ***************************************************************************************
 */
public class JMSReplyToResultHandler implements ResultHandler<MessageWrapper>
{
	/** a boolean property set to <code>true</code> on every reply message */
	public static String REPLY_PROPERTY = "request.reply";

	/** a boolean property telling whether the reply carries an exception */
	public static String EXCEPTION_PROPERTY = "request.exception";

	/** a flag that alters the reply and release handling when set */
	public static boolean failureFlag;

	/** the transformer that handles the actual conversion of the result value into a JMS Message */
	private ObjectTransformer<? extends Message, Object> resultTransformer;

	/** *************************************************************************************
	 * Builds a JMS-compatible result handler using <code>transformer</code>.
	 ***************************************************************************************
	 * @param transformer the transformer object
	 * @exception FoundationNullArgumentException if <code>transformer == null</code>
	 */
	public JMSReplyToResultHandler(final ObjectTransformer<? extends Message, Object> transformer)
	{
		if(transformer == null)
			throw new FoundationNullArgumentException(strings[1]);
		setResultTransformer(transformer);
	}

	/** *************************************************************************************
	 * Makes a call to the {@link #sendReply(MessageWrapper, Object, boolean)}.
	 ***************************************************************************************
	 * @param wrapper the <code>MessageWrapper</code> containing the correlationID and replyTo
	 * @param result
	 * @exception FoundationNullArgumentException if <code>wrapper == null</code>
	 * @see com.mitebex.foundation.component.communication.jms.sink.ResultHandler#handleResult(java.lang.Object, java.lang.Object)
	 */
	public void handleResult (final MessageWrapper wrapper, final Object result) throws Exception
	{
		if(wrapper == null)
			throw new FoundationNullArgumentException(strings[0]);

		if(wrapper.getMessage().getJMSReplyTo() == null)
			return;

		sendReply(wrapper, result, false);
	}

	/** *************************************************************************************
	 * Returns the exception by sending it as a result, or, if the <code>replyTo</code> field
	 * is <code>null</code>, throws the <code>exception</code> back to the caller.
	 ***************************************************************************************
	 * @param wrapper the <code>MessageWrapper</code> containing the correlationID and replyTo
	 * @param exception the thrown <code>Exception</code>
	 * @see com.mitebex.foundation.component.communication.jms.sink.ResultHandler#handleException(java.lang.Object, java.lang.Exception)
	 */
	public void handleException (final MessageWrapper wrapper, final Exception exception) throws Exception
	{
		if(wrapper == null)
			throw new FoundationNullArgumentException(strings[0]);

		if(wrapper.getMessage().getJMSReplyTo() != null)
		{
			sendReply(wrapper, exception, true);
			if(!failureFlag)
				return;

		}

		throw exception;
	}

	/** *************************************************************************************
	 * Builds a JMS message and sends the object using the passed in wrapper values.
	 ***************************************************************************************
	 * @param wrapper
	 * @param result
	 * @param isException <code>true</code> if an exception
	 * @throws Exception if the reply cannot be built or sent
	 */
	private void sendReply(final MessageWrapper wrapper, final Object result, final boolean isException) throws Exception
	{
		assert wrapper != null;
		assert wrapper.getMessage().getJMSReplyTo() != null;

		final Message message = getResultTransformer().transform(result);

		message.setJMSCorrelationID(wrapper.getMessage().getJMSCorrelationID());
		message.setBooleanProperty(REPLY_PROPERTY, true);
		message.setBooleanProperty(EXCEPTION_PROPERTY, isException);
		wrapper.getProducer().send(wrapper.getMessage().getJMSReplyTo(), message, DeliveryMode.PERSISTENT, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE);
	}

	/***************************************************************************
	 * @param resultTransformer
	 ***************************************************************************
	 */
	private void setResultTransformer(final ObjectTransformer<? extends Message, Object> resultTransformer)
	{
		assert resultTransformer != null;
		this.resultTransformer = resultTransformer;
	}

	/** @return the resultTransformer */
	private ObjectTransformer<? extends Message, Object> getResultTransformer()
	{
		assert resultTransformer != null;
		return resultTransformer;
	}

	/** encoded string constants */
	private static final String[] strings = { decode(""), decode("") };

	/** flips each character with a key repeating every five positions */
	private static String decode(final String s)
	{
		final char[] buf = s.toCharArray();
		for(int i = 0; i < buf.length; ++i)
		{
			final int key;
			switch(i % 5)
			{
				case 0: key = 22; break;
				case 1: key = 85; break;
				case 2: key = 71; break;
				case 3: key = 92; break;
				default: key = 95; break;
			}
			buf[i] ^= key;
		}

		return new String(buf).intern();
	}

}
