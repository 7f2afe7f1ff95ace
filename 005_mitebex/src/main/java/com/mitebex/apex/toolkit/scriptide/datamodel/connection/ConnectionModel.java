package com.mitebex.apex.toolkit.scriptide.datamodel.connection;

import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableList;
import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableListListener;
import com.mitebex.apex.toolkit.scriptide.util.FilePersister;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.PersistableCollection;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.apex.toolkit.scriptide.util.XMLable;
import com.mitebex.foundation.utility.Resources;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;

import org.w3c.dom.Element;

/**
 * Manages a list of database connections.
 * 
 * 
 */
public class ConnectionModel
{
    private static final String RESOURCE_BASE = "".intern();
    
    private static final Resources resources = 
        new Resources(new String[] { RESOURCE_BASE });
    
    private static String KEY_ROOTNAME = "".intern();
    private static String KEY_ROOTVERSION = "".intern();
    
    private Persister persister;
    private SelectableList<ConnectionInfo> connections;
    
    /**
     * Constructs a connection model; no connections listed.
     * 
     */
    public ConnectionModel()
    {
        connections = new SelectableList<ConnectionInfo>(true);
        persister = new Persister(this);
    }
    
    /**
     * Constructs a connection model from an XML file.
     * 
     * @param file XML file with list of connections.
     */
    public ConnectionModel(File file) throws IOException
    {
        Validator.filePath(file);
        connections = new SelectableList<ConnectionInfo>(true);
        persister = new Persister(this);
        FilePersister.load(persister, file);
    }
    
    /**
     * Saves the list of connections into an XML file.
     * 
     * @param file XML file to save list of connections into.
     * @param version of the XML file.
     * @throw IOException if unable to save the list of connections into the
     *  specified file.
     */
    public void save(File file, String version) throws IOException
    {
        FilePersister.save(persister, file, version, 
            resources.getString(KEY_ROOTNAME), 
            resources.getString(KEY_ROOTVERSION));
    }
    
    /**
     * Adds a listener.
     * 
     * @param li listener.
     */
    public void addSelectableListListener(
        SelectableListListener<ConnectionInfo> li)
    {
        connections.addSelectableListListener(li);
    }
    
    /**
     * Removes a listener.
     * 
     * @param li listener.
     */
    public void removeSelectableListListener(
        SelectableListListener<ConnectionInfo> li)
    {
        connections.removeSelectableListListener(li);
    }
    
    /**
     * Gets the number of connections.
     * 
     * @return number of connections.
     */
    public int getNumConnections()
    {
        return connections.getNumItems();
    }
    
    /**
     * Gets all connections.
     * 
     * @return all connections.
     */
    public Enumeration<ConnectionInfo> getConnections()
    {
        return connections.getItems();
    }
    
    public boolean hasSelection()
    {
        return connections.hasSelection();
    }
    
    public ConnectionInfo getSelection()
    {
        return connections.getSelection();
    }
    
    public void select(ConnectionInfo connection)
    {
        connections.select(connection);
    }
    
    /**
     * Creates a new JDBC connection.
     * 
     * @param name of the connection; displayed in the UI.
     * @param driver name of the JDBC driver.
     * @param url database connection string
     * @param user database username.
     * @param password database password.
     */
    public JDBCConnectionInfo createJDBCConnection(String name, String driver, 
        String url, String user, String password)
    {
        JDBCConnectionInfo connection = 
            new JDBCConnectionInfo(name, driver, url, user, password);
        connections.add(connection);
        return connection;
    }
    
    public void updateJDBCConnection(JDBCConnectionInfo connection, 
        String name, String driver, String url, String user, 
        String password)
    {
        Validator.nonnull(connection);
        connection.setName(name);
        connection.setDriver(driver);
        connection.setURL(url);
        connection.setUser(user);
        connection.setPassword(password);
        connections.changed(connection);
    }
    
    /**
     * Removes a connection.
     * 
     * @param connection to remove.
     * @throws IllegalArgumentException if the specified connection is not
     *  in the connection list.
     */
    public void remove(ConnectionInfo connection)
    {
        connections.remove(connection);
    }

    static class Persister implements PersistableCollection
    {
        private ConnectionInfo selItem;
        final ConnectionModel model;
        
        Persister(ConnectionModel model)
        {
            super();
            this.model = model;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public String getCollectionTag()
        {
            return Localization.getXMLTag(strings[5]);
        }

        /** 
         * {@inheritDoc}
         */
        @Override
        public Enumeration<? extends XMLable> getItems()
        {
            return model.connections.getItems();
        }

        /** 
         * {@inheritDoc}
         */
        @Override
        public void addItem(XMLable item)
        {
            
            model.connections.add((ConnectionInfo)item);
            if (item == selItem)
            {
                model.connections.select(selItem);
            }
        }

        /** 
         * {@inheritDoc}
         */
        @Override
        public String getTag(XMLable item)
        {
            String stringName = null;
            if (item instanceof JDBCConnectionInfo)
            {
                stringName = strings[2];
            }
            if (stringName == null)
            {
                throw StandardExceptions.newInstance(
                    IllegalArgumentException.class, strings[4],
                    item.getClass().toString());
            }
            return Localization.getXMLTag(stringName);
        }

        /** 
         * {@inheritDoc}
         */
        @Override
        public String getAttributes(XMLable item)
        {
            if (model.connections.hasSelection() && 
                model.connections.getSelection() == item)
            {
                return Localization.getXMLTag(strings[0]);
            }
            return Localization.getXMLTag(strings[1]);
        }

        /** 
         * {@inheritDoc}
         */
        @Override
        public XMLable newInstance(String tag, String attrs, Element element)
        {
            ConnectionInfo connection = null;
            if (tag.equals(Localization.getXMLTag(strings[2])))
            {
                connection = new JDBCConnectionInfo(element);
            }
            if (connection == null)
            {
                String message = strings[3];
                throw StandardExceptions.newInstance(
                    IllegalArgumentException.class, message, tag);
            }
            if (attrs.equals(Localization.getXMLTag(strings[0])))
            {
                selItem = connection;
            }
            return connection;
        }
        
        private static final String[] strings = { "", "", "", "", "", "" };
    }
}
