package com.mitebex.installer.support.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <code>JDOMDocument</code> ties users of JDOM API to the specific root elements of the documents
 * used by the InstallDB utility. The class does NOT provide full functionality of the JDOM DOM
 * API, but only of the document nodes accessed for the various Java classes in the main() space. Code
 * that needs access to the document nodes must specify the appropriate XPath to the node. The intent
 * is for extending classes to implement application logic for accessing the document nodes as needed.
 */
public class JDOMDocument implements EntityResolver
{
 	/** The default parser class name. */
 	static final String DEFAULT_PARSER = "org.apache.crimson.parser.XMLReaderImpl"; 
	/** Applies a format to the document for output display. */
 	private Format formatter;
 	/** The document reference. */
 	private Document theDocument;
 	/**
 	 * This is static and shared by all instances, and it must be set before construction to take
 	 * effect. When non-null, every external entity resolves to an InputSource with this system id.
 	 */
 	public static String emptyDTD = null;
 	
	/**
	 * The document is held by reference, and output uses the pretty format unless changed.
	 */
	public JDOMDocument(Document theDocument)
		throws Exception
	{
		this.theDocument = theDocument;
		this.formatter = Format.getPrettyFormat();
	}
	
	/**
	 * Class constructor. 
	 * @param fileName The name of the file containing the XML document content.
	 * @throws Exception Throws an exception if an error occurs during parsing.
	 */
 	public JDOMDocument(String fileName)
 		throws Exception
 	{
 		this(fileName, DEFAULT_PARSER, false);
 	}
 	
	/**
	 * Class constructor. 
	 * @param fileName The name of the file containing the XML document content.
	 * @param validate If true, indicates that the document should be validated after parsing
	 * @throws Exception Throws an exception if an error occurs during parsing.
	 */
 	public JDOMDocument(String fileName, boolean validate)
 		throws Exception
 	{
 		this(fileName, DEFAULT_PARSER, validate);
 	}
 	
	/**
	 * Class constructor. 
	 * @param fileName The name of the file containing the XML document content.
	 * @param parserType The name of the parser class to use. 
	 * @throws Exception Throws an exception if an error occurs during parsing.
	 */	
 	public JDOMDocument(String fileName, String parserType)
 		throws Exception
 	{
 		this(new File(fileName), parserType, false);
 	}
 	
 	/**
 	 * Class constructor. 
 	 * @param fileName The name of the file containing the XML document content.
 	 * @param parserType The name of the parser class to use. 
 	 * @param validate If true, indicates that the document should be validated after parsing
 	 * @throws Exception Throws an exception if an error occurs during parsing.
 	 */	
 	public JDOMDocument(String fileName, String parserType, boolean validate)
 		throws Exception
 	{
 		this(new File(fileName), parserType, validate);
 	}
 	
	/**
	 * Class constructor. 
	 * @param fileIn The file containing the XML document content.
	 * @throws Exception Throws an exception if an error occurs during parsing.
	 */
 	public JDOMDocument(File fileIn)
 		throws Exception
 	{
 		this(fileIn, DEFAULT_PARSER, false);
 	}
 	
	/**
	 * Class constructor. 
	 * @param fileIn The file containing the XML document content.
	 * @param validate If true, indicates that the document should be validated after parsing
	 * @throws Exception Throws an exception if an error occurs during parsing.
	 */
 	public JDOMDocument(File fileIn, boolean validate)
 		throws Exception
 	{
 		this(fileIn, DEFAULT_PARSER, validate);
 	}
 	
	/**
	 * Class constructor. 
	 * @param fileIn The file containing the XML document content.
	 * @param parserType The name of the parser class to use. 
	 * @throws Exception Throws an exception if an error occurs during parsing.
	 */	
 	public JDOMDocument(File fileIn, String parserType)
 		throws Exception
 	{
 		this(fileIn, parserType, false);
 	}
 	
	/**
	 * Class constructor. 
	 * @param fileIn The file containing the XML document content.
	 * @param parserType The name of the parser class to use. 
	 * @param validate If true, indicates that the document should be validated after parsing
	 * @throws Exception Throws an exception if an error occurs during parsing.
	 */	
 	public JDOMDocument(File fileIn, String parserType, boolean validate)
 		throws Exception
 	{
 		formatter = Format.getPrettyFormat();		
 		// The validation flag given here is replaced by setValidation below with the validate
 		// argument.
 		SAXBuilder theBuilder = new SAXBuilder(false);
 		// Make the builder think that there isn't a DTD entity.
 		if (emptyDTD != null) {
 			// The resolver is registered only when emptyDTD is set. With null, the builder's
 			// default entity resolution applies.
 			theBuilder.setEntityResolver(this);
 		}
 		theBuilder.setValidation(validate);
 		// Do not resolve external general entities.
 		theBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
 		// Parse errors propagate as exceptions, so no instance exists with a partial document.
 		theDocument = theBuilder.build(fileIn);
 	}
	
	/**
	 * Write the java content to an XML file.
	 * @param fileName The file to receive the printed XML. If the file 
	 * does not exist, it is created for the printed XML; otherwise the file data
	 * is overwritten. 
	 * @throws Exception Throws an exception if an IO error occurs during the
	 * write operation.
	 */
 	public void outputXML(String fileName)	
 		throws Exception		
 	{
 		outputXML(new File(fileName));
 	}
 	
	/**
	 * Write the java content to an XML file.
	 * @param fileOut The file to receive the printed XML. If the file 
	 * does not exist, it is created for the printed XML; otherwise the file data
	 * is overwritten. 
	 * @throws Exception Throws an exception if an IO error occurs during the
	 * write operation.
	 */
 	public void outputXML(File fileOut)	
 		throws Exception		
 	{
 		// An existing file is truncated before anything is written.
 		FileOutputStream outputWriter = new FileOutputStream(fileOut);
 		XMLOutputter xmlOutputter = new XMLOutputter();
 		// The separator is set on the shared formatter object, so it stays on it for later output
 		// and for getFormatter callers.
 		formatter.setLineSeparator(System.getProperty("line.separator"));
 		xmlOutputter.setFormat(formatter);
 		xmlOutputter.output(theDocument, outputWriter);
 		outputWriter.close();
 	}
 	
	public Document getDocument()
	{
		return theDocument;
	}
	
	public Element getRootElement()
	{
		return theDocument.getRootElement();
	}
	
	public Format getFormatter()
	{
		return formatter;
	}
	
	public void setFormatter(Format formatter)
	{
		this.formatter = formatter;
	}

	@Override
	public InputSource resolveEntity(String publicId,
								 	 String systemId)  
		throws SAXException, IOException
	{
		// publicId and systemId are ignored, so the same source is returned for every entity.
		return new InputSource(emptyDTD);		
	}
}
