package com.mitebex.foundation.interpreter.invoqscript.script;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.interpreter.LogMessages;
import com.mitebex.foundation.interpreter.invoqscript.exceptions.FailedToParseScriptDocumentException;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * <p>
 * Script document object.
 * </p>
 */
public class ScriptDocument extends FoundationObject {

	// Constants used to extract data out of our script document
	public static final String DOC_ROOT = "";
	public static final String DOC_IDENT = "identification";
	public static final String DOC_DESC = "description";
	public static final String DOC_SCRIPT = "script";
	public static final String DOC_IMPORTS = "imports";
	public static final String DOC_IMPORT = "import";
	public static final String BYTE_ENCODE = "UTF-8";

	/**
	 * Cache the root element of the document
	 */
	private Element docRoot = new Element( ScriptDocument.DOC_ROOT );

	/**
	 * Cache the identification element of the script document
	 */
	private Element docIdent = new Element( ScriptDocument.DOC_IDENT);

	/**
	 * Cache the script element of the script document
	 */
	private Element docScript = new Element( ScriptDocument.DOC_SCRIPT);

	/**
	 * Cache the imports element of the script document
	 */
	private Element docImports = new Element( ScriptDocument.DOC_IMPORTS);

	/**
	 * Constructor
	 */
	public ScriptDocument() {
		initialize();
	}

	/**
	 * Initialize our object by putting contents of document together as a tree.
	 */
	private void initialize()
	{
		/**
		 * Assemble the elements under the root node
		 */
		getDocRoot().addContent(getDocIdent());
		getDocRoot().addContent(getDocScript());
		getDocRoot().addContent(getDocImports());
	}

	/**
	 * Set the script document's content.
	 * 
	 * @param content
	 *            Content to set as a string
	 * @throws FailedToParseScriptDocumentException
	 *             Thrown if the script document failed to be parsed
	 */
	public void setContent(String content)
			throws FailedToParseScriptDocumentException {
		try {
			// Reads a XML document from a given string content
			ByteArrayInputStream contentInputStream = new ByteArrayInputStream(
					content.getBytes(ScriptDocument.BYTE_ENCODE));
			SAXBuilder builder = new SAXBuilder();

			/**
			 * Do not resolve external entities or DTDs
			 */
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			/**
			 * Get root element of the submitted doc
			 */
			Document xmlDocument = builder.build(contentInputStream);
			Element rootElement = xmlDocument.getRootElement();

			/**
			 * Put document content onto our tree (at document root)
			 */
			setDocRoot(rootElement);

			/**
			 * Make sure the root of the doc is valid
			 */
			if (getDocRoot().getName().equalsIgnoreCase(
					ScriptDocument.DOC_ROOT) == false) {
				throw new FailedToParseScriptDocumentException(
						logString(
								LogMessages.SCRIPT_INVALID_ROOT_ERROR, 
								new Object[] { DOC_ROOT })
				);
			}

			/**
			 * Extract data from the ident section (put into tree)
			 */
			setDocIdent(getDocRoot().getChild(ScriptDocument.DOC_IDENT));
			verifyElement(getDocIdent(),
					logString(LogMessages.SCRIPT_MISSING_IDENTIFICATION_ERROR,
							new Object[] {}));

			/**
			 * Extract data from the script section (put into tree)
			 */
			setDocScript(getDocRoot().getChild(ScriptDocument.DOC_SCRIPT));

			/**
			 * Extract data from the imports section (put into tree)
			 * 
			 * Note: We don't need to verify if this element exists as it is optional.
			 */
			setDocImports(getDocRoot().getChild(ScriptDocument.DOC_IMPORTS));
						
			/**
			 * Verify the script element of document
			 */
			verifyScript(getDocScript(), logString(
					LogMessages.SCRIPT_MISSING_SCRIPT_ERROR, new Object[] {}));
		} catch (Exception e) {
			throw new FailedToParseScriptDocumentException(logString(
					LogMessages.SCRIPT_INVALID_DOCUEMNT_ERROR, new Object[] {}));
		}
	}

	/**
	 * Return the identifier information of the script.
	 * 
	 * @return Hashtable reference with identifier information
	 */
	Hashtable<String, String> getIdentifier() {
		Hashtable<String, String> results = new Hashtable<String, String>();

		if (results != null) {
			List<Attribute> identifier = getDocIdent().getAttributes();
			if (identifier != null) {
				for (Iterator<Attribute> it = identifier.iterator(); it.hasNext();) {
					Attribute toCheck = it.next();

					// PUT THE VALUE IN THE TABLE
					results.put(toCheck.getName().toLowerCase(), toCheck.getValue());
				}
			}
		}

		return results;
	}

	/**
	 * Return the description found in the script document and return it.
	 * 
	 * @return String reference holding description information
	 */
	String getDescription() {
		String description = "";

		// Were we able to load the doc?
		if (getDocIdent() != null) {
			// If this item exists, use it to load the description
			if (getDocIdent().getChild(ScriptDocument.DOC_DESC) != null) {
				description = docIdent.getChildTextTrim(ScriptDocument.DOC_DESC);
			}
		}		
		return description;
	}

	/**
	 * Return the imported classes found in the script document.
	 * 
	 * @return Array of imported classes found in the script document
	 */
	ArrayList<String> getImportedClasses() {
		// List holding names of imported java objects
		ArrayList<String> classList = new ArrayList<String>();

		List<Element> elementList = null;

		// Were we able to load the doc?
		if (getDocImports() != null) {
			elementList = getDocImports().getChildren();
		}

		if (elementList != null) {
			Iterator<Element> it = elementList.iterator();
			while (it.hasNext()) {
				Element element = it.next();

				if (element.getName().equalsIgnoreCase(
						ScriptDocument.DOC_IMPORT) == true) {
					classList.add(element.getText());
				}
			}
		}
		return classList;
	}

	/**
	 * Return the lines of the script that needs to be executed.
	 * 
	 * @return Array of script lines
	 */
	ArrayList<String> getScript() {
		// Retrieve the actual script from the doc
		String scriptStr = getDocScript().getValue();

		// Return our script as an array of lines
		return new ScriptUtility().scriptStringToArray(scriptStr);
	}

	/**
	 * Ensures data was loaded into the Element object properly by throwing an
	 * exception with a meaningful error message.
	 * 
	 * @param element
	 *            Reference to an element in the script document.
	 * @param errorMsg
	 *            Error message to include in the exception.
	 */
	private void verifyElement(Element element, String errorMsg)
			throws IOException {
		/**
		 * If the element is missing throw an exception
		 */
		if (element == null) {
			throw new IOException(logString(LogMessages.SCRIPT_XML_ERROR,
					new Object[] { errorMsg }));
		}
	}

	/**
	 * Ensures data was loaded into the Element object properly by throwing an
	 * exception with a meaningful error message, especially for the script
	 * portion of the document.
	 * 
	 * @param element
	 *            Reference to an element in the script document.
	 * @param errorMsg
	 *            Error message to include in the exception.
	 */
	private void verifyScript(Element element, String errorMsg)
			throws IOException {
		/**
		 * If the element is missing throw an exception
		 */
		if (element == null) {
			throw new IOException(logString(LogMessages.SCRIPT_XML_ERROR,
					new Object[] { errorMsg }));
		}

		/**
		 * Does the element contain an empty string?
		 */
		if (element.getText().length() == 0) {
			throw new IOException(logString(LogMessages.SCRIPT_XML_ERROR,
					new Object[] { errorMsg }));
		}
	}

	/**
	 * Used to indent XML doc markup when outputting to a string
	 */
	private static final String INDENT = decode("");

	/**
	 * Decode an encoded string with a repeating five character XOR key.
	 * 
	 * @param encoded
	 *            Encoded string
	 * @return Decoded string
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 32;
					break;
				case 1:
					key = 50;
					break;
				case 2:
					key = 93;
					break;
				case 3:
					key = 61;
					break;
				default:
					key = 40;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Returns the appropriate outputter depending on whether or not pretty
	 * output has been requested
	 * 
	 * @param pretty
	 *            Does whitespace need to be added to make things look pretty?
	 * @return The output handle that can be used to get a XML doc out of the
	 *         object
	 */
	protected XMLOutputter getXMLOutputter(boolean pretty) {

		Format format = Format.getCompactFormat();

		if (pretty) {
			format = Format.getPrettyFormat();
			format.setIndent(INDENT);
		}

		return new XMLOutputter(format);
	}

	/**
	 * Put together a XML document as a string
	 */
	@Override
	public String toString() {
		/**
		 * Note: Only the root element reference is necessary.
		 */
		return getXMLOutputter(true).outputString(docRoot);
	}

	/**
	 * Sets the identification data of the script document object.
	 * 
	 * @param docIdent
	 *            Set the identification element if the script document
	 *            node
	 */
	private void setDocIdent(Element docIdent) {
		this.docIdent = docIdent;
	}

	/**
	 * Retrieves the identification data of the script document object.
	 * 
	 * @return The identification element
	 */
	private Element getDocIdent() {
		return docIdent;
	}
	
	/**
	 * Sets the imports data of the script document object.
	 * 
	 * @param docImports
	 *            Set the imports element of the script document
	 *            node
	 */
	private void setDocImports(Element docImports) {
		this.docImports = docImports;
	}

	/**
	 * Retrieves the imports data of the script document object.
	 * 
	 * @return The imports element
	 */
	private Element getDocImports() {
		return docImports;
	}	

	/**
	 * Sets the document root node for this script document
	 * 
	 * @param docRoot
	 *            Set the document root node
	 */
	private void setDocRoot(Element docRoot) {
		this.docRoot = docRoot;
	}

	/**
	 * Retrieves the document root node for this script document
	 * 
	 * @return The document root node
	 */
	private Element getDocRoot() {
		return docRoot;
	}

	/**
	 * Sets the script node for this script document
	 * 
	 * @param docScript
	 *            The script node
	 */
	private void setDocScript(Element docScript) {
		this.docScript = docScript;
	}

	/**
	 * Retrieves the script node for this script document
	 * 
	 * @return The script node
	 */
	private Element getDocScript() {
		return docScript;
	}
}
