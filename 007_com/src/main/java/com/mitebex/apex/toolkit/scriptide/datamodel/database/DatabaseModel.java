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

public class DatabaseModel {
  private static final String
    TABLE_SCRIPT,
    TABLE_PACKAGE_VERSIONS,
    TABLE_SCRIPT_PACKAGES,
    TABLE_SCRIPT_IDS,
    TABLE_ORGANIZATIONS,
    TABLE_EVENTS,
    TABLE_EVENTS_ARC,
    TABLE_PROCESS,
    TABLE_PROCESS_ARC,
    TABLE_SRC_NOTIFICATIONS,
    TABLE_SRC_NOTIFICATIONS_ARC,
    VERSIONSTATUS_PRODUCTION,
    EVENTSTATUS_ACTIVE;

  /** SQL fragments, column names and message keys used by the methods below. */
  private static final String[] STRINGS;

  /* The strings are stored masked and unmasked when the class is loaded. */
  static {
    TABLE_PACKAGE_VERSIONS = decode("");
    TABLE_ORGANIZATIONS = decode("");
    TABLE_PROCESS = decode("");
    TABLE_EVENTS_ARC = decode("");
    TABLE_SRC_NOTIFICATIONS = decode("");
    TABLE_PROCESS_ARC = decode("");
    TABLE_EVENTS = decode("");
    TABLE_SCRIPT_IDS = decode("");
    TABLE_SCRIPT = decode("");
    EVENTSTATUS_ACTIVE = decode("");
    TABLE_SRC_NOTIFICATIONS_ARC = decode("");
    TABLE_SCRIPT_PACKAGES = decode("");
    VERSIONSTATUS_PRODUCTION = decode("");

    String[] strings = {
      /*  0 */ "", "", "", "", "", "", "", "", "", "",
      /* 10 */ "", "", "", "", "", "", "", "", "", "",
      /* 20 */ "", "", "", "", "", "", "", "", "", "",
      /* 30 */ "", "", "", "", "", "", "", "", "", "",
      /* 40 */ "", "", "", "", "", "", "", "", "", "",
      /* 50 */ "", "", "", "", "", "", "", "", "", "",
      /* 60 */ "", "", "", "", "", "", ""
    };
    for (int i = 0; i < strings.length; i++) {
      strings[i] = decode(strings[i]);
    }
    STRINGS = strings;
  }

  /** Unmasks a stored string by XOR-ing each character with a repeating five-value key. */
  private static String decode(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 32; break;
        case 1: key = 127; break;
        case 2: key = 56; break;
        case 3: key = 26; break;
        default: key = 54; break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public DBRoot getBranch (DBItem location) {
    /* Validation */
    Validator.nonnull(location);

    /* Build Result */
    return (DBRoot)((Node)location).cloneBranch();
  }

  public TreeModel getTreeModel (
      Connection con,
      ProgressCallback callback,
      Comparator<DBOrganization> organizationComparator,
      Comparator<DBScriptPackage> scriptPackageComparator,
      Comparator<DBPackageVersion> packageVersionComparator,
      Comparator<DBScript> scriptComparator)
      throws SQLException {
    Validator.nonnull(con);

    DBRootNode root = new DBRootNode(Localization.getLabel(STRINGS[9]));
    buildSubtree(
        root,
        con,
        callback,
        organizationComparator,
        scriptPackageComparator,
        packageVersionComparator,
        scriptComparator);
    if (callback.isCanceled())
      { return null; }

    return new DefaultTreeModel(root);
  }

  /** Retrieves the list of organizations, from the database, using the provided connection. */
  public Enumeration<DBOrganization> getOrganizations(
      Connection con,
      Comparator<DBOrganization> comparator)
      throws SQLException {
    /*
     * This method fetches all organization from the database.
     */

    /* Validation */
    Validator.nonnull(con);

    /* Resources */
    Statement stmt = null;
    ResultSet rs = null;

    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[6]);
      sb.append(TABLE_ORGANIZATIONS);
      stmt = con.createStatement();
  
      /* Execute & process query */
      rs = stmt.executeQuery(sb.toString());
      Vector<DBOrganization> v = new Vector<DBOrganization>();
      while (rs.next()) {
        v.add(new DBOrganizationNode(
            rs.getInt(STRINGS[8]),
            rs.getString(STRINGS[7])));
      }

      /* Sort results */
      if (comparator != null)
        { Collections.sort(v, comparator); }
      return v.elements();
      
    } finally {
      /* Release resources */
      if (rs != null)
        { rs.close(); }
      if (stmt != null)
        { stmt.close(); }
    }
  }

  /** Retrieves the list of script packages, from the database, using the provided connection. */
  public Enumeration<DBScriptPackage> getScriptPackages(
      DBOrganizationNode organizationNode,
      Connection con,
      Comparator<DBScriptPackage> comparator)
      throws SQLException {
    /*
     * This method fetches all script packages from the database.
     */

    /* Validation */
    Validator.nonnull(con);

    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[30]);
      sb.append(TABLE_SCRIPT_PACKAGES);
      sb.append(STRINGS[3]);
      sb.append(STRINGS[5]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setInt(1, organizationNode.getOrgId());

      /* Execute & process query */
      rs = pstmt.executeQuery();
      
      Vector<DBScriptPackage> v = new Vector<DBScriptPackage>();
      while (rs.next()) {
        v.add(new DBScriptPackageNode(
            rs.getInt(STRINGS[17]),
            rs.getString(STRINGS[7]),
            ScriptPackageType.valueOf(rs.getString(STRINGS[29])),
            rs.getString(STRINGS[31])));
      }

      /* Sort results */
      if (comparator != null)
        { Collections.sort(v, comparator); }
      return v.elements();
      
    } finally {
      /* Release resources */
      if (rs != null)
        { rs.close(); }
      if (pstmt != null)
        { pstmt.close(); }
    }
  }
  
  public Enumeration<DBPackageVersion> getPackageVersions(
      DBScriptPackage scriptPackageNode,
      Connection con,
      Comparator<DBPackageVersion> comparator)
      throws SQLException {
    /*
     * This method fetches all package versions from the database.
     */

    /* Validation */
    Validator.nonnull(scriptPackageNode);
    Validator.nonnull(con);

    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[1]);
      sb.append(TABLE_PACKAGE_VERSIONS);
      sb.append(STRINGS[3]);
      sb.append(STRINGS[24]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setInt(1, scriptPackageNode.getId());
  
      /* Execute & process query */
      rs = pstmt.executeQuery();
      Vector<DBPackageVersion> v = new Vector<DBPackageVersion>();
      while (rs.next()) {
        v.add(new DBPackageVersionNode(
            rs.getInt(STRINGS[17]),
            rs.getLong(STRINGS[25]),
            rs.getString(STRINGS[23]),
            ScriptPackageVersionStatus.valueOf(rs.getString(STRINGS[22])),
            rs.getString(STRINGS[19]),
            scriptPackageNode.getType()));
      }
  
      /* Sort results */
      if (comparator != null)
        { Collections.sort(v, comparator); }
      return v.elements();
      
    } finally {
      /* Release resources */
      if (rs != null)
        { rs.close(); }
      if (pstmt != null)
        { pstmt.close(); }
    }
  }

  /** Retrieves the list of scripts of a package version and script type, from the database, using the provided connection. */
  public Enumeration<DBScript> getScripts(
      DBPackageVersion packageVersionNode,
      ScriptType type,
      Connection con,
      Comparator<DBScript> comparator)
      throws SQLException {
    /* This method fetches an enumeration of scripts for the given package version and type. */

    /* Validation */
    Validator.nonnull(packageVersionNode);
    Validator.nonnull(type);

    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[18]);
      sb.append(TABLE_SCRIPT);
      sb.append(STRINGS[3]);
      sb.append(STRINGS[16]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setInt(1, packageVersionNode.getId());
      pstmt.setString(2, type.toString());

      /* Execute & process query */
      rs = pstmt.executeQuery();
      
      Vector<DBScript> v = new Vector<DBScript>();
      while (rs.next()) {
        v.add(new DBScriptNode(
            rs.getInt(STRINGS[17]),
            rs.getString(STRINGS[7]),
            rs.getString(STRINGS[19])));
      }
  
      /* Sort results */
      if (comparator != null)
        { Collections.sort(v, comparator); }
      return v.elements();
      
    } finally {
      /* Release resources */
      if (rs != null)
        { rs.close(); }
      if (pstmt != null)
        { pstmt.close(); }
    }
  }
  
  public DBOrganization getOrganization(
      int orgId,
      Connection con)
      throws SQLException {
    /*
     * This method fetches organization based on organization id.
     */

    /* Validation */
    Validator.nonnull(con);

    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[6]);
      sb.append(TABLE_ORGANIZATIONS);
      sb.append(STRINGS[3]);
      sb.append(STRINGS[5]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setInt(1, orgId);

      /* Execute & process query */
      rs = pstmt.executeQuery();
      
      if (rs.next()) {
        return (new DBOrganizationNode(
            rs.getInt(STRINGS[8]),
            rs.getString(STRINGS[7])));
      } else {
        return null;
      }
      
    } finally {
      /* Release resources */
      if (rs != null)
        { rs.close(); }
      if (pstmt != null)
        { pstmt.close(); }
    }
  }

  /** Retrieves a script package by organization and name, from the database, using the provided connection. */
  public DBScriptPackage getScriptPackage(
      int orgId,
      String scriptPackageName,
      Connection con)
      throws SQLException {
    /*
     * This method fetches script package based on script pack name and org id.
     */

    /* Validation */
    Validator.nonempty(scriptPackageName);
    Validator.nonnull(con);

    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[49]);
      sb.append(TABLE_SCRIPT_PACKAGES);
      sb.append(STRINGS[3]);
      sb.append(STRINGS[48]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setInt(1, orgId);
      pstmt.setString(2, scriptPackageName);

      /* Execute & process query */
      rs = pstmt.executeQuery();
      
      if (rs.next()) {
        return (new DBScriptPackageNode(
            rs.getInt(STRINGS[17]),
            rs.getString(STRINGS[7]),
            ScriptPackageType.valueOf(rs.getString(STRINGS[29])),
            rs.getString(STRINGS[31])));
      } else {
        return null;
      }
      
    } finally {
      /* Release resources */
      if (rs != null)
        { rs.close(); }
      if (pstmt != null)
        { pstmt.close(); }
    }
  }

  public DBPackageVersion getPackageVersion(
      DBScriptPackage scriptPackageNode,
      long revision,
      Connection con)
      throws SQLException {
    /* This method fetches a version of a package. */

    /* Validation */
    Validator.nonnull(scriptPackageNode);
    Validator.positive(revision);
    Validator.nonnull(con);

    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[1]);
      sb.append(TABLE_PACKAGE_VERSIONS);
      sb.append(STRINGS[3]);
      sb.append(STRINGS[53]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setInt(1, scriptPackageNode.getId());
      pstmt.setLong(2, revision);

      /* Execute & process query */
      rs = pstmt.executeQuery();

      if (rs.next()) {
        return new DBPackageVersionNode(
            rs.getInt(STRINGS[17]),
            rs.getLong(STRINGS[25]),
            rs.getString(STRINGS[23]),
            ScriptPackageVersionStatus.valueOf(rs.getString(STRINGS[22])),
            rs.getString(STRINGS[19]),
            scriptPackageNode.getType());
      } else {
        return null;
      }
      
    } finally {
      /* Release resources */
      if (rs != null)
        { rs.close(); }
      if (pstmt != null)
        { pstmt.close(); }
    }
  }

  public DBPackageVersion getPackageVersion(
      DBScriptPackage scriptPackageNode,
      String version,
      Connection con)
      throws SQLException {
    /* This method fetches a version of a package. */

    /* Validation */
    Validator.nonnull(scriptPackageNode);
    Validator.nonempty(version);
    Validator.nonnull(con);

    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[1]);
      sb.append(TABLE_PACKAGE_VERSIONS);
      sb.append(STRINGS[3]);
      sb.append(STRINGS[2]);
      sb.append(STRINGS[50]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setInt(1, scriptPackageNode.getId());
      pstmt.setString(2, version);

      /* Execute & process query */
      rs = pstmt.executeQuery();
      
      if (rs.next()) {
        return (new DBPackageVersionNode(
            rs.getInt(STRINGS[17]),
            rs.getLong(STRINGS[25]),
            rs.getString(STRINGS[23]),
            ScriptPackageVersionStatus.valueOf(rs.getString(STRINGS[22])),
            rs.getString(STRINGS[19]),
            scriptPackageNode.getType()));
      } else {
        return null;
      }

    } finally {
      /* Release resources */
      if (rs != null)
        { rs.close(); }
      if (pstmt != null)
        { pstmt.close(); }
    }
  }

  public boolean isPackageVersion(DBScriptPackage scriptPackageNode, String version, Connection con)
      throws SQLException {
    
    /* Validation */
    Validator.nonnull(scriptPackageNode);
    Validator.nonnull(con);

    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[1]);
      sb.append(TABLE_PACKAGE_VERSIONS);
      sb.append(STRINGS[3]);
      sb.append(STRINGS[2]);

      pstmt = con.prepareStatement(sb.toString());
      pstmt.setInt(1, scriptPackageNode.getId());
      pstmt.setString(2, version);

      /* Execute & process query */
      rs = pstmt.executeQuery();

      return (rs.next()); 
      
    } finally {
      /* Release resources */
      if (rs != null) { rs.close(); }
      if (pstmt != null) { pstmt.close(); }
    }

  }

  /** Retrieves the production version of the provided package from the database */
  public DBPackageVersion getProductionVersion(
      DBScriptPackage scriptPackageNode,
      Connection con)
      throws SQLException {
    /* This method fetches the production version for the given package. */

    /* Validation */
    Validator.nonnull(scriptPackageNode);
    Validator.nonnull(con);

    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[55]);
      sb.append(TABLE_PACKAGE_VERSIONS);
      sb.append(STRINGS[3]);
      sb.append(STRINGS[56]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setInt(1, scriptPackageNode.getId());
      pstmt.setString(2, VERSIONSTATUS_PRODUCTION);

      /* Execute & process query */
      rs = pstmt.executeQuery();
      if (rs.next()) {
        return(new DBPackageVersionNode(
            rs.getInt(STRINGS[17]),
            rs.getLong(STRINGS[25]),
            rs.getString(STRINGS[23]),
            ScriptPackageVersionStatus.PRODUCTION,
            rs.getString(STRINGS[19]),
            scriptPackageNode.getType()));
      } else {
        return null;
      }
      
    } finally {
      /* Release resources */
      if (rs != null)
        { rs.close(); }
      if (pstmt != null)
        { pstmt.close(); }
    }
  }
  
  /**
   * Fetches the selected script's code and writes it to the given writer.
   * @param dbs the script whose code is fetched
   * @param output the writer receiving the code
   */
  public void getCode(DBScript dbs, BufferedWriter output, Connection con)
        throws IOException, SQLException {
    Validator.nonnull(dbs);
    Validator.nonnull(output);
    Validator.nonnull(con);

    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;

    try {
        StringBuffer sb = new StringBuffer();
        sb.append(STRINGS[41]);
        sb.append(TABLE_SCRIPT);
        sb.append(STRINGS[3]);
        sb.append(STRINGS[21]);
        pstmt = con.prepareStatement(sb.toString());
        pstmt.setInt(1, dbs.getId());
        rs = pstmt.executeQuery();
        rs.next();

        TextUtilities.copy(
                new BufferedReader(rs.getCharacterStream(STRINGS[40])),
                output);
    } finally {
      /* Release resources */
      if (rs != null)
          { rs.close(); }
      if (pstmt != null)
          { pstmt.close(); }
    }

  }

  // Insert- related methods

  /**
   * Inserts into the database a new script package with the given parameters.  If a duplicate
   * script package is detected, an exception is thrown.
   * This method modifies the given connection.
   */
  public DBScriptPackage createScriptPackage(
      int orgId,
      String name,
      ScriptPackageType type,
      String description,
      Connection con)
      throws SQLException {
    Validator.nonempty(name);
    Validator.nonnull(type);
    Validator.nonnull(description);
    Validator.nonnull(con);
    
    if (null != getScriptPackage(orgId, name, con))
      { throw StandardExceptions.newInstance(IllegalArgumentException.class, STRINGS[63], name); }

    /* Update id as required */
    long id = getNewID(con);
    updateID(id, con);

    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[27]);
      sb.append(TABLE_SCRIPT_PACKAGES);
      sb.append(STRINGS[65]);
      sb.append(STRINGS[64]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setLong(1, id);
      pstmt.setLong(2, orgId);
      pstmt.setString(3, name);
      pstmt.setString(4, type.toString());
      pstmt.setString(5, description);
      pstmt.executeUpdate();
      
    } finally {
      if (rs != null) { rs.close(); }
      if (pstmt != null) { pstmt.close(); }
    }
    return getScriptPackage(orgId, name, con);
  }

  /**
   * Inserts into the database a new package version, for an existing script package, with the given
   * parameters.
   * This method modifies the given connection.
   */
  public DBPackageVersion createPackageVersion(
      DBScriptPackage scriptPackageNode,
      String version,
      ScriptPackageVersionStatus status,
      String notes,
      Connection con)
      throws SQLException {
    /* Validation */
    Validator.nonnull(scriptPackageNode);
    if (DBPackageVersionNode.isNullLabel(version)) { version = null; }
    Validator.nonnull(status);
    if (notes != null) {
      notes = notes.trim();
      if (notes.length() == 0) { notes = null; }
    }
    Validator.nonnull(con);

    /* Update new id as required */
    long id = getNewID(con);
    updateID(id, con);
    long revision = getNewRevision(scriptPackageNode.getId(), con);

    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[27]);
      sb.append(TABLE_PACKAGE_VERSIONS);
      sb.append(STRINGS[62]);
      sb.append(STRINGS[26]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setLong(1, id);
      pstmt.setInt(2, scriptPackageNode.getId());
      pstmt.setString(3, version);
      pstmt.setString(4, status.toString());
      pstmt.setString(5, notes);
      pstmt.setLong(6, revision);
      pstmt.executeUpdate();
      
    } finally {
      if (rs != null) { rs.close(); }
      if (pstmt != null) { pstmt.close(); }
    }
    return getPackageVersion(scriptPackageNode, revision, con);
  }

  /**
   * Inserts into the database a new script, for an existing package version, with the given
   * parameters.
   * This method modifies the given connection.
   */
  public DBScript createScript(
      DBPackageVersion packageVersionNode,
      ScriptType type,
      String name,
      String description,
      BufferedReader reader,
      int contentLength,
      Connection con)
      throws IOException, SQLException {
    /* Validation */
    Validator.nonnull(packageVersionNode);
    Validator.nonnull(type);
    Validator.nonempty(name);
    Validator.nonnull(description);

    Validator.nonnull(con);

    /* Update new id as required */
    long id = getNewID(con);
    updateID(id, con);

    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[27]);
      sb.append(TABLE_SCRIPT);
      sb.append(STRINGS[28]);
      sb.append(STRINGS[26]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setLong(1, id);
      pstmt.setInt(2, packageVersionNode.getId());
      pstmt.setString(3, type.toString());
      pstmt.setString(4, name);
      pstmt.setString(5, description);
      pstmt.setCharacterStream(6, reader, contentLength);
      
      pstmt.executeUpdate();
      
    } finally {
      if (rs != null) { rs.close(); }
      if (pstmt != null) { pstmt.close(); }
    }
    return getScript (packageVersionNode, type, name, con);
  }

  // Update- related methods
  
  public void updateScriptPackage(
      DBScriptPackage scriptPackageNode, 
      String name,
      String description,
      Connection con)
      throws SQLException {
    /*
     * This method updates the name and description of an existing script package.
     * This method modifies the given connection.
     */

    /* Validation */
    Validator.nonnull(scriptPackageNode);
    Validator.nonempty(name);
    Validator.nonnull(description);

    Validator.nonnull(con);

    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[36]);
      sb.append(TABLE_SCRIPT_PACKAGES);
      sb.append(STRINGS[33]);
      sb.append(STRINGS[51]);
      sb.append(STRINGS[52]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setString(1, name);
      pstmt.setString(2, description);
      pstmt.setInt(3, scriptPackageNode.getId());

      pstmt.executeUpdate();

      /* Update node */
      DBScriptPackageNode node = (DBScriptPackageNode) scriptPackageNode;
      node.setName(name);
      node.setDescription(description);
      
    } finally {
      if (rs != null) { rs.close(); }
      if (pstmt != null) { pstmt.close(); }
    }
  }

  /**
   * Updates an existing package version with the given information.
   * This method modifies the given connection.
   */
  public void updatePackageVersion(
      DBPackageVersion packageVersionNode,
      String version,
      ScriptPackageVersionStatus status,
      String notes,
      Connection con)
      throws SQLException {
    Validator.nonnull(packageVersionNode);
    if (DBPackageVersionNode.isNullLabel(version)) { version = null; }
    Validator.nonnull(status);
    if (notes != null) {
      notes = notes.trim();
      if (notes.length() == 0) { notes = null; }
    }
    Validator.nonnull(con);

    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[36]);
      sb.append(TABLE_PACKAGE_VERSIONS);
      sb.append(STRINGS[33]);
      sb.append(STRINGS[66]);
      sb.append(STRINGS[52]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setString(1, version);
      pstmt.setString(2, status.toString());
      pstmt.setString(3, notes);
      pstmt.setInt(4, packageVersionNode.getId());

      pstmt.executeUpdate();
      
      /* Update node */
      DBPackageVersionNode node = (DBPackageVersionNode) packageVersionNode;
      node.setVersion(version);
      node.setStatus(status);
      node.setNotes(notes);
    } finally {
      if (rs != null) { rs.close(); }
      if (pstmt != null) { pstmt.close(); }
    }
  }

  /**
   * Deletes a package version from the database, and removes all references to it from the
   * tables in which it occurs.
   * This method modifies the given connection.
   */
  public void deleteScriptVersion(
      DBPackageVersion packageVersionNode,
      Connection con)
      throws SQLException {
    PreparedStatement pstmt = null;
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[20]);
      sb.append(TABLE_PACKAGE_VERSIONS);
      sb.append(STRINGS[3]);
      sb.append(STRINGS[54]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setInt(1, packageVersionNode.getId());

      pstmt.executeUpdate();

      removeVersionReferences (packageVersionNode, con);
    } finally {
      if (pstmt != null) { pstmt.close(); }
    }
  }

  /**
   * Deletes a script from the database, and removes all references to it from the
   * tables in which it occurs.
   * This method modifies the given connection.
   */
  public void deleteScript(DBScript script, Connection con) throws SQLException {
    PreparedStatement pstmt = null;
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[20]);
      sb.append(TABLE_SCRIPT);
      sb.append(STRINGS[3]);
      sb.append(STRINGS[21]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setInt(1, script.getId());

      pstmt.executeUpdate();

      removeScriptReferences(script.getId(), con);
    } finally {
      if (pstmt != null) { pstmt.close(); }
    }
  }

  
  public boolean isScriptVersionInUse(
      DBPackageVersion packageVersionNode,
      Connection con)
      throws SQLException {
    /* Validation */
    Validator.nonnull(packageVersionNode);
    Validator.nonnull(con);

    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[12]);
      sb.append(TABLE_EVENTS);
      sb.append(STRINGS[3]);
      sb.append(STRINGS[13]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setInt(1, packageVersionNode.getId());
      pstmt.setString(2, EVENTSTATUS_ACTIVE);

      /* Execute query */
      rs = pstmt.executeQuery();
      
      return (rs.next());
      
    } finally {
      if (rs != null) { rs.close(); }
      if (pstmt != null) { pstmt.close(); }
    }
  }

  // Private methods
  
  private void buildSubtree (
      DBRootNode location,
      Connection con,
      ProgressCallback callback,
      Comparator<DBOrganization> organizationComparator,
      Comparator<DBScriptPackage> scriptPackageComparator,
      Comparator<DBPackageVersion> packageVersionComparator,
      Comparator<DBScript> scriptComparator)
      throws SQLException {
    /* Update callback */
    callback.setNote(StandardMessages.newInstance(STRINGS[4]));
    
    /* Retrieve organizations */
    Enumeration<DBOrganization> children =
        getOrganizations(con, organizationComparator);

    /* Iterate over enumeration */
    while (children.hasMoreElements() && !callback.isCanceled()) {
      DBOrganizationNode child = (DBOrganizationNode) children.nextElement();
      /* Build subtree */
      buildSubtree(
          child,
          con,
          callback,
          scriptPackageComparator,
          packageVersionComparator,
          scriptComparator);
      /* Append to subtree in a location */
      location.append(child);
    }
  }
  
  /** A helper method used by getTreeModel to fill in tree structure for script packages */
  private void buildSubtree(
      DBOrganizationNode location,
      Connection con,
      ProgressCallback callback,
      Comparator<DBScriptPackage> scriptPackageComparator,
      Comparator<DBPackageVersion> packageVersionComparator,
      Comparator<DBScript> scriptComparator)
      throws SQLException {
    /* Update callback */
    callback.setNote(StandardMessages.newInstance(STRINGS[11]));

    /* Retrieve script packages */
    Enumeration<DBScriptPackage> scriptPackages =
        getScriptPackages(location, con, scriptPackageComparator);

    /* Iterate over enumeration */
    while (scriptPackages.hasMoreElements() && !callback.isCanceled()) {
      DBScriptPackageNode scriptPackage = (DBScriptPackageNode) scriptPackages.nextElement();
      /* Build subtree */
      buildSubtree(
          scriptPackage,
          con,
          callback,
          packageVersionComparator,
          scriptComparator);
      /* Append to subtree in a location */
      location.add(scriptPackage);
    }
  }

  /** A helper method used by getTreeModel to fill in tree structure for package versions */
  private void buildSubtree (
      DBScriptPackageNode location,
      Connection con,
      ProgressCallback callback,
      Comparator<DBPackageVersion> packageVersionComparator,
      Comparator<DBScript> scriptComparator)
      throws SQLException {
    /* Update callback */
    callback.setNote(StandardMessages.newInstance(STRINGS[32], location.getName()));
  
    /* Retrieve package versions */
    Enumeration<DBPackageVersion> packageVersions = getPackageVersions(location, con, packageVersionComparator);
  
    /* Iterate over enumeration */
    while (packageVersions.hasMoreElements() && !callback.isCanceled()) {
      DBPackageVersionNode packageVersion = (DBPackageVersionNode) packageVersions.nextElement();
      /* Build subtree */
      buildSubtree(packageVersion, con, callback, scriptComparator);
      /* Append to subtree in a location */
      location.add(packageVersion);
    }
  }

  /** A helper method used by getTreeModel to fill in tree structure for scripts */
  private void buildSubtree(
      DBPackageVersionNode location,
      Connection con,
      ProgressCallback callback,
      Comparator<DBScript> scriptComparator)
      throws SQLException {
    /* Update callback */
    callback.setNote(StandardMessages.newInstance(STRINGS[0], location.getName()));

    /* Iterate over script types */
    for (Enumeration<?> e =
        location.children (); e.hasMoreElements()
            && !callback.isCanceled(); ) {
      DBScriptTypeNode type =
        (DBScriptTypeNode) e.nextElement ();

      /* Build subtree */
      buildSubtree(
          location,
          type,
          con,
          callback,
          scriptComparator);
    }
  }

  private void buildSubtree (
      DBPackageVersionNode location,
      DBScriptTypeNode type,
      Connection con,
      ProgressCallback callback,
      Comparator<DBScript> scriptComparator)
      throws SQLException {
    /* Update callback */
    callback.setNote(
        StandardMessages.newInstance(STRINGS[10], type.getType()
            .toString ()));

    /* Retrieve scripts for the given package version and script type */
    Enumeration<DBScript> scripts = getScripts(
    		location,
        type.getType(),
        con,
        scriptComparator);

    /* Iterate over enumeration */
    while (scripts.hasMoreElements() && !callback.isCanceled()) {
      DBScriptNode child = (DBScriptNode) scripts.nextElement();
      /* Append to subtree in a location */
      type.add(child);
    }
  }

  private DBScript getScript(
      DBPackageVersion packageVersionNode,
      ScriptType type,
      String name,
      Connection con)
      throws SQLException {
    /*
     * This method fetches an existing script from the database.
     * This method is used internally.
     */

    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[18]);
      sb.append(TABLE_SCRIPT);
      sb.append(STRINGS[3]);
      sb.append(STRINGS[39]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setInt(1, packageVersionNode.getId());
      pstmt.setString(2, type.toString());
      pstmt.setString(3, name);

      /* Execute & process query */
      rs = pstmt.executeQuery();

      if (rs.next()) {
        return new DBScriptNode(
            rs.getInt(STRINGS[17]),
            rs.getString(STRINGS[7]),
            rs.getString(STRINGS[19]));
      } else {
        return null;
      }
      
    } finally {
      /* Release resources */
      if (rs != null)
        { rs.close(); }
      if (pstmt != null)
        { pstmt.close(); }
    }
  }

  /** Reads the latest id used from the database */
  private long getNewID(Connection con) throws SQLException {
    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[15]);
      sb.append(TABLE_SCRIPT_IDS);
      pstmt = con.prepareStatement(sb.toString());

      /* Execute & process query */
      rs = pstmt.executeQuery();

      if (rs.next()) {
        long result = rs.getLong(STRINGS[14]);

        return result;
        
      } else {
        return -1;
      }
      
    } finally {
      /* Release resources */
      if (rs != null)
        { rs.close(); }
      if (pstmt != null)
        { pstmt.close(); }
    }
  }

  /** Updates the id to be used in the database */
  private void updateID(long id, Connection con)
    throws SQLException {
    /* Resources */
    PreparedStatement pstmt = null;

    try {
      id += 4;
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[36]);
      sb.append(TABLE_SCRIPT_IDS);
      sb.append(STRINGS[33]);
      sb.append(STRINGS[61]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setLong(1, id);

      /* Execute update */
      pstmt.executeUpdate();
    } finally {
      /* Release resources */
      if (pstmt != null)
        { pstmt.close(); }
    }
  }

  /** Fetches the next revision to be used for a package version. */
  private long getNewRevision(long packageVersionId, Connection con)
      throws SQLException {
    /* Resources */
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[43]);
      sb.append(STRINGS[42]);
      sb.append(STRINGS[47]);
      sb.append(STRINGS[46]);
      sb.append(STRINGS[45]);
      sb.append(STRINGS[44]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setLong(1, packageVersionId);

      /* Execute & process query */
      rs = pstmt.executeQuery();

      if (rs.next()) {
        return rs.getLong(1);
      } else {
        return -1;
      }

    } finally {
      /* Release resources */
      if (rs != null)
        { rs.close(); }
      if (pstmt != null)
        { pstmt.close(); }
    }
  }

  /** Removes all references to the indicated package version. */
  private void removeVersionReferences (DBPackageVersion pv, Connection con)
      throws SQLException {
    /* Validation */
    Validator.nonnull(pv);
    Validator.nonnull(con);

    PreparedStatement pstmt = null;
    PreparedStatement pstmt2 = null;
    PreparedStatement pstmt3 = null;
    PreparedStatement pstmt4 = null;

    /* Events */
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[36]);
      sb.append(TABLE_EVENTS);
      sb.append(STRINGS[33]);
      sb.append(STRINGS[35]);
      sb.append(STRINGS[37]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setString(1, null);
      pstmt.setLong(2, pv.getId());

      /* Execute update */
      pstmt.executeUpdate();
    } finally {
      if (pstmt != null)
        { pstmt.close(); }
    }

    /* Events archive */
    try { 
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[36]);
      sb.append(TABLE_EVENTS_ARC);
      sb.append(STRINGS[33]);
      sb.append(STRINGS[35]);
      sb.append(STRINGS[37]);
      pstmt2 = con.prepareStatement(sb.toString());
      pstmt2.setString(1, null);
      pstmt2.setLong(2, pv.getId());

      /* Execute update */
      pstmt2.executeUpdate();
    } finally {
      if (pstmt2 != null)
        { pstmt2.close(); }
    }

    /* Process */
    try {
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[36]);
      sb.append(TABLE_PROCESS);
      sb.append(STRINGS[33]);
      sb.append(STRINGS[34]);
      sb.append(STRINGS[38]);
      pstmt3 = con.prepareStatement(sb.toString());
      pstmt3.setString(1, null);
      pstmt3.setLong(2, pv.getId());

      /* Execute update */
      pstmt3.executeUpdate();
    } finally {
      if (pstmt3 != null)
        { pstmt3.close(); }
    }

    /* Process archive */
    try {
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[36]);
      sb.append(TABLE_PROCESS_ARC);
      sb.append(STRINGS[33]);
      sb.append(STRINGS[34]);
      sb.append(STRINGS[38]);
      pstmt4 = con.prepareStatement(sb.toString());
      pstmt4.setString(1, null);
      pstmt4.setLong(2, pv.getId());

      /* Execute update */
      pstmt4.executeUpdate();
    } finally {
      if (pstmt4 != null)
        { pstmt4.close(); }
    }
  }

  /** Removes all references to the indicated script. */
  private void removeScriptReferences (long id, Connection con)
      throws SQLException {
    /* Validation */
    Validator.nonnull(con);

    PreparedStatement pstmt = null;
    PreparedStatement pstmt2 = null;

    /* notifications */
    try {
      /* Build statement */
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[36]);
      sb.append(TABLE_SRC_NOTIFICATIONS);
      sb.append(STRINGS[33]);
      sb.append(STRINGS[59]);
      sb.append(STRINGS[58]);
      sb.append(STRINGS[60]);
      sb.append(STRINGS[57]);
      pstmt = con.prepareStatement(sb.toString());
      pstmt.setString(1, null);
      pstmt.setString(2, null);
      pstmt.setLong(3, id);
      pstmt.setLong(4, id);

      /* Execute update */
      pstmt.executeUpdate();
    } finally {
      if (pstmt != null)
        { pstmt.close(); }
    }

    /* notifications archive */
    try { 
      StringBuffer sb = new StringBuffer();
      sb.append(STRINGS[36]);
      sb.append(TABLE_SRC_NOTIFICATIONS_ARC);
      sb.append(STRINGS[33]);
      sb.append(STRINGS[59]);
      sb.append(STRINGS[58]);
      sb.append(STRINGS[60]);
      sb.append(STRINGS[57]);
      pstmt2 = con.prepareStatement(sb.toString());
      pstmt2.setString(1, null);
      pstmt2.setString(2, null);
      pstmt2.setLong(3, id);
      pstmt2.setLong(4, id);

      /* Execute update */
      pstmt2.executeUpdate();
    } finally {
      if (pstmt2 != null)
        { pstmt2.close(); }
    }
  }

  /** Constructor. */
  public DatabaseModel () { }
}
