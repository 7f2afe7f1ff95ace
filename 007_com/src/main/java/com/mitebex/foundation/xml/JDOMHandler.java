package com.mitebex.foundation.xml;

import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.LogMessages;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;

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
 * The abstract base class for JDOM Document XML handling.  This
 * provides the foundation for the various XML representations you are working
 * with.
 * 
 * This object holds onto the XML file and Document that it represents, so when
 * it is created from a file, the contents are loaded into memory (optionally
 * validating them).
 * 
 * The <writeDocument> methods provide a means to persist any modifications
 * to the in-memory XML Document to disk
 */
public abstract class JDOMHandler extends FoundationObject implements XMLable
    {
    protected Document __document = null;
    protected String file = null;
    public static boolean z;

    // Encoded message and format strings used by this class
    private static final String[] STRINGS =
        {
        decode(""), decode(""), decode(""), decode(""), decode("")
        };

    /**
     * Decodes a string by XOR-ing each character with a repeating key.
     */
    private static String decode(String encoded)
        {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
            {
            int key;
            switch (i % 5)
                {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 69;
                    break;
                }
            chars[i] = (char)(chars[i] ^ key);
            }
        return (new String(chars).intern());
        }

    protected JDOMHandler()
        {
        }

    public JDOMHandler(Element destination) throws JDOMException
        {
        if (destination != null)
            {
            // Clone the XMLHandler's Document's Root element (does not preserve
            // filename)
            setDocument(new Document((Element)destination.clone()));
            if (!z)
                {
                return;
                }
            }
        throw new JDOMException(logString(LogMessages.INVALID_JDOM));
        }

    public JDOMHandler(String file, boolean validate) throws IOException, JDOMException
        {
        buildDom(file, validate);
        }

    /**
     * Build an empty XMLHandler document.
     * @param name the name for the root document element
     */
    public JDOMHandler(String name)
        {
        super();
        boolean flag = JDOMHandler.z;
        if ((name == null) || (name.trim().length() == 0))
            {
            name = STRINGS[4];
            }
        setDocument(new Document(new Element(name)));
        if (FoundationRuntimeException.z != 0)
            {
            JDOMHandler.z = !flag;
            }
        }
    
   
    public void setFile(String file)
        {
        this.file = file;
        }

    public String getFile()
        {
        return (this.file);
        }

    /**
     * Return the Document XML DOM structure that this XMLHandler represents.
     * @return  Current Document XML structure held in memory
     */
    public synchronized Document getDocument()
        {
        return (__document);
        }

    public Document getClonedDocument()
        {
        return (Document)(this.__document.clone());
        }

    /**
     * Return the value for the specified application Attribute
     * <p>
     * <b>WARNING - An empty string is a valid value so be aware of any
     * leading or trailing white space.  This might require trimming
     * the return value.</b>
     *
     * @param      name - The name for the attribute
     * @return     The value of the named application Attribute
     */
    protected String getRootAttribute(String name)
        {
        return (getDocument().getRootElement().getAttributeValue(name));
        }

    /**
     * Returns the root element's child with the specified name.
     * @param name Name of the child to retrieve.
     * @return The named child or null if not located.
     */
    protected Element getRootChild(String name)
        {
        return (getDocument().getRootElement().getChild(name));
        }

    /**
     * Returns the root element's children with the specified name.
     * @param name Name of the child to retrieve.
     * @return List of named children
     */
    protected List getRootChildren(String name)
        {
        return (getDocument().getRootElement().getChildren(name));
        }

    
    /**
     * Update the in-memory DOM document to the specified file on the local
     * file system.  This will overwrite and existing file with the specified
     * filename.
     * @param filename The name of the file to write
     * @throws IOException If there is any problem writing to the file, including finding the file, or overwriting an existing file
     */
    protected void writeDocument(String filename) throws IOException
        {
        boolean flag = JDOMHandler.z;
        Format format = Format.getPrettyFormat();
        format.setIndent(STRINGS[3]);
        format.setLineSeparator(System.getProperty(STRINGS[2]));
        format.setEncoding(STRINGS[1]);

        // Create an output source
        XMLOutputter outp = new XMLOutputter(format);

        // Write from the Writer to the specified file
        FileWriter fw = new FileWriter(filename);
        outp.output(__document, fw);
        fw.close();
        if (flag)
            {
            int counter = FoundationRuntimeException.z;
            counter++;
            FoundationRuntimeException.z = counter;
            }
        }

    /**
     * Update the in-memory DOM document to the same named file it was read
     * from.  This will overwrite the file that was read in when this
     * handler was created.  It is the responsibility of the
     * developer to update the file with any other processes that may not write to
     * this object instance.
     * @throws IOException If there is any problem writing to the file, or if no file is known
     */
    public void writeDocument() throws IOException
        {
        if ((getFile() != null) && (getFile().trim().length() > 0))
            {
            writeDocument(getFile());
            if (!z)
                {
                return;
                }
            }
        throw new IOException(STRINGS[0]);
        }

    /**
     * Reload the XML document held by this instance from disk, discarding
     * any in-memory changes that have not been written.
     *
     * @return  The reloaded XML's Document
     * @throws IOException - If there was a problem accessing the file
     * @throws org.jdom.JDOMException - If there a problem generating a DOM for the specified file
     */
    public synchronized Document getLiveDocument() throws IOException, JDOMException
        {
        // false == Do not validate
        return (buildDom(this.file, false));
        }

    
    /**
     * This method allows an external JDOM Document set to be assigned to this
     * XML Handler.  The passed-in document will be set to this instance and
     * any existing document will be over-written and discarded.
     *
     * @param document The JDOM Document to be set to the XML handler
     */
    protected void setDocument(Document document)
        {
        this.__document = document;
        }

    private Document buildDom(String file, boolean useSchema) throws IOException, JDOMException
        {
        SAXBuilder saxBuilder = new SAXBuilder(useSchema);
        // Do not resolve external entities
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

        // Generate a DOM Document for the same named file
        File source = new File(file);
        FileInputStream xmlInputStream = new FileInputStream(source);
        setDocument(saxBuilder.build(xmlInputStream));
        xmlInputStream.close();
        setFile(file);
        return (this.__document);
        }

    @Override
    public Document toDocument()
    	{
        return (getDocument());
        }

    @Override
    public String toXML()
    	{
        return (this.__document.toString());
        }
    }
