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
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Parses an InvoqScript xml document and gives access to its identification,
 * description, imports and script.
 */
public class ScriptDocument extends FoundationObject {
	/** the root document element */
	public static final String DOC_ROOT = "";
	/** the uniquely identifying element */
	public static final String DOC_IDENT = "identification";
	/** describes what the script does */
	public static final String DOC_DESC = "description";
	/** the actual script */
	public static final String DOC_SCRIPT = "script";
	/** handles the library imports */
	public static final String DOC_IMPORTS = "imports";
	/** java class that does the import */
	public static final String DOC_IMPORT = "import";
	/** the encoding used from string to byte array */
	public static final String BYTE_ENCODE = "UTF-8";
	
	/* the document elements */
	private Element docRoot = new Element(DOC_ROOT);
	private Element docIdent = new Element(DOC_IDENT);
	private Element docScript = new Element(DOC_SCRIPT);
	private Element docImports = new Element(DOC_IMPORTS);
	
	/**
	 * constructor
	 */
	public ScriptDocument() {
		super();
		this.initialize();
	}
	
	/** 
	 * assemble the identification, script and import elements into the root
	 */
	private void initialize() {
		// there is always an identification, script and import element
		this.getDocRoot().addContent(this.getDocIdent());
		this.getDocRoot().addContent(this.getDocScript());
		this.getDocRoot().addContent(this.getDocImports());
	}
	
	/**
	 * Sets the content and verifies its structure.  This kind of initialization results in the
	 * XML document getting built.
	 * @param content the non-binary string to initialize the scriptdocument with
	 * @throws FailedToParseScriptDocumentException when any problems occur during the set.
	 */
	public void setContent(String content) throws FailedToParseScriptDocumentException {
		try {
			ByteArrayInputStream stream = new ByteArrayInputStream(content.getBytes(ScriptDocument.BYTE_ENCODE));
			SAXBuilder builder = new SAXBuilder();
			// external entities are not resolved
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			this.setDocRoot(builder.build(stream).getRootElement());
			if (!this.getDocRoot().getName().equalsIgnoreCase(ScriptDocument.DOC_ROOT)) {
				throw new FailedToParseScriptDocumentException(logString(LogMessages.SCRIPT_INVALID_ROOT_ERROR, ScriptDocument.DOC_ROOT));
			}

			this.setDocIdent(this.getDocRoot().getChild(ScriptDocument.DOC_IDENT));
			this.verifyElement(this.getDocIdent(), logString(LogMessages.SCRIPT_MISSING_IDENTIFICATION_ERROR));
			
			//the script and import elements can be null if the tags are missing or
			//empty if the tags exist but no data is specified.
			this.setDocScript(this.getDocRoot().getChild(ScriptDocument.DOC_SCRIPT));
			this.setDocImports(this.getDocRoot().getChild(ScriptDocument.DOC_IMPORTS));
			this.verifyScript(this.getDocScript(), logString(LogMessages.SCRIPT_MISSING_SCRIPT_ERROR));
		}
		catch (Exception e) {
			throw new FailedToParseScriptDocumentException(logString(LogMessages.SCRIPT_INVALID_DOCUEMNT_ERROR));
		}
	}
	
	/**
	 * retrieve a list of identifying attributes.  The attribute names are
	 * forced lower case.
	 * @return hashtable list of identifying attributes
	 */
	Hashtable<String, String> getIdentifier() {
		Hashtable<String, String> result = new Hashtable<String, String>();
		List<Attribute> attributes = null;
		if (result != null) {
			attributes = this.getDocIdent().getAttributes();
		}
		if (attributes != null) {
			for (Attribute attribute : attributes) {
				result.put(attribute.getName().toLowerCase(), attribute.getValue());
			}
		}
		return result;
	}
	
	/**
	 * returns the description
	 * @return BLANK if no description is given
	 */
	String getDescription() {
		String desc = "";
		if ((this.getDocIdent() != null) && (this.getDocIdent().getChild(ScriptDocument.DOC_DESC) != null)) {
			desc = this.docIdent.getChildTextTrim(ScriptDocument.DOC_DESC);
		}
		return desc;
	}
	
	/**
	 * retrieve a list of classes that need to be imported.
	 * @return a list of classes that need to be imported
	 */
	ArrayList<String> getImportedClasses() {
		ArrayList<String> imported = new ArrayList<String>();
		List children = null;
		if (this.getDocImports() != null) {
			children = this.getDocImports().getChildren();
		}
		if (children != null) {
			Iterator iter = children.iterator();
			while (iter.hasNext()) {
				Element elem = (Element) iter.next();
				if (elem.getName().equalsIgnoreCase(ScriptDocument.DOC_IMPORT)) {
					imported.add(elem.getText());
				}
			}
		}
		return imported;
	}
	
	/**
	 * retrieve the script of the document
	 * @return the script contained in the document
	 */
	ArrayList<String> getScript() {
		String content = this.getDocScript().getValue();
		ScriptUtility util = new ScriptUtility();
		return util.scriptStringToArray(content);
	}
	
	
	/**
	 * verifies documents elements where we don't do anything if they exist and only
	 * have a problem if they are null during import.
	 * @param elem is a document element that is to be verified
	 * @param msg the message to log when verification fails
	 * @throws IOException when there is a problem with the document
	 */
	private void verifyElement(Element elem, String msg) throws IOException {
		if (elem == null) {
			throw new IOException(logString(LogMessages.SCRIPT_XML_ERROR, msg));
		}
	}
	
	/**
	 * Script verification is different from normal element verification because
	 * the verification should result in failure if the element is missing or
	 * if there is no text content.
	 * @param elem is a document element that is to be verified
	 * @param msg the message to log when verification fails
	 * @throws IOException when there is a problem with the document
	 */
	private void verifyScript(Element elem, String msg) throws IOException {
		if (elem == null) {
			throw new IOException(logString(LogMessages.SCRIPT_XML_ERROR, msg));
		}
		if (elem.getText().length() == 0) {
			throw new IOException(logString(LogMessages.SCRIPT_XML_ERROR, msg));
		}
	}
	
	/**
	 * builds the outputter used to write the xml as text
	 * @param pretty whether the output is pretty printed
	 * @return the outputter
	 */
	protected XMLOutputter getXMLOutputter(boolean pretty) {
		Format f = Format.getCompactFormat();
		if (pretty) {
			f = Format.getPrettyFormat();
			f.setIndent("");
		}
		return new XMLOutputter(f);
	}

	/**
	 * translate the xml to a string or text
	 * @return a string representation of the document
	 */
	@Override
	public String toString() {
		XMLOutputter outputter = this.getXMLOutputter(true);
		return outputter.outputString(this.docRoot);
	}
	
	/**
	 * @return the docIdent
	 */
	private Element getDocIdent() {
		return docIdent;
	}

	/**
	 * @param docIdent the docIdent to set
	 */
	private void setDocIdent(Element docIdent) {
		this.docIdent = docIdent;
	}

	/**
	 * @return the docImports
	 */
	private Element getDocImports() {
		return docImports;
	}

	/**
	 * @param docImports the docImports to set
	 */
	private void setDocImports(Element docImports) {
		this.docImports = docImports;
	}

	/**
	 * @return the docRoot
	 */
	private Element getDocRoot() {
		return docRoot;
	}

	/**
	 * @param docRoot the docRoot to set
	 */
	private void setDocRoot(Element docRoot) {
		this.docRoot = docRoot;
	}

	/**
	 * @return the docScript
	 */
	private Element getDocScript() {
		return docScript;
	}

	/**
	 * @param docScript the docScript to set
	 */
	private void setDocScript(Element docScript) {
		this.docScript = docScript;
	}

}
