/*
 * Describes a DB2 JDBC driver and the DB2 installer settings. An instance builds a connect URL
 * from the driver type, host, port and database name, followed by fixed driver options. Static
 * helpers parse such URLs back into parts, print the db2.* usage text, and gather db2.* system
 * properties into a Properties object, echoing them with passwords masked.
 */
package com.mitebex.installer.support.jdbc;

import com.mitebex.apex.dao.hibernate.dialect.TelviRoDB2Dialect;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB2Context extends DriverContext
{
   /**
    * Appended after the database name. The leading colon separates the name from the option list,
    * which parseConnectString's last group captures.
    */
   private final static String DB2_CONNECTION_PROPERTIES = ":fullyMaterializeLobData=true;fullyMaterializeInputStreams=true;progressiveStreaming=2;progresssiveLocators=2;";
   
   public DB2Context(int id, String driverTitle, ClassLoader classLoader, String className, String driverType)
   {
      super(id, driverTitle, classLoader, className, driverType);
   }

   public DB2Context(int id, String driverTitle, String jarFile, String className, String driverType)
   {
      super(id, driverTitle, jarFile, className, driverType);
   }

   public String buildConnectString(String host, String port, String[] instances)
   {
      setConnectString(getType() + host + ":" + port + ((instances == null) ? "" : ("/" + instances[0])) + DB2_CONNECTION_PROPERTIES);
      return getConnectString();
   }

   public static String[] parseConnectString(String url)
   {
      Pattern re = Pattern.compile("(jdbc:db2://)([^:]*):([^/]*)/([^:]*):(.*)");
      Matcher m = re.matcher(url);
      if (m.matches())
      {
         String[] parts = new String[6];
         // The five groups fill indexes 0 to 4 of the six-slot array.
         for (int i = 0; i < 5; i++)
         {
            parts[i] = m.group(i + 1);
         }
         return parts;
      }
      else
      {
         throw new RuntimeException("Cannot parse connection string (URL): " + url);
      }
   }
   
   public static void printJDBCUsage()
   {
      System.out.println("    db2.build                    : if true, DB2 database will be created/re-created using:");
      System.out.println("        db2.driver               : full path/filename to DB2 jdbc driver");
      System.out.println("        db2.database.name        : name of database, database file and schema");
      System.out.println("        db2.database.host        : name/ip of host");
      System.out.println("        db2.database.port        : DB2 port");
      System.out.println("        db2.dba.user             : dba user");
      System.out.println("        db2.dba.password         : dba password");
      System.out.println("        db2.login.user           : login user");
      System.out.println("        db2.login.password       : login password");
   }
   
   public static void printUsage()
   {
      // Prints the shared connection keys and then adds the numbered script entries; the trailing
      // newline leaves a blank line after the list.
      printJDBCUsage();
      System.out.println("        db2.path.N               : from 0..N, one for each full path to ddl/dml file to use with database (in order)");
      System.out.println("        db2.file.N               : from 0..N, one for ddl/dml filename to use with database (in order)\n");
   }

   public static void setProperties(Properties properties, String version, boolean durableDescription, String description, String installerPath, String finalize)
      throws Exception
   {
      String driver = SQLBuilder.verifyParameter("db2.driver");
      String database = SQLBuilder.verifyParameter("db2.database.name");
      String host = SQLBuilder.verifyParameter("db2.database.host");
      String port = SQLBuilder.verifyParameter("db2.database.port");

      // The DBA credentials are optional, and absent properties become empty strings, whereas the
      // other keys go through SQLBuilder.verifyParameter.
      String dba = System.getProperty("db2.dba.user");
      String password = System.getProperty("db2.dba.password");
      if (dba == null)
      {
         dba = "";
      }
      
      if (password == null)
      {
         password = "";
      }

      String user = SQLBuilder.verifyParameter("db2.login.user");
      String passwd = SQLBuilder.verifyParameter("db2.login.password");

      System.out.println("\nCreating DB2 database with:");

      System.out.println("    database.version=" + version);
      // durableDescription is only echoed here as database.upgrade and is never stored in
      // properties.
      System.out.println("    database.upgrade=" + durableDescription);
      System.out.println("    database.description=" + description);
      System.out.println("    installer.sql.path=" + installerPath);
      System.out.println("    finalize.file=" + finalize);
      
      System.out.println("    db2.driver=" + driver);
      System.out.println("    db2.database.name=" + database);
      System.out.println("    db2.database.host=" + host);
      System.out.println("    db2.database.port=" + port);

      System.out.println("    db2.dba.user=" + dba);
      System.out.println("    db2.dba.password=********");

      System.out.println("    db2.login.user=" + user);
      System.out.println("    db2.login.password=********");

      // Properties rejects null values, so a null version, description, installerPath or finalize
      // throws NullPointerException here.
      properties.put("database.version", version);
      properties.put("database.description", description);
      properties.put("installer.sql.path", installerPath);
      properties.put("finalize.file", finalize);
      
      properties.put("db2.driver", driver);
      // The database name, DBA user and login user are stored uppercased, while passwords, host,
      // port and driver keep their case.
      properties.put("db2.database.name", database.toUpperCase());
      properties.put("db2.database.host", host);
      properties.put("db2.database.port", port);
      properties.put("db2.dba.user", dba.toUpperCase());
      properties.put("db2.dba.password", password);
      properties.put("db2.login.user", user.toUpperCase());
      properties.put("db2.login.password", passwd);
   }
   
   public String getDialect()
   {
      return TelviRoDB2Dialect.class.getName();
   }   
}
