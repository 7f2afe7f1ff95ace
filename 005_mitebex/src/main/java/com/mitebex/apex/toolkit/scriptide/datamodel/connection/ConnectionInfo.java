package com.mitebex.apex.toolkit.scriptide.datamodel.connection;

import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.apex.toolkit.scriptide.util.XMLProperties;
import com.mitebex.apex.toolkit.scriptide.util.XMLable;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * Base class for database connection information for different types of
 * database connections.
 * Derived classes will have specific data about a specific database connection.
 * This class may also establish connections.
 * 
 *
 */
public abstract class ConnectionInfo implements XMLable
{
    private XMLProperties properties;
    
    /**
     * Gets the name of the connection.
     * 
     * @return name of connection.
     */
    public String getName()
    {
        return getProperty(Localization.getXMLTag(strings[0]));
    }
    
    /** 
     * Creates a connection to a database.
     * 
     * @return existing or newly created connection to a database; or null if
     *  not able to create the specified connection.
     */
    public abstract Connection getConnection() throws SQLException;
    
    @Override
    public String toXML()
    {
        return properties.toXML();
    }
    
    @Override
    public void toXML(Writer output) throws IOException
    {
        properties.toXML(output);
    }

    /**
     * Sets the name of the connection.
     * 
     * @param name of the connection.
     */
    void setName(String name)
    {
        properties.setProperty(Localization.getXMLTag(strings[0]), name);
    }
    
    /**
     * Constructs the base class and requires sub-classes to pass the name
     * of the connection to be stored by the base class.
     * 
     * @param name name of the connection.
     */
    protected ConnectionInfo(String name)
    {
        this.properties = new XMLProperties(true);
        setName(name);
    }
    
    /**
     * Constructs.
     * 
     * @param element XML element with connection settings.
     * @throw IllegalArgumentException if there is any error parsing the connection
     *  settings.
     */
    protected ConnectionInfo(Element element)
    {
        properties = new XMLProperties(element, true);
    }
    
    /**
     * Gets a property value.
     * 
     * @param name of the property to get the value of.
     * @return value of the property or null if the property does not exist.
     * @see XMLProperties.getProperty
     */
    protected String getProperty(String name)
    {
        return properties.getProperty(name);
    }
    
    /**
     * Set a property value.
     * 
     * @param name of the property to set the value of.
     * @param value of the property; previous value overwritten if the property 
     *  name already exists.
     */
    protected void setProperty(String name, String value)
    {
        if (name != null && name.equals(Localization.getXMLTag(strings[0])))
        {
            String message = strings[1];
            throw StandardExceptions.newInstance(
                IllegalArgumentException.class, message);
        }
        Validator.nonempty(value);
        properties.setProperty(name, value);
    }
    
    private static final String[] strings = { "", "" };
}
