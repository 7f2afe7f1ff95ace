package com.mitebex.foundation.component.communication.jms.transformer;

import com.mitebex.foundation.component.communication.jms.MessageWrapper;
import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;
import com.thoughtworks.xstream.XStream;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class JMSUnwrapTransformer implements ObjectTransformer<Object,MessageWrapper> {

    
    /**
     * The library used to deserialize data in an XML payload. 
     */
    private XStream xstream;
    
    /**
     * Constructor
     * 
     * @param xstream Library used to deserialize the data in an XML payload.
     * 
     * @throws FoundationNullArgumentException If {@code xstream} is null. 
     */
    public JMSUnwrapTransformer(XStream xstream) {
        if(xstream == null) {
            throw new FoundationNullArgumentException(messages[2]); //$NON-NLS-1$
        }
        
        setXStream(xstream);
    }
    
    
    /**
     * Deserializes the XML text carried by the wrapped {@link TextMessage}.
     * 
     * @param inputObject Wrapper around the message to unwrap.
     * @throws JMSException If the text could not be read from the message.
     */
    @Override
    public Object transform(MessageWrapper inputObject) throws JMSException {
       
       boolean flag = JMSUnwrapTransformer.flag;
       
       Object object = null;
       
       if(inputObject == null) {
          throw new FoundationNullArgumentException(messages[1]); //$NON-NLS-1$
       }
       
       if(inputObject.getMessage() instanceof TextMessage) {
          String text = ((TextMessage)inputObject.getMessage()).getText();
          
          //Deserialize the message and extract the data out of it. 
          object = getXStream().fromXML(text);
          
       }
       else {
          throw new FoundationInvalidArgumentException(messages[0]); //$NON-NLS-1$
          
       }
       
       if(flag) {
          int count = FoundationRuntimeException.z;
          count++;
          FoundationRuntimeException.z = count;
       }
       
       return object;
       
    }


    /**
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

    public static boolean flag = false;
    
    private static final String[] messages;
    
    static {
        messages = new String[3];
        messages[0] = "";
        messages[1] = "";
        messages[2] = "";
    }
}
