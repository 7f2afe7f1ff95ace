package com.mitebex.installer.support.io;

import com.zerog.ia.api.pub.I18NAccess;
import com.zerog.ia.api.pub.VariableAccess;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * PropertyManager is a singleton. It keeps track of variables for the
 * installation.
 * </p>
 * <p>
 * Variables are saved with {@link #saveVariable(String, String)} or
 * {@link #saveVariable(int, String, String)}, which store them in the user and
 * temp property files and also set them as installer variables.
 * </p>
 * <p>
 * to get a variable use {@link #getVariable(String)}
 * </p> <b>{@link #getResource(String, String)}</b>returns the actual value of an
 * i18n variable, and accounts for whether or not a saved 'override' value is
 * available in the property files.
 */
public class PropertyManager implements VariableAccess {

    /**
     * Replaced whenever $USER_UPDATE_PROPERTIES$ is "true", so a reference held from an earlier
     * call may point to a stale instance.
     */
    private static PropertyManager instance = null;

    /**
     * Both files are null after any load failure; every use checks for null first.
     */
    private SecuredPersistentProperties userProperties;
    private SecuredPersistentProperties tempProperties;

    private I18NAccess i18n;
    private VariableAccess variableAccess;

    public static final String USER_PROPERTIES = "$" + "USER_PROPERTIES" + "$";

    public static final String USER_UPDATE_PROPERTIES = "$"
            + "USER_UPDATE_PROPERTIES" + "$";

    public static final String USER_TEMP_PROPERTIES = "$"
            + "USER_TEMP_PROPERTIES" + "$";

    public static final String PROPERTIES_FILE = "PropertiesFile";
    public static final String TEMP_PROPERTIES_FILE = "TempPropertiesFile";

    /**
     * private constructor for singleton pattern
     */
    private PropertyManager() {
        super();
    }

    /**
     * create a new PropertyManager. This gets called from getPropertyManager.
     * 
     * @param variableAccess
     *            VariableAccess (action)
     * @param i18n
     *            I18NAccess (action)
     * @see #getPropertyManager(VariableAccess, I18NAccess)
     */
    private PropertyManager(VariableAccess variableAccess, I18NAccess i18n) {
        super();

        initPropertyManager(variableAccess, i18n);
    }

    /**
     * returns an instance of PropertyManager. Initializes PropertyManager if it
     * doesn't already exist, and re-initializes it whenever
     * $USER_UPDATE_PROPERTIES$ is "true".
     * 
     * @param variableAccess
     *            VariableAccess
     * @param i18n
     *            I18NAccess
     * @return PropertyManager
     */
    public static PropertyManager getPropertyManager(
            VariableAccess variableAccess, I18NAccess i18n) {

        boolean refresh = false;

        // This is checked on every call. While the variable stays "true", each call builds a new
        // instance and reloads both files.
        if (variableAccess.substitute("$" + "USER_UPDATE_PROPERTIES" + "$")
                .equalsIgnoreCase("true")) {
            refresh = true;
        }

        if (instance == null || refresh) {
            // Without a refresh, the arguments are ignored and the existing instance keeps its
            // original accessors.
            instance = new PropertyManager(variableAccess, i18n);
        }
        return instance;
    }

    /**
     * Sets up the references and loads the user and temp property files. On
     * failure both property files are left unset.
     * 
     * @param variableAccess
     * @param i18n
     */
    private void initPropertyManager(VariableAccess variableAccess,
            I18NAccess i18n) {
        this.i18n = i18n;
        this.variableAccess = variableAccess;

        try {

            // propertyName is null on this path, so the file names always come from i18n through
            // substitute, never from an override.
            userProperties = new SecuredPersistentProperties(
                    this.getResource(PROPERTIES_FILE));

            // set existing properties to $USER_PROPERTIES$ variable.
            this.setVariable(USER_PROPERTIES, userProperties);

            tempProperties = new SecuredPersistentProperties(
                    this.getResource(TEMP_PROPERTIES_FILE));

            // set existing properties to $USER_TEMP_PROPERTIES$ variable.
            this.setVariable(USER_TEMP_PROPERTIES, tempProperties);

        } catch (Exception error) {
            // Both are cleared together, so a failure in either file turns off every override and
            // every save. $USER_PROPERTIES$ may still hold the object set before the failure.
            userProperties = null;
            tempProperties = null;
            System.out.println(FileUtils.formatError(error));
            // Level.ALL is the lowest level, so this record appears only when the global logger is
            // set to ALL.
            Logger.getLogger("global").log(Level.ALL, error.getMessage());
        }

    }

    /**
     * returns the value of this i18n variable. See
     * #getResource(String,String)
     * 
     * @param iaVariable
     *            String
     * @return String
     */
    public String getResource(String iaVariable) {
        return getResource(iaVariable, null);
    }

    /**
     * Same as getResource(String,String), with the postfix appended to both the
     * resource name and the property name.
     * 
     * @param postfix
     *            int This is appended onto the names, to keep them unique.
     * @param resource
     *            String * Note: don't use $ around the variable.
     * @param propertyName
     *            String if set then look in the property files for this property,
     *            see getResource(...,...)
     * @return String
     */
    public String getResource(int postfix, String resource, String propertyName) {
        // With postfix 2, resource "Title" and propertyName "title" this looks up "Title.2", with
        // override key "title.2".
        String variable = new StringBuilder().append(resource).append(".")
                .append(String.valueOf(postfix)).toString();

        String overridePropertyKey = new StringBuilder().append(propertyName).append(".")
            .append(String.valueOf(postfix)).toString();
        
        return getResource(variable, overridePropertyKey);
    }

    /**
     * first check the user properties to see if an override value has been set; if
     * none exists, then check the temp properties; if none exists, then return the
     * value from i18n
     * 
     * @param resource
     *            String * Note: don't use $ around the variable.
     * @param propertyName
     *            String the key of the override value in the property files, may be
     *            null.
     * @return String
     */
    public String getResource(String resource, String propertyName) {

        // The lookup order is user file, then temp file, then i18n. An empty value counts as
        // absent. Overrides also go through substitute, so they may contain $VARIABLE$ references.
        if (propertyName != null) {
            if (userProperties != null) {
                String value = userProperties.getProperties().getProperty(
                        propertyName);
                if ((value != null) && (value.length() > 0)) {
                    return substitute(value);
                }
            }

            if (tempProperties != null) {
                String value = tempProperties.getProperties().getProperty(
                        propertyName);
                if ((value != null) && (value.length() > 0)) {
                    return substitute(value);
                }
            }
        }

        return substitute(i18n.getValue(resource));
    }
    
    /**
     * Saves the variable under the given name and again under the name with the
     * postfix appended.
     * 
     * @param postfix int
     * @param iaVariable String
     * @param iaValue String
     */
    public void saveVariable(int postfix, String iaVariable, String iaValue) {
        // With postfix 3 and "NAME", the value is saved under both "NAME" and "NAME.3", each time
        // to both files.
        saveVariable(iaVariable, iaValue, true);
        saveVariable(new StringBuilder().append(iaVariable).append(".").append(String.valueOf(postfix)).toString(), iaValue, true);
    }

    /**
     * Saves the variable to both property files.
     * 
     * @see #saveVariable(String, String, boolean)
     * 
     * @param iaVariable
     *            String
     * @param iaValue
     *            String
     */
    public void saveVariable(String iaVariable, String iaValue) {
        saveVariable(iaVariable, iaValue, true);
    }

    /**
     * saves the variable to the user properties, and to the temp properties if
     * saveToGlobal is set, flushing the changes to the property files. The variable
     * is also set as an installer variable.
     * 
     * @param iaVariable
     *            String * Note: don't use $ around the variable.
     * @param iaValue
     *            String
     * @param saveToGlobal
     *            boolean also save to the temp properties
     */
    public void saveVariable(String iaVariable, String iaValue,
            boolean saveToGlobal) {

        // Each save rewrites the whole file at once, and a failed write throws. The user
        // file always gets the value; the temp file gets it only when saveToGlobal is set.
        if (userProperties != null) {
            userProperties.getProperties().setProperty(iaVariable, iaValue);
            userProperties.write();
        }

        // Also save to temp properties

        if (saveToGlobal && (tempProperties != null)) {
            tempProperties.getProperties().setProperty(iaVariable, iaValue);
            tempProperties.write();
        }

        // Also set it as an installer variable.
        setVariable(iaVariable, iaValue);
    }

    /**
     * Bundled helper method to clear the error. Clears out $USER_ERROR_MESSAGE$.
     */
    public void clearError() {
        setVariable("$USER_ERROR_MESSAGE$", "");
    }

    /**
     * Bundled helper method to log and set error caused by the provided exception.
     * 
     * @param e
     *            Exception
     */
    public void logAndSetError(Exception e) {

        String fullMessage = FileUtils.formatError(e, true);
        
        String logFile = substitute("$USER_LOGGER_FILENAME$");
        // The logger gets the full message with the stack trace. The user variable gets only the
        // short form plus the log file name.
        Logger.getLogger("global").log(Level.ALL, fullMessage);

        // set user error message in fancy var
        this.setVariable("$USER_ERROR_MESSAGE$", FileUtils.formatError(e)
                + "\n\n" + "Please see the .xml logfile [" + logFile
                + "] for complete details and stack trace.");
    }

    /**
     * Delegates to the installer's VariableAccess.
     * 
     * @param variable
     *            String
     * @return Object
     */
    @Override
    public Object getVariable(String variable) {
        // These three methods let the class stand in for a VariableAccess. All of them forward to
        // the accessor of the latest initialization.
        return variableAccess.getVariable(variable);
    }

    /**
     * Delegates to the installer's VariableAccess.
     * 
     * @param variable
     *            String
     * @param value
     *            Object
     * @return Object
     */
    @Override
    public Object setVariable(String variable, Object value) {
        return variableAccess.setVariable(variable, value);
    }

    /**
     * Resolves the variables in the given text via the installer's VariableAccess.
     * 
     * @param variable
     *            String
     * @return String
     */
    @Override
    public String substitute(String variable) {
        return variableAccess.substitute(variable);
    }

}
