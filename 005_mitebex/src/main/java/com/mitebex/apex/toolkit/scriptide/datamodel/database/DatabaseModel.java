package com.mitebex.apex.toolkit.scriptide.datamodel.database;

import com.mitebex.apex.model.scripts.ScriptPackageType;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;
import com.mitebex.apex.model.scripts.ScriptType;
import com.mitebex.apex.toolkit.scriptide.datamodel.scripttree.Node;
import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.ProgressCallback;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;
import com.mitebex.apex.toolkit.scriptide.util.StandardMessages;
import com.mitebex.apex.toolkit.scriptide.util.TextUtilities;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * Direct interface to the Script database.  Note that this class does not keep any state about 
 * the database, so every method that accesses the database takes a Connection and throws 
 * SQLException.
 */
public class DatabaseModel {
    
    private static final String TABLE_SCRIPT;
    private static final String TABLE_PACKAGE_VERSIONS;
    private static final String TABLE_SCRIPT_PACKAGES;
    private static final String TABLE_SCRIPT_IDS;
    private static final String TABLE_ORGANIZATIONS;
    private static final String TABLE_EVENTS;
    private static final String TABLE_EVENTS_ARC;
    private static final String TABLE_PROCESS;
    private static final String TABLE_PROCESS_ARC;
    private static final String TABLE_SRC_NOTIFICATIONS;
    private static final String TABLE_SRC_NOTIFICATIONS_ARC;
    private static final String VERSIONSTATUS_PRODUCTION;
    private static final String EVENTSTATUS_ACTIVE;
    
    /* *****************************************************
     * Node translators.
     ***************************************************** */
    
    /**
     * Returns a clone of the branch rooted at the passed item.
     */
    public DBRoot getBranch(DBItem dbitem) {
    	Validator.nonnull(dbitem);
        return (DBRoot)((Node)dbitem).cloneBranch();
    }
    
    /**
     * Creates and returns a TreeModel of all the database objects in this branch.
     */
    public TreeModel getTreeModel( final Connection conn,
                                   final ProgressCallback progress,
                                   final Comparator<DBOrganization> orgComp,
                                   final Comparator<DBScriptPackage> scriptPackageComp,
                                   final Comparator<DBPackageVersion> packageVersionComp,
                                   final Comparator<DBScript> scriptComp) throws SQLException {
        Validator.nonnull( conn );

        DBRootNode root = new DBRootNode(Localization.getLabel(STRINGS[59]));
        buildSubtree( root, conn , progress, orgComp, scriptPackageComp, packageVersionComp, scriptComp);
        return progress.isCanceled() ? null : new DefaultTreeModel(root);
    }
        
    /**
     * ********************************
     * Listing methods
     ***********************************
     */
    
    /**
     * Returns a list of all the script's Organizations in the database.
     * 
     * @param conn      a database connection.
     * @param comp      a comparator for organizations.   May be null.
     * 
     * @return an enumeration of script organizations.
     * @throws SQLException if an exception occurs during the call to the database.
     */
    public Enumeration<DBOrganization> getOrganizations(Connection conn, Comparator<DBOrganization> comp) throws SQLException {
        Validator.nonnull(conn);
        Statement st = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[61]);
            sql.append(TABLE_ORGANIZATIONS);

            st = conn.createStatement();
            rs = st.executeQuery(sql.toString());
            Vector<DBOrganization> organizationList = new Vector<DBOrganization>();
            while(rs.next()) {
                organizationList.add(new DBOrganizationNode(rs.getInt(STRINGS[60]), rs.getString(STRINGS[35])));    
            }
            if( comp != null )
            	Collections.sort(organizationList, comp);
            return organizationList.elements();
        } finally {
            if (rs != null) rs.close();
            if (st != null) st.close();
        }        
    }
    
    /**
     * Returns a list of all the script packages of the specified organization.
     * 
     * @param org       the organization to search.
     * @param conn      a database connection.
     * @param comp      a comparator for packages.  May be null.
     * 
     * @return an enumeration of script packages.
     * @throws SQLException if an exception occurs during the call to the database.
     */
    public Enumeration<DBScriptPackage> getScriptPackages(DBOrganizationNode org, Connection conn, Comparator<DBScriptPackage> comp) throws SQLException {
        Validator.nonnull(conn);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[52]);
            sql.append(TABLE_SCRIPT_PACKAGES);
            sql.append(STRINGS[14]);
            sql.append(STRINGS[51]);
            ps = conn.prepareStatement(sql.toString());
            ps.setInt(1, org.getOrgId());
            rs = ps.executeQuery();
            Vector<DBScriptPackage> packageList = new Vector<DBScriptPackage>();
            while(rs.next()) {
                packageList.add(new DBScriptPackageNode(rs.getInt(STRINGS[9]), rs.getString(STRINGS[35]), ScriptPackageType.valueOf(rs.getString(STRINGS[38])), rs.getString(STRINGS[37])));
            }
            if( comp != null )
            	Collections.sort(packageList, comp);
            return packageList.elements();
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }        
    }
    
    /**
     * Returns a list of all the PackageVersions under the specified script Package.
     * 
     * @param dbsp		the script package to search.
     * @param conn      a database connection.
     * @param comp      a comparator for versions.   May be null.
     * 
     * @return an enumeration of script package versions.
     * @throws SQLException if an exception occurs during the call to the database.
     */
    public Enumeration<DBPackageVersion> getPackageVersions(DBScriptPackage dbsp, Connection conn, Comparator<DBPackageVersion> comp) throws SQLException {
        Validator.nonnull(dbsp);
        Validator.nonnull(conn);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[8]);
            sql.append(TABLE_PACKAGE_VERSIONS);
            sql.append(STRINGS[14]);
            sql.append(STRINGS[42]);
            ps = conn.prepareStatement(sql.toString());
            ps.setInt(1, dbsp.getId());
            rs = ps.executeQuery();
            Vector<DBPackageVersion> versionList = new Vector<DBPackageVersion>();
            while(rs.next()) {
                versionList.add(new DBPackageVersionNode(rs.getInt(STRINGS[9]), Long.valueOf(rs.getLong(STRINGS[13])), 
                		rs.getString(STRINGS[12]), ScriptPackageVersionStatus.valueOf(rs.getString(STRINGS[10])), 
                		rs.getString(STRINGS[15]), dbsp.getType()));
            }
            if( comp != null )
            	Collections.sort(versionList, comp);
            return versionList.elements();
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }        
    }
    
    /**
     * Returns a list of all the scripts of the specified type for the specified package version.
     * 
     * @param version	the PackageVersion to search for scripts of this type in.
     * @param type      the type of scripts to list.
     * @param conn      a database connection.
     * @param comp      a comparator for scripts.   May be null.
     * 
     * @return an enumeration of script .   If this version has no scripts of this type, an empty 
     * list is returned.
     * @throws SQLException if an exception occurs during the call to the database.
     */
    public Enumeration<DBScript> getScripts(DBPackageVersion version, ScriptType type, Connection conn, Comparator<DBScript> comp) throws SQLException {
        Validator.nonnull(version);
        Validator.nonnull(type);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[47]);
            sql.append(TABLE_SCRIPT);
            sql.append(STRINGS[14]);
            sql.append(STRINGS[48]);
            ps = conn.prepareStatement(sql.toString());
            ps.setInt(1, version.getId());
            ps.setString(2, type.toString());
            rs = ps.executeQuery();

            Vector<DBScript> scriptList = new Vector<DBScript>();
            while(rs.next()) {
            	scriptList.add(new DBScriptNode(rs.getInt(STRINGS[9]), rs.getString(STRINGS[35]), rs.getString(STRINGS[15])));
            }
            if( comp != null )
            	Collections.sort(scriptList, comp);
            return scriptList.elements();
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
    }
    
    /**
     * ********************************
     * Single object retrieval methods 
     ***********************************
     */

    /**
     * Returns the specified organization.
     * 
     * @param orgId  the organization id.
     * @param conn   a database connection.
     * 
     * @return       the organization object, or null if it was not found.
     * 
     * @throws SQLException if an exception occurs during the call to the database.
     */
    public DBOrganization getOrganization(int orgId, Connection conn) throws SQLException {
        Validator.nonnull(conn);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[61]);
            sql.append(TABLE_ORGANIZATIONS);
            sql.append(STRINGS[14]);
            sql.append(STRINGS[51]);
            ps = conn.prepareStatement(sql.toString());
            ps.setInt(1, orgId);
            rs = ps.executeQuery();
            if(!rs.next())
                return null;
            return new DBOrganizationNode(rs.getInt(STRINGS[60]), rs.getString(STRINGS[35]));
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
    }
    
    /**
     * Returns the specified script package.
     * 
     * @param orgId			the organization id.
     * @param packageName	the package name.
     * @param conn          a database connection.
     * 
     * @return the script package, or null if it was not found.
     * 
     * @throws SQLException if an exception occurs during the call to the database.
     */
    public DBScriptPackage getScriptPackage(int orgId, String packageName, Connection conn) throws SQLException {
        Validator.nonempty(packageName);
        Validator.nonnull(conn);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[36]);
            sql.append(TABLE_SCRIPT_PACKAGES);
            sql.append(STRINGS[14]);
            sql.append(STRINGS[34]);
            ps = conn.prepareStatement(sql.toString());
            ps.setInt(1, orgId);
            ps.setString(2, packageName);
            rs = ps.executeQuery();
            if(!rs.next())
                return null;
            return new DBScriptPackageNode(rs.getInt(STRINGS[9]), rs.getString(STRINGS[35]), 
            		ScriptPackageType.valueOf(rs.getString(STRINGS[38])), rs.getString(STRINGS[37]));
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
    }

    /**
     * Returns the requested package version.
     * 
     * @param dbsp  	the script package to which this version belongs
     * @param revision  the revision number .
     * @param conn      a database connection.
     * 
     * @return the package version, or null if it was not found.
     * 
     * @throws SQLException if an exception occurs during the call to the database.
     */
    public DBPackageVersion getPackageVersion(DBScriptPackage dbsp, long revision, Connection conn) throws SQLException {
        Validator.nonnull(dbsp);
        Validator.positive(revision);
        Validator.nonnull(conn);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[8]);
            sql.append(TABLE_PACKAGE_VERSIONS);
            sql.append(STRINGS[14]);
            sql.append(STRINGS[20]);
            ps = conn.prepareStatement(sql.toString());
            ps.setInt(1, dbsp.getId());
            ps.setLong(2, revision);
            rs = ps.executeQuery();
            if(!rs.next())
                return null;
            return new DBPackageVersionNode(rs.getInt(STRINGS[9]), Long.valueOf(rs.getLong(STRINGS[13])),
            		rs.getString(STRINGS[12]), ScriptPackageVersionStatus.valueOf(rs.getString(STRINGS[10])), 
            		rs.getString(STRINGS[15]), dbsp.getType());
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
    }

    /**
     * Returns the requested package version.
     * 
     * @param dbsp  	the script package to which this version belongs
     * @param packageVersion  the package version to look for.
     * @param conn      a database connection.
     * 
     * @return the package version, or null if it was not found.
     * 
     * @throws SQLException if an exception occurs during the call to the database.
     */
    public DBPackageVersion getPackageVersion(DBScriptPackage dbsp, String packageVersion, Connection conn) throws SQLException {
        Validator.nonnull(dbsp);
        Validator.nonempty(packageVersion);
        Validator.nonnull(conn);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[8]);
            sql.append(TABLE_PACKAGE_VERSIONS);
            sql.append(STRINGS[14]);
            sql.append(STRINGS[16]);
            sql.append(STRINGS[11]);
            ps = conn.prepareStatement(sql.toString());
            ps.setInt(1, dbsp.getId());
            ps.setString(2, packageVersion);
            rs = ps.executeQuery();
            if(!rs.next())
                return null;
            return new DBPackageVersionNode(rs.getInt(STRINGS[9]), Long.valueOf(rs.getLong(STRINGS[13])),
            		rs.getString(STRINGS[12]), ScriptPackageVersionStatus.valueOf(rs.getString(STRINGS[10])), 
            		rs.getString(STRINGS[15]), dbsp.getType());
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
    }

    /**
     * Checks to see if a specific version name exists for this package.
     * 
     * @param dbsp  	the script package to which this version belongs
     * @param packageVersion  the package version to look for.
     * @param conn      a database connection.
     * 
     * @return true if found, false if not.
     * 
     * @throws SQLException if an exception occurs during the call to the database.
     */
    public boolean isPackageVersion(DBScriptPackage dbsp, String packageVersion, Connection conn) throws SQLException {
        Validator.nonnull(dbsp);
        Validator.nonnull(conn);
        PreparedStatement ps = null;
        ResultSet rs = null;
        boolean result = false;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[8]);
            sql.append(TABLE_PACKAGE_VERSIONS);
            sql.append(STRINGS[14]);
            sql.append(STRINGS[16]);
            ps = conn.prepareStatement(sql.toString());
            ps.setInt(1, dbsp.getId());
            ps.setString(2, packageVersion);
            rs = ps.executeQuery();
            if (rs.next())
            	result = true;
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
        return result;
    }
    
    /**
     * Returns the production version of the script package.
     * 
     * @param dbsp  	the script package to which this version belongs
     * @param conn      a database connection.
     * 
     * @return the package version, or null if it was not found.
     * 
     * @throws SQLException if an exception occurs during the call to the database.
     */
    public DBPackageVersion getProductionVersion(DBScriptPackage dbsp, Connection conn) throws SQLException {
        Validator.nonnull(dbsp);
        Validator.nonnull(conn);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[19]);
            sql.append(TABLE_PACKAGE_VERSIONS);
            sql.append(STRINGS[14]);
            sql.append(STRINGS[18]);
            ps = conn.prepareStatement(sql.toString());
            ps.setInt(1, dbsp.getId());
            ps.setString(2, VERSIONSTATUS_PRODUCTION);
            rs = ps.executeQuery();
            if(!rs.next())
                return null;
            return new DBPackageVersionNode(rs.getInt(STRINGS[9]), Long.valueOf(rs.getLong(STRINGS[13])),
            		rs.getString(STRINGS[12]), ScriptPackageVersionStatus.PRODUCTION, 
            		rs.getString(STRINGS[15]), dbsp.getType());
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
    }
    
    /**
     * Returns the code for the specified script.
     * 
     * @param script      the script whose code should be returned.
     * @param w            a BufferedWriter to write the code to.
     * @param conn         a database connection.
     * 
     * @throws IOException if an IOException occurs trying to write the code.
     * @throws SQLException if an exception occurs during the call to the database.
     */
    public void getCode( DBScript script, BufferedWriter w, Connection conn) throws IOException, SQLException {
        Validator.nonnull(script);
        Validator.nonnull(w);
        Validator.nonnull(conn);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[39]);
            sql.append(TABLE_SCRIPT);
            sql.append(STRINGS[14]);
            sql.append(STRINGS[41]);
            ps = conn.prepareStatement(sql.toString());
            ps.setInt(1, script.getId());
            rs = ps.executeQuery();
            rs.next();
            TextUtilities.copy( new BufferedReader( rs.getCharacterStream(STRINGS[40]) ), w );
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
    }

	/* *****************************************************
	 * Database update methods
	 ***************************************************** */	
	
	/**
	 * Creates a script package in the configured database.
	 * 
	 * @param orgId          the script package's organization
	 * @param name           the script package's name.  Must be unique.
	 * @param type           the script package's type
	 * @param description    the description.
	 * 
	 * @return the node for the created script package.
	 * 
	 * @throws IllegalArgumentException if the script package already exists.
	 * @throws SQLException if an exception occurs during the call to the database..
	 */
	public DBScriptPackage createScriptPackage(int orgId, String name, ScriptPackageType type, String description, Connection conn) throws SQLException {
		Validator.nonempty(name);
		Validator.nonnull(type);
		Validator.nonnull(description);
		Validator.nonnull(conn);

		if (getScriptPackage( orgId, name, conn) != null)
			throw StandardExceptions.newInstance(IllegalArgumentException.class, STRINGS[63], name);
		PreparedStatement ps = null;
		ResultSet rs = null;
		long newId = getNewID(conn);
		updateID(newId, conn);
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(STRINGS[45]);
            sql.append(TABLE_SCRIPT_PACKAGES);
            sql.append(STRINGS[64]);
            sql.append(STRINGS[62]);
			ps = conn.prepareStatement(sql.toString());
			ps.setLong(1, newId);
			ps.setLong(2, orgId);
			ps.setString(3, name);
			ps.setString(4, type.toString());
			ps.setString(5, description);
			ps.executeUpdate();
		} finally {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
		}
		return getScriptPackage( orgId, name, conn);
	}
	
	/**
	 * Creates an entry for a package version in the configured database.
	 * 
	 * @param dbsp    		the script package to which this version belongs.
	 * @param version      	the version name.
	 * @param status       	the status of this version.
	 * @param notes        	the version notes, if any.  May be null.
	 * 
	 * @return the node for the created package version.
	 * 
	 * @throws SQLException if an exception occurs during the call to the database..
	 */
	public DBPackageVersion createPackageVersion(DBScriptPackage dbsp, String version, ScriptPackageVersionStatus status, String notes, Connection conn) throws SQLException {
		Validator.nonnull(dbsp);
		if( DBPackageVersionNode.isNullLabel(version) )
			version = null;
		Validator.nonnull(status);
		if( notes != null ) {
			notes = notes.trim();
			if( notes.length() == 0 )
				notes = null;
		}
		Validator.nonnull(conn);
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		long newId = getNewID(conn);
		updateID(newId, conn);
		long rev = getNewRevision(dbsp.getId(), conn);
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(STRINGS[45]);
			sql.append(TABLE_PACKAGE_VERSIONS);
			sql.append(STRINGS[43]);
			sql.append(STRINGS[44]);
			ps = conn.prepareStatement(sql.toString());
			ps.setLong(1, newId);
			ps.setInt(2, dbsp.getId());
			ps.setString(3, version);
			ps.setString(4, status.toString());
			ps.setString(5, notes);
			ps.setLong(6, rev);
			ps.executeUpdate();
		} finally {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
		}
		return getPackageVersion( dbsp, rev, conn);
	}
	
	/**
	 * Creates an entry for a script in the configured database.
	 * 
	 * @param version  		the package version to which this script belongs.
	 * @param type         	the script type
	 * @param name         	the script name, unique within this version and type.
	 * @param description  	the description.
	 * @param r            	a Reader containing the script's code. 
	 * @param fileLen      	length of the code to pull from the reader. 
	 * @param conn         	a database connection.
	 * 
	 * @return the node for the created script.
	 * 
	 * @throws IOException if an IOException occurs trying to read the source.
	 * @throws SQLException if an exception occurs during the call to the database..
	 */
	public DBScript createScript(DBPackageVersion version, ScriptType type, String name, String description, BufferedReader r, int fileLen, Connection conn) throws IOException, SQLException {
		Validator.nonnull(version);
		Validator.nonnull(type);
		Validator.nonempty(name);
		Validator.nonnull(description);
		Validator.nonnull(conn);
		PreparedStatement ps = null;
		long newId = getNewID(conn);
		updateID(newId, conn);
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append(STRINGS[45]);
			sql.append(TABLE_SCRIPT);
			sql.append(STRINGS[46]);
			sql.append(STRINGS[44]);
			ps = conn.prepareStatement(sql.toString());
			ps.setLong(1, newId);
			ps.setInt(2, version.getId());
			ps.setString(3, type.toString());
			ps.setString(4, name);
			ps.setString(5, description);
			ps.setCharacterStream(6, r, fileLen);
			ps.executeUpdate();
		} finally {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
		}
		return getScript( version, type, name, conn);
	}
	
	/**
	 * Renames this script package, and/or changes it's description.
	 * 
	 * @param dbsp        the script package to update.
	 * @param name        the new name for the script package.
	 * @param description the description
	 * @param conn        a database connection.
	 * 
	 * @throws SQLException if an exception occurs during the call to the database..
	 */
	public void updateScriptPackage(DBScriptPackage dbsp, String name, String description, Connection conn)  throws SQLException {
		Validator.nonnull(dbsp);
		Validator.nonempty(name);
		Validator.nonnull(description);
		Validator.nonnull(conn);

		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[2]);
            sql.append(TABLE_SCRIPT_PACKAGES);
            sql.append(STRINGS[0]);
            sql.append(STRINGS[1]);
            sql.append(STRINGS[3]);
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, name);
			ps.setString(2, description);
			ps.setInt(3, dbsp.getId());
			ps.executeUpdate();
			((DBScriptPackageNode)dbsp).setName(name);
			((DBScriptPackageNode)dbsp).setDescription(description);
		} finally {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
		}
	}
	
    /**
     * Updates an entry for a package version in the configured database.
     * 
     * @param packageVersion	the package version to update.
     * @param version 		the new version name.
     * @param status     	the status of this version.
     * @param notes         the version notes, if any.  May be null.
     * @param conn          a database connection.
     * 
     * @throws SQLException if an exception occurs during the call to the database..
     */
    public void updatePackageVersion(DBPackageVersion packageVersion, String version, ScriptPackageVersionStatus status, String notes, Connection conn) throws SQLException {
		Validator.nonnull(packageVersion);
		if( DBPackageVersionNode.isNullLabel(version) )
			version = null;
		Validator.nonnull(status);
		if( notes != null ) {
			notes = notes.trim();
			if( notes.length() == 0 )
				notes = null;
		}
		Validator.nonnull(conn);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[2]);
            sql.append(TABLE_PACKAGE_VERSIONS);
            sql.append(STRINGS[0]);
            sql.append(STRINGS[4]);
            sql.append(STRINGS[3]);
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, version);
			ps.setString(2, status.toString());
			ps.setString(3, notes);
			ps.setInt(4, packageVersion.getId());
			ps.executeUpdate();
			((DBPackageVersionNode)packageVersion).setVersion(version);
			((DBPackageVersionNode)packageVersion).setStatus(status);
			((DBPackageVersionNode)packageVersion).setNotes(notes);
		} finally {
			if (rs != null)
				rs.close();
			if (ps != null)
				ps.close();
		}
    }
    
    /**
     * Removes a package version from the database and clears references to it.
     * 
     * @param dbversion  the package version.
     * @param conn       a database connection.
     * 
     * @throws SQLException if an exception occurs during the call to the database.
     */
    public void deleteScriptVersion(DBPackageVersion dbversion, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[50]);
            sql.append(TABLE_PACKAGE_VERSIONS);
            sql.append(STRINGS[14]);
            sql.append(STRINGS[49]);
            ps = conn.prepareStatement(sql.toString());
            ps.setInt(1, dbversion.getId());
            ps.executeUpdate();
            removeVersionReferences( dbversion, conn );
        } finally {
            if (ps != null)
                ps.close();
        }
    }
    
    /**
     * Removes a script from the database and clears references to it.
     * 
     * @param dbscript  the script.
     * @param conn      a database connection.
     * 
     * @throws SQLException if an exception occurs during the call to the database.
     */
    public void deleteScript( DBScript dbscript, Connection conn) throws SQLException {
        PreparedStatement ps = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[50]);
            sql.append(TABLE_SCRIPT);
            sql.append(STRINGS[14]);
            sql.append(STRINGS[41]);
            ps = conn.prepareStatement(sql.toString());
            ps.setInt(1, dbscript.getId());
            ps.executeUpdate();
            removeScriptReferences( dbscript.getId(), conn );
        } finally {
            if (ps != null)
                ps.close();
        }
    }

    /**
     * Determines whether a package version is in use by an active event.
     * 
     * @param dbpv   the package version.
     * @param conn   a database connection.
     * 
     * @throws SQLException if an exception occurs during the call to the database.
     */
    public boolean isScriptVersionInUse(DBPackageVersion dbpv, Connection conn) throws SQLException {
        Validator.nonnull(dbpv);
        Validator.nonnull(conn);
        boolean result = false;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[33]);
            sql.append(TABLE_EVENTS);
            sql.append(STRINGS[14]);
            sql.append(STRINGS[32]);
            ps = conn.prepareStatement(sql.toString());
            ps.setInt(1, dbpv.getId());
            ps.setString(2, EVENTSTATUS_ACTIVE );
            rs = ps.executeQuery();
            result = rs.next();
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
        return result;
    }
	
	/* *****************************************************
	 * Path expansion methods
	 ***************************************************** */
	
	/**
	 * Adds the organization nodes and everything under them to the root node.
	 * 
	 * @param root      the root node.
	 * @param conn      a database connection.
	 * @param callback  the callback to provide progress to and check for cancel.
	 * @param orgComp	the organization comparator.   May be null.
	 * @param scriptPackageComp the script package comparator.   May be null.
	 * @param packageVersionComp the package version comparator.   May be null.
	 * @param scriptComp the script comparator.   May be null.
	 * 
	 * @throws SQLException if an exception occurs during the call to the database.
	 */
	private void buildSubtree( final DBRootNode root, final Connection conn, final ProgressCallback callback, final Comparator<DBOrganization> orgComp, final Comparator<DBScriptPackage> scriptPackageComp, final Comparator<DBPackageVersion> packageVersionComp, final Comparator<DBScript> scriptComp) throws SQLException {
		callback.setNote( StandardMessages.newInstance( STRINGS[58] ) );
		
        Enumeration orgs = getOrganizations(conn, orgComp);
        while(orgs.hasMoreElements() && !callback.isCanceled()) {
        	DBOrganizationNode org = (DBOrganizationNode)orgs.nextElement();
        	buildSubtree( org, conn, callback, scriptPackageComp, packageVersionComp, scriptComp);
        	root.append( org );
        }
	}
	
	/**
	 * Adds DBPackage nodes to this DBOrganization's tree branch.
	 * 
	 * @param org       		the organization node.
	 * @param conn      		a database connection.
	 * @param callback  		the callback to provide progress to and check for cancel.
     * @param packageComp	    the script package comparator.   May be null.
     * @param versionComp 		the package version comparator.   May be null.
     * @param scriptComp 		the script comparator.   May be null.
	 
	 * @throws SQLException if an exception occurs during the call to the database.
	 */
	private void buildSubtree(DBOrganizationNode org, Connection conn, ProgressCallback callback, Comparator<DBScriptPackage> packageComp, Comparator<DBPackageVersion> versionComp, Comparator<DBScript> scriptComp) throws SQLException {
		callback.setNote( StandardMessages.newInstance( STRINGS[6] ) );
		
        Enumeration packages = getScriptPackages(org, conn, packageComp);
        while(packages.hasMoreElements() && !callback.isCanceled()) {
        	DBScriptPackageNode sp = (DBScriptPackageNode)packages.nextElement();
        	buildSubtree( sp, conn, callback, versionComp, scriptComp);
        	org.add( sp );
        }
	}
	
	/**
	 * Adds DBPackageVersion nodes to this DBScriptPackage's tree branch.
	 * 
	 * @param dbsp       		the script package node.
	 * @param conn      		a database connection.
	 * @param callback  		the callback to provide progress to and check for cancel.
     * @param versionComp 		the package version comparator.   May be null.
     * @param scriptComp 		the script comparator.   May be null.
	 
	 * @throws SQLException if an exception occurs during the call to the database.
	 */
	private void buildSubtree( DBScriptPackageNode dbsp, Connection conn, ProgressCallback callback, Comparator<DBPackageVersion> versionComp, Comparator<DBScript> scriptComp) throws SQLException {
		callback.setNote( StandardMessages.newInstance( STRINGS[5], dbsp.getName() ) );
		
        Enumeration versions = getPackageVersions(dbsp, conn, versionComp);
        while(versions.hasMoreElements() && !callback.isCanceled()) {
            DBPackageVersionNode version = (DBPackageVersionNode)versions.nextElement();
            buildSubtree( version, conn, callback, scriptComp);
            dbsp.add( version );
        }
	}
	
	/**
	 * Adds the scripts under each of this PackageVersionNode's script type nodes.
	 * 
	 * @param version      the script package version node.
	 * @param conn         a database connection.
	 * @param callback     the callback to provide progress to and check for cancel.
	 * @param comp 	       a comparator for the scripts of each type.
	 * 
	 * @throws SQLException if an exception occurs during the call to the database.
	 */
	private void buildSubtree( DBPackageVersionNode version, Connection conn, ProgressCallback callback, Comparator<DBScript> comp ) throws SQLException {
		callback.setNote( StandardMessages.newInstance( STRINGS[17], version.getName()) );

		Enumeration scriptTypes = version.children();
		while( scriptTypes.hasMoreElements() && !callback.isCanceled() ) {
			DBScriptTypeNode nst = (DBScriptTypeNode)scriptTypes.nextElement();
			buildSubtree( version, nst, conn, callback, comp );
		}
	}
	
	/**
	 * Adds script leaves to the passed DBScriptTypeNode.
	 * 
	 * @param version      the script package version node.
	 * @param scriptTypeNode the script's type node under which they will appear.
	 * @param conn         a database connection.
	 * @param callback     the callback to provide progress to and check for cancel.
	 * @param comp 	       a comparator for the scripts of each type.
	 * 
	 * @throws SQLException if an exception occurs during the call to the database.
	 */
	private void buildSubtree(DBPackageVersionNode version, DBScriptTypeNode scriptTypeNode, Connection conn, ProgressCallback callback, Comparator<DBScript> comp ) throws SQLException {
		callback.setNote( StandardMessages.newInstance( STRINGS[25], scriptTypeNode.getType().toString()) );
		
		Enumeration scripts = getScripts( version, scriptTypeNode.getType(), conn, comp );
		while( scripts.hasMoreElements() && !callback.isCanceled() ) {
			scriptTypeNode.add( (DBScriptNode)scripts.nextElement() );
		}
	}
  
    
    /**
     * Returns the requested script.
     * 
     * @param scriptPackageVersion the script package version to which this script belongs.
     * @param type  the script type.
     * @param name  the script name.
     * @param conn  a database connection.
     * 
     * @return the script node, or null if it was not found.
     * 
     * @throws SQLException if an exception occurs during the call to the database.
     */
    private DBScript getScript( DBPackageVersion scriptPackageVersion, ScriptType type, String name, Connection conn ) throws SQLException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[47]);
            sql.append(TABLE_SCRIPT);
            sql.append(STRINGS[14]);
            sql.append(STRINGS[53]);
            ps = conn.prepareStatement(sql.toString());
            ps.setInt(1, scriptPackageVersion.getId());
            ps.setString(2, type.toString());
            ps.setString(3, name);
            rs = ps.executeQuery();
            if(!rs.next())
                return null;
            return new DBScriptNode(rs.getInt(STRINGS[9]), rs.getString(STRINGS[35]),
            		rs.getString(STRINGS[15]));
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
    }
    
    /**
     * Gets a new id value for a new object from the id table.
     * 
     * @param conn         a database connection.
     * 
     * @return The value to use for this object's id, or -1 if the id table is empty.
     * @throws SQLException if an exception occurs during the call to the database.
     */
    private long getNewID( Connection conn ) throws SQLException {
        long result = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[66]);
            sql.append(TABLE_SCRIPT_IDS);
            ps = conn.prepareStatement(sql.toString());
            rs = ps.executeQuery();
            if( rs.next() )
            	result = rs.getLong(STRINGS[65]);
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
    	return result;
    }
    
    /**
     * Stores the passed id plus four as the next id in the id table.
     * 
     * @param nextId       the id just taken from the database.
     * @param conn         a database connection.
     * 
     * @throws SQLException if an exception occurs during the call to the database.
     */
    private void updateID( long nextId, Connection conn ) throws SQLException {
    	PreparedStatement ps = null;

    	nextId += 4;  // move the id forward by four
    	
    	try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[2]);
            sql.append(TABLE_SCRIPT_IDS);
            sql.append(STRINGS[0]);
            sql.append(STRINGS[7]);
	    	ps = conn.prepareStatement(sql.toString());
	    	ps.setLong(1, nextId);
	    	ps.executeUpdate();
    	} finally {
    		if (ps != null) ps.close();
    	}
    }

    /**
     * Gets a new revision value for a new object.
     * 
     * @param packageId	    the package id for the new object
     * @param conn         a database connection.
     * 
     * @return The value to use for this object's revision, or -1 if the query returned no row.
     * @throws SQLException if an exception occurs during the call to the database.
     */
    private long getNewRevision( long packageId, Connection conn ) throws SQLException {
        long result = -1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[26]);
            sql.append(STRINGS[29]);
            sql.append(STRINGS[28]);
            sql.append(STRINGS[27]);
            sql.append(STRINGS[31]);
            sql.append(STRINGS[30]);
            ps = conn.prepareStatement(sql.toString());
            ps.setLong(1, packageId);
            rs = ps.executeQuery();
            if( rs.next() )
            	result = rs.getLong(1);
        } finally {
            if (rs != null) rs.close();
            if (ps != null) ps.close();
        }
    	return result;
    }
    
    /**
     * Clears references to the passed version in the event and process tables and their 
     * archives.
     * 
     * @param    version  the package version.
     * @param    conn     a database connection.
     * 
     * @throws SQLException if an exception occurs during the call to the database.
     */
    private void removeVersionReferences( DBPackageVersion version, Connection conn ) throws SQLException {
		Validator.nonnull(version);
		Validator.nonnull(conn);
		PreparedStatement ps = null;
		
		try {
			StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[2]);
            sql.append(TABLE_EVENTS);
            sql.append(STRINGS[0]);
            sql.append(STRINGS[21]);
            sql.append(STRINGS[22]);
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, null);
			ps.setLong(2, version.getId());
			ps.executeUpdate();
		} finally {
			if (ps != null)
				ps.close();
		}
		try {
			StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[2]);
            sql.append(TABLE_EVENTS_ARC);
            sql.append(STRINGS[0]);
            sql.append(STRINGS[21]);
            sql.append(STRINGS[22]);
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, null);
			ps.setLong(2, version.getId());
			ps.executeUpdate();
		} finally {
			if (ps != null)
				ps.close();
		}
		try {
			StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[2]);
            sql.append(TABLE_PROCESS);
            sql.append(STRINGS[0]);
            sql.append(STRINGS[24]);
            sql.append(STRINGS[23]);
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, null);
			ps.setLong(2, version.getId());
			ps.executeUpdate();
		} finally {
			if (ps != null)
				ps.close();
		}
		try {
			StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[2]);
            sql.append(TABLE_PROCESS_ARC);
            sql.append(STRINGS[0]);
            sql.append(STRINGS[24]);
            sql.append(STRINGS[23]);
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, null);
			ps.setLong(2, version.getId());
			ps.executeUpdate();
		} finally {
			if (ps != null)
				ps.close();
		}
    }
    
    /**
     * Clears references to the passed script in the source notification table and its 
     * archive.
     * 
     * @param    scriptId the script id.
     * @param    conn     a database connection.
     * 
     * @throws SQLException if an exception occurs during the call to the database.
     */
    private void removeScriptReferences( long scriptId, Connection conn ) throws SQLException {
		Validator.nonnull(conn);
		PreparedStatement ps = null;
		
		try {
			StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[2]);
            sql.append(TABLE_SRC_NOTIFICATIONS);
            sql.append(STRINGS[0]);
            sql.append(STRINGS[55]);
            sql.append(STRINGS[54]);
            sql.append(STRINGS[57]);
            sql.append(STRINGS[56]);
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, null);
			ps.setString(2, null);
			ps.setLong(3, scriptId);
			ps.setLong(4, scriptId);
			ps.executeUpdate();
		} finally {
			if (ps != null)
				ps.close();
		}
		try {
			StringBuffer sql = new StringBuffer();
            sql.append(STRINGS[2]);
            sql.append(TABLE_SRC_NOTIFICATIONS_ARC);
            sql.append(STRINGS[0]);
            sql.append(STRINGS[55]);
            sql.append(STRINGS[54]);
            sql.append(STRINGS[57]);
            sql.append(STRINGS[56]);
			ps = conn.prepareStatement(sql.toString());
			ps.setString(1, null);
			ps.setString(2, null);
			ps.setLong(3, scriptId);
			ps.setLong(4, scriptId);
			ps.executeUpdate();
		} finally {
			if (ps != null)
				ps.close();
		}
    }
    
    /**
     * Encoded string table, decoded when the class is loaded.
     */
    static private final String[] STRINGS;

    /**
     * Decodes an encoded string by XORing each character with a five-value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0: key = 65; break;
            case 1: key = 30; break;
            case 2: key = 91; break;
            case 3: key = 36; break;
            default: key = 121; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        TABLE_ORGANIZATIONS = decode("");
        TABLE_SCRIPT_PACKAGES = decode("");
        TABLE_PROCESS_ARC = decode("");
        TABLE_SCRIPT_IDS = decode("");
        TABLE_PACKAGE_VERSIONS = decode("");
        TABLE_SCRIPT = decode("");
        TABLE_EVENTS = decode("");
        TABLE_PROCESS = decode("");
        VERSIONSTATUS_PRODUCTION = decode("");
        TABLE_SRC_NOTIFICATIONS = decode("");
        EVENTSTATUS_ACTIVE = decode("");
        TABLE_SRC_NOTIFICATIONS_ARC = decode("");
        TABLE_EVENTS_ARC = decode("");

        String[] s = new String[67];
        s[0] = decode("");
        s[1] = decode("");
        s[2] = decode("");
        s[3] = decode("");
        s[4] = decode("");
        s[5] = decode("");
        s[6] = decode("");
        s[7] = decode("");
        s[8] = decode("");
        s[9] = decode("");
        s[10] = decode("");
        s[11] = decode("");
        s[12] = decode("");
        s[13] = decode("");
        s[14] = decode("");
        s[15] = decode("");
        s[16] = decode("");
        s[17] = decode("");
        s[18] = decode("");
        s[19] = decode("");
        s[20] = decode("");
        s[21] = decode("");
        s[22] = decode("");
        s[23] = decode("");
        s[24] = decode("");
        s[25] = decode("");
        s[26] = decode("");
        s[27] = decode("");
        s[28] = decode("");
        s[29] = decode("");
        s[30] = decode("");
        s[31] = decode("");
        s[32] = decode("");
        s[33] = decode("");
        s[34] = decode("");
        s[35] = decode("");
        s[36] = decode("");
        s[37] = decode("");
        s[38] = decode("");
        s[39] = decode("");
        s[40] = decode("");
        s[41] = decode("");
        s[42] = decode("");
        s[43] = decode("");
        s[44] = decode("");
        s[45] = decode("");
        s[46] = decode("");
        s[47] = decode("");
        s[48] = decode("");
        s[49] = decode("");
        s[50] = decode("");
        s[51] = decode("");
        s[52] = decode("");
        s[53] = decode("");
        s[54] = decode("");
        s[55] = decode("");
        s[56] = decode("");
        s[57] = decode("");
        s[58] = decode("");
        s[59] = decode("");
        s[60] = decode("");
        s[61] = decode("");
        s[62] = decode("");
        s[63] = decode("");
        s[64] = decode("");
        s[65] = decode("");
        s[66] = decode("");
        STRINGS = s;
    }

}
