/*
 * A Properties map that can be filled from the child elements of a DOM element and written back
 * out as text. The element constructor passes each child element's name and text content to
 * setProperty, which trims keys and, depending on trimValues, values too. getProperty throws
 * instead of returning null for absent keys. toXML() collects the output of toXML(Writer) into a
 * StringWriter.
 */
package com.mitebex.apex.toolkit.scriptide.util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses {@link java.util.Properties} to add functionality to read and write to XML.
 */
public class XMLProperties extends Properties implements XMLable {
    /*
     * DATA
     */
    private static final long serialVersionUID = 6943670850490329761L;
    
    /**
     * When true, setProperty stores values with surrounding whitespace removed; keys are trimmed
     * either way.
     */
    private boolean trimValues;
    
    /*
     * CONSTRUCTOR
     */
    public XMLProperties(boolean trimValues){
        this.trimValues = trimValues;
    }
    
    public XMLProperties(Element elem, boolean trimValues) {
        Validator.nonnull(elem);
        
        // Must be assigned before the loop, because setProperty reads it for every child.
        this.trimValues = trimValues;
        
        NodeList keyNodes = elem.getChildNodes();
        for (int i = 0; i < keyNodes.getLength(); ++i){
            Node node = keyNodes.item(i);
            
            // Only element children become entries; text and comment nodes are skipped, and a
            // repeated element name overwrites the earlier value.
            if (node.getNodeType() == Node.ELEMENT_NODE){
                this.setProperty(node.getNodeName(), node.getTextContent());
            }
        }
    }
    
    /*
     * GET/SET
     */
    @Override
    public Object setProperty(String key, String value) {
        Validator.nonempty(key);
        Validator.nonnull(value);
        
        // For example, key " port " is stored as "port".
        return super.setProperty(
                key.trim(), 
                this.trimValues ? value.trim() : value
        );
    }
    
    @Override
    public String getProperty(String key){
        Validator.nonempty(key);
        
        String value = super.getProperty(key);
        // An absent key raises IllegalArgumentException rather than returning null.
        if (value == null){
            throw StandardExceptions.newInstance(IllegalArgumentException.class, "", key);
        }
        
        return value;
    }
    
    /*
     * METHODS    
     */
    @Override
    public String toXML(){
        StringWriter sw = new StringWriter();

        try {
            // The IOException is rethrown unchecked so that this overload needs no throws clause.
            this.toXML(sw);
        } catch (IOException e) {
            // logged by the woven ExceptionLogging aspect
            throw StandardExceptions.newInstance(RuntimeException.class, e.getMessage());
        }
        
        return sw.toString();
    }
    
    /**
     * Renders the entries in this properties map to the given writer.
     * 
     * @param writer to write to
     * @throws IOException if writing fails
     */
    @Override
    public void toXML(Writer writer) throws IOException{
        Validator.nonnull(writer);
        
        // Keys come out in hash-table order, not insertion order.
        Enumeration<?> en = propertyNames();
        
        while (en.hasMoreElements()){
            String key = (String) en.nextElement();
            writer.write("");
            writer.write(key);
            writer.write("");
            writer.write("");
            writer.write(getProperty(key));
            writer.write("");
            writer.write("");
            writer.write(key);
            writer.write("");
        }
    }
    
}
