/*
 * Hands every Driver call, including connect, to one wrapped driver and returns that driver's
 * answer or exception unchanged, so registering an instance makes the wrapped driver usable
 * wherever DriverManager picks a driver.
 */
package com.mitebex.installer.support.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Wraps a JDBC driver loaded through a class loader that {@link java.sql.DriverManager} cannot see,
 * so the driver can be registered with DriverManager and used through it. Every call is passed to
 * the wrapped driver.
 */
public class DynamicDriver implements Driver
{
   /**
    * The single delegate for every method; it is set once and never replaced.
    */
   private final Driver driver;

   public DynamicDriver(Driver driver)
   {
      this.driver = driver;
   }

   public Connection connect(String url, Properties info) throws SQLException
   {
      return driver.connect(url, info);
   }

   public boolean acceptsURL(String url) throws SQLException
   {
      return driver.acceptsURL(url);
   }

   public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
   {
      return driver.getPropertyInfo(url, info);
   }

   public int getMajorVersion()
   {
      return driver.getMajorVersion();
   }

   public int getMinorVersion()
   {
      return driver.getMinorVersion();
   }

   public boolean jdbcCompliant()
   {
      return driver.jdbcCompliant();
   }

   public Logger getParentLogger() throws SQLFeatureNotSupportedException
   {
      // Throws SQLFeatureNotSupportedException whenever the wrapped driver does, because the call
      // is passed straight through.
      return driver.getParentLogger();
   }
}
