package com.mitebex.foundation.xml;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.LogMessages;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 *
 * JDOMHandler is the base class for all JDOM helper subclasses.
 * <br>
 * All JDOMHandler objects are {@link com.mitebex.foundation.xml.XMLable} for easy translation to and
 * from Documents.  One can give a JDOMHandler object a Document to represent and the JDOMHandler object
 * will go through the actions necessary to create a life of its own in the Java space.  If a JDOMHandler
 * is initialized with a filename, the JDOMHandler will take the XML found in the file and translate it into
 * Java objects.  While most applications will be ignorant of the exact position and contents of the document,
 * this code is meant for use with high level Java code and high level XML files.  The underlying Documents will be
 * represented by Objects and their attributes, most likely in one to one mappings.
 * <br>
 *
 *
 */
public abstract class JDOMHandler extends FoundationObject implements XMLable
{
    ///The internal representation of the XML document.
    protected Document __document;

    protected String file;

    ///No Argument Constructor.  Use to get one from thin air.
    protected JDOMHandler()
    {
        __document = null;
        file = null;
    }

    /**
     * The preferred constructor.  It builds a JDOMHandler object from a filename.  The filename is kept
     * by the object for later ease of re-writing the file after any changes to the Document.
     *
     * This method builds a Java object model only if the XML file is well formed.  A JDOMException is thrown 
     * if it is not.  It can use a validating parser to ensure that the document meets its DTD.
     * <br><br>
     * Throws an IOException if there are IO problems with the file.
     *
     * @param filename - the name of a file to open, read, and store the root element of the XML document.
     * @param validate - validates if true, parses well formed without validation
     * if false.
     */
    public JDOMHandler(String filename, boolean validate) throws IOException, JDOMException 
    {
        file = null;
        buildDom(filename, validate);
    }
    /**
     * Reads through the source file at sourceFileName, puts the stuff into a Document
     *
     * @param sourceFileName - The source file the DOM is built on
     * @return the DOM object
     */
    private Document buildDom(String sourceFileName, boolean validate)
            throws IOException, JDOMException
    {
        SAXBuilder saxb = new SAXBuilder(validate);
        // external general entities are not resolved
        saxb.setFeature("http://xml.org/sax/features/external-general-entities", false);
        Document readInDocument;
        // create a File Object pointing to fileName
        File f = new File(sourceFileName);
        // some I/O to read in the source file.
        FileInputStream inStream = new FileInputStream(f);
        readInDocument = saxb.build(inStream);
        inStream.close();
        this.setDocument(readInDocument);
        this.setFile(sourceFileName);

        return(__document);
    }

    /**
     * Constructor for a new JDOMHandler with a given root node name.  Generally it would be more useful
     * to supply your own document using constructor 3, but if you just need a new document to start with
     * this constructor is also of use.
     *
     * @param rootElement - the name of the root element node.  If the string is null or of length 0
     * a default name is used.
     */
    public JDOMHandler(String rootElement)
    {
        super();
        
        // Check for null-dom
        if ((rootElement == null) || (rootElement.trim().length() == 0))
        {
            rootElement = STRINGS[0];
        }
        
        this.setDocument(new Document(new Element(rootElement)));
    }

    /**
     * Make this JDOMHandler object around a given Document.
     *
     * @param _document - The document to be translated into Java Objects.
     * @throws JDOMException if _document is null
     */
    public JDOMHandler(Element _document) throws JDOMException
    {            
        if ( _document != null ) {
            // make a clone of 'rootElement'
            this.setDocument( new Document( (Element) _document.clone() ) );
            return;
        }

        //LogMessages: - INVALID JDOM - if _document is null
        throw new JDOMException(this.logString(LogMessages.INVALID_JDOM));
    }

    /**
     * Writes this out to an XML file.  This is left up to the individual class to implement
     * (though they usually want to use the prettyformat.
     * @param fileName - The name of the file to which to write this out.
     * @throws IOException  If things are just ugly
     *
     */
    protected void writeDocument(String fileName) throws java.io.IOException
    {
        Format f  = Format.getPrettyFormat();

        f.setIndent(STRINGS[3]);
        f.setLineSeparator(System.getProperty(STRINGS[1]));
        f.setEncoding(STRINGS[2]);
        XMLOutputter out = new XMLOutputter(f);
        FileWriter writer = new FileWriter(fileName);
        out.output( this.__document, writer );
        writer.close();
    }

    /**
     * Writes this out to the XML file.  This is left up to the individual class to implement
     * (though they usually want to use the prettyformat.)
     * @throws IOException  If there are I/O problems writing the file.
     */
    public void writeDocument() throws java.io.IOException
    {
        // this throws the IOException, so just let it.
        if ( this.getFile() == null || this.getFile().trim().length() <= 0 ) {
            throw new IOException(STRINGS[4]);
        }
        this.writeDocument( this.getFile() );
    }

    public void setFile(String f)
    {    file = f;    }

    public String getFile()
    {    return(file);    }

    /**
     * Get a JDOM Document object based on the most recently saved file
     *
     * @return     a new <code>Document</code> based on the current file
     * @throws     JDOMException if an XML format error was encountered
     * @throws     IOException if an IO error was encountered
     */
    public synchronized org.jdom.Document getLiveDocument() throws IOException, JDOMException
    {
        return this.buildDom( this.file, false );
    }

    public synchronized org.jdom.Document getDocument()
    {
        return this.__document;
    }

    /**
     * Sets the <code>Document</code> used by this <code>JDOMHandler</code>
     *
     * @param     doc     the new parent <code>Document</code>
     */
    protected void setDocument( org.jdom.Document doc )
    {
        this.__document = doc;
    }

    @Override
    public Document toDocument()
    {
        return this.getDocument();
    }

    @Override
    public String toXML()
    {
        return this.__document.toString();
    }

    public Document getClonedDocument()
    {
        return (Document)this.__document.clone();
    }

    protected String getRootAttribute( String attrName )
    {
        return this.getDocument().getRootElement().getAttributeValue(attrName);
    }

    protected Element getRootChild(String childName) {
        return this.getDocument().getRootElement().getChild(childName);
    }

    protected List getRootChildren(String childName) {
        return this.getDocument().getRootElement().getChildren(childName);
    }
    
    private static final String[] STRINGS;
    static
    {
        String[] encoded = { "", "", "", "", "" };
        String[] phrases = new String[encoded.length];
        for (int count = 0; count < encoded.length; count++)
        {
            phrases[count] = unscramble(encoded[count]).intern();
        }
        STRINGS = phrases;
    }

    // XORs each character with a key chosen by its position
    private static String unscramble(String block)
    {
        char[] c = block.toCharArray();
        for (int i = 0; i < c.length; i++)
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 29;
                break;
            case 1:
                key = 89;
                break;
            case 2:
                key = 42;
                break;
            case 3:
                key = 95;
                break;
            default:
                key = 24;
            }
            c[i] = (char) (c[i] ^ key);
        }
        return new String(c);
    }
}
