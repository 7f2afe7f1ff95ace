/*
 * Rewrites a synchronizer configuration so that every company uses a staging area that points at
 * one properties file. The constructor records the config path and the properties name, and it
 * prepares a non-validating JDOM parser. inject then reparses the file from disk and checks that
 * the root holds only company children. For each company it replaces any staging_area with a fresh
 * copy of a generated one and forces one_db to false. Finally it serialises the edited document
 * into an in-memory stream. The file on disk is not rewritten, so callers must use the returned
 * stream.
 */
package com.mitebex.apex.datasynchronizer;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.DefaultJDOMFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * 
 * This support class provides the capability to inject Staging Area elements into an Telviro synchronizer configuration file.
 * 
 *
 */

public class StagingAreaInjector {
    public static final String ROOT_ELEMENT = "telviro-synchronizer";
    public static final String STAGING_ELEMENT = "staging_area";
    public static final String COMPANY_ELEMENT = "company";
    public static final String ONE_DB_ATTRIBUTE_NAME = "one_db";
    public static final String PROPERTIES_FILE_NAME = "properties_file";
    
    private String pathToConfigFile;
    private String propertiesFileName;
    private DefaultJDOMFactory docFac;
    private SAXBuilder saxBuilder;
    private File configFile;
    /**
     * Set by loadConfig and read by writeConfigToStream, so the output always reflects the tree
     * parsed during the same inject call.
     */
    private Document configDocument;
    
    public StagingAreaInjector(String pathToConfigFile, String propertiesFileName) throws IOException {
        setPathToConfigFile(pathToConfigFile);
        setPropertiesFileName(propertiesFileName);
        init();
    }
    
    private void init() throws IOException {
        docFac = new DefaultJDOMFactory();
        // The false argument turns off DTD validation; the entity features set below further limit
        // what parsing may fetch.
        saxBuilder = new SAXBuilder(false);
        // Do not resolve external entities while reading the config file
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Only a File handle is made here, and the path is not checked until loadConfig parses it,
        // so a bad path surfaces as an exception from inject. Calling setPathToConfigFile later
        // does not change this handle.
        configFile = new File(getPathToConfigFile());
    }

    /**
     * Builds a staging_area element whose properties_file attribute is the configured name. For
     * example, "sync.properties" gives an element staging_area with
     * properties_file="sync.properties".
     */
    protected Element generateStagingElement() {
        Element stagingElement = docFac.element(STAGING_ELEMENT);
        stagingElement.setAttribute(PROPERTIES_FILE_NAME, getPropertiesFileName());
        return stagingElement;
    }
    
    /**
     * Names are compared ignoring case, so a root named TELVIRO-SYNCHRONIZER passes, and a single
     * non-company direct child rejects the whole file. An empty root yields an empty list. The
     * list returned is the root's own child list, so changes made to its elements change the
     * loaded document.
     */
    protected List<Element> findCompanies(Element rootElement) throws TelviRoInvalidArgumentException {
        List<Element> companies = null;
        
        if(rootElement.getName().equalsIgnoreCase(ROOT_ELEMENT)) {
            companies = rootElement.getChildren();
        } else {
            throw new TelviRoInvalidArgumentException("Invalid root element, expecting " + ROOT_ELEMENT);
        }
        Iterator iter = companies.iterator();
        Element company;
        while (iter.hasNext()) {
            company = (Element)iter.next();
            if(!company.getName().equalsIgnoreCase(COMPANY_ELEMENT))
                throw new TelviRoInvalidArgumentException("Invalid config file passed in: Only elements of type " + COMPANY_ELEMENT + " should be direct children of " + ROOT_ELEMENT + ".");
        }

        return companies;
    }
    
    /**
     * Scans every child and keeps the last one whose name matches staging_area ignoring case, so
     * the result is null when there is none.
     */
    protected Element findStaging(Element companyElement) throws TelviRoInvalidArgumentException {
        Element candidate;
        Element stagingArea = null;
        List<Element> children;
        
        if(companyElement.getName().equalsIgnoreCase(COMPANY_ELEMENT)) {
            children = companyElement.getChildren();
        } else {
            throw new TelviRoInvalidArgumentException("Element passed in is not of type " + COMPANY_ELEMENT + ".");
        }
        Iterator iter = children.iterator();
        while (iter.hasNext()) {
            candidate = (Element)iter.next();
            if(candidate.getName().equalsIgnoreCase(STAGING_ELEMENT))
                stagingArea = candidate;
        }
        
        return stagingArea;
    }
    
    public ByteArrayInputStream inject() throws IOException, JDOMException {
        
        loadConfig();
        Element rootElement = configDocument.getRootElement();
        Element stagingElement = generateStagingElement();
        Element foundStaging = null;
        List<Element> companies = findCompanies(rootElement);
        
        // Per company, the old staging area goes first, then the copy is inserted at index 0 so it
        // becomes the first child. For example, a company with one_db="true" and an old staging
        // area ends with one_db="false" and only the new staging element at the front.
        for (Element company : companies) {
            foundStaging = findStaging(company);
            if (foundStaging != null)
                company.removeChild(STAGING_ELEMENT);
            // An element can only have one parent, so each company gets its own copy
            company.addContent(0, (Element) stagingElement.clone());
            // one_db is forced to false whether or not the attribute already exists, because every
            // company now has a staging area.
            Attribute oneDBAttr = company.getAttribute(ONE_DB_ATTRIBUTE_NAME);
            if (oneDBAttr == null)
                company.setAttribute(ONE_DB_ATTRIBUTE_NAME, "false");
            else
                oneDBAttr.setValue("false");        
        }
        
        return writeConfigToStream();
    }
    
    private Document loadConfig() throws JDOMException, IOException {
        if(configFile == null)
            throw new IOException("Reference to Config File is undefined or null.");

        configDocument = saxBuilder.build(configFile);
        
        return configDocument;
    }
    
    /**
     * The writer is closed before the bytes are taken so that its buffered characters reach
     * outStream; XMLOutputter uses its default format.
     */
    private ByteArrayInputStream writeConfigToStream() throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(outStream);
        XMLOutputter xmlOutputter = new XMLOutputter();
        xmlOutputter.output(configDocument, writer);
        writer.close();
        
        return new ByteArrayInputStream(outStream.toByteArray());
    }

    /**
     * @return the pathToConfigFile
     */
    public String getPathToConfigFile() {
        return pathToConfigFile;
    }

    /**
     * @param pathToConfigFile the pathToConfigFile to set
     */
    public void setPathToConfigFile(String pathToConfigFile) {
        this.pathToConfigFile = pathToConfigFile;
    }

    /**
     * @return the propertiesFileName
     */
    public String getPropertiesFileName() {
        return propertiesFileName;
    }

    /**
     * @param propertiesFileName the propertiesFileName to set
     */
    public void setPropertiesFileName(String propertiesFileName) {
        this.propertiesFileName = propertiesFileName;
    }    
}
