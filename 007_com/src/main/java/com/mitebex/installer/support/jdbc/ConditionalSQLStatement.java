/*
 * Wraps an SQL statement with a list of conditions that decide, against a live connection, whether
 * the statement should run. isShouldExecute walks the conditions in list order and stops at the
 * first unsatisfied one, logging which one blocked the statement. The connection type handed to
 * every condition comes from this object's own field.
 */
package com.mitebex.installer.support.jdbc;

import com.mitebex.installer.support.jdbc.statementconditions.StatementCondition;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ConditionalSQLStatement extends SQLStatement
{
   /**
    * Kept by reference as passed in. A null list makes isShouldExecute throw NullPointerException,
    * while an empty list lets the statement run.
    */
   private List<StatementCondition>                  conditions = null;
   private SQLConnection.ConnectionType connectionType = SQLConnection.ConnectionType.CONNECTION_TELVIRO;

   public ConditionalSQLStatement(String sqlString, SQLParameter[] sqlParameters, List<StatementCondition> conditionList, boolean force)
   {
      super(sqlString, force);
      // Stored in the parameters field inherited from SQLStatement, once the super constructor has
      // set the statement text and force flag.
      parameters = sqlParameters;
      setConditions(conditionList);
   }

   public boolean isShouldExecute(SQLConnection sqlConnection) throws Exception
   {
      StatementCondition condition = null;

      // execute only if all conditions are true (and)
      for (Iterator iterator = getConditions().iterator(); iterator.hasNext();)
      {
         condition = (StatementCondition) iterator.next();
         // Each condition sees the connection type held here, which is CONNECTION_TELVIRO
         // unless setConnectionType changed it.
         condition.evaluate(sqlConnection, getConnectionType());
         // evaluate records its outcome in the condition, so isSatisfied is read only after it.
         // Returning here leaves any later conditions unevaluated.
         if (!condition.isSatisfied())
         {
            Logger.getLogger(getClass()).warn("Statement '" + getStatement().trim() + "' was not executed because condition '" + condition.getDescription() + "' was not satisfied.");
            return false;
         }
      }
      return true;
   }

   public List<StatementCondition> getConditions()
   {
      return conditions;
   }

   public void setConditions(List<StatementCondition> list)
   {
      conditions = list;
   }

   public SQLConnection.ConnectionType getConnectionType()
   {
      return connectionType;
   }

   public void setConnectionType(SQLConnection.ConnectionType type)
   {
      connectionType = type;
   }

}
