/*
 * Holds one audit report row for a single table handled by a synchronizer: names, direction,
 * organization, process date, table status and success, failure and partial-failure counts. The
 * static sort method orders an array of rows through the nested comparator, which picks one field
 * from a SortType and a direction from a SortOrder. When either is null, sort falls back to
 * organization, ascending.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoSyncStatusType;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class SynchronizerTableAuditRow extends TelviRoObject
{
   /**
    * A single comparator serves every sort field by branching on sortType, so adding a SortType
    * value also needs a branch here.
    */
   static class SortComparator implements Comparator<SynchronizerTableAuditRow>
   {
      public SortComparator(SortType type, SortOrder order)
      {
         sortType = type;
         sortOrder = order;
      }

      @Override
      public int compare(SynchronizerTableAuditRow left,
                         SynchronizerTableAuditRow right)
      {
         // Descending order is made by flipping the sign of each field comparison: names "a" and
         // "b" give a negative result, times -1 gives a positive one, so "b" sorts first.
         int modifier = (sortOrder == SortOrder.Ascending) ? 1 : -1;

         // The field sorted on must be non-null in every row, because its compare method is called
         // directly on the left value.
         if (sortType == SortType.Name)
         {
            return (left.getSynchronizerName()
               .compareToIgnoreCase(right.getSynchronizerName()) * modifier);
         }
         else if (sortType == SortType.Organization)
         {
            return (left.getOrganization()
               .compareToIgnoreCase(right.getOrganization()) * modifier);
         }
         else if (sortType == SortType.ProcessDate)
         {
            return (left.getProcessDate()
               .compareTo(right.getProcessDate()) * modifier);
         }
         else if (sortType == SortType.TableName)
         {
            return (left.getTableName()
               .compareToIgnoreCase(right.getTableName()) * modifier);
         }
         else if (sortType == SortType.TableStatus)
         {
            // Statuses are ordered by the case-insensitive text of their toString, not by
            // declaration order.
            return (left.getTableStatus()
               .toString()
               .compareToIgnoreCase(right.getTableStatus()
                  .toString()) * modifier);
         }
         else if (sortType == SortType.SuccessCount)
         {
            // Integer.compare is used rather than subtraction, so counts far apart cannot overflow
            // into the wrong sign.
            return (Integer.compare(left.getSuccessCount(), right.getSuccessCount()) * modifier);
         }
         else if (sortType == SortType.FailureCount)
         {
            return (Integer.compare(left.getFailureCount(), right.getFailureCount()) * modifier);
         }
         else if (sortType == SortType.PartialFailureCount)
         {
            return (Integer.compare(left.getPartialFailureCount(),
               right.getPartialFailureCount()) * modifier);
         }

         // A sort type with no branch makes all rows equal; Arrays.sort on objects is stable, so
         // the array keeps its input order.
         return 0;
      }

      /**
       * These defaults are always replaced by the constructor arguments; sort passes non-null
       * values itself.
       */
      private SortType sortType = SortType.Organization;
      private SortOrder sortOrder = SortOrder.Ascending;
   }

   public SynchronizerTableAuditRow()
   {
      super();
   }

   /**
    * The three counts are not set here and stay 0 until their setters are called.
    */
   public SynchronizerTableAuditRow(String synchronizerName, String direction,
                                    String organization, Date processDate,
                                    String tableName, TelviRoSyncStatusType tableStatus)
   {
      this();
      setSynchronizerName(synchronizerName);
      setDirection(direction);
      setOrganization(organization);
      setProcessDate(processDate);
      setTableName(tableName);
      setTableStatus(tableStatus);
   }

   public String getSynchronizerName()
   {
      return synchronizerName;
   }

   public void setSynchronizerName(String name)
   {
      this.synchronizerName = name;
   }

   public String getOrganization()
   {
      return organization;
   }

   public void setOrganization(String organization)
   {
      this.organization = organization;
   }

   public int getPartialFailureCount()
   {
      return partialFailureCount;
   }

   public void setPartialFailureCount(int partialFailureCount)
   {
      this.partialFailureCount = partialFailureCount;
   }

   public Date getProcessDate()
   {
      return processDate;
   }

   public void setProcessDate(Date processDate)
   {
      this.processDate = processDate;
   }

   public String getTableName()
   {
      return tableName;
   }

   public void setTableName(String tableName)
   {
      this.tableName = tableName;
   }

   public TelviRoSyncStatusType getTableStatus()
   {
      return tableStatus;
   }

   public void setTableStatus(TelviRoSyncStatusType status)
   {
      this.tableStatus = status;
   }

   public int getFailureCount()
   {
      return failureCount;
   }

   public void setFailureCount(int failureCount)
   {
      this.failureCount = failureCount;
   }

   public int getSuccessCount()
   {
      return successCount;
   }

   public void setSuccessCount(int successCount)
   {
      this.successCount = successCount;
   }

   /**
    * Sorts the given array in place and returns that same array, so callers holding the original
    * reference also see the new order; null input returns null without sorting.
    */
   public static SynchronizerTableAuditRow[] sort(final SynchronizerTableAuditRow[] rows,
                                                  SortType sortType, SortOrder sortOrder)
   {
      if (rows == null)
      {
         return null;
      }

      // Ties keep their input order because object sorting in Arrays.sort is stable.
      Arrays.sort(rows, new SortComparator(
         (sortType == null) ? SortType.Organization : sortType, (sortOrder == null) ? SortOrder.Ascending
            : sortOrder));

      return rows;
   }

   public String getDirection()
   {
      return direction;
   }

   public void setDirection(String direction)
   {
      this.direction = direction;
   }

   /**
    * The int counts start at 0 by default, so an unset count sorts as zero.
    */
   private String synchronizerName;
   private String organization;
   private int partialFailureCount;
   private Date processDate;
   private String tableName;
   private String direction;
   private TelviRoSyncStatusType tableStatus;
   private int failureCount;
   private int successCount;
}
