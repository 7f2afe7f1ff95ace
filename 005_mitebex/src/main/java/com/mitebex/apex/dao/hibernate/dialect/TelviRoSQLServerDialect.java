package com.mitebex.apex.dao.hibernate.dialect;

import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;

import org.hibernate.Hibernate;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.dialect.function.NoArgSQLFunction;

/**
 * Our SQL Server dialect extension which registers a UTC date function.
 */
public class TelviRoSQLServerDialect extends SQLServerDialect
   {
      /**
       * Constructor.
       */
      public TelviRoSQLServerDialect()
         {
         // Maps onto SQL Server's own getutcdate. The two-argument form renders the call with
         // parentheses.
         registerFunction("getutcdate", new NoArgSQLFunction("getutcdate", Hibernate.custom(TimestampUTCUserType.class))); //$NON-NLS-1$
         }
   }
