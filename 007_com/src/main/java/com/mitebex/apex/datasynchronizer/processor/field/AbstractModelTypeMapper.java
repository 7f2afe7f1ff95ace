/*
 * Base for type mappers, holding the audit service they report through and shared helpers for
 * warnings and messages. Warnings take the current field name from SynchronizerAuditEventFactory,
 * which copyStagingToModel sets before each copy, and are logged with WARNING status instead of
 * failing the sync.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.services.AuditSyncService;

public abstract class AbstractModelTypeMapper implements ModelTypeMapper {

   private AuditSyncService auditSyncService;

   public AuditSyncService getAuditSyncService() {
      return auditSyncService;
   }

   public void setAuditSyncService(AuditSyncService auditSyncService) {
      this.auditSyncService = auditSyncService;
   }

   protected void warnMapFailure(String propertyName, String errorMessage) {
      // An INVALID_VALUE field event carrying the caller's message, downgraded to WARNING.
      SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getFieldAuditEvent(
                                       TelviRoSyncAuditEventType.INVALID_VALUE,
                                       SynchronizerAuditEventFactory.getFieldName(), propertyName);
      sae.setAuditMessage(errorMessage);
      sae.setStatus(TelviRoSyncStatusType.WARNING);
      getAuditSyncService().logWarnAuditEvent(sae);
   }

   protected void warnMissingReferenceEvent(String propertyName) {
      StringBuilder msg = new StringBuilder();
      msg.append("Cannot locate referenced object: ");
      msg.append(propertyName);

      // A NOT_FOUND event; its message is "Cannot locate referenced object: " followed by the
      // property name.
      SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getFieldAuditEvent(
                                       TelviRoSyncAuditEventType.NOT_FOUND, SynchronizerAuditEventFactory.getFieldName(),
                                       propertyName);

      sae.setStatus(TelviRoSyncStatusType.WARNING);
      sae.setAuditMessage(msg.toString());
      getAuditSyncService().logWarnAuditEvent(sae);

   }

   /**
    * Appends each value's toString with ", " before all but the first and a closing period: [A, B,
    * C] gives "A, B, C." and an empty array gives ".".
    */
   protected void appendCommaDelimitedEnums(StringBuilder stringBuffer, Object[] vals) {
      boolean appendComma = false;

      for(Object val : vals) {
         if (appendComma) {
            stringBuffer.append(", ");
         } else {
            appendComma = true;
         }
         stringBuffer.append(val.toString());
      }

      stringBuffer.append(".");
   }
}
