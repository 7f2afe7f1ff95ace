/*
 * Registers DB2 functions for Hibernate queries. getutcdate subtracts the session time zone from
 * the current timestamp and maps the result to TimestampUTCUserType. The string functions are
 * rendered by TelviRoDB2StringSQLFunction, which casts parameter placeholders to varchar(255) and
 * wraps other arguments in rtrim(char(...)). The dialect also reports no identity column support
 * but does report sequence support, so generated keys use sequences.
 */
package com.mitebex.apex.dao.hibernate.dialect;

import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;

import org.hibernate.Hibernate;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.function.NoArgSQLFunction;
import org.hibernate.dialect.function.StandardSQLFunction;

/**
 * Our extension of DB2Dialect which registers a UTC date function and string functions that
 * cast their arguments to character data.
 */
public class TelviRoDB2Dialect extends DB2Dialect
   {
      /**
       * Constructor.
       */
      public TelviRoDB2Dialect()
         {
         // The false flag makes Hibernate emit the expression with no trailing parentheses.
         registerFunction("getutcdate", new NoArgSQLFunction("(current_timestamp - current_timezone)", Hibernate.custom(TimestampUTCUserType.class), false)); //$NON-NLS-1$
         registerFunction("upper", new TelviRoDB2StringSQLFunction("upper")); //$NON-NLS-1$
         registerFunction("lower", new TelviRoDB2StringSQLFunction("lower")); //$NON-NLS-1$
         registerFunction("ucase", new TelviRoDB2StringSQLFunction("ucase")); //$NON-NLS-1$
         registerFunction("lcase", new TelviRoDB2StringSQLFunction("lcase")); //$NON-NLS-1$
         // length, substr and posstr fix their result type; the other string functions, which are
         // given none, take the type of their first argument.
         registerFunction("length", new TelviRoDB2StringSQLFunction("length", Hibernate.LONG)); //$NON-NLS-1$
         registerFunction("ltrim", new TelviRoDB2StringSQLFunction("ltrim")); //$NON-NLS-1$
         registerFunction("rtrim", new TelviRoDB2StringSQLFunction("rtrim")); //$NON-NLS-1$
         registerFunction("substr", new TelviRoDB2StringSQLFunction("substr", Hibernate.STRING)); //$NON-NLS-1$
         registerFunction("posstr", new TelviRoDB2StringSQLFunction("posstr", Hibernate.INTEGER)); //$NON-NLS-1$
         // substring is an alias that renders as DB2 substr.
         registerFunction("substring", new TelviRoDB2StringSQLFunction("substr", Hibernate.STRING)); //$NON-NLS-1$
         registerFunction("eval_pred_val_match", new StandardSQLFunction("eval_pred_val_match", Hibernate.INTEGER)); //$NON-NLS-1$
         }

      @Override
      public boolean supportsIdentityColumns()
         {
         return false;
         }

      @Override
      public boolean supportsSequences()
         {
         return true;
         }
   }
