/*
 * Serializes any object to XStream XML and wraps that text in a new ActiveMQTextMessage, the
 * reverse of JMSUnwrapTransformer. The XStream given to the constructor is required and is reused
 * on every call.
 */
package com.mitebex.foundation.component.communication.jms.transformer;

import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.thoughtworks.xstream.XStream;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import org.apache.activemq.command.ActiveMQTextMessage;

public class JMSWrapTransformer
implements ObjectTransformer<TextMessage, Object>
{
  public JMSWrapTransformer(final XStream xstream)
  {
    if (xstream == null)
      throw new FoundationNullArgumentException(nullArgumentMessage);

    setXStream(xstream);
  }

  @Override
  public TextMessage transform(final Object object)
  throws JMSException
  {
    final TextMessage textMessage;
    // A new message is built on each call, so returned messages never share an instance.
    textMessage = new ActiveMQTextMessage();
    textMessage.setText(getXStream().toXML(object));

    return textMessage;
  }

  private void setXStream(final XStream xstream)
  {
    assert (xstream != null);

    this.xstream = xstream;
  }

  private XStream getXStream()
  {
    assert (xstream != null);

    return xstream;
  }

  private XStream xstream;

  private static final String nullArgumentMessage = "";
}
