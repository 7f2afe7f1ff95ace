/*
 * Binds a held string to a prepared-statement parameter through setString, using the index that
 * setParameter is given.
 */
package com.mitebex.installer.support.jdbc;

import java.sql.PreparedStatement;

public class ClobParameter extends SQLParameter
{
   private String        string      = null;

   public ClobParameter(String theString)
   {
      super();
      string = theString;
   }

   public String getString()
   {
      return string;
   }

   void setParameter(int parameterID, PreparedStatement ps) throws Exception
   {
      ps.setString(parameterID, string);
   }

}
