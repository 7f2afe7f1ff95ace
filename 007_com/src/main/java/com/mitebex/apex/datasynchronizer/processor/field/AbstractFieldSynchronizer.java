/*
 * Base field synchronizer that moves one staging column value onto one property of a model object
 * by reflection. A StagingFieldStrategy drives the flow: extractStagingValue fills stageFieldValue
 * from the result set, then copyStagingToModel publishes the field name and value to
 * SynchronizerAuditEventFactory and hands off to the strategy, which in
 * AbstractStagingFieldStrategy calls back isNew, getModelPropertyValue and setModelPropertyValue.
 * A write passes through the FieldDefaulter, the ModelTypeMapper and the validators before the
 * setter runs. Failures are logged as error audit events before the exception is thrown, so the
 * model object, mapper, defaulter, validators and audit service must be set before these methods
 * run.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoBadModelObjectException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoMissingPropertyException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoProxyException;
import com.mitebex.apex.datasynchronizer.processor.field.validator.FieldValidator;
import com.mitebex.apex.datasynchronizer.reporting.ReportKeeper;
import com.mitebex.apex.datasynchronizer.services.AuditSyncService;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractFieldSynchronizer extends TelviRoObject implements FieldSynchronizer {   
   
   //Instance Fields
   private String stageFieldName;
   private String modelPropertyName;
   /**
    * Raw string read from the staging row; it is converted only when copied to the model, after
    * defaulting.
    */
   private String stageFieldValue;
   private StagingFieldStrategy stagingFieldStrategy;
   private ModelTypeMapper modelTypeMapper;
   private ReportKeeper reportKeeper;
   /**
    * Target object of the reflective get, set and isNew calls; it must be set before any of them
    * run, per row.
    */
   private Object modelObject;
   private FieldDefaulter fieldDefaulter;
   private AuditSyncService auditSyncService;
   /**
    * FieldValidator instances, run in list order by validateObjectValue.
    */
   private List validators;
   private boolean enabled;
   /**
    * Organisation id handed to each validator and pushed into the type mapper by setOrgId.
    */
   private long orgId;

   //Constants
   protected enum PropertyDirection{
      /**
       * Each constant overrides toString so buildCannotProcessPropertyException can write "Could
       * not set property: ..." or "Could not get property: ...".
       */
      SET {
         public String toString(){
            return "set";
         }
      },
      GET{
         public String toString(){
            return "get";
         }
      };

      public String toString(){
         return "";
      }
   }

   /**
    * Synchronizers start enabled; callers can switch one off through setEnabled.
    */
   public AbstractFieldSynchronizer(){
      this.setEnabled(true);
   }
   
   /**
    * Delegates to the strategy; AbstractStagingFieldStrategy reads the column named by
    * getStageFieldName with getString and stores it through setStageFieldValue.
    */
   public void extractStagingValue(ResultSet rs) throws SQLException {
      this.getStagingFieldStrategy().extractStagingValue(rs, this);
   }

   @SuppressExceptionLogging
   public boolean isNew(){
      // Calls a public no-arg isNew on the model object. A result that is not a Boolean, a missing
      // method or a failing call is logged as a NO_IS_NEW failure and ends in
      // TelviRoBadModelObjectException.
      Class[] parameterTypes = new Class[0];
      try{
         Method m = this.getModelObject().getClass().getMethod("isNew", parameterTypes);
         Object value = m.invoke(getModelObject());
         if(value instanceof Boolean){
            return ((Boolean)value).booleanValue();
         } else{
            SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.FIELD,
                  TelviRoSyncAuditEventType.NO_IS_NEW, TelviRoSyncStatusType.FAILURE);
            sae.setAuditMessage("Model object 'isNew' method does not return boolean type.");
            getAuditSyncService().logErrorAuditEvent(sae);
            throw new TelviRoBadModelObjectException("Model object 'isNew' method does not return boolean type.");
         }
      } catch(Exception ex){
         SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.FIELD,
               TelviRoSyncAuditEventType.NO_IS_NEW, TelviRoSyncStatusType.FAILURE);
         sae.setAuditMessage(ex.getMessage());
         getAuditSyncService().logErrorAuditEvent(sae);

         throw new TelviRoBadModelObjectException("Model object does not have 'isNew' method.", ex);
      }
   }


   /**
    * Sets the model property through its setter: for a model property name of "fileSize"
    * the model object needs a "setFileSize" method with a single parameter
    * of the type mapper's model class.
    */
   @SuppressExceptionLogging
   public void setModelPropertyValue(String value){
      // The setter is looked up before the value is touched, so a missing setter fails without
      // running the defaulter, mapper or validators.
      Class[] parameterTypes = new Class[] {this.getModelTypeMapper().getModelClass()};
      String initCapName = getInitCapName(getModelPropertyName());
      try{
         Method method = this.getModelObject().getClass().getMethod("set" + initCapName, parameterTypes);
         // Defaulting happens on the string before conversion, so the mapper and validators see
         // the defaulted value.
         value = getFieldDefaulter().defaultValue(value);
         Object objValue = getModelTypeMapper().toModelObject(value);
         // A rejected value throws TelviRoInvalidArgumentException here, and the setter is not
         // called.
         validateObjectValue(objValue);
         method.invoke(getModelObject(), objValue);
      } catch(TelviRoInvalidArgumentException ex){
         // Rethrown unwrapped because validateObjectValue has already logged the audit event.
         throw ex;
      } catch(InvocationTargetException ie){
         // The setter itself threw; a TelviRoProxyException carries its own audit event, which is
         // logged and turned into an invalid-argument error with that event's message.
         Throwable t = ie.getCause();
         if (t instanceof TelviRoProxyException){
            TelviRoProxyException ape = (TelviRoProxyException)t;
            getAuditSyncService().logErrorAuditEvent(ape.getAuditEvent());
            throw new TelviRoInvalidArgumentException(ape.getAuditEvent().getAuditMessage());
         }

         if (t instanceof Exception){
            Exception ex = (Exception)t;
            // Other causes are wrapped with the cause's message; a cause that is not an Exception,
            // an Error for example, is wrapped through the InvocationTargetException itself.
            throw buildCannotProcessPropertyException(getModelPropertyName(), modelObject.getClass().toString(), PropertyDirection.SET, ex);
         } else {
            throw buildCannotProcessPropertyException(getModelPropertyName(), modelObject.getClass().toString(), PropertyDirection.SET, ie);
         }
      } catch(NoSuchMethodException ex){
         throw buildNoMethodException(getModelPropertyName(), modelObject.getClass().toString(), ex);
      } catch(Exception ex){
         throw buildCannotProcessPropertyException(getModelPropertyName(), modelObject.getClass().toString(), PropertyDirection.SET, ex);
      }
   }
   
   public void validateObjectValue(Object objValue) throws TelviRoInvalidArgumentException {
      //Iterate through the validators for the field
      Iterator itr = this.getValidators().iterator();
      while (itr.hasNext()) {
         // Each validator gets the model object, property name, model class, converted value and
         // orgId. The first one that returns a non-null event stops the loop: that event is logged
         // and its message thrown, so later validators do not run.
         FieldValidator fieldValidator = (FieldValidator) itr.next();
         //Do the validation
         SynchronizerAuditEvent sae = fieldValidator.validate(this.getModelObject(), this.getModelPropertyName(), this.getModelTypeMapper().getModelClass(), objValue, this.getOrgId());
         //If we get a validation error, log an audit event and throw and exception
         if (sae != null) {
            this.getAuditSyncService().logErrorAuditEvent(sae);
            throw new TelviRoInvalidArgumentException(sae.getAuditMessage());
         }
      }
   }

   /**
    * Calls the model object's get method for the property, or its is method when there is
    * no get method, and converts the result with the type mapper.
    *
    * @return String - The string value of the model property.
    */
   @SuppressExceptionLogging
   public String getModelPropertyValue(){
      Class[] parameterTypes = new Class[0];
      final Object[] args = new Object[0];
      // Tries getX first and falls back to isX only when getX does not exist; for "active" that is
      // getActive, then isActive.
      String initCapName = getInitCapName(getModelPropertyName());
      final Object modelObj = this.getModelObject();
      try{
         try {
            Method method = modelObj.getClass().getMethod("get" + initCapName, parameterTypes);
            return getModelTypeMapper().toStringValue(method.invoke(modelObj, args));
         } catch(NoSuchMethodException nsme){
            // If isX is missing too, this NoSuchMethodException reaches the outer catch and
            // becomes a missing-property error.
            Method method = modelObj.getClass().getMethod("is" + initCapName, parameterTypes);
            return getModelTypeMapper().toStringValue(method.invoke(modelObj, args));
         }
      } catch(NoSuchMethodException ex){
         throw buildNoMethodException(getModelPropertyName(), modelObj.getClass().toString(), ex);
      } catch(TelviRoBadModelObjectException ex){
         // Passed through unwrapped so it is not turned into a generic cannot-get error.
         throw ex;
      } catch(Exception ex){
         throw buildCannotProcessPropertyException(getModelPropertyName(), modelObj.getClass().toString(), PropertyDirection.GET, ex);
      }
   }

   public boolean hasDbColumn(){
       return this.getStagingFieldStrategy().hasDbColumn();
   }

   public void setStageFieldName(String stageFieldName){
      this.stageFieldName = stageFieldName;
   }

   public String getStageFieldName(){
      return this.stageFieldName;
   }

   public void setModelPropertyName(String modelPropertyName){
      this.modelPropertyName = modelPropertyName;
   }

   public String getModelPropertyName(){
      return this.modelPropertyName;
   }

   public void setStageFieldValue(String stageFieldValue){
      this.stageFieldValue = stageFieldValue;
   }

   public String getStageFieldValue(){
      return this.stageFieldValue;
   }

   public StagingFieldStrategy getStagingFieldStrategy(){
      return this.stagingFieldStrategy;
   }

   public void setStagingFieldStrategy(StagingFieldStrategy stagingFieldExtractor){
      this.stagingFieldStrategy = stagingFieldExtractor;
   }

   public void copyStagingToModel(){
       // Published before the copy so audit events built during conversion, such as
       // AbstractModelTypeMapper.warnMapFailure, can read the current field name.
       SynchronizerAuditEventFactory.setFieldName(getStageFieldName());

       SynchronizerAuditEventFactory.setFieldValue(getStageFieldValue());

      this.getStagingFieldStrategy().copyStagingToModel(this, this.getModelObject());
   }

   protected String getInitCapName(String name){
      // The regex "." matches the first character, which is replaced by its upper-case form:
      // "fileSize" becomes "FileSize". An empty name makes substring throw.
      return name.replaceFirst(".", name.substring(0, 1).toUpperCase());
   }
   
   public ModelTypeMapper getModelTypeMapper() {
      return modelTypeMapper;
   }

   public void setModelTypeMapper(ModelTypeMapper modelTypeMapper) {
      this.modelTypeMapper = modelTypeMapper;
   }

   public void setOrgId(long orgId) {
      this.orgId = orgId;
      // Also sets the mapper's org id, so the type mapper must be set before this call.
      this.getModelTypeMapper().setOrgId(orgId);
   }

   public long getOrgId() {
      return orgId;
   }

   public ReportKeeper getReportKeeper() {
      return reportKeeper;
   }

   public void setReportKeeper(ReportKeeper reportKeeper) {
      this.reportKeeper = reportKeeper;
   }

   public Object getModelObject() {
      return modelObject;
   }

   public void setModelObject(Object modelObject) {
      this.modelObject = modelObject;
   }
   
   public FieldDefaulter getFieldDefaulter() {
      return fieldDefaulter;
   }

   public void setFieldDefaulter(FieldDefaulter fieldDefaulter) {
      this.fieldDefaulter = fieldDefaulter;
   }

   public AuditSyncService getAuditSyncService() {
      return auditSyncService;
   }

   public void setAuditSyncService(AuditSyncService auditSyncService) {
      this.auditSyncService = auditSyncService;
   }

   /**
    * Logs a NO_PROPERTY failure event and returns the exception for the caller to throw. modelName
    * comes from Class.toString, so the message reads like "Could not find property: fileSize for
    * class: class Team :: <cause message>".
    */
   protected TelviRoMissingPropertyException buildNoMethodException(String propName, String modelName, Exception e){
      StringBuilder msg = new StringBuilder();
      msg.append("Could not find property: ");
      msg.append(propName);
      msg.append(" for class: ");
      msg.append(modelName);
      msg.append(" :: ");
      msg.append(e.getMessage());

      SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.FIELD,
         TelviRoSyncAuditEventType.NO_PROPERTY, TelviRoSyncStatusType.FAILURE);
      sae.setAuditMessage(msg.toString());
      getAuditSyncService().logErrorAuditEvent(sae);

      return new TelviRoMissingPropertyException(msg.toString(), e);
   }

   /**
    * Same message layout with the direction word, logged as an INVALID_VALUE failure; it returns
    * the same exception type as a missing method.
    */
   protected TelviRoMissingPropertyException buildCannotProcessPropertyException(String propName, String modelName, PropertyDirection direction, Exception e){
      final StringBuilder msg = new StringBuilder();
      msg.append("Could not ");
      msg.append(direction.toString());
      msg.append(" property: ");
      msg.append(propName);
      msg.append(" for class: ");
      msg.append(modelName);
      msg.append(" :: ");
      msg.append(e.getMessage());

      SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.FIELD,
         TelviRoSyncAuditEventType.INVALID_VALUE, TelviRoSyncStatusType.FAILURE);
      sae.setAuditMessage(msg.toString());
      getAuditSyncService().logErrorAuditEvent(sae);

      return new TelviRoMissingPropertyException(msg.toString(), e);
   }

   public List getValidators() {
      return validators;
   }

   public void setValidators(List validators) {
      this.validators = validators;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }
}
