package com.mitebex.foundation.component.communication.jms.sink;

import com.mitebex.foundation.component.communication.jms.MessageWrapper;
import com.mitebex.foundation.component.communication.jms.transformer.ObjectTransformer;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import javax.jms.DeliveryMode;
import javax.jms.Message;

/**
 * <p>
 * This ResultHandler instance checks for a JMSReplyTo
 * property in the MessageWrapper for which the result
 * or exception is being reported. If the property is
 * found a reply is sent with the body containing the
 * return value or the exception thrown.
 *
 */
public class JMSReplyToResultHandler
  implements ResultHandler<MessageWrapper>
{
    public static String REPLY_PROPERTY = "request.reply";
    public static String EXCEPTION_PROPERTY = "request.exception";

    // Message texts are stored encoded and decoded on class load
    private static final String[] MESSAGES = { decode(""), decode("") };

    private ObjectTransformer<? extends Message, Object> resultTransformer;

    /**
     * <p>
     * Creates a new instance of JMSReplyToResultHandler
     * and sets all internal properties to the values
     * provided.
     * </p>
     *
     * @param  resultTransformer              Transformer for converting return values to a Message
     *                                        object to be set as the body of the reply or exception
     *                                        thrown when handling the original request.
     *
     * @throws FoundationNullArgumentException If the resultTransformer parameter is null
     */
    public JMSReplyToResultHandler(ObjectTransformer<? extends Message, Object> resultTransformer)
    {
        if(resultTransformer == null)
        {
            throw new FoundationNullArgumentException(MESSAGES[1]);
        }

        setResultTransformer(resultTransformer);
    }


    /**
     * <p>
     * Sends a reply with the body set to the result passed in. If the message for which this result is
     * being handled does not specify a reply-to queue, this method will silently return.
     * </p>
     *
     * @param  parameters                     Wrapper of the original JMS request message.
     *                                        This is the same object passed to the process method.
     * @param  result                         The return value of the method called to process
     *                                        the JMS request message.
     *
     * @throws Exception                      If an error occurs attempting to send a reply for the
     *                                        request.
     * @throws FoundationNullArgumentException If the parameters argument is null.
     */
	@Override
	public void handleResult(MessageWrapper parameters,
                             Object result)
        throws Exception
	{
        if(parameters == null)
        {
            throw new FoundationNullArgumentException(MESSAGES[0]);
        }

        if(parameters.getMessage().getJMSReplyTo() == null) return;

        sendReply(parameters, result, false);
	}

   /**
	* <p>
    * This method is called when the invocation of the method
    * matched to process the originating JMS message threw an
    * exception. The exception is caught and stored in a message
    * to be sent back. If the message for which this exception is
    * being reported does not specify a reply-to queue, the
    * exception will be re-thrown.
	* </p>
	*
	* @param  parameters                     Wrapper of the original JMS request message.
	*                                        This is the same object passed to the process method.
	* @param  exception                      The Exception object thrown when processing was
    *                                        attempted for the message.
	*
	* @throws Exception                      If replyTo property of the originating is not set, or if an
    *                                        error occurs attempting to send to the specified queue.
	* @throws FoundationNullArgumentException If the parameters argument is null.
	*/
	@Override
	public void handleException(MessageWrapper parameters,
                                Exception exception)
        throws Exception
	{
        if(parameters == null)
        {
            throw new FoundationNullArgumentException(MESSAGES[0]);
        }

        if(parameters.getMessage().getJMSReplyTo() != null)
        {
            sendReply(parameters, exception, true);
            return;
        }

        throw exception;
	}



	// **********************************
	//
	// Private / Acessors
	//
	// **********************************



    /**
     * <p>
     * Sends a JMS message back to the reply-to queue
     * specified by the original message request.
     * </p>
     *
     * @param  parameters                     Wrapper object for the original message received.
     *
     * @param  body                           The object to be placed in the body of the JMS message.
     *                                        This value is placed in the body of the message
     *                                        using the result transformer passed to the class.
     * @param  exception                      Set to true if the body is representing an exception
     *                                        thrown by processing the request, false if not.
     *
     * @throws Exception                      If an error occurs attempting to send the object to the
     *                                        reply-to queue.
     */
    private void sendReply(MessageWrapper parameters, Object body, boolean exception)
       throws Exception
    {
        assert parameters != null;
        assert parameters.getMessage().getJMSReplyTo() != null;

        Message message = getResultTransformer().transform(body);

        message.setJMSCorrelationID(parameters.getMessage().getJMSCorrelationID());
	    message.setBooleanProperty(REPLY_PROPERTY, true);
	    message.setBooleanProperty(EXCEPTION_PROPERTY, exception);

        parameters.getProducer().send(parameters.getMessage().getJMSReplyTo(),
                                      message,
                                      DeliveryMode.PERSISTENT,
                                      Message.DEFAULT_PRIORITY,
                                      Message.DEFAULT_TIME_TO_LIVE);
    }


	/**
	 * <p>
	 * Stores an implementation of the ObjectTransformer interface used to transform
	 * any results or exceptions for a message into a JMS Message object for
	 * sending.
	 * </p>
	 *
     * @param  resultTransformer              ObjectTransformer instance to set for the internal
     *                                        property.
	 */
	private void setResultTransformer(ObjectTransformer<? extends Message, Object> resultTransformer)
	{
		assert resultTransformer != null;
		this.resultTransformer = resultTransformer;
	}


	/**
	 * <p>
	 * Returns the current internal property used for the ObjectTransformer
	 * for transforming return values or exceptions to a message.
	 * </p>
	 *
	 * @return  Current ObjectTransformer set for use.
	 */
	private ObjectTransformer<? extends Message, Object> getResultTransformer()
	{
		assert resultTransformer != null;
		return resultTransformer;
	}


    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 100;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
