/*
 * Creates JDBC connections, edits them, deletes them and selects them for a Swing frame, working
 * on a shared connection model. A new connection is copied from an existing one whose URL matches
 * a database type, or built from localized defaults. It is then shown in a properties dialog and
 * kept only if the user does not cancel. A listener registered in the constructor writes the whole
 * model to the settings file on every list event. Failures in edit, delete and save are logged and
 * shown to the user as nonfatal messages, not propagated.
 */
package com.mitebex.apex.toolkit.scriptide.gui.connection;

import com.mitebex.apex.toolkit.scriptide.Settings;
import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableListEvent;
import com.mitebex.apex.toolkit.scriptide.datamodel.SelectableListListener;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.ConnectionInfo;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.ConnectionModel;
import com.mitebex.apex.toolkit.scriptide.datamodel.connection.JDBCConnectionInfo;
import com.mitebex.apex.toolkit.scriptide.gui.PropertiesDialog;
import com.mitebex.apex.toolkit.scriptide.util.DialogUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.Validator;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.ErrorHandler;

import java.io.IOException;
import java.util.Enumeration;

import javax.swing.JFrame;

import org.aspectj.lang.JoinPoint.EnclosingStaticPart;
import org.aspectj.runtime.reflect.Factory;

@SuppressWarnings("all")
public class ConnectionController
{
    /**
     * Every event kind, a plain selection change included, triggers a full save of the model, so
     * saves happen far more often than real data changes.
     */
    private static class ConnectionListener implements SelectableListListener<ConnectionInfo>
    {
        final ConnectionController controller;

        private ConnectionListener(ConnectionController controller)
        {
            this.controller = controller;
        }

        public void itemAdded(SelectableListEvent<ConnectionInfo> event)
        {
            save();
        }

        public void itemRemoved(SelectableListEvent<ConnectionInfo> event)
        {
            save();
        }

        public void itemChanged(SelectableListEvent<ConnectionInfo> event)
        {
            save();
        }

        public void itemSelected(SelectableListEvent<ConnectionInfo> event)
        {
            save();
        }

        public void selectionCleared(SelectableListEvent<ConnectionInfo> event)
        {
            save();
        }

        /**
         * The model is written with the file and encoding from Settings. An IOException is logged
         * against saveJoinPoint, shown over the controller's frame, and not rethrown, so the event
         * that caused the save still completes.
         */
        private void save()
        {
            try
            {
                controller.connectionModel.save(Settings.getConnectionsFile(),
                    Settings.getConnectionsEncoding());
            }
            catch (IOException e)
            {
                ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, saveJoinPoint);
                ErrorHandler.nonfatalInform(controller.parent, e);
            }
        } // save()

        // AspectJ join point for exception logging

        private static final EnclosingStaticPart saveJoinPoint;
        /**
         * Index 0 is a class name passed to Class.forName and index 1 is the first argument of the
         * AspectJ Factory.
         */
        private static final String[] decryptedStrings;

        /**
         * Any throwable raised here is rethrown unchecked, so a failure makes initialization of
         * this nested class fail and the listener cannot be created.
         */
        static
        {
            try
            {
                String[] strings = new String[2];
                strings[0] = unmask(unmask(""));
                strings[1] = unmask(unmask(""));
                decryptedStrings = strings;

                Factory factory = new Factory(decryptedStrings[1],
                    Class.forName(decryptedStrings[0]));
                saveJoinPoint = factory.makeESJP(unmask(unmask("")),
                    factory.makeMethodSig("", unmask(unmask("")), decryptedStrings[0], "", "", "",
                    unmask(unmask(""))), 133);
            }
            catch (Throwable making)
            {
                throw rethrow(making);
            }
        }

        // Reverses the masking of the constant strings
        private static char[] unmask(String s)
        {
            // Only a one-character input has its character XORed here. Longer or empty inputs pass
            // through unchanged to the char[] overload.
            char[] chars = s.toCharArray();
            if(chars.length == 1)
            {
                chars[0] ^= 0x2b;
            }
            return chars;
        }

        /**
         * Each character is XORed in place with a key that repeats every five positions; index 7,
         * for example, uses the key for 7 % 5 = 2. A one-character input is XORed twice: once by
         * the overload above and once with the index-0 key.
         */
        private static String unmask(char[] chars)
        {
            for(int i = 0; i < chars.length; i++)
            {
                int key;
                switch(i % 5)
                {
                    case 0: key = 109; break;
                    case 1: key = 110; break;
                    case 2: key = 107; break;
                    case 3: key = 127; break;
                    default: key = 43;
                }
                chars[i] ^= key;
            }
            // Interning makes equal constants share one String instance.
            return new String(chars).intern();
        }
    } // ConnectionListener class

    /**
     * The listener reads this field directly to save, and edit, delete and findJDBCInfo work on
     * its current selection.
     */
    private ConnectionModel connectionModel;
    private JFrame parent;

    /**
     * Created lazily on first use, then reused for every later connection.
     */
    private JDBCPropertiesDialog jdbcPropertiesDialog;

    // Alternate control path switch; zero in normal operation
    public static int flowControl;

    /**
     * Both arguments must be non-null. Each controller built adds its own saving listener, so two
     * controllers on one model would each save on every event.
     */
    public ConnectionController(ConnectionModel model, JFrame parent)
    {
        Validator.nonnull(model);
        Validator.nonnull(parent);

        this.connectionModel = model;
        this.parent = parent;

        model.addSelectableListListener(new ConnectionListener(this));
    }

    /**
     * Constant 0 is the text searched for in connection URLs, and the other factory methods differ
     * only in the constant used.
     */
    public JDBCConnectionInfo newSQLServerConnection()
    {
        return newJDBCConnection(findJDBCInfo(decryptedStrings[0]));
    }

    /**
     * Uses constant 7 as the URL search text.
     */
    public JDBCConnectionInfo newOracleConnection()
    {
        return newJDBCConnection(findJDBCInfo(decryptedStrings[7]));
    }

    /**
     * Uses constant 6 as the URL search text.
     */
    public JDBCConnectionInfo newDB2Connection()
    {
        return newJDBCConnection(findJDBCInfo(decryptedStrings[6]));
    }

    /**
     * Only a JDBC selection is opened in the dialog, and the dialog's response is ignored. For any
     * other type, an IllegalArgumentException is built with constant 8 and the selection's runtime
     * class, then caught and reported below. If the selection is null, instanceof is false and
     * getClass() throws a NullPointerException, which the same catch reports.
     */
    public void edit()
    {
        try
        {
            ConnectionInfo connection = connectionModel.getSelection();
            if(connection instanceof JDBCConnectionInfo)
            {
                showProperties((JDBCConnectionInfo)connection);
                // If flowControl is nonzero, control falls through to the exception even after the
                // dialog has closed.
                if(flowControl == 0) return;
            }
            throw StandardExceptions.newInstance(IllegalArgumentException.class, decryptedStrings[8],
                connection.getClass().toString());
        }
        catch(Exception e)
        {
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, editJoinPoint);
            ErrorHandler.nonfatalInform(parent, e);
        }
    } // edit()

    /**
     * Whatever the model throws when removing the current selection is logged and shown to the
     * user instead of propagating.
     */
    public void delete()
    {
        try
        {
            connectionModel.remove(connectionModel.getSelection());
        }
        catch(Exception e)
        {
            ExceptionLogging.aspectOf()
                .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, deleteJoinPoint);
            ErrorHandler.nonfatalInform(parent, e);
        }
    }

    public void select(ConnectionInfo info)
    {
        connectionModel.select(info);
    }

    /**
     * setConnection replaces whatever the reused dialog showed last, so each call sees only the
     * given connection.
     */
    private PropertiesDialog.Response showProperties(JDBCConnectionInfo connection)
    {
        if(jdbcPropertiesDialog == null)
        {
            jdbcPropertiesDialog = new JDBCPropertiesDialog(parent);
        }

        jdbcPropertiesDialog.setConnection(connection, connectionModel);
        return showProperties(jdbcPropertiesDialog);
    } // showProperties(JDBCConnectionInfo)

    /**
     * The response is read as soon as setVisible returns, so it holds the user's choice only if
     * the dialog blocks until it is closed.
     */
    private PropertiesDialog.Response showProperties(PropertiesDialog dialog)
    {
        DialogUtilities.updateSize(dialog);
        dialog.setVisible(true);
        return dialog.getResponse();
    } // showProperties(PropertiesDialog)

    /**
     * The selected connection is preferred when its URL contains dbType, ignoring case. Otherwise
     * all connections are scanned, and null is returned when nothing matches. The selection and
     * every listed connection are cast to JDBCConnectionInfo, so any other type throws
     * ClassCastException.
     */
    private JDBCConnectionInfo findJDBCInfo(String dbType)
    {
        JDBCConnectionInfo connection = null;
        // Reads flowControl once, so a change made during the scan does not alter it.
        int state = flowControl;

        int b=0;

        if(connectionModel.hasSelection())
        {
            JDBCConnectionInfo selectedConnection = (JDBCConnectionInfo)connectionModel.getSelection();
            if(selectedConnection.getURL().toLowerCase().contains(dbType.toLowerCase()))
            {
                connection = selectedConnection;
            } // if selection is correct db
        } // if has selection

        if(connection == null)
        {
            Enumeration connections = connectionModel.getConnections();
            // a nonzero state skips the first hasMoreElements() check and keeps the last match
            boolean checkNext = state == 0;
            // The loop alternates between checking for another element and consuming one. With
            // state 0 and URLs [a, m1, m2], where m1 and m2 match, it checks, reads a, checks,
            // reads m1, and returns m1.
            while(true)
            {
                if(checkNext)
                {
                    if(!connections.hasMoreElements())
                        return connection;
                    checkNext = false;
                }
                else
                {
                    JDBCConnectionInfo connectionInfo = (JDBCConnectionInfo)connections.nextElement();
                    if(connectionInfo.getURL().toLowerCase().contains(dbType.toLowerCase()))
                    {
                        connection = connectionInfo;
                        if(state == 0)
                            return connection;
                    }//if URL contains db
                    b++;
                    checkNext = true;
                }
            } // for each connection
        } // if doesn't have selected connection

        // Reached only when the selected connection matched, since the scan loop exits only by
        // returning.
        return connection;
    } // findJDBCInfo(String)

    /**
     * The new connection is named with localized constant 5. Its driver, URL, user and password
     * are copied from oldConnection, or come from localized constants 3, 1, 2 and 4 when no match
     * was found. Since a cancel removes it from the model, it is already in the model while the
     * dialog is open.
     */
    private JDBCConnectionInfo newJDBCConnection(JDBCConnectionInfo oldConnection)
    {
        JDBCConnectionInfo connection = null;

        
        if(oldConnection != null)
        {
            connection = connectionModel.createJDBCConnection(Localization.getLabel(decryptedStrings[5]),
                oldConnection.getDriver(),
                oldConnection.getURL(),
                oldConnection.getUser(),
                oldConnection.getPassword());
        }
        else
        {
            connection = connectionModel.createJDBCConnection(Localization.getLabel(decryptedStrings[5]),
                Localization.getLabel(decryptedStrings[3]),
                Localization.getLabel(decryptedStrings[1]),
                Localization.getLabel(decryptedStrings[2]),
                Localization.getLabel(decryptedStrings[4]));
        }

        // Any response other than cancel keeps the connection and makes it the model's selection.
        if(showProperties(connection) == PropertiesDialog.Response.cancel)
        {
            connectionModel.remove(connection);
            connection = null;
        }
        else
        {
            select(connection);
        }

        return connection;
    } // newJDBCConnection(JDBCConnectionInfo)

    // AspectJ join points for exception logging

    private static final EnclosingStaticPart editJoinPoint;
    private static final EnclosingStaticPart deleteJoinPoint;
    /**
     * Constants 0, 6 and 7 are URL search text, 1 to 5 are localization keys, 8 is the error
     * message, and 9 and 10 feed the AspectJ Factory.
     */
    private static final String[] decryptedStrings;

    /**
     * The constants must be filled in before the join points, because the Factory takes indexes 9
     * and 10.
     */
    static
    {
        try
        {
            String[] strings = new String[11];
            strings[0] = unmask(unmask(""));
            strings[1] = unmask(unmask(""));
            strings[2] = unmask(unmask(""));
            strings[3] = unmask(unmask(""));
            strings[4] = unmask(unmask(""));
            strings[5] = unmask(unmask(""));
            strings[6] = unmask(unmask(""));
            strings[7] = unmask(unmask(""));
            strings[8] = unmask(unmask(""));
            strings[9] = unmask(unmask(""));
            strings[10] = unmask(unmask(""));
            decryptedStrings = strings;

            Factory factory = new Factory(decryptedStrings[10],
                Class.forName(decryptedStrings[9]));
            editJoinPoint = factory.makeESJP(unmask(unmask("")),
                factory.makeMethodSig("", unmask(unmask("")), decryptedStrings[9], "", "", "",
                unmask(unmask(""))), 85);
            deleteJoinPoint = factory.makeESJP(unmask(unmask("")),
                factory.makeMethodSig("", unmask(unmask("")), decryptedStrings[9], "", "", "",
                unmask(unmask(""))), 104);
        }
        catch (Throwable making)
        {
            throw rethrow(making);
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(
        Throwable making) throws T
    {
        // The cast to T is unchecked and erased, so the original throwable propagates unchanged,
        // checked or not. The RuntimeException return type only lets callers write throw
        // rethrow(...).
        throw (T)making;
    }

    // Reverses the masking of the constant strings
    private static char[] unmask(String s)
    {
        // This follows the same one-character rule as the listener's copy but uses this class's
        // own key, so the two pairs of helpers are not interchangeable.
        char[] chars = s.toCharArray();
        if(chars.length == 1)
        {
            chars[0] ^= 0x6e;
        }
        return chars;
    }

    private static String unmask(char[] chars)
    {
        // The keys repeat every five positions; index 5, for example, uses the index-0 key again.
        for(int i = 0; i < chars.length; i++)
        {
            int key;
            switch(i % 5)
            {
                case 0: key = 67; break;
                case 1: key = 46; break;
                case 2: key = 81; break;
                case 3: key = 6; break;
                default: key = 110;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
