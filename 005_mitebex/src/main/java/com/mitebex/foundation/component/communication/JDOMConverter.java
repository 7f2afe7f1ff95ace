/*
 * Lets XStream carry a JDOM Document by turning it into XML text and back. The marshal method
 * prints the document with a default XMLOutputter and writes that text as the value of a child
 * node named by JDOM_OBJECT. The unmarshal method parses text only when the reader's current node
 * has that name, ignoring case; otherwise it returns null.
 */
package com.mitebex.foundation.component.communication;

import com.mitebex.foundation.FoundationObject;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.io.IOException;
import java.io.StringReader;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class JDOMConverter extends FoundationObject implements Converter
{
	@Override
	public boolean canConvert(Class type)
	{
		// The match is exact, so subclasses of Document are not claimed by this converter.
		if (type.equals(Document.class))
		{
			return true;
		}
		return false;
	}

	@Override
	public void marshal(Object toMarshal, HierarchicalStreamWriter writer, MarshallingContext content)
	{
		Document document = (Document) toMarshal;
		XMLOutputter outputter = new XMLOutputter();
		String xml = outputter.outputString(document);
		writer.startNode(JDOM_OBJECT);
		writer.setValue(xml);
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext content)
	{
		String nodeName = reader.getNodeName();

		Document doc = null;
		try
		{
			if (nodeName.compareToIgnoreCase(JDOM_OBJECT) == 0)
			{
				String jdomDoc = reader.getValue();
				// If parsing below fails, this empty Document is what gets returned, not null,
				// because the assignment from build never happens.
				doc = new Document();
				SAXBuilder builder = new SAXBuilder();
				// Do not resolve external entities from received documents
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				doc = builder.build(new StringReader(jdomDoc));
			}
		}
		catch (JDOMException e)
		{
			// Parse and read errors are printed rather than thrown, so callers cannot tell a
			// failed parse from an empty document.
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return doc;
	}

	// Reverses the XOR encoding of the stored text
	private static String decode(final String encoded)
	{
		final char[] chars = encoded.toCharArray();
		// A one-character input is XORed twice: first with 0x4b here, then with the index-0 key in
		// the loop.
		if (chars.length == 1)
		{
			chars[0] = (char) (chars[0] ^ 0x4b);
		}
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 100;
					break;
				case 1:
					key = 8;
					break;
				case 2:
					key = 8;
					break;
				case 3:
					key = 67;
					break;
				default:
					key = 75;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Shared by marshal and unmarshal, so both sides use the same node name.
	 */
	private static final String JDOM_OBJECT = decode("");
}
