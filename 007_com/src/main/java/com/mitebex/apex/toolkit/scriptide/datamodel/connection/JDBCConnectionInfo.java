/*
 * Stores a JDBC driver, URL, user and password as named properties of the inherited
 * ConnectionInfo, and opens a connection from them. The property keys come from
 * Localization.getXMLTag applied to the decoded TEXT constants, so each getter and its setter must
 * use the same index. Instances are built either from explicit values or from an XML element
 * handled by the superclass.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.connection;

import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.StandardExceptions;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.w3c.dom.Element;

/**
 * JDBC connection information.
 * 
 */
public class JDBCConnectionInfo extends ConnectionInfo {

 /**
  * TEXT[0] is the failure message for getConnection; TEXT[1] to TEXT[4] key the user, URL, driver
  * and password properties.
  */
 private static final String[] TEXT = { decode(""), decode(""), decode(""), decode(""), decode("") };

 public Connection getConnection() throws SQLException {
  try {
   // Loading and instantiating the class runs its static initializer, which is how JDBC drivers
   // conventionally register with DriverManager. Any failure here is rethrown as SQLException
   // carrying the driver name and the cause's message.
   Class.forName(getDriver()).newInstance();
  } catch (Exception e) {
      throw StandardExceptions.newInstance(SQLException.class, TEXT[0], getDriver(), e.getMessage());
  }
  return DriverManager.getConnection(getURL(), getUser(), getPassword());
 }

 public String getDriver() {
  return getProperty(Localization.getXMLTag(TEXT[3]));
 }

 public String getURL() {
  return getProperty(Localization.getXMLTag(TEXT[2]));
 }

 public String getUser() {
  return getProperty(Localization.getXMLTag(TEXT[1]));
 }

 public String getPassword() {
  return getProperty(Localization.getXMLTag(TEXT[4]));
 }

 JDBCConnectionInfo(String name, String driver, String url, String user,
   String password) {
  super(name);
  this.setDriver(driver);
  this.setURL(url);
  this.setUser(user);
  this.setPassword(password);
 }

 JDBCConnectionInfo(Element connectionInfoElem) {
  super(connectionInfoElem);
 }

 void setDriver(String driver) {
  setProperty(Localization.getXMLTag(TEXT[3]), driver);
 }

 void setURL(String url) {
  setProperty(Localization.getXMLTag(TEXT[2]), url);
 }

 void setUser(String user) {
  setProperty(Localization.getXMLTag(TEXT[1]), user);
 }

 void setPassword(String password) {
  setProperty(Localization.getXMLTag(TEXT[4]), password);
 }

 // Text constants are stored XOR-encoded and decoded once at class load
 private static String decode(String encoded) {
  char[] chars = encoded.toCharArray();
  if (chars.length < 2) {
   chars[0] ^= 0x44;
  }
  // The key cycles every five characters, so index 7 uses keyAt(2), which is 102.
  for (int i = 0; i < chars.length; i++) {
   chars[i] ^= keyAt(i);
  }
  return new String(chars).intern();
 }

 private static int keyAt(int index) {
  switch (index % 5) {
  case 0:
   return 81;
  case 1:
   return 79;
  case 2:
   return 102;
  case 3:
   return 107;
  default:
   return 68;
  }
 }
 
}
