package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBItem;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScript;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScriptType;
import com.mitebex.apex.toolkit.scriptide.util.StandardMessages;
import com.mitebex.foundation.utility.ErrorHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;

class DeleteThread implements Runnable
{

    /**
	 * Reference to the <code>DatabaseController</code> that instantiated this
	 * instance.
	 */
	final DatabaseController controller;
	
    /**
     * The object to delete from the database.
     */
    private DBItem item;

    private static final String noteKey = decode("");
    
    /**
     * Constructor.
     * @param controller the controller that owns this instance.
     * @param dbi the object to be deleted.
     */
    public DeleteThread(DatabaseController controller, DBItem dbi)
    {
		this.controller = controller;
		this.item = dbi;
    }
    /**
     * Actually executes the deletion on a seperate thread.         
     */
    public void run()
    {
        try 
        {
            delete();
        } 
        catch (Exception e) 
        {
        	ErrorHandler.nonfatalInform(DatabaseController.getParentComponent(controller), e);
        	DatabaseController.getProgressDialog(controller).setVisible(false);
        }  
    }
    /**
     * Deletes an object.
     * @throws SQLException if a database error occurs.
     * @throws IOException if an I/O error occurs.
     */
    private void delete() throws SQLException, IOException
    {
    	boolean isDirty = false;
    	
    	Connection connection = DatabaseController.getConnection(controller);
        try 
        {
        	if (DatabaseController.getProgressDialog(controller).isCanceled())
        		return;
        	
            DatabaseController.getProgressDialog(controller).setNote(StandardMessages.newInstance(noteKey));
            
            if (item instanceof DBScriptPackage)
            {
            	DBScriptPackage dbsp = (DBScriptPackage) item;
            	isDirty = deleteAllArchivedVersions(dbsp, connection);
            }
        	else if (item instanceof DBPackageVersion)
        	{
        		isDirty = deleteScriptPackageVersion((DBPackageVersion) item, connection);
        	}
            
            if (isDirty)
            {
            	DatabaseController.refreshView(controller);
            }
            DatabaseController.getProgressDialog(controller).setVisible(false);
        } 
        finally 
        {
            if (DatabaseController.getProgressDialog(controller).isCanceled()) 
            {
                DatabaseController.getProgressDialog(controller).setVisible(false);
            }
            connection.close();
        }
    }
    /**
     * Deletes every archived version of a package.
     * @return true if any of the versions is in use.
     * @throws SQLException if a database error occurs.
     */
    private boolean deleteAllArchivedVersions(DBScriptPackage dbsp, Connection connection) throws SQLException
    {
    	boolean isDirty = false;
    	for (Enumeration enumMaj = dbsp.children(); enumMaj.hasMoreElements(); ) 
        {
            DBPackageVersion dbpv = (DBPackageVersion) enumMaj.nextElement();
            if (deleteScriptPackageVersion(dbpv, connection))
            {
            	isDirty = true;
            }
        }
    	return isDirty;
    }
    /**
     * Deletes an archived version together with its scripts.
     * If it's an in use version, nothing is deleted and it'll return true, else, it'll return false.
     * @throws SQLException if a database error occurs.
     */
    private boolean deleteScriptPackageVersion(DBPackageVersion dbpv, Connection connection) throws SQLException
    {
    	boolean isDirty = false;
    	//if it's an Archived version then you can even go further
		//else you can't delete it and it's returning a "false" to it's parent
		if (dbpv.getStatus() == ScriptPackageVersionStatus.ARCHIVE) 
		{
		    //Check if it's getting used or not.
		    if (DatabaseController.getDatabaseService(controller).isScriptVersionInUse(dbpv, connection))
		    {
		    	isDirty = true;
		    }
		    else
		    {
		    	//The following code actually deletes the archive Version.
			    for (Enumeration enumMinor = dbpv.children(); enumMinor.hasMoreElements(); ) 
			    {
			    	DBScriptType dbst = (DBScriptType) enumMinor.nextElement();
			    	// deletes the scripts of this type.
			    	deleteScriptType(dbst, connection);
			    }
			    //the following is outside of the loop, otherwise it would try to delete it more than once
			    DatabaseController.getDatabaseService(controller).deleteScriptVersion(dbpv, connection); 
			    //it's not set to dirty, so it's returning "False"
		    }
		}
		return isDirty;
    }
    /**
     * Deletes all scripts of a script type.
     * @throws SQLException if a database error occurs.
     */
    private void deleteScriptType(DBScriptType dbst, Connection connection) throws SQLException
    {
    	//Goes through the children deleting the scripts.
        for (Enumeration enumMin = dbst.children(); enumMin.hasMoreElements(); ) 
        {
            DatabaseController.getDatabaseService(controller).deleteScript((DBScript) enumMin.nextElement(), connection);
        }
    }

    // Unmasks a stored string constant.
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x4d;
        }
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 37;
                    break;
                case 1:
                    mask = 67;
                    break;
                case 2:
                    mask = 88;
                    break;
                case 3:
                    mask = 55;
                    break;
                default:
                    mask = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
