/*
 * Builds and stores the PostgreSQL JDBC connect string from a host, an optional port and the first
 * instance name, on top of the driver loading done by the DriverContext constructors.
 */
package com.mitebex.installer.support.jdbc;

/**
 * Driver context for PostgreSQL, written from its DB2 sibling: builds jdbc:postgresql://host[:port]/database.
 */
public class PostgreSQLContext extends DriverContext
{
   public PostgreSQLContext(int id, String driverTitle, ClassLoader classLoader, String className, String driverType)
   {
      super(id, driverTitle, classLoader, className, driverType);
   }

   public PostgreSQLContext(int id, String driverTitle, String jarFile, String className, String driverType)
   {
      super(id, driverTitle, jarFile, className, driverType);
   }

   public String buildConnectString(String host, String port, String[] instances)
   {
      // The port may be empty when the data source's URL names none; the driver then uses its default.
      setConnectString(getType() + host + ((port == null || port.length() == 0) ? "" : (":" + port)) + "/" + instances[0]);
      // Example: host "db1", port "5432" and instances {"apex"} give getType() + "db1:5432/apex";
      // only the first instance is used.
      return getConnectString();
   }
}
