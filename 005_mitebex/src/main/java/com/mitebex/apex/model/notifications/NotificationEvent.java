/*
 * Declares a delayable event aimed at a notification. It carries a script object, the target
 * notification and the origin notification id, a status, the processing context, named custom
 * fields held as one string with typed readers, typed key/value variables, the company name, and
 * target and in-coverage dates.
 */
package com.mitebex.apex.model.notifications;

import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.util.Date;
import java.util.List;

public interface NotificationEvent extends DelayableEvent {

    /**
     * Interface fields are implicitly public static final, so these names are constants shared by
     * every implementer.
     */
    public String SERIAL_NUM_NAME = "ser_num";
    public String CUS_ESCALATION_INDEX_NAME = "esc_idx";

    public ScriptObject getScriptObject();

    public void setScriptObject(ScriptObject obj);

    public Notification getTargetNotification();

    public void setTargetNotification(Notification notification);

    public long getOriginNotificationID();

    public void setOriginNotificationID(long id);

    /**
     * getCustomFields and setCustomFields handle all custom fields as one String, while the
     * per-field methods read or change a single named field.
     */
    public String getCustomFields();

    public void setCustomFields(String data);

    public String getCustomField(String fieldName);

    public Integer getCustomFieldAsInteger(String fieldName);

    public Long getCustomFieldAsLong(String fieldName);

    public Boolean getCustomFieldAsBoolean(String fieldName);

    public boolean setCustomField(String fieldName, Object value);

    public boolean removeCustomField(String fieldName);

    public NotificationEventStatus getStatus();

    public void setStatus(NotificationEventStatus status);

    public NotificationEventContext getContext();

    public void setContext(NotificationEventContext context);

    public String getStringValue(String key);

    public List<String> getStringListValue(String key);

    public int getIntegerValue(String key);

    public boolean getBooleanValue(String key);

    public float getFloatValue(String key);

    /**
     * Lets callers check for a key before using the typed getters, which return primitives for
     * int, boolean and float.
     */
    public boolean variableExists(String key);

    public void setStringValue(String key, String value);

    public void setStringListValue(String key, List<String> value);

    public void setIntegerValue(String key, int value);

    public void setBooleanValue(String key, boolean value);

    public void setFloatValue(String key, float value);

    public void setCompanyName(String companyName);

    public String getCompanyName();

    public long getEventId();

    public Date getTargetDate();

    public void setTargetDate(Date targetDate);

    public Date getInCoverageDate();

    public void setInCoverageDate(Date date);

    public boolean isDelayed();
}
