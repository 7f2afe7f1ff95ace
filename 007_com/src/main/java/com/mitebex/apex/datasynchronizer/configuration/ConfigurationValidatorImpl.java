/*
 * Checks synchronizer configuration text in two independent ways. checkStagingInfo parses the XML
 * and walks each company element to see that its staging area and one-DB setting agree. It returns
 * the first problem as a message, or null when every company passes. validateBySchema loads an XSD
 * through a ConfigurationFileHandler, by default the xsdFileHandler bean, and validates the text
 * against it. It returns error text, or an empty string when the text is valid, and
 * isValidBySchema reduces that text to a boolean.
 */
package com.mitebex.apex.datasynchronizer.configuration;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ConfigurationValidatorImpl extends TelviRoObject implements 
        ConfigurationValidator {

    /**
     * Message texts that checkStagingInfo returns, most of them after a "company: " prefix.
     */
    protected static String COMPANY_NAME_ATTRIBUTE = "name";
    protected static String NO_PROPERTIES_FILE = "No Properties File supplied.";
    protected static String PROPERTIES_FILE_NOT_FOUND = "Cannot open supplied properties file.";
    protected static String NOT_NO_DB_BUT_NO_STAGING = "One DB option is not used but no staging area is defined.";
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.datasynchronizer.configuration.ConfigurationValidator#checkStagingInfo(java.lang.String)
     */
    @Override
    public String checkStagingInfo(String configString) throws Exception {

        SAXBuilder saxBuilder = new SAXBuilder(false);
        // Do not resolve external entities in the supplied configuration
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Document config = saxBuilder.build(new StringReader(configString));
        Element root = config.getRootElement();
        // Only direct children of the root are examined: children that are not companies are
        // skipped, and the root's own name is not checked.
        for ( Iterator iter = root.getChildren().iterator(); iter.hasNext(); ) {
            Element elem = (Element)iter.next();
            if (elem.getName().equalsIgnoreCase("company")) {
                String companyName = elem.getAttributeValue(COMPANY_NAME_ATTRIBUTE);
                String oneDBValue = elem.getAttributeValue("one_db");
                // getChild returns the first child whose name is exactly staging_area, so a
                // differently cased name counts as no staging area.
                Element stagingElement = elem.getChild("staging_area");
                StringBuilder msg = new StringBuilder();
                msg.append(companyName);
                msg.append(": ");
                // With a staging area and one_db absent or "false", the properties file must be
                // named and reachable; with any other one_db value it is not checked. Without a
                // staging area, one_db absent or "true" passes, and any other value, such as
                // "false" or "yes", fails.
                if(stagingElement != null ) {
                    if(oneDBValue == null || oneDBValue.equalsIgnoreCase("false")) {
                        String propertiesFileValue = stagingElement.getAttributeValue("properties_file");
                        if(propertiesFileValue == null) {
                            // Returned as a bare message, without the company-name prefix that the
                            // other failures carry.
                            return NO_PROPERTIES_FILE;
                        } else { 
                            if(!propertyFileExist(propertiesFileValue)) {
                                // For example, company "sales" with an unreachable properties_file
                                // "sync.properties" yields "sales: Cannot open supplied properties
                                // file.(sync.properties)".
                                msg.append(PROPERTIES_FILE_NOT_FOUND);
                                msg.append("(");
                                msg.append(propertiesFileValue);
                                msg.append(")");
                                return msg.toString();
                            }
                        }
                    }
                } else {  
                    if(oneDBValue == null || oneDBValue.equalsIgnoreCase("true")) {
                        //No Staging Area and One DB option, this is fine.
                    } else {
                        msg.append(NOT_NO_DB_BUT_NO_STAGING);  
                        return msg.toString();
                    }
                }
            }
        }
        // Null means every company passed, which includes a root with no company children.
        return null;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.datasynchronizer.configuration.ConfigurationValidator#isValidBySchema(java.lang.String)
     */
    @Override
    public boolean isValidBySchema(String configString) {
        boolean isValid = true;
        String result = validateBySchema(configString);
        // An empty result from validateBySchema means no error was found; any text at all means
        // invalid.
        if(result.length() != 0)
            isValid = false;
        return isValid;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.datasynchronizer.configuration.ConfigurationValidator#validateBySchema(java.lang.String, com.mitebex.apex.datasynchronizer.configuration.ConfigurationFileHandler)
     */
    @Override
    @SuppressExceptionLogging
    public String validateBySchema(String configString, ConfigurationFileHandler configurationFileHandler) {
        Schema configSchema; 
        // Starts empty and stays empty when validation succeeds, which is how callers detect
        // success.
        String result = new String();
        try {
            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // The schema is rebuilt from the handler's stream on every call; nothing is cached
            // between validations.
            configSchema = schemaFactory.newSchema(new StreamSource(configurationFileHandler.getInputStream()));
            Validator val = configSchema.newValidator();
                            
            StringReader reader = new StringReader(configString);
            InputSource is = new InputSource(reader);
            SAXSource ss = new SAXSource(is);
        
            val.validate(ss);
        } catch (SAXException e) {
            if (e instanceof SAXParseException)  {
                result += "(LINE _";
                result += ((SAXParseException)e).getLineNumber();
                result += "_)";
            }
            result += e.toString();
        } catch (IOException e) {
            // An I/O failure, such as an unreadable schema stream, replaces the result with the
            // exception text.
            result = e.toString();
        }
        
        return result;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.datasynchronizer.configuration.ConfigurationValidator#validateBySchema(java.lang.String)
     */
    @Override
    @SuppressExceptionLogging
    public String validateBySchema(String configString) {
        
        // The default schema handler is looked up from the bean factory singleton on each call.
        ConfigurationBeanFactory beanFactory = ConfigurationBeanFactory.getInstance();
        ConfigurationFileHandler xsdFileHandler = (ConfigurationFileHandler)beanFactory.getBean("xsdFileHandler");
        return this.validateBySchema(configString, xsdFileHandler);
    }  
    
    /**
     * Verifies if the Properties File can be found.
     * 
     * @param name - Name of the file or URL to find.
     * @return Returns true if the file can be located (loaded)
     */
    private boolean propertyFileExist(String name) {
        InputStream stream = null;
        // A name without "://" is looked up as a classpath resource through this class's loader.
        // Any other name is parsed as a URL and opened, and any exception, including a malformed
        // URL, counts as not found.
        if(name.indexOf("://") < 0) {
            if(getClass().getClassLoader().getResource(name) != null)
                return true;
            else
                return false;
        } 
        try {
            URL url = new URL(name);
            stream = url.openStream();
        } catch (Exception e) {
            return false;
        } 
        return true;
    }
}
