/*
 * Creates, edits, deletes and selects JDBC connection entries held in a ConnectionModel, and shows
 * a properties dialog over the parent frame for each create or edit. The vendor-specific creators
 * look for an existing connection whose URL contains a fragment from TEXT and copy its driver,
 * URL, user and password; if none matches, they fall back to localized defaults. Cancelling the
 * dialog removes the new entry again. A listener registered in the constructor writes the model to
 * the settings file after every add, remove, change, select or clear, so these operations also
 * persist the list. Errors from edit, delete and saving are reported to the user instead of
 * thrown.
 */
package com.mitebex.apex.toolkit.scriptide.gui.connection;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableListEvent;
import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableListListener;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.ConnectionInfo;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.ConnectionModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.JDBCConnectionInfo;
import com.mitebex.apex.toolkit.scriptide.gui.PropertiesDialog;
import com.mitebex.apex.toolkit.scriptide.gui.PropertiesDialog.Response;
import com.mitebex.apex.toolkit.scriptide.util.DialogUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.utility.ErrorHandler;

import java.io.IOException;
import java.util.Enumeration;

import javax.swing.JFrame;

public class ConnectionController
{    
    // Scrambled text, decoded once when the class is loaded
    private static final String[] TEXT = {
        unmask(prepare("")),
        unmask(prepare("")),
        unmask(prepare("")),
        unmask(prepare("")),
        unmask(prepare("")),
        unmask(prepare("")),
        unmask(prepare("")),
        unmask(prepare("")),
        unmask(prepare(""))
    };

	private ConnectionModel cn;
    private JFrame parent;

    /**
     * Created on first use and reused for every later create or edit.
     */
    private JDBCPropertiesDialog jdbcPropertiesDialog;

    public ConnectionController(ConnectionModel cn, JFrame parent)
    {
        Validator.nonnull(cn);
        Validator.nonnull(parent);

        this.cn = cn;
        this.parent = parent;
        // Registered before any other call, so every model change made through this controller
        // triggers a save.
        this.cn.addSelectableListListener(new ConnectionListener());
    }

    public JDBCConnectionInfo newSQLServerConnection()
    {
    	// A null result from findJDBCInfo makes newJDBCConnection use the localized defaults
    	// instead of a template.
    	JDBCConnectionInfo info = findJDBCInfo(TEXT[1]);
    	return newJDBCConnection(info);
    }

    public JDBCConnectionInfo newOracleConnection()
    {
    	JDBCConnectionInfo info = findJDBCInfo(TEXT[0]);
    	return newJDBCConnection(info);
    }

    public JDBCConnectionInfo newDB2Connection()
    {
    	JDBCConnectionInfo info = findJDBCInfo(TEXT[3]);
    	return newJDBCConnection(info);
    }
    
    public void edit()
    {
    	try
    	{
	    	ConnectionInfo connInfo = cn.getSelection();

	    	if (connInfo instanceof JDBCConnectionInfo)
	    	{
	    	    showProperties((JDBCConnectionInfo)connInfo);
	    	}
	    	else
	    	{
	    		// A selection that is not a JDBC connection is rejected here; the catch below
	    		// shows the exception as a nonfatal message.
	    		throw StandardExceptions.newInstance(IllegalArgumentException.class, TEXT[2], connInfo.getClass().toString());
	    	}
    	}
    	catch (Exception ex)
    	{
    		ErrorHandler.nonfatalInform(parent, ex);
    	}
    }

    public void delete()
    {
    	try
    	{
    		// Deletes whatever is currently selected; any exception is reported through the error
    		// handler, not rethrown.
    		cn.remove(cn.getSelection());
    	}
    	catch (Exception ex)
    	{
    		ErrorHandler.nonfatalInform(parent, ex);
    	}
    }

    public void select(ConnectionInfo cinfo)
    {
    	cn.select(cinfo);
    }
    
    private Response showProperties(JDBCConnectionInfo cinfo)
    {
    	if (jdbcPropertiesDialog == null)
    	{
    		jdbcPropertiesDialog = new JDBCPropertiesDialog(parent);
    	}

    	// Because the dialog is reused, it must be pointed at the current connection and model
    	// before each showing.
    	jdbcPropertiesDialog.setConnection(cinfo, cn);
    	
    	return showProperties(jdbcPropertiesDialog);
    }

    private Response showProperties(PropertiesDialog dialog)
    {
    	DialogUtilities.updateSize(dialog);
        // The response is read only after setVisible returns.
        dialog.setVisible(true);

        return dialog.getResponse();
    }
    
    private JDBCConnectionInfo findJDBCInfo(String jdbc)
    {
    	JDBCConnectionInfo retVal = null;    	
    
    	// First, check the currently selected connection (if any)
    	if ( cn.hasSelection() )
    	{
    		// The cast assumes the model holds only JDBC connections. A matching selection wins
    		// over any list entry that also matches.
    		JDBCConnectionInfo selected = (JDBCConnectionInfo)cn.getSelection();
    		// Matching is a case-insensitive substring test, so a fragment "abc" matches a URL
    		// containing "ABC" anywhere.
    		if ( selected.getURL().toLowerCase().contains(jdbc.toLowerCase()) )
    		{
    			retVal = selected;
    		}
    	}
    	
    	if ( retVal == null )
    	{
    		// Then, check the list of connections
    		Enumeration<? extends ConnectionInfo> e = cn.getConnections();
            for (int i=0; e.hasMoreElements(); i++)
            {
            	// The loop returns the first match in enumeration order; with no match, retVal
            	// stays null.
            	JDBCConnectionInfo connection = (JDBCConnectionInfo)e.nextElement();
            	if ( connection.getURL().toLowerCase().contains(jdbc.toLowerCase()) )
            	{
            		retVal = connection;
            		break;
            	}
            }
    	}
    	
    	return retVal;
    }
    
    private JDBCConnectionInfo newJDBCConnection(JDBCConnectionInfo templateConnection)
    {
        JDBCConnectionInfo retVal;
        
        // Copying the template's driver, URL and credentials lets a new entry start from the
        // matched connection rather than from the defaults.
        if ( templateConnection != null )
        {
        	retVal = cn.createJDBCConnection(
                Localization.getLabel(TEXT[8]),
                templateConnection.getDriver(),
                templateConnection.getURL(),
                templateConnection.getUser(),
                templateConnection.getPassword());
        }
        else
        {
            retVal = cn.createJDBCConnection(
                Localization.getLabel(TEXT[8]),
                Localization.getLabel(TEXT[6]),
                Localization.getLabel(TEXT[7]),
                Localization.getLabel(TEXT[5]),
                Localization.getLabel(TEXT[4]));
        }

        // Display the properties dialog.  If the user hits cancel, then delete
        // the connection info object.
        if (showProperties(retVal) == Response.cancel)
        {
            // Cancelling undoes the creation so no unwanted entry stays in the model, and null
            // tells the caller that nothing was made.
            cn.remove(retVal);
            retVal = null;
        }
        else
        {
            // Selecting the confirmed connection makes it the one later edit and delete calls act
            // on.
            select(retVal);
        }

        return retVal;
    }

    private static char[] prepare(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length < 2)
        {
            // For a one-character string, that single char is XORed with 0x12 before unmask
            // applies its own key.
            chars[0] ^= 0x12;
        }
        return chars;
    }

    private static String unmask(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key depends on position modulo 5: for index 7, 7 % 5 = 2, so key 53 is used. XOR
            // with the same key again restores the char.
            switch (i % 5)
            {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern returns the canonical pooled instance for equal text.
        return new String(chars).intern();
    }

    // Saves the connections whenever the list changes
    private class ConnectionListener implements SelectableListListener<ConnectionInfo> {    

        public void itemAdded(SelectableListEvent<ConnectionInfo> event){
            // Every event, selection changes included, leads to a full save.
            save();
        }

        public void itemRemoved(SelectableListEvent<ConnectionInfo> event){
            save();
        }

        public void itemChanged(SelectableListEvent<ConnectionInfo> event){
            save();
        }

        public void itemSelected(SelectableListEvent<ConnectionInfo> event){
            save();
        }

        public void selectionCleared(SelectableListEvent<ConnectionInfo> event){
            save();
        }

        private void save(){
            try {
                // Writes the whole model, not just the changed entry, using the file and encoding
                // from Settings. An IOException is only reported, and the in-memory model stays as
                // it is.
                cn.save(Settings.getConnectionsFile(), Settings.getConnectionsEncoding());
            } catch (IOException ex){
                ErrorHandler.nonfatalInform(parent, ex);
            }
        }
    }
}
