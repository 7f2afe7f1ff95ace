package com.mitebex.apex.toolkit.scriptide.gui.database;

import com.mitebex.apex.toolkit.scriptide.datamodel.connection.ConnectionModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBItem;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBOrganization;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBRoot;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DBScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.database.DatabaseModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.desktop.DesktopModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSItem;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSOrganization;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSPackageVersion;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSRoot;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WSScriptPackage;
import com.mitebex.apex.toolkit.scriptide.datamodel.workspace.WorkspaceModel;
import com.mitebex.apex.toolkit.scriptide.gui.ProgressDialog;
import com.mitebex.apex.toolkit.scriptide.gui.workspace.WorkspaceController;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.StandardMessages;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.ErrorHandler;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * This class access the database model and shows the checkout view.
 */
public class DatabaseController {

    private DatabaseModel db;
    private ConnectionModel cn;
    private WorkspaceModel ws;
    private DesktopModel   dt;
    private WorkspaceController wsCtrl;
    private JFrame                 parent;
    private CheckOutDialog         checkOutDialog;
    private ProgressDialog         progress;
    private DatabaseController$BuilderThread builderThread;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;
    public static boolean z;
    private static final String[] STRINGS;

    /*
     * The strings are stored encoded and decoded when the class is loaded.
     */
    static {
        try {
            STRINGS = new String[] {
                    decode(toChars("")), decode(toChars("")), decode(toChars("")),
                    decode(toChars("")), decode(toChars("")), decode(toChars("")),
                    decode(toChars("")), decode(toChars("")), decode(toChars("")),
                    decode(toChars("")), decode(toChars("")), decode(toChars("")),
                    decode(toChars("")), decode(toChars("")), decode(toChars("")) };
            Factory factory = new Factory(STRINGS[13], Class.forName(STRINGS[14]));
            ajc$tjp_0 = factory.makeESJP(decode(toChars("")),
                    factory.makeMethodSig("", decode(toChars("")), STRINGS[14], "", "", "", decode(toChars(""))),
                    1371);
            ajc$tjp_1 = factory.makeESJP(decode(toChars("")),
                    factory.makeMethodSig("", decode(toChars("")), STRINGS[14], "", "", "", decode(toChars(""))),
                    1389);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Constructor accepts associated model objects and JFrame for dialog parent.
     */
    public DatabaseController(DatabaseModel db, ConnectionModel cn,WorkspaceModel ws, DesktopModel dt, 
            WorkspaceController wsCtrl, JFrame parent) {

        Validator.nonnull(db);
        Validator.nonnull(cn);
        Validator.nonnull(ws);
        Validator.nonnull(dt);
        Validator.nonnull(wsCtrl);

        Validator.nonnull(parent);

        this.db     = db;
        this.cn     = cn;
        this.ws     = ws;
        this.dt     = dt;
        this.wsCtrl = wsCtrl;
        this.parent = parent;
    }

    /**
     * Launches dialog box for browsing and selection of checkouts.
     */
    public void showCheckOutDialog() {
        if (checkOutDialog == null) {
            checkOutDialog = new CheckOutDialog(this, parent);
        }
        progress = new ProgressDialog(StandardMessages.newInstance(STRINGS[10]), 
                parent, new DatabaseController$BuilderThread(this, null));
        progress.setVisible(true);
    }

    /**
     * Check in elements of the workspace.
     */
    public void checkIn(WSItem element) {

        Validator.nonnull(element);

        if( !(element instanceof WSRoot)     &&
            !(element instanceof WSOrganization) &&
            !(element instanceof WSScriptPackage)      &&
            !(element instanceof WSPackageVersion) )   {
            
            throw StandardExceptions.newInstance(IllegalArgumentException.class, 
                    STRINGS[6], element.getClass().toString());
        }

        if (dt.containsOutdated(ws.getScripts(element))) {
            throw StandardExceptions.newInstance(IllegalStateException.class, STRINGS[9]);
        }
        if (!ws.isValidated(element)) {
            throw StandardExceptions.newInstance(IllegalStateException.class, STRINGS[8]);
        }
        progress =  new ProgressDialog(StandardMessages.newInstance(STRINGS[7]),
                                             parent,
                                             new DatabaseController$CheckInThread(this, element));
        progress.setVisible(true);
    }


    /**
     * Checkout a database item into the workspace.
     */
    public void checkOut(DBItem dbItem) {

        Validator.nonnull(dbItem);

        if( !(dbItem instanceof DBRoot)           &&
            !(dbItem instanceof DBOrganization)   &&
            !(dbItem instanceof DBScriptPackage)  &&
            !(dbItem instanceof DBPackageVersion) )   {
            
            throw StandardExceptions.newInstance(IllegalArgumentException.class, 
                    STRINGS[2], dbItem.getClass().toString());
        }
        
        progress =  new ProgressDialog(StandardMessages.newInstance(STRINGS[3]),
                                             parent,
                                             new DatabaseController$CheckOutThread(this, dbItem));
        progress.setVisible(true);
    }
    
    /**
     * Delete a script package or package version in the database.
     * 
     * @param dbItem A script package or version to delete.
     */
    public void delete(DBItem dbItem) {
        
        Validator.nonnull(dbItem);
        
        if( !(dbItem instanceof DBScriptPackage) &&
            !(dbItem instanceof DBPackageVersion) ) {
        
            throw StandardExceptions.newInstance(IllegalArgumentException.class,
                    STRINGS[0], dbItem.getClass().toString());
            }

        progress = new ProgressDialog(StandardMessages.newInstance(STRINGS[1]),
                                            parent, 
                                            new DatabaseController$DeleteThread(this, dbItem));
        progress.setVisible(true);
    }

    /**
     * This causes the database tree model to be rebuilt.
     */
    public void rebuildModel() {
        try {
            builderThread.rebuild();
        } catch (Exception e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            ErrorHandler.nonfatalInform(parent, e);
            progress.setVisible(false);
        }
    }
    
    /**
     * Builds a map of organizations by name from database info.
     * 
     * @return A map of DBOrganization objects by name.
     */
    public Map<String,DBOrganization> getOrganisations() {
    	
    	Map<String,DBOrganization> map = new HashMap<String,DBOrganization>();
    	
    	try {
	    	Enumeration<DBOrganization> organisations = getDatabaseOrganizations();
	    	while (organisations.hasMoreElements()) {
	    		DBOrganization organisation = organisations.nextElement();
	    		map.put(organisation.getName(), organisation);
	    	}		
	    	return map;
    	} catch (Exception e) {
    		ExceptionLogging.aspectOf()
    		        .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
    		ErrorHandler.fatal(parent, e);
    		return null;
    	}
    }
    
    /**
     * A count of the organizations obtained from the database.
     * 
     * @return Number of organizations in the database.
     */
    public int getNumOrganizations() {
    	return getOrganisations().size();
    }

    /**
     * This returns an enumeration of organizations 
     * obtained form the database. The connection used is closed afterwards.
     * 
     * @return A list of DBOrganizations.
     * @throws SQLException As thrown by the underlying JDBC connection.
     * @throws IOException As thrown by the database model.
     */
    private Enumeration<DBOrganization> getDatabaseOrganizations() throws SQLException, IOException {
    	
    	Connection con = null;
    	
    	con = getConnection();
    	try  {
    		return db.getOrganizations(con, new DatabaseController$OrganizationComparator(this, null));
    	} finally {
    		con.close();
    	}
    }
    
    /**
     * Gets the connection from the connection model and also maintains the progress
     * dialog if it exists.
     */
    private Connection getConnection() throws SQLException {
    	
    	if (!cn.hasSelection()) {
    		throw StandardExceptions.newInstance(IllegalStateException.class, STRINGS[5]);
    	}

    	if (progress != null) {
            progress.setNote(StandardMessages.newInstance(STRINGS[4]));
            
        }
        return cn.getSelection().getConnection();
    }
    
    /**
     * Warns the user that a script is still in use.
     */
    private void showScriptInUseWarning() {
    	
        String option = Localization.getLabel(STRINGS[11]);
    	JOptionPane.showOptionDialog( 
                parent,
                StandardMessages.newInstance(STRINGS[12]),
                progress.getTitle(), 
                JOptionPane.OK_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null, 
                new Object[] {option}, option);
    }

    /*
     * Accessors used by the worker threads and their helpers.
     */
    static void _access$0(DatabaseController controller, DatabaseController$BuilderThread builderThread) {
        controller.builderThread = builderThread;
    }

    static JFrame _access$1(DatabaseController controller) {
        return controller.parent;
    }

    static ProgressDialog _access$2(DatabaseController controller) {
        return controller.progress;
    }

    static Connection _access$3(DatabaseController controller) throws SQLException {
        return controller.getConnection();
    }

    static DatabaseModel _access$4(DatabaseController controller) {
        return controller.db;
    }

    static CheckOutDialog _access$5(DatabaseController controller) {
        return controller.checkOutDialog;
    }

    static WorkspaceModel _access$6(DatabaseController controller) {
        return controller.ws;
    }

    static DesktopModel _access$7(DatabaseController controller) {
        return controller.dt;
    }

    static WorkspaceController _access$8(DatabaseController controller) {
        return controller.wsCtrl;
    }

    static void _access$9(DatabaseController controller) {
        controller.showScriptInUseWarning();
    }

    /**
     * First decoding step: a single character string has its character flipped.
     */
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x57;
        }
        return chars;
    }

    /**
     * Second decoding step: every character is combined with a rotating key.
     */
    private static String decode(char[] chars) {
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 30;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 29;
                    break;
                case 3:
                    key = 126;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
