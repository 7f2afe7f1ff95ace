/*
 * Describes an Oracle thin JDBC driver and the oracle.* installer settings. An instance builds a
 * host:port:instance URL behind its type prefix. Static helpers split such URLs into four parts,
 * print the usage text, and collect oracle.* system properties into a Properties object after
 * echoing them with passwords masked. getDialect supplies the name of the Oracle dialect class.
 */
package com.mitebex.installer.support.jdbc;

import com.mitebex.apex.dao.hibernate.dialect.TelviRoOracleDialect;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleContext extends DriverContext
{

   public OracleContext(int id, String driverTitle, ClassLoader classLoader, String className, String driverType)
   {
      super(id, driverTitle, classLoader, className, driverType);
   }

   public OracleContext(int id, String driverTitle, String jarFile, String className, String driverType)
   {
      super(id, driverTitle, jarFile, className, driverType);
   }

   public String buildConnectString(String host, String port, String[] instances)
   {
      // Only instances[0] is used, joined with a colon; a null array omits it and an empty array
      // throws ArrayIndexOutOfBoundsException. With type jdbc:oracle:thin:@, host dbhost, port
      // 1521 and {"ORCL"}, the URL is jdbc:oracle:thin:@dbhost:1521:ORCL.
      setConnectString(getType() + host + ":" + port + ((instances == null) ? "" : (":" + instances[0]))); 
      return getConnectString();
   }

   public static String[] parseConnectString(String url)
   {
      // The prefix must be exactly jdbc:oracle:thin:@, followed by three colon-separated fields
      // with no colon inside any of them, so a URL built without an instance fails to match.
      // jdbc:oracle:thin:@dbhost:1521:ORCL splits into jdbc:oracle:thin:@, dbhost, 1521 and ORCL.
      Pattern re = Pattern.compile("(jdbc:oracle:thin:@)([^:]*):([^:]*):([^:]*)");
      Matcher m = re.matcher(url);
      if (m.matches())
      {
         String[] parts = new String[4];
         for (int i = 0; i < 4; i++)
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
      System.out.println("    oracle.build                 : if true, ORACLE database will be created/re-created using:");
      System.out.println("        oracle.driver            : full path/filename to ORALCE jdbc driver");
      System.out.println("        oracle.database.name     : name of database and schema");
      System.out.println("        oracle.database.file     : [<drive:>\\path\\]filename");
      System.out.println("        oracle.database.host     : name/ip of host");
      System.out.println("        oracle.database.sid      : oracle SID");
      System.out.println("        oracle.database.port     : oracle port");
      System.out.println("        oracle.dba.user          : dba user");
      System.out.println("        oracle.dba.password      : dba password");
      System.out.println("        oracle.login.user        : login user");
      System.out.println("        oracle.login.password    : login password");
   }
   
   public static void printUsage()
   {
      // Adds the numbered script entries after the shared connection keys and ends with a blank
      // line.
      printJDBCUsage();
      System.out.println("        oracle.path.N            : from 0..N, one for each full path to ddl/dml file to use with database (in order)");
      System.out.println("        oracle.file.N            : from 0..N, one for ddl/dml filename to use with database (in order)\n");
   }
   
   public static void setProperties(Properties properties, String version, boolean durableDescription, String description, String installerPath, String finalize)
      throws Exception
   {
      String driver = SQLBuilder.verifyParameter("oracle.driver");
      String database = SQLBuilder.verifyParameter("oracle.database.name");
      // oracle.database.file and the DBA credentials are optional and default to empty strings,
      // while the remaining keys go through SQLBuilder.verifyParameter.
      String file = System.getProperty("oracle.database.file");
      if (file == null)
      {
         file = "";
      }
      String host = SQLBuilder.verifyParameter("oracle.database.host");
      String sid = SQLBuilder.verifyParameter("oracle.database.sid");
      String port = SQLBuilder.verifyParameter("oracle.database.port");

      String dba = System.getProperty("oracle.dba.user");
      String password = System.getProperty("oracle.dba.password");
      if (dba == null)
      {
         dba = "";
      }
      if (password == null)
      {
         password = "";
      }
      String user = SQLBuilder.verifyParameter("oracle.login.user");
      String passwd = SQLBuilder.verifyParameter("oracle.login.password");

      System.out.println("\nCreating ORACLE database with:");

      System.out.println("    database.version=" + version);
      // durableDescription appears only in this echo, as database.upgrade, and is not put into
      // properties.
      System.out.println("    database.upgrade=" + durableDescription);
      System.out.println("    database.description=" + description);
      System.out.println("    installer.sql.path=" + installerPath);
      System.out.println("    finalize.file=" + finalize);
      
      System.out.println("    oracle.driver=" + driver);
      System.out.println("    oracle.database.name=" + database);
      System.out.println("    oracle.database.file=" + file);
      System.out.println("    oracle.database.host=" + host);
      System.out.println("    oracle.database.sid=" + sid);
      System.out.println("    oracle.database.port=" + port);

      System.out.println("    oracle.dba.user=" + dba);
      System.out.println("    oracle.dba.password=********");

      System.out.println("    oracle.login.user=" + user);
      System.out.println("    oracle.login.password=********");

      // Properties rejects nulls, so a null version, description, installerPath or finalize throws
      // NullPointerException before any oracle.* key is stored.
      properties.put("database.version", version);
      properties.put("database.description", description);
      properties.put("installer.sql.path", installerPath);
      properties.put("finalize.file", finalize);

      properties.put("oracle.driver", driver);
      // The database name, DBA user and login user are stored uppercased; file, SID, host, port,
      // driver and passwords keep their case.
      properties.put("oracle.database.name", database.toUpperCase());
      properties.put("oracle.database.file", file);
      properties.put("oracle.database.host", host);
      properties.put("oracle.database.sid", sid);
      properties.put("oracle.database.port", port);

      properties.put("oracle.dba.user", dba.toUpperCase());
      properties.put("oracle.dba.password", password);

      properties.put("oracle.login.user", user.toUpperCase());
      properties.put("oracle.login.password", passwd);
   }
   
   public String getDialect()
   {
      // Returns the dialect's class name as a string, so no dialect instance is created.
      return TelviRoOracleDialect.class.getName();
   }
}
