/*
 * Registers a getutcdate function for Oracle that renders sys_extract_utc(current_timestamp),
 * typed as TimestampUTCUserType.
 */
package com.mitebex.apex.dao.hibernate.dialect;

import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;

import org.hibernate.Hibernate;
import org.hibernate.dialect.Oracle9Dialect;
import org.hibernate.dialect.function.NoArgSQLFunction;

/**
 * Our Oracle dialect extension.
 */
public class TelviRoOracleDialect extends Oracle9Dialect
   {
      /**
       * Constructor.
       */
      public TelviRoOracleDialect()
         {
         // The false flag suppresses trailing parentheses, so queries call getutcdate bare.
         registerFunction("getutcdate", new NoArgSQLFunction("sys_extract_utc(current_timestamp)", Hibernate.custom(TimestampUTCUserType.class), false)); //$NON-NLS-1$
         }
   }
