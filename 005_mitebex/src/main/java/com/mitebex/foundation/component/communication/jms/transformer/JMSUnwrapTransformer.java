/*
 * Turns a JMS message back into an object. The constructor stores a required XStream. transform
 * takes a MessageWrapper, checks that its message is a TextMessage, and parses the message text as
 * XStream XML. A null argument or a non-text message raises a foundation argument exception whose
 * text comes from the static messages array.
 */
package com.mitebex.foundation.component.communication.jms.transformer;

import com.mitebex.foundation.component.communication.jms.MessageWrapper;
import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.thoughtworks.xstream.XStream;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class JMSUnwrapTransformer
implements ObjectTransformer<Object, MessageWrapper>
{
  public JMSUnwrapTransformer(final XStream xstream)
  {
    if (xstream == null)
      throw new FoundationNullArgumentException(messages[0]);

    setXStream(xstream);
  }

  @Override
  public Object transform(final MessageWrapper messageWrapper)
  throws JMSException
  {
    if (messageWrapper == null)
      throw new FoundationNullArgumentException(messages[1]);

    final Object o;

    // Only a TextMessage carries the XML body, so any other message type is rejected before the
    // cast.
    if (! (messageWrapper.getMessage() instanceof TextMessage))
      throw new FoundationInvalidArgumentException(messages[2]);

    // fromXML rebuilds the object graph that JMSWrapTransformer.transform wrote with toXML, and a
    // JMSException from getText passes straight to the caller.
    o =
      getXStream().fromXML(((TextMessage) messageWrapper.getMessage()).getText());

    return o;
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

  // Decodes the XOR-masked message strings.
  static
  {
    String[] obfuscationStrings = new String[] { "", "", "" };

    for (int i = 0; i < obfuscationStrings.length; i++)
    {
      char[] cs = obfuscationStrings[i].toCharArray();
      for (int j = 0; j < cs.length; j++)
        cs[j] ^= (j % 5 == 1 ? '\034' : j % 5 == 0 ? '\005' : j % 5 == 3 ? '\t' : j % 5 == 4 ? '(' : 'b');
      obfuscationStrings[i] = new String(cs).intern();
    }
    messages = obfuscationStrings;
  }

  private static final String[] messages;
}
