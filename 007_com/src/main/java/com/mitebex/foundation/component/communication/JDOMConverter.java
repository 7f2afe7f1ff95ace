package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.log.ExceptionLogging;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.StringReader;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class JDOMConverter extends FoundationObject implements Converter {

	private static final String JDOM_OBJECT;
	private static final JoinPoint.EnclosingStaticPart JOIN_POINT;
	private static final String[] STRINGS;
	static {
		try {
			JDOM_OBJECT = xorString(xorChars(""));
			STRINGS = new String[2];
			STRINGS[0] = xorString(xorChars(""));
			STRINGS[1] = xorString(xorChars(""));
			Factory factory = new Factory(STRINGS[1], Class.forName(STRINGS[0]));
			JOIN_POINT = factory.makeESJP(xorString(xorChars("")),
					factory.makeMethodSig("", xorString(xorChars("")), STRINGS[0], xorString(xorChars("")),
							xorString(xorChars("")), "", xorString(xorChars(""))), 40);
		} catch (Throwable thrown) {
			throw JDOMConverter.<RuntimeException>sneakyThrow(thrown);
		}
	}

	/**
	 * This method determines whether or not that the class passed into it can be marshaled. If the class that is passed
	 * in is equivalent to the org.jdom.Document then true is returned, otherwise false is returned.
	 */
	public boolean canConvert(Class clazz) {
		if (clazz.equals(Document.class))
			return true;
		else
			return false;
	}

	/**
	 * This method performs the marshaling of the org.jdom.Document object into xml.
	 */

	public void marshal(Object toMarshal, HierarchicalStreamWriter writer, MarshallingContext context) {
		Document doc = (Document) toMarshal;
		XMLOutputter xmlOutput = new XMLOutputter();
		String xml = xmlOutput.outputString(doc);

		writer.startNode(JDOM_OBJECT);
		writer.setValue(xml);
		writer.endNode();
	}

	/**
	 * Handles the unmarshaling of the xml and converts it back into the org.jdom.Document
	 */
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		String nodeName = reader.getNodeName();
		Document doc = null;
		try {
			if (nodeName.compareToIgnoreCase(JDOM_OBJECT) == 0) {
				String xml = reader.getValue();

				doc = new Document();
				SAXBuilder builder = new SAXBuilder();
				// external entities are not resolved
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				doc = builder.build(new StringReader(xml));
			}
		} catch (JDOMException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, JOIN_POINT);
			e.printStackTrace();
		} catch (IOException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, JOIN_POINT);
			e.printStackTrace();
		}
		return doc;
	}

	private static char[] xorChars(final String string) {
		final char[] chars = string.toCharArray();
		// single characters get an extra key
		if (chars.length == 1)
			chars[0] ^= 0x16;
		return chars;
	}
	private static String xorString(final char[] chars) {
		for (int i = 0; i < chars.length; i++)
			chars[i] ^= i % 5 == 0 ? 0x50 : i % 5 == 1 ? 0x1c : i % 5 == 2 ? 0x6f : i % 5 == 3 ? 0x21 : 0x16;
		return new String(chars).intern();
	}

	/** Rethrows the given throwable without wrapping it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
