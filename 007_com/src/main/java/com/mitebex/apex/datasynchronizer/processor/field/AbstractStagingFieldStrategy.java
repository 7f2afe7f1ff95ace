package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.datasynchronizer.services.AuditSyncService;
import com.mitebex.apex.model.SynchronizableModelObject;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class AbstractStagingFieldStrategy extends TelviRoObject implements StagingFieldStrategy{

   private AuditSyncService auditSyncService;
   
   public void extractStagingValue(ResultSet rs, FieldSynchronizer fs) throws SQLException {
      String stagingFieldName = fs.getStageFieldName();
      // Reads the column named by the stage field name as a string. A SQL NULL is stored as null.
      fs.setStageFieldValue(rs.getString(stagingFieldName));
   }   

   public void copyStagingToModel(FieldSynchronizer fs, Object modelObject) {
      // Writes only when isNeedUpdating allows it, so unchanged fields on existing objects are not
      // set again.
      if (this.isNeedUpdating(fs)) {
         fs.setModelPropertyValue(fs.getStageFieldValue());
      }
   }

   /** Determines if the model object needs to be updated with the staging data.
    *  Joined table fields and new model objects are always updated; otherwise the
    *  model value is compared with the defaulted staging value.
    *
    * @return boolean determines whether a specified field value should be copied
    */
   protected boolean isNeedUpdating(FieldSynchronizer fs){
      boolean needsUpdating = true;

      // Joined-table synchronizers skip both isNew and the comparison. The comparison uses string
      // forms, with the model side converted by the type mapper and the staging side defaulted
      // first.
      if (!(fs instanceof EnterpriseJoinedTableFieldSynchronizer) && !fs.isNew()) {
         String modelPropertyValue = fs.getModelPropertyValue();
         String defaultedFieldValue = fs.getFieldDefaulter().defaultValue(fs.getStageFieldValue());
         needsUpdating = this.isDifferent(modelPropertyValue, defaultedFieldValue);
      }

      return needsUpdating;
   }

   public boolean hasDbColumn() {
      return true;
   }

   public boolean shouldPerformUniqueCheck(FieldSynchronizer fs, SynchronizableModelObject modelObject) {
      return true;
   }

   public AuditSyncService getAuditSyncService() {
      return auditSyncService;
   }

   public void setAuditSyncService(AuditSyncService auditSyncService) {
      this.auditSyncService = auditSyncService;
   }

   /**
    * Null equals null, but null against any string, including "", counts as different.
    */
   protected boolean isDifferent(String s1, String s2){
      if (s1==null && s2==null) {
         return false;
      }
   
      if (s1!=null && s2!=null && s1.equals(s2)) {
         return false;
      }
   
      return true;
   }

}
