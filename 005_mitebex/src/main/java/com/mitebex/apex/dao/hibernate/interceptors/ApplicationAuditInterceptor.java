/*
 * Stamps the acting user's id into a WEB_UPDATED column on auditable data, by two paths. For
 * AuditableModelObject entities, onSave and onFlushDirty write the id into the webUpdated property
 * of Hibernate's state array. onPrepareStatement rewrites raw insert and update SQL aimed at
 * tables in the AuditableTableRegistry to carry the same value. The id comes from internalUserId
 * when it is set, else from the LoggedInUserRegistry, so one of them must be injected before
 * statements run.
 */
package com.mitebex.apex.dao.hibernate.interceptors;

import com.mitebex.apex.model.AuditableModelObject;
import com.mitebex.apex.model.AuditableTableRegistry;
import com.mitebex.apex.model.registry.LoggedInUserRegistry;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;

public class ApplicationAuditInterceptor extends EmptyInterceptor
   {
      private static final long serialVersionUID = -696148275429520368L;
      private LoggedInUserRegistry loggedInUserRegistry;
      private AuditableTableRegistry auditableTableRegistry;
      /**
       * Reloaded from the registry on each non-select statement in onPrepareStatement, so it holds
       * the latest lookup rather than a fixed set.
       */
      private Collection<String> auditableTables;
      /**
       * When non-null, takes precedence over the logged-in user for every stamp written through
       * getUserId.
       */
      private Long internalUserId;

      /**
       * Index of the table name among the tokens of a statement split on single spaces: 'insert
       * into T ...' and 'delete from T ...' give 2, and 'update T set ...' gives 1.
       */
      private enum StatementType
         {
            INSERT
               {
                  @Override
                  public int getTableNameIdx()
                     {
                     return 2;
                     }
               },
            UPDATE
               {
                  @Override
                  public int getTableNameIdx()
                     {
                     return 1;
                     }
               },
            DELETE
                {
                  @Override
                  public int getTableNameIdx()
                     {
                     return 2;
                     }
               };
            
            /**
             * getTableName treats this -1 default as having no index.
             */
            public int getTableNameIdx()
               {
               return -1;
               }
         }
      
      protected final Log logger = LogFactory.getLog(getClass());
      
      @Override
      public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types)
         {
         if (entity instanceof AuditableModelObject)
            {
            if (entity instanceof AuditableModelObject) 
               {
               updateWebUpdated(state, propertyNames);
               }
            }
         }

      @Override
      public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type[] types)
         {
         if (entity instanceof AuditableModelObject)
            {
            return updateWebUpdated(state, propertyNames);
            }
         return false;
         }

      @Override
      public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames,
                                  Type[] types)
         {
         if (entity instanceof AuditableModelObject)
            {
            return updateWebUpdated(currentState, propertyNames);
            }
         return false;
         }

      @Override
      public void onCollectionRemove(Object collection, Serializable key)
         {
         // Collection changes are not audited here
         }

      @Override
      public void onCollectionUpdate(Object collection, Serializable key)
         {
         // Collection changes are not audited here
         }

      @Override
      public void onCollectionRecreate(Object collection, Serializable key)
         {
         // Collection changes are not audited here
         }

      /**
       * Writes the user id into the first property whose name is webUpdated, ignoring case, and
       * returns true so Hibernate knows the state changed. It returns false when the entity has no
       * such property. Expects propertyNames to be at least as long as state.
       */
      private boolean updateWebUpdated(Object[] state, String[] propertyNames)
         {
         for (int i = 0; i < state.length; i++)
            {
            if (propertyNames[i].equalsIgnoreCase("webUpdated")) //$NON-NLS-1$
               {
               state[i] = getUserId();
               return true;
               }
            }
         return false;
         }

      @Override
      public String onPrepareStatement(String sql)
         {
         if (logger.isDebugEnabled())
            {
            logger.debug(new StringBuilder("ApplicationAuditInterceptor: Entering Method onPrepareStatement using SQL '").append(sql).append("'.").toString()); //$NON-NLS-1$
            }

         // The prefix tests are case-sensitive, so only statements starting with lowercase
         // 'update' or 'insert' are rewritten; selects, deletes and all others pass through
         // unchanged.
         if (!sql.startsWith("select")) //$NON-NLS-1$
            {
            // A null registry yields an empty set, so no SQL is rewritten.
            auditableTables = (auditableTableRegistry == null) ? new HashSet<String>() : auditableTableRegistry.getDisplayNameTableNameMap().values();
            if (sql.startsWith("update")) //$NON-NLS-1$
               {
               String tableName = getTableName(sql, StatementType.UPDATE);
               // The token must equal a registry value exactly, including case.
               if (auditableTables.contains(tableName))
                  {
                  if (logger.isDebugEnabled())
                     {
                     logger.debug(new StringBuilder("ApplicationAuditInterceptor: Updating table '").append(tableName).append("' with UserId = '").append(getUserId()).append("'").toString()); //$NON-NLS-1$
                     }
                  return injectWebUpdated(sql, tableName, StatementType.UPDATE);
                  }
               return sql;
               }
            else if (sql.startsWith("insert")) //$NON-NLS-1$
               {
               String tableName = getTableName(sql, StatementType.INSERT);
               if (auditableTables.contains(tableName))
                  {
                  if (logger.isDebugEnabled())
                     {
                     logger.debug(new StringBuilder("ApplicationAuditInterceptor: Inserting into table '").append(tableName).append("' with UserId = '").append(getUserId()).append("'").toString()); //$NON-NLS-1$
                     }
                  return injectWebUpdated(sql, tableName, StatementType.INSERT);
                  }
               return sql;
               }
            }
         return sql;
         }

      private String injectWebUpdated(String sql, String tableName, StatementType type)
         {
         final StringBuilder sb = new StringBuilder(500);

         // A statement that already names WEB_UPDATED, for example from a mapped property, is left
         // alone so the column is not set twice.
         if (sql.contains("WEB_UPDATED")) //$NON-NLS-1$
            {
            return sql;
            }
         else if (type == StatementType.UPDATE)
            {
            // Rebuilds the statement token by token and puts the assignment before each WHERE.
            // With user id 42, 'update T set A=? where ID=?' becomes 'update T set A=? ,
            // WEB_UPDATED = 42 where ID=? ' with a trailing space. A statement with no WHERE gains
            // no assignment.
            final String[] tokens = sql.split(" "); //$NON-NLS-1$
            for (int i = 0; i < tokens.length; i++)
               {
               if (!tokens[i].equalsIgnoreCase("WHERE")) //$NON-NLS-1$
                  {
                  sb.append(tokens[i]);
                  sb.append(" "); //$NON-NLS-1$
                  }
               else
                  {
                  sb.append(", WEB_UPDATED = "); //$NON-NLS-1$
                  // The id is written as literal text, so a null id renders as null.
                  sb.append(getUserId());
                  sb.append(" "); //$NON-NLS-1$
                  sb.append(tokens[i]);
                  sb.append(" "); //$NON-NLS-1$
                  }
               }
            return sb.toString();
            }
         else if (type == StatementType.INSERT)
            {
            // Assumes the first ')' closes the column list and the second closes the values list.
            // With id 42, 'insert into T (A, B) values (?, ?)' becomes 'insert into T (A,
            // B,WEB_UPDATED) values (?, ?,42)'.
            final int firstCloseBraceIdx = sql.indexOf(")"); //$NON-NLS-1$
            final int secondCloseBraceIdx = sql.indexOf(")", firstCloseBraceIdx + 1);  //$NON-NLS-1$

            sb.append(sql.substring(0, firstCloseBraceIdx));
            sb.append(",WEB_UPDATED"); //$NON-NLS-1$
            sb.append(sql.substring(firstCloseBraceIdx, secondCloseBraceIdx));
            sb.append(","); //$NON-NLS-1$
            sb.append(getUserId());
            sb.append(sql.substring(secondCloseBraceIdx));

            return sb.toString();
            }
         // Reached only for DELETE, which onPrepareStatement never passes.
         return (""); //$NON-NLS-1$
         }

      private String getTableName(String sql, StatementType type)
         {
         // Returns an empty string when the statement has fewer tokens than the type's index, so a
         // short statement never matches a registered table.
         final String[] tokens = sql.split(" "); //$NON-NLS-1
         final int tableNameIdx = type.getTableNameIdx();
         if ((tableNameIdx < tokens.length) && (tableNameIdx != -1))
            {
            return tokens[type.getTableNameIdx()];
            }
         else
            {
            return ""; //$NON-NLS-1$
            }
         }

      public LoggedInUserRegistry getLoggedInUserRegistry()
         {
         return loggedInUserRegistry;
         }

      public void setLoggedInUserRegistry(LoggedInUserRegistry loggedInUserRegistry)
         {
         this.loggedInUserRegistry = loggedInUserRegistry;
         }

      private Long getUserId()
         {
         // When internalUserId is null, loggedInUserRegistry must be set, or this throws a
         // NullPointerException.
         return (getInternalUserId() != null) ? getInternalUserId() : getLoggedInUserRegistry().getLoggedInUserId();
         }

      public AuditableTableRegistry getAuditableTableRegistry()
         {
         return auditableTableRegistry;
         }

      public void setAuditableTableRegistry(AuditableTableRegistry auditableTableRegistry)
         {
         this.auditableTableRegistry = auditableTableRegistry;
         }

      public Long getInternalUserId()
         {
         return internalUserId;
         }

      public void setInternalUserId(Long internalUserId)
         {
         this.internalUserId = internalUserId;
         }
   }
