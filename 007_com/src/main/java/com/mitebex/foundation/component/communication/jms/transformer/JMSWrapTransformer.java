package com.mitebex.foundation.component.communication.jms.transformer;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;
import com.thoughtworks.xstream.XStream;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQTextMessage;

/**
 * This transformer will take a POJO and do two things with it:
 * <ol>
 *    <li>Serialize it to XML.</li>
 *    <li>Place the serialized data in a JMS Text Message.</li>
 * </ol>
 *    
 *
 */
public class JMSWrapTransformer implements ObjectTransformer<TextMessage,Object> {

    
    /**
     * The library used to serialize data into an XML payload. 
     */
    private XStream xstream;
    
	/**
	 * Constructor
	 * 
	 * @param xstream Library used to serialize the data in an XML payload.
	 * 
	 * @throws FoundationNullArgumentException If {@code xstream} is null.
	 */
    public JMSWrapTransformer(XStream xstream) {
        if(xstream == null) {
            throw new FoundationNullArgumentException(nullArgumentMessage);
        }
        
        setXStream(xstream);
    }
    	
	
	/**
	 * This will transform {@code inputObject} into serialize XML and stuff it into a TextMessage.
	 * 
	 * @param inputObject Object to transform. 
	 * 
	 * @throws JMSException If there was a JMS error. 
	 */
	@Override
	public TextMessage transform(Object inputObject) throws JMSException {
	   
	      boolean flag = JMSUnwrapTransformer.flag;
	    
        TextMessage message = new ActiveMQTextMessage();
        
        message.setText(getXStream().toXML(inputObject));
        
       if(FoundationRuntimeException.z != 0) {
          JMSUnwrapTransformer.flag = !flag;
       }
            
    	return message;
 	}

	
	/**
	 * 
	 * @param xstream the xStream to set
	 */
	private void setXStream(XStream xstream) {
	   assert(xstream != null);
	   
		this.xstream = xstream;
	}


	/**
	 * @return the xStream
	 */
	private XStream getXStream() {
	   assert(xstream != null);
	   
		return xstream;
	}

	private static final String nullArgumentMessage = "";

}
