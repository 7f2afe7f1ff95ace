/*
 * Decides which SQL script files to run against a database and wraps each one as an SQLPackage,
 * for a fresh install, an upgrade or a patch. The constructor fills two shared maps keyed by
 * version string: the update files found on disk (from UpdateFolderReader) and the update names
 * already recorded in the database (from DatabaseReader). buildPackages combines these with the
 * shared Properties, and getUpdatePackages subtracts the applied names from the available files
 * for each version. main reads system properties, fills the Properties through the context for the
 * chosen database type, builds the packages and hands them to SQLBuilder over an SQLConnection.
 */
package com.mitebex.installer.support.jdbc;

import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.installer.database.DatabaseUtilities;
import com.mitebex.installer.support.jdbc.filenamefilters.ExtensionFilter;
import com.mitebex.installer.support.jdbc.helper.DatabaseReader;
import com.mitebex.installer.support.jdbc.helper.UpdateFolderReader;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 *  A SQLPackager<BR>
 *  The SQLPackager runs against an existing database and determines which
 *  update files should be run.  A comma delimited list of update file versions
 *  is sent as a parameter.
 *
 *  SQLPackager dbPackager = new SQLPackager( dbType, properties );<BR>
 *  dbPackager.buildPackages();
 *
 */
public class SQLPackager {

    /**
     * Directory segment of the sample data location, which buildFreshInstallPackages assembles as
     * <base>/sample/<prefix>/<sample.file.name>.
     */
    protected static final String SAMPLE_DIRECTORY_NAME = "sample";

    public static final String PROPERTY_SAMPLE_DATA_FILE_PATH = "sample.file.path"; //if set, replaces installer.sql.path as base of: <base>/sample/<dbtype>/<sample.file.name>
    public static final String PROPERTY_SAMPLE_DATA_FILE = "sample.file.name"; //shouldn't be set unless user is certain they want sample data
    public static final String PROPERTY_ACCEPTED_EXTENSIONS = "accepted.extensions";
    public static final String PROPERTY_CONDITIONAL_UPDATES = "conditional.updates";
    public static final String PROPERTY_DB_VERSION = "database.version";
    public static final String PROPERTY_DB_DESCRIPTION = "database.description";
    public static final String PROPERTY_FINALIZE_FILE = "finalize.file";
    public static final String PROPERTY_IS_UPGRADE = "database.upgrade";
    public static final String PROPERTY_IS_PATCH = "database.patch";
    public static final String PROPERTY_SQL_PATH = "installer.sql.path";
    public static final String PROPERTY_VERSION_PATH = "version.path";
    /**
     * Separator for version.path and conditional.updates; String.split treats it as a regex and
     * drops trailing empty entries, so "4.0.0,4.1.0," yields two versions.
     */
    public static final String DELIMITER = ",";
    /**
     * Baseline version: a fresh install packages its updates inside buildFreshInstallPackages, and
     * an upgrade of a fully installed database with no recorded updates must report exactly this
     * version.
     */
    public static final String VERSION_400 = "4.0.0";

    protected SQLBuilder.DBType dbType;
    protected DatabaseReader dbReader;
    /**
     * Version to update files found on disk, in insertion order; getUpdatePackages removes applied
     * files from these lists in place, so the lists shrink as packages are built.
     */
    protected LinkedHashMap<String, List<File>> availableUpdateFileMap;
    /**
     * Version to update file names already recorded in the database; empty when readCurrentUpdates
     * finds a state outside its four accepted ones, and replaced with an empty map by
     * buildPackages for a fresh install.
     */
    protected LinkedHashMap<String, List<String>> currentUpdateFileMap;
    protected boolean isUpgrade;
    protected Properties properties;
    /**
     * Tokens built from the properties and the database prefix; the same array is handed to every
     * SQLPackage this class creates.
     */
    protected SQLToken[] sqlTokens;


    /**
     * Leaves every field unset; getProperties then creates an empty Properties on first use, while
     * the other getters return null until their setters are called.
     */
    public SQLPackager() {
    }


    /**
     * Creates a SQLPackager that reads the update files already applied to the
     * database and the available update files found under the configured paths.
     *
     * @param dbType - The dbtype the SQLPackages will be built for.
     * @param properties - build properties
     * @param dbReader - a DatabaseReader to get current data from.
     * @throws Exception
     */
    public SQLPackager( SQLBuilder.DBType dbType, Properties properties, DatabaseReader dbReader ) throws Exception {
        // dbType and properties must be set first, because buildTokens and
        // readAvailableUpdateFiles read them; dbReader is set just before readCurrentUpdates,
        // which queries it.
        setDBType( dbType );
        setProperties( properties );

        // Boolean.parseBoolean returns false for a missing property, so without database.upgrade
        // the packager treats the run as a fresh install.
        boolean isUpgrade = Boolean.parseBoolean( properties.getProperty( PROPERTY_IS_UPGRADE ) );
        setUpgrade( isUpgrade );

        SQLToken[] sqlTokens = SQLBuilder.buildTokens(getProperties(), getDBType().getPrefix());
        setSqlTokens( sqlTokens );

        readAvailableUpdateFiles();

        setDbReader( dbReader );
        readCurrentUpdates();
    }


    /**
     * Creates a SQLPackager using a new DatabaseReader for the given properties.
     *
     * @param dbType - The dbtype the SQLPackages will be built for.
     * @param properties - build properties
     * @throws Exception
     */
    public SQLPackager( SQLBuilder.DBType dbType, Properties properties ) throws Exception {
        // The new DatabaseReader receives the same type and properties, so the connection it opens
        // comes from the same configuration.
        this( dbType, properties, new DatabaseReader( dbType, properties ) );
    }


    /**
     * Builds packages from every available update file for the given
     * comma delimited list of versions.
     *
     * @param patchDBUpdatePath comma delimited list of versions
     */
    public SQLPackage[] buildAllPackagesInSQLPath( String patchDBUpdatePath ) throws Exception {
        // Unlike buildPackages, this does not subtract applied updates: every file listed for each
        // version becomes a package.
        List<SQLPackage> packages = new ArrayList<SQLPackage>();

        String versionPath = patchDBUpdatePath;
        // Overwrites version.path in the shared Properties, so later calls such as buildPackages
        // see this list too.
        getProperties().setProperty( PROPERTY_VERSION_PATH, versionPath );
        // Rereads the disk so the map reflects the version list just stored; for "4.0.0,4.1.0" the
        // loop below looks up the keys "4.0.0" and "4.1.0" and skips any with no entry.
        readAvailableUpdateFiles();

        String[] versionStrings = versionPath.split( DELIMITER );

        for ( String versionString : versionStrings ) {
            if ( getAvailableUpdateFileMap().get( versionString ) != null ) {
                for ( File file : getAvailableUpdateFileMap().get( versionString ) ) {
                    String extension = ExtensionFilter.parseExtension( file.getName() );
                    // Lowercased so "X.SQL" is packaged with extension "sql".
                    extension = extension.toLowerCase();
                    SQLPackage pkg = new SQLPackage( file.getParent(), file.getName(),
                            "telviro", extension, isUpgrade(), getSqlTokens() );
                    packages.add( pkg );
                }
            }
        }

        return packages.toArray( new SQLPackage[ packages.size() ] );
    }


    protected void readAvailableUpdateFiles() throws Exception {
        // A fresh reader on each call replaces the whole map, which also restores any entries
        // getUpdatePackages removed.
        UpdateFolderReader folderReader = new UpdateFolderReader( dbType, properties );
        setAvailableUpdateFileMap( folderReader.readUpdateFiles() );
    }


    protected void readCurrentUpdates() throws Exception {
        DatabaseUtilities.InstalledState state = dbReader.getDBInstallationState();
        LinkedHashMap<String,List<String>> updateFileMap = new LinkedHashMap<String,List<String>>();
        // Only these four states are read for recorded updates; any other state leaves the map
        // empty, so every available file counts as unapplied.
        if ( state == DatabaseUtilities.InstalledState.FullyInstalled
            || state == DatabaseUtilities.InstalledState.NoContent
            || state == DatabaseUtilities.InstalledState.RequiresUpgrade
            || state == DatabaseUtilities.InstalledState.PartiallyUpgraded ) {
            updateFileMap = dbReader.parseUpdateFiles();
        }
        setCurrentUpdateFileMap( updateFileMap );
    }


    public static void main(String[] args) {
        try {
            String conditionalUpdates = System.getProperty( PROPERTY_CONDITIONAL_UPDATES );
            // conditional.updates is optional and becomes "" when absent, whereas the
            // verifyParameter calls below handle required parameters.
            conditionalUpdates = ( conditionalUpdates == null ? "" : conditionalUpdates );

            // Reads the same key as PROPERTY_IS_UPGRADE; absent or any value other than "true"
            // means false.
            boolean upgrade = Boolean.parseBoolean( System.getProperty("database.upgrade") );
            //parameter checking:
            String installerPath = SQLBuilder.verifyParameter( SQLPackager.PROPERTY_SQL_PATH );
            String version = SQLBuilder.verifyParameter( "database.version" );
            String acceptedExtensions = SQLBuilder.verifyParameter( SQLPackager.PROPERTY_ACCEPTED_EXTENSIONS );
            String versionPath = SQLBuilder.verifyParameter( SQLPackager.PROPERTY_VERSION_PATH );
            String description = SQLBuilder.verifyParameter( "database.description" );

            Properties properties = new Properties();
            // The context for the detected type checks its own database-specific system properties
            // and writes them, with the common values, into properties; the finalize file is
            // passed as "".
            SQLBuilder.DBType dbType = SQLBuilder.whichDB();

            if ( dbType == SQLBuilder.DBType.ORACLE ) {
                OracleContext.setProperties( properties, version, upgrade, description, installerPath, "" );
            }
            else if ( dbType == SQLBuilder.DBType.SQLSERVER ) {
                SQLServerContext.setProperties( properties, version, upgrade, description, installerPath, "" );
            }
            else if ( dbType == SQLBuilder.DBType.DB2 ) {
                DB2Context.setProperties( properties, version, upgrade, description, installerPath, "");
            }
            else {
                System.out.println( "Unknown Database Type." );
                usage();
                // Stops with exit status -1 after printing usage, so no packager is built for an
                // unknown type.
                System.exit(-1);
            }

            //extra parameters
            boolean patch = Boolean.parseBoolean( System.getProperty( SQLPackager.PROPERTY_IS_PATCH ) );
            // Written after the context call so these run options sit in the same Properties the
            // packager reads.
            properties.setProperty( SQLPackager.PROPERTY_IS_PATCH, Boolean.toString(patch) );
            properties.setProperty( SQLPackager.PROPERTY_IS_UPGRADE, Boolean.toString(upgrade) );
            properties.setProperty( SQLPackager.PROPERTY_ACCEPTED_EXTENSIONS, acceptedExtensions );
            properties.setProperty( SQLPackager.PROPERTY_VERSION_PATH, versionPath );
            properties.setProperty( SQLPackager.PROPERTY_CONDITIONAL_UPDATES, conditionalUpdates );

            //output extensions and version path
            {
                String indent = new String( "    " );
                System.out.println( indent + "accepted.extensions" + '=' + acceptedExtensions );
                System.out.println( indent + "version.path" + '=' + versionPath );
            }

            //build it up
            SQLPackager packager = new SQLPackager( dbType, properties );
            SQLPackage[] packages = packager.buildPackages();
            String prefix = dbType.getPrefix();

            // A fresh install runs with the DBA connection type; an upgrade switches to the
            // login-user connection type.
            SQLConnection.ConnectionType connectionType = SQLConnection.ConnectionType.CONNECTION_DBA;
            if ( packager.isUpgrade() ) {
                connectionType = SQLConnection.ConnectionType.CONNECTION_TELVIRO;
            }

            //make the connection
            SQLConnection connection = new SQLConnection( packager.getDBReader().getDriver(),
                    properties.getProperty( prefix + ".dba.user" ), properties.getProperty( prefix + ".dba.password" ),
                    properties.getProperty( prefix + ".login.user" ), properties.getProperty( prefix + ".login.password" ),
                    connectionType );

            SQLBuilder sb = new SQLBuilder();
            // Runs the packages in the order buildPackages returned them, and only then calls
            // updateValidator on the same connection.
            sb.processPackages( connection, packages );

            DatabaseUtilities.updateValidator( connection );
        }
        catch ( Exception e ) {
            // Hands the exception and the join point for main to the ExceptionLogging aspect
            // before it is printed.
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, mainJoinPoint);
            e.printStackTrace();
            System.out.println(e.toString());

            // A SQLException comes from running scripts, so usage text is printed only for other
            // failures such as missing parameters.
            if ( !( e instanceof SQLException ) ) {
                usage();  //don't show usage for errors while processing
            }
        }
    }


    /**
     * Builds the packages for a fresh install: dropall (when the database
     * already holds something), createdb, createuser, prepdb, the 4.0.0 update
     * files, the optional sample data file and the conditional update files.
     */
    public List<SQLPackage> buildFreshInstallPackages( DatabaseUtilities.InstalledState state, String installerPath ) throws Exception {
        // The script folder is named after the type prefix, except SQL Server whose scripts sit
        // under "mssqlsrv".
        String dbFolder = getDBType().getPrefix();
        if (getDBType() == SQLBuilder.DBType.SQLSERVER) {
        	dbFolder = "mssqlsrv";
        }
        String path = installerPath + File.separator + dbFolder;
        List<SQLPackage> packages = new ArrayList<SQLPackage>();

        // A drop-all script is added only in these states, where the database already holds
        // something; for any other state packaging starts at createdb.sql.
        if ( state == DatabaseUtilities.InstalledState.FullyInstalled
            || state == DatabaseUtilities.InstalledState.InvalidInstall
            || state == DatabaseUtilities.InstalledState.PartiallyUpgraded
            || state == DatabaseUtilities.InstalledState.RequiresUpgrade
            || state == DatabaseUtilities.InstalledState.NoContent
            || state == DatabaseUtilities.InstalledState.NonStandardContent ) {

            //make sure env is correct and clean
            SQLPackage packageDropAll = new SQLPackage( path, "dropall.sql",
                    "admin", "sql", isUpgrade(), getSqlTokens() );
            packages.add( packageDropAll );
        }

        // createdb.sql and createuser.sql come from the database folder with "admin" as the third
        // argument, while prepdb.sql below is read from the installer root with "telviro".
        SQLPackage createDB = new SQLPackage( path, "createdb.sql",
                "admin", "sql", isUpgrade(), getSqlTokens() );
        packages.add( createDB );

        SQLPackage createUser = new SQLPackage( path, "createuser.sql",
                "admin", "sql", isUpgrade(), getSqlTokens() );
        packages.add( createUser );

        SQLPackage packagePrepDB = new SQLPackage( installerPath, "prepdb.sql",
                "telviro", "sql", isUpgrade(), getSqlTokens() );
        packages.add( packagePrepDB );

        // Uses currentUpdateFileMap as it stands during this call; buildPackages replaces it with
        // an empty map only after this method returns.
        packages.addAll( getUpdatePackages() );

        String sampleDataFile = getProperties().getProperty( SQLPackager.PROPERTY_SAMPLE_DATA_FILE );
        String sampleDataPath = getProperties().getProperty( SQLPackager.PROPERTY_SAMPLE_DATA_FILE_PATH );

        // With sample.file.path unset and installerPath "/inst", the file is read from
        // "/inst/sample/<prefix>"; the type prefix is used here, not the "mssqlsrv" folder name.
        if ( sampleDataFile != null && sampleDataFile.length() > 0 ) {
            StringBuilder buffer = new StringBuilder();
            if ( sampleDataPath != null && sampleDataPath.length() > 0 ) {
                buffer.append( sampleDataPath );
            }
            else {
                buffer.append( installerPath );
            }
            buffer.append( File.separator );
            buffer.append( SAMPLE_DIRECTORY_NAME );
            buffer.append( File.separator );
            buffer.append( getDBType().getPrefix() );
            String sampleDataFilePath = buffer.toString();

            SQLPackage finalPackage = new SQLPackage( sampleDataFilePath, sampleDataFile,
                    "telviro", "sql", isUpgrade(), getSqlTokens() );
            packages.add( finalPackage );
        }

        String conditionalUpdates = getProperties().getProperty( SQLPackager.PROPERTY_CONDITIONAL_UPDATES );
        // Each name is resolved under <installerPath>/4.0.0/<prefix>; "a.sql,b.sql" adds two
        // packages, in that order, after everything else.
        if ( conditionalUpdates != null && conditionalUpdates.length() > 0 ) {
            StringBuilder buffer = new StringBuilder();
            buffer.append( installerPath );
            buffer.append( File.separator );
            buffer.append( SQLPackager.VERSION_400 );
            buffer.append( File.separator );
            buffer.append( getDBType().getPrefix() );
            String conditionalUpdatePath = buffer.toString();

            String[] files = conditionalUpdates.split( DELIMITER );
            for ( String update : files ) {
                SQLPackage packageConditional = new SQLPackage( conditionalUpdatePath,
                        update, "telviro", "sql", isUpgrade(), getSqlTokens() );
                packages.add( packageConditional );
            }
        }

        return packages;
    }


    /**
     * Builds an array of packages based on the properties and the current
     * installation state of the database.
     */
    public SQLPackage[] buildPackages() throws Exception {
        // A patch skips the fresh-install packages and the minimum-version check, and keeps the
        // whole version.path list.
        boolean isPatch = Boolean.parseBoolean( getProperties().getProperty( SQLPackager.PROPERTY_IS_PATCH ) );
        String installerPath = getProperties().getProperty( SQLPackager.PROPERTY_SQL_PATH );
        DatabaseUtilities.InstalledState state = getDBReader().getDBInstallationState();
        List<SQLPackage> packages = new ArrayList<SQLPackage>();

        String versionPath = getProperties().getProperty( SQLPackager.PROPERTY_VERSION_PATH );
        if ( !isPatch ) {
            if ( !isUpgrade() ) {
                // Fresh install: the drop/create/prep scripts and the 4.0.0 updates come first,
                // then the map is cleared so the later versions are packaged in full.
                packages = buildFreshInstallPackages( state, installerPath );
                //treat nothing as applied so every update file gets packaged
                setCurrentUpdateFileMap( new LinkedHashMap<String, List<String>>() );
            }

            if ( state == DatabaseUtilities.InstalledState.FullyInstalled && isUpgrade() ) {
                // An upgrade of a fully installed database opens its own connection to read the
                // version stored in the database.
                Connection conn = getDBReader().createDBConnection();
                Statement stmt = conn.createStatement();
                String currentVersion = getDBReader().getUtil().getCurrentDBVersion( stmt );

                //an upgrade needs recorded updates or a 4.0.0 database
                if ( getCurrentUpdateFileMap().size() == 0 && !VERSION_400.equals( currentVersion ) ) {
                    // Thrown before the connection is closed, so an upgrade from a database below
                    // the baseline builds no packages.
                    throw new Exception( "Minimum version " + VERSION_400 + " not met. Found: " + currentVersion );
                }
                conn.close();
            }

            // Drops the baseline only when followed by a comma: "4.0.0,4.1.0,4.2.0" becomes
            // "4.1.0,4.2.0", while a lone "4.0.0" stays in the list.
            versionPath = versionPath.replace("4.0.0,", "");
        }

        // version.path must be set; a null value throws NullPointerException on split.
        String[] versionStrings = versionPath.split( DELIMITER );

        for ( String version : versionStrings ) {
            // Covers a lone "4.0.0" that the replace above left in place on a fresh install.
            if ( !isPatch && !isUpgrade() && VERSION_400.equals( version ) ) {
                //already added by buildFreshInstallPackages
                continue;
            }
            // Versions are appended in list order, so version.path must run from oldest to latest.
            packages.addAll( getUpdatePackages( version ) );
        }

        return packages.toArray( new SQLPackage[ packages.size() ] );
    }


    /**
     * gets packages for the 400 version
     */
    public List<SQLPackage> getUpdatePackages() throws Exception {
        // Filters against the current applied map, which on a fresh install is the database's map
        // at the time of the call.
        return getUpdatePackages( VERSION_400 );
    }

    /**
     * compares the available update files to the applied update files.
     * @param targetVersion ie 4.1.4
     * @return all update files not previously applied.
     * @throws Exception
     */
    public List<SQLPackage> getUpdatePackages( String targetVersion ) throws Exception {
        List<SQLPackage> packages = new ArrayList<SQLPackage>();

        List<File> availableUpdateFiles = getAvailableUpdateFileMap().get( targetVersion );
        // A version with no folder or files on disk contributes an empty list rather than an
        // error.
        if ( availableUpdateFiles == null ) {
            //a "version" may not have updates available
            return packages;
        }

        // Matching ignores extensions, so an applied "001_x.sql" removes an available "001_x.xml";
        // the removal edits the list stored in availableUpdateFileMap.
        List<String> currentAppliedUpdates = getCurrentUpdateFileMap().get( targetVersion );
        if ( currentAppliedUpdates != null ) {
            for ( String applied : currentAppliedUpdates ) {
                Iterator<File> iter = availableUpdateFiles.iterator();
                while ( iter.hasNext() ) {
                    File f = iter.next();
                    String appliedStripExtension = ExtensionFilter.parseFilenameMinusExtension( applied );
                    String availableStripExtension = ExtensionFilter.parseFilenameMinusExtension( f.getName() );
                    if ( appliedStripExtension.equals( availableStripExtension ) ) {
                        iter.remove();
                    }
                }
            }
        }

        for ( File file : availableUpdateFiles ) {
            String extension = ExtensionFilter.parseExtension( file.getName() );
            extension = extension.toLowerCase();
            // The package's extension is the file's own, lowercased, so files of each accepted
            // extension keep their type.
            SQLPackage pkg = new SQLPackage( file.getParent(), file.getName(),
                    "telviro", extension, isUpgrade(), getSqlTokens() );
            packages.add( pkg );
        }
        return packages;
    }


    protected static void usage() {
        System.out.println( "\n" );
        System.out.println( "USAGE: SQLPackager [-Doptions=value]" );
        System.out.println( "WHERE options=values are the following:" );

        System.out.println( "    " + PROPERTY_IS_UPGRADE + "             : " + "if set (default=false), SQLBuilder will NOT execute drop, create or finalize scripts" );
        System.out.println( "    " + PROPERTY_SQL_PATH + "           : " + "path to installer accessible sql directory" );
        System.out.println( "    " + PROPERTY_ACCEPTED_EXTENSIONS + "          : " + "accepted extensions of update files delimieted by a single comma '"+SQLPackager.DELIMITER+"'. ie sql,xml" );
        System.out.println( "    " + PROPERTY_VERSION_PATH + "                 : " + "a comma delimited list of all major releases, from oldest to latest. ie 4.0.0,4.1.0" );
        System.out.println( "    " + PROPERTY_CONDITIONAL_UPDATES + "          : " + "a comma delimited list of extra update files" );

        OracleContext.printJDBCUsage();
        SQLServerContext.printJDBCUsage();
        DB2Context.printJDBCUsage();
    }

    public LinkedHashMap<String, List<File>> getAvailableUpdateFileMap() {
        return availableUpdateFileMap;
    }


    public void setAvailableUpdateFileMap(
            LinkedHashMap<String, List<File>> updateFileMap) {
        this.availableUpdateFileMap = updateFileMap;
    }


    public SQLBuilder.DBType getDBType() {
        return dbType;
    }


    public void setDBType(SQLBuilder.DBType dbType) {
        this.dbType = dbType;
    }


    public Properties getProperties() {
        // Created on demand so callers of the no-argument constructor never receive null.
        if ( properties == null ) {
            properties = new Properties();
        }
        return properties;
    }


    public void setProperties(Properties properties) {
        this.properties = properties;
    }


    public LinkedHashMap<String, List<String>> getCurrentUpdateFileMap() {
        return currentUpdateFileMap;
    }


    public void setCurrentUpdateFileMap(
            LinkedHashMap<String, List<String>> currentUpdateFileMap) {
        this.currentUpdateFileMap = currentUpdateFileMap;
    }


    public SQLToken[] getSqlTokens() {
        return sqlTokens;
    }


    public void setSqlTokens(SQLToken[] sqlTokens) {
        this.sqlTokens = sqlTokens;
    }


    public boolean isUpgrade() {
        return isUpgrade;
    }


    public void setUpgrade(boolean isUpgrade) {
        this.isUpgrade = isUpgrade;
    }


    public DatabaseReader getDBReader() {
        return dbReader;
    }


    public void setDbReader( DatabaseReader dbReader ) {
        this.dbReader = dbReader;
    }

    // aspect/aop references to exception logging methods
    private static final JoinPoint.EnclosingStaticPart mainJoinPoint;

    static {
        // Builds the static join point describing main that the catch block in main passes to
        // ExceptionLogging; a ClassNotFoundException fails class initialization with
        // ExceptionInInitializerError.
        try {
            Factory factory = new Factory("SQLPackager.java", Class.forName("com.mitebex.installer.support.jdbc.SQLPackager"));
            mainJoinPoint = factory.makeESJP(JoinPoint.METHOD_EXECUTION,
                factory.makeMethodSig( "9", "main", "com.mitebex.installer.support.jdbc.SQLPackager", "[Ljava.lang.String;:", "args:", "", "void"), 177);
        }
        catch ( ClassNotFoundException e ) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
