/*
 * Base for a JDBC driver description holding an id, a title, the driver class name, a type string
 * that subclasses use as the URL prefix, and the class loader the driver comes from. Subclasses
 * build the connect URL and store it through setConnectString. load instantiates the driver class
 * through that loader and registers it with DriverManager.
 */
package com.mitebex.installer.support.jdbc;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Driver;
import java.sql.DriverManager;

public abstract class DriverContext
{
   private int         id            = 0;
   private ClassLoader classLoader   = null;
   private String      driverTitle   = null;
   private String      className     = null;
   private String      driverType    = null;
   private String      connectString = null;

   public DriverContext(int id, String driverTitle, ClassLoader classLoader, String className, String driverType)
   {
      this.id = id;
      this.driverTitle = driverTitle;
      this.classLoader = classLoader;
      this.className = className;
      this.driverType = driverType;
      // The connect string starts empty rather than null, so getConnectString returns "" until
      // buildConnectString stores a URL.
      this.connectString = "";
   }

   public DriverContext(int id, String driverTitle, String jarFile, String className, String driverType)
   {
      // The system loader set by the delegated constructor is replaced right away by a loader over
      // the given jar. A URLClassLoader built this way uses the system class loader as its parent.
      this(id, driverTitle, ClassLoader.getSystemClassLoader(), className, driverType);
      try
      {
         this.classLoader = new URLClassLoader(new URL[] { new URL("jar:file:" + jarFile + "!/") });
      }
      catch (MalformedURLException e)
      {
         throw new RuntimeException(e);
      }
   }

   public String toFullString()
   {
      return "ID: " + getID() + ", Title: " + getTitle() + ", Classname: " + getClassName() + ", driverType: " + driverType + ", ConnectString: " + getConnectString();
   }

   public String toString()
   {
      return getTitle();
   }

   public void load() throws Exception
   {
      // Creates the driver through the chosen loader and registers it wrapped in a DynamicDriver.
      // Each call registers a new wrapper.
      Driver driver = (Driver) Class.forName(className, true, classLoader).newInstance();
      DriverManager.registerDriver(new DynamicDriver(driver));
   }

   public int getID()
   {
      return id;
   }

   public String getTitle()
   {
      return driverTitle;
   }

   public String getClassName()
   {
      return className;
   }

   public String getType()
   {
      return driverType;
   }

   public abstract String buildConnectString(String host, String port, String[] args);

   public String getConnectString()
   {
      return connectString;
   }

   protected void setConnectString(String connectString)
   {
      this.connectString = connectString;
   }

}
