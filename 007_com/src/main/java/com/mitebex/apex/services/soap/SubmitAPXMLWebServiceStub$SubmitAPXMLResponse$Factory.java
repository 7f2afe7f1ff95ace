/*
 * Builds a SubmitAPXMLResponse from a StAX reader. parse skips to the first start element and
 * hands over to the extension mapper when a type attribute names a different type. Otherwise it
 * expects exactly one child element, whose text becomes the apxml value. The namespace URIs, local
 * names and error-message prefix it uses come from the strings table, which the static initializer
 * fills by passing each constant through prepare and then decode. The same initializer builds the
 * join point that both catch blocks pass to the exception logging aspect.
 */
package com.mitebex.apex.services.soap;

import com.mitebex.foundation.log.ExceptionLogging;

import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.ADBException;
import org.apache.axis2.databinding.utils.ConverterUtil;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class SubmitAPXMLWebServiceStub$SubmitAPXMLResponse$Factory
{
  private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
  private static final String[] strings;

  static
  {
    try
    {
      // Ten slots are filled, because parse and the factory below read indices 0 through 9.
      String[] arrayOfString = new String[10];
      arrayOfString[0] = decode(prepare(""));
      arrayOfString[1] = decode(prepare(""));
      arrayOfString[2] = decode(prepare(""));
      arrayOfString[3] = decode(prepare(""));
      arrayOfString[4] = decode(prepare(""));
      arrayOfString[5] = decode(prepare(""));
      arrayOfString[6] = decode(prepare(""));
      arrayOfString[7] = decode(prepare(""));
      arrayOfString[8] = decode(prepare(""));
      arrayOfString[9] = decode(prepare(""));
      strings = arrayOfString;
      // The AspectJ Factory takes strings[8] and the class loaded from strings[9], and it builds
      // the method signature below.
      Factory localFactory = new Factory(strings[8], Class.forName(strings[9]));
      ajc$tjp_0 = localFactory.makeESJP(decode(prepare("")),
          localFactory.makeMethodSig("", decode(prepare("")), strings[9], decode(prepare("")),
              decode(prepare("")), decode(prepare("")), decode(prepare(""))),
          1173);
    }
    catch (Throwable thrown)
    {
      // rethrow$ passes any Throwable, checked ones included, out of the initializer unchanged. If
      // it fails, the class cannot load.
      throw rethrow$(thrown);
    }
  }

  public static SubmitAPXMLWebServiceStub.SubmitAPXMLResponse parse(XMLStreamReader reader)
    throws Exception
  {
    // When this shared stub field is nonzero, each read step takes one extra next() or
    // getElementText() call.
    int flag = SubmitAPXMLWebServiceStub.z;
    SubmitAPXMLWebServiceStub.SubmitAPXMLResponse response = new SubmitAPXMLWebServiceStub.SubmitAPXMLResponse();
    Object object = null;
    try
    {
      if (flag != 0) {
        reader.next();
      }
      // Skips text, comments and whitespace until the reader reaches the response's own start
      // element.
      while (!reader.isStartElement() && !reader.isEndElement()) {
        reader.next();
      }
      // A type attribute naming another type hands parsing over to the extension mapper
      if (reader.getAttributeValue(strings[0], strings[6]) != null)
      {
        String typeName = reader.getAttributeValue(strings[0], strings[6]);
        if (typeName != null)
        {
          String prefix = null;
          if (typeName.indexOf("") > -1) {
            prefix = typeName.substring(0, typeName.indexOf(""));
          }
          String nsPrefix = prefix == null ? "" : prefix;
          String type = typeName.substring(typeName.indexOf("") + 1);
          if (!strings[7].equals(type)) {
            // The prefix part is resolved through the reader's namespace context, so the mapper
            // gets a namespace URI together with the local type name.
            return (SubmitAPXMLWebServiceStub.SubmitAPXMLResponse) SubmitAPXMLWebServiceStub.ExtensionMapper.getTypeObject(
                reader.getNamespaceContext().getNamespaceURI(nsPrefix), type, reader);
          }
        }
      }
    }
    catch (XMLStreamException e)
    {
      // Each logging call gets the XMLStreamException and the join point built in the static
      // block. The exception is then wrapped in a checked Exception for the caller.
      ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
      ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
      throw new Exception(e);
    }
    try
    {
      new Vector<>();
      // Moves off the response start element so that the loop below can find its first child.
      reader.next();
      if (flag != 0) {
        reader.next();
      }
      while (!reader.isStartElement() && !reader.isEndElement()) {
        reader.next();
      }
      if (reader.isStartElement() && new QName(strings[3], strings[2]).equals(reader.getName()))
      {
        String nilValue = reader.getAttributeValue(strings[0], strings[5]);
        // A nil attribute matching strings[4], or an empty one, leaves apxml unset. The else
        // branch still reads the element text, so the reader ends on the child's end element.
        if (!strings[4].equals(nilValue) && !"".equals(nilValue))
        {
          response.setApxml(ConverterUtil.convertToString(reader.getElementText()));
          if (flag != 0) {
            reader.getElementText();
          }
        }
        else
        {
          reader.getElementText();
        }
        // Steps past the child's end element before checking for siblings.
        reader.next();
        while (!reader.isStartElement() && !reader.isEndElement()) {
          reader.next();
        }
        // Any further element is unexpected
        if (reader.isStartElement()) {
          throw new ADBException(new StringBuilder(strings[1]).append(reader.getLocalName()).toString());
        }
        return response;
      }
      // Reached when the first child has a different name or the response has no child at all. The
      // message ends with the local name of the reader's current element.
      throw new ADBException(new StringBuilder(strings[1]).append(reader.getLocalName()).toString());
    }
    catch (XMLStreamException e)
    {
      ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
      throw new Exception(e);
    }
  }

  // Single-character strings get their first character XORed with 0x5D; an empty string never returns
  private static char[] prepare(String value)
  {
    char[] chars = value.toCharArray();
    int length;
    do
    {
      length = chars.length;
      // Strings of two or more characters are returned as they are. The one-character case gets a
      // second XOR in decode, so 'A' (0x41) becomes 0x1C here and 0x60 after key 124.
      if (length >= 2) {
        return chars;
      }
    } while (length == 0);
    chars[0] = ((char)(0x5D ^ chars[0]));
    return chars;
  }

  // XORs every character with a five-value repeating key
  private static String decode(char[] chars)
  {
    int i = 0;
    do
    {
      int key;
      // The key depends on the position modulo 5. For example, index 6 gives 6 % 5 = 1, so key 45
      // is used.
      switch (i % 5)
      {
      case 0:
        key = 124;
        break;
      case 1:
        key = 45;
        break;
      case 2:
        key = 114;
        break;
      case 3:
        key = 82;
        break;
      default:
        key = 93;
      }
      chars[i] = (char)(chars[i] ^ key);
      i++;
    } while (i < chars.length);
    // Interning returns the pooled instance for equal decoded text.
    return new String(chars).intern();
  }

  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown)
    throws T
  {
    // The unchecked cast to T lets a checked Throwable escape without a throws clause. The
    // RuntimeException return type exists only so that callers can write throw rethrow$(...).
    throw (T) thrown;
  }
}
