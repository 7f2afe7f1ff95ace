package com.mitebex.apex.dao.hibernate.dialect;

import java.util.List;

import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.type.Type;

/**
 * Renders a string function with every argument coerced to character data, so DB2 gets a string
 * type for untyped parameter markers and non-character columns. Example: upper(?) renders as
 * upper(cast(? as varchar(255))).
 */
public class TelviRoDB2StringSQLFunction extends StandardSQLFunction
   {
      /**
       * Cast target for bound parameters, which limits them to 255 characters.
       */
      protected static final String SQL_STRING_TYPE = "varchar(255)"; //$NON-NLS-1$

      /**
       * Constructor.
       * @param name Function name.
       */
      public TelviRoDB2StringSQLFunction(String name)
         {
         super(name);
         }

      /**
       * Constructor when return type is always the same.
       * @param name Function name.
       * @param type Type.
       */
      public TelviRoDB2StringSQLFunction(String name, Type type)
         {
         super(name, type);
         }

      /**
       * @param args List of arguments.
       * @param factory Session factory.
       * @return rendered SQL fragment.
       */
      @Override
      public String render(List args, SessionFactoryImplementor factory)
         {
         final StringBuffer buf = new StringBuffer();
         buf.append(getName()).append("("); //$NON-NLS-1$
         for (int i = 0; i < args.size(); i++)
            {
            String strArg = (String)args.get(i);
            // Positional "?" and named ":x" parameters are cast. Anything else, such as a column,
            // is converted with char and has its trailing blanks trimmed. Example: col renders as
            // rtrim(char(col)).
            final boolean isParam = strArg.equals("?") || strArg.startsWith(":"); //$NON-NLS-1$ //$NON-NLS-2$
            if (isParam)
               {
               buf.append("cast("); //$NON-NLS-1$
               buf.append(strArg);
               buf.append(" as "); //$NON-NLS-1$
               buf.append(SQL_STRING_TYPE);
               buf.append(")"); //$NON-NLS-1$
               }
            else
               {
               buf.append("rtrim(char("); //$NON-NLS-1$
               buf.append(strArg);
               buf.append("))"); //$NON-NLS-1$
               }
            if (i < args.size() - 1)
               {
               buf.append(", "); //$NON-NLS-1$
               }
            }
         return buf.append(')').toString();
         }
   }
