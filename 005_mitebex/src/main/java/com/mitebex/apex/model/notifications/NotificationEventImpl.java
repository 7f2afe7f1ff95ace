package com.mitebex.apex.model.notifications;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.invoqscript.TelviRoScriptObjectName;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.Variable;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Event scheduled for getTargetDate(), usable in delay queues through getDelay. Typed values live
 * in a lazily created script object. Custom fields are one string of "name=value" entries joined
 * by "|".
 */
public class NotificationEventImpl extends TelviRoObject implements NotificationEvent {
    private static String CUS_ESCALATION_DELIMITOR = "|";
    private static String CUS_NAME_VALUE_DELIMITOR = "=";
	private NotificationEventStatus status;
	private transient NotificationEventContext context;
	private ScriptObject scriptObject;
	private long originNotificationID;
	private Notification targetNotification;
	private Date targetDate;
	private Date inCoverageDate;
	private long eventId;
	private String companyName;
    private String customFields;

	public NotificationEventImpl() {
		super();
	}
	@Override
	public long getDelay(TimeUnit unit) {
		// Goes negative once the target date has passed. With no target date set, the first call
		// fixes it at now, so a new event is due at once.
		long remainingMills = getTargetDate().getTime() - System.currentTimeMillis();
		return unit.convert(remainingMills, TimeUnit.MILLISECONDS);
	}
	@Override
	public int compareTo(Delayed delayed) {
		// Orders by remaining delay, soonest first. The argument must be a DelayableEvent or the
		// cast throws ClassCastException. Each side's delay is read twice, at slightly different
		// moments.
		if (getDelay(TimeUnit.MILLISECONDS) < ((DelayableEvent) delayed).getDelay(TimeUnit.MILLISECONDS))
			return -1;
		if (getDelay(TimeUnit.MILLISECONDS) > ((DelayableEvent) delayed).getDelay(TimeUnit.MILLISECONDS))
			return 1;
		return 0;
	}
	/**
	 * Get the script object
	 */
	@Override
	public ScriptObject getScriptObject() {
		// Created on first use, so the value getters and setters below always have a script
		// object.
		if (scriptObject == null)
			scriptObject = new ScriptObjectImpl(TelviRoScriptObjectName.interaction.toString());
		return scriptObject;
	}
	/**
	 * Set the script object
	 */
	@Override
	public void setScriptObject(ScriptObject scriptObject) {
		this.scriptObject = scriptObject;
	}
	/**
	 * Get the status of the Escalation
	 */
	@Override
	public NotificationEventStatus getStatus() {
		return status;
	}
	/**
	 * Set the status of the Escalation
	 */
	@Override
	public void setStatus(NotificationEventStatus status) {
		this.status = status;
	}
	@Override
	public NotificationEventContext getContext() {
		return context;
	}
	@Override
	public void setContext(NotificationEventContext context) {
		this.context = context;
	}
	@Override
	public long getEventId() {
		return eventId;
	}
	@Override
	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	@Override
	public String getStringValue(String name) {
		String result = null;
		if (getScriptObject() != null) {
			Variable var = getScriptObject().getVariable(name);
			// Only the first element of the variable is read.
			if (var != null && var.size() > 0 && var.get(0) != null) {
				result = var.get(0).toString();
			}
		}
		// A missing variable, or a null first element, gives an empty string rather than null.
		if (result == null)
			result = new String();
		return result;
	}
	@Override
	public List<String> getStringListValue(String name) {
		List<String> result = new ArrayList<String>();
		if (getScriptObject() != null) {
			Variable var = getScriptObject().getVariable(name);
			if (var != null) {
				for (Object obj : var) {
					result.add(obj.toString());
				}
			}
		}
		return result;
	}
	@Override
	public int getIntegerValue(String name) {
		int result = 0;
		if (getScriptObject() != null) {
			Variable var = getScriptObject().getVariable(name);
			// No conversion is done: a missing variable or a non-Integer first element (for
			// example the string "5") gives 0. The boolean and float getters follow the same rule
			// and give false and 0.0.
			if (var != null && var.size() > 0 && var.get(0) instanceof Integer) {
				result = ((Integer) var.get(0)).intValue();
			}
		}
		return result;
	}
	@Override
	public boolean getBooleanValue(String name) {
		boolean result = false;
		if (getScriptObject() != null) {
			Variable var = getScriptObject().getVariable(name);
			if (var != null && var.size() > 0 && var.get(0) instanceof Boolean) {
				result = ((Boolean) var.get(0)).booleanValue();
			}
		}
		return result;
	}
	@Override
	public float getFloatValue(String name) {
		float result = (float) 0.0;
		if (getScriptObject() != null) {
			Variable var = getScriptObject().getVariable(name);
			if (var != null && var.size() > 0 && var.get(0) instanceof Float) {
				result = ((Float) var.get(0)).floatValue();
			}
		}
		return result;
	}
	@Override
	public void setStringValue(String name, String variable) {
		ScriptObject space = getScriptObject();
		if (space != null) {
			// Saves a variable holding just this one value under the name.
			ScriptVariable var = new ScriptVariable(name);
			var.add(new String(variable));
			space.saveVariable(var);
		}
	}
	@Override
	public void setStringListValue(String name, List<String> variable) {
		ScriptObject space = getScriptObject();
		if (space != null) {
			ScriptVariable var = new ScriptVariable(name);
			for (String str : variable) {
				var.add(new String(str));
			}
			space.saveVariable(var);
		}
	}
	@Override
	public void setIntegerValue(String name, int variable) {
		ScriptObject space = getScriptObject();
		if (space != null) {
			ScriptVariable var = new ScriptVariable(name, new Integer(variable));
			space.saveVariable(var);
		}
	}
	@Override
	public void setBooleanValue(String name, boolean variable) {
		ScriptObject space = getScriptObject();
		if (space != null) {
			ScriptVariable var = new ScriptVariable(name, new Boolean(variable));
			space.saveVariable(var);
		}
	}
	@Override
	public void setFloatValue(String name, float variable) {
		ScriptObject space = getScriptObject();
		if (space != null) {
			ScriptVariable var = new ScriptVariable(name, new Float(variable));
			space.saveVariable(var);
		}
	}
	@Override
	public boolean variableExists(String name) {
		ScriptObject space = getScriptObject();
		boolean retVal = false;
		if (space != null) {
			retVal = space.variableExists(name);
		}
		return retVal;
	}
	/**
	 * Get the date this escalation will be delivered
	 */
	@Override
	public Date getTargetDate() {
		// Defaults to the time of the first read and keeps it, so later reads do not move forward.
		if (targetDate == null)
			targetDate = new Date();
		return targetDate;
	}
	/**
	 * Set the date this escalation will be delivered
	 */
	@Override
	public void setTargetDate(Date targetDate) {
		this.targetDate = targetDate;
	}
	/**
	 * Set the date this escalation coming in to coverage
	 */
	@Override
	public void setInCoverageDate(Date inCoverageDate) {
		this.inCoverageDate = inCoverageDate;
	}
	/**
	 * Get the date this escalation coming in to coverage
	 */
	@Override
	public Date getInCoverageDate() {
		// Same lazy default as the target date: fixed at the time of the first read.
		if (inCoverageDate == null)
			inCoverageDate = new Date();
		return inCoverageDate;
	}
	/**
	 * Is this escalation delayed?
	 */
	@Override
	public boolean isDelayed() {
		// True only while the target date is strictly in the future.
		if (getDelay(TimeUnit.MILLISECONDS) > 0 )
			return true;
		return false;
	}
	public List<Object> registerRequired() {
		return createRequiredList(getStatus());
	}
	@Override
	public List<Object> registerMyEquates() {
		return createEquatesList();
	}
	@Override
	public long getOriginNotificationID() {
		return originNotificationID;
	}
	@Override
	public void setOriginNotificationID(long originNotificationID) {
		this.originNotificationID = originNotificationID;
	}
	@Override
	public Notification getTargetNotification() {
		return targetNotification;
	}
	@Override
	public void setTargetNotification(Notification targetNotification) {
		this.targetNotification = targetNotification;
	}
	@Override
	public String getCompanyName() {
		return companyName;
	}
	@Override
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
    @Override
    public String getCustomFields() {
        return customFields;
    }
    @Override
    public void setCustomFields(String customFields) {
        this.customFields = customFields;
    }
    @Override
    public String getCustomField(String name) {
        String fields = getCustomFields();
        if (!StringUtility.isEmptyString(fields) && !StringUtility.isEmptyString(name)) {
            // The delimiter is escaped because split takes a regex, where "|" means alternation.
            // Empty entries between delimiters are skipped below.
            String[] splittedFields = fields.split("\\" + CUS_ESCALATION_DELIMITOR);
            for (String field : splittedFields) {
                if (!StringUtility.isEmptyString(field)) {
                    int index = field.indexOf(CUS_NAME_VALUE_DELIMITOR);
                    // Needs a non-empty name before "=" and a non-empty value after it. The value
                    // is everything after the first "=", so "B=x=y" gives "x=y".
                    if ((index > 0) && (index < field.length() - 1)) {
                        String storedName = field.substring(0, index);
                        String value = field.substring(index + 1);
                        // Names are trimmed and matched case-insensitively, and the first match
                        // wins. The value is returned untrimmed.
                        if (!StringUtility.isEmptyString(storedName) && !StringUtility.isEmptyString(value) && storedName.trim().equalsIgnoreCase(name.trim())) {
                            return value;
                        }
                    }
                }
            }
        }
        // An absent field, empty input or empty stored fields all give "".
        return "";
    }
    /**
     * remove a custom field with the given name from the Notification Event
     *
     * @param name the field name
     * @return true if found the field with the given name and removed, false otherwise (if can not find it).
     */
    @Override
    public boolean removeCustomField(final String name) {
        boolean found = false;
        String fields = getCustomFields();
        StringBuffer buffer = new StringBuffer();

        // The string is rebuilt without every entry matching the name, so duplicates go too.
        // Entries lacking "=" or a name are also dropped, but this is written back only when a
        // match was found.
        if (StringUtility.isEmptyString(name)) {
            return false;
        }
        if (!StringUtility.isEmptyString(fields) && !StringUtility.isEmptyString(name)) {
            String[] splittedFields = fields.split("\\" + CUS_ESCALATION_DELIMITOR);
            for (String field : splittedFields) {
                if (!StringUtility.isEmptyString(field)) {
                    int index = field.indexOf(CUS_NAME_VALUE_DELIMITOR);

                    if (index > 0) {
                        String storedName = field.substring(0, index);

                        if (!StringUtility.isEmptyString(storedName)) {
                            if (storedName.trim().equalsIgnoreCase(name.trim())) {
                                found = true;
                            } else {
                                buffer.append(field);
                                buffer.append(CUS_ESCALATION_DELIMITOR);
                            }
                        }
                    }
                }
            }
        }
        // Removes the delimiter left after the last kept entry.
        if ((buffer.length() > 0) && (buffer.charAt(buffer.length() - 1) == CUS_ESCALATION_DELIMITOR.charAt(0))) {
            buffer.setLength(buffer.length() - 1);
        }
        if (found) {
            setCustomFields(buffer.toString());
        }
        return found;
    }

    /**
     * set a custom field with the given name and valuue to the Notification Event
     *
     * @param name the field name
     * @param value the field value
     * @return true if adding the custom field is successful, otherwise false.
     */
    @Override
    public boolean setCustomField(final String name, final Object value) {
        boolean found = false;
        String fields = getCustomFields();
        StringBuffer buffer = new StringBuffer();

        // Every matching entry gets the new value. If none matches, the pair is added at the end.
        // Malformed entries are dropped in the rebuild. Past this guard the result is always true.
        if (StringUtility.isEmptyString(name) || (value == null)) {
            return false;
        }
        if (!StringUtility.isEmptyString(fields) && !StringUtility.isEmptyString(name)) {
            String[] splittedFields = fields.split("\\" + CUS_ESCALATION_DELIMITOR);
            for (String field : splittedFields) {
                if (!StringUtility.isEmptyString(field)) {
                    int index = field.indexOf(CUS_NAME_VALUE_DELIMITOR);

                    if (index > 0) {
                        String storedName = field.substring(0, index);

                        if (!StringUtility.isEmptyString(storedName)) {
                            if (storedName.trim().equalsIgnoreCase(name.trim())) {
                                // Keeps the stored spelling and case of the name, not the
                                // caller's.
                                buffer.append(storedName);
                                buffer.append(CUS_NAME_VALUE_DELIMITOR);
                                // A value containing "|" is read back as separate entries.
                                buffer.append(value.toString());
                                found = true;
                            } else {
                                buffer.append(field);
                            }
                            buffer.append(CUS_ESCALATION_DELIMITOR);
                        }
                    }
                }
            }
        }
        if (!found) {
            buffer.append(name);
            buffer.append(CUS_NAME_VALUE_DELIMITOR);
            buffer.append(value.toString());
        }
        // The buffer cannot be empty here, because a non-empty name was written either way.
        if (buffer.charAt(buffer.length() - 1) == CUS_ESCALATION_DELIMITOR.charAt(0)) {
            buffer.setLength(buffer.length() - 1);
        }
        setCustomFields(buffer.toString());

        return true;
    }

    /**
     * get a custom field and convert it to an Integer
     *
     * @param name the field name
     *
     * @return the custom field, null if the name is null or the field value is not a numeric expression.
     */
    @Override
    public Integer getCustomFieldAsInteger(String name) {
        Integer result = null;
        String value = getCustomField(name);

        if (!StringUtility.isEmptyString(value)) {
            try {
                // parseInt does not trim, so " 5" gives null, like any non-numeric text.
                result = new Integer(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                // the exception is logged by the ExceptionLogging aspect
                result = null; // this is obvious but just be explicit
            }
        }
        return result;
    }

    /**
     * get a custom field and convert it to a Long
     *
     * @param name the field name
     *
     * @return the custom field, null if the name is null or the field value is not a numeric expression.
     */
    @Override
    public Long getCustomFieldAsLong(String name) {
        Long result = null;
        String value = getCustomField(name);

        if (!StringUtility.isEmptyString(value)) {
            try {
                result = new Long(Long.parseLong(value));
            } catch (NumberFormatException e) {
                // the exception is logged by the ExceptionLogging aspect
                result = null; // this is obvious but just be explicit
            }
        }
        return result;
    }

    /**
     * get a custom field and convert it to a Boolean
     *
     * @param name the field name
     *
     * @return the custom field, null if the name is null or the field is not set.
     */
    @Override
    public Boolean getCustomFieldAsBoolean(String name) {
        Boolean result = null;
        String value = getCustomField(name);

        if (!StringUtility.isEmptyString(value)) {
            try {
                // parseBoolean never throws. Any text other than "true", in any case, gives false.
                // Null comes only from an absent or empty field.
                result = new Boolean(Boolean.parseBoolean(value));
            } catch (NumberFormatException e) {
                // the exception is logged by the ExceptionLogging aspect
                result = null; // this is obvious but just be explicit
            }
        }
        return result;
    }

    /**
     * 
     * Create a custom field with the given name and value.
     * 
     * @param name
     * @param value
     * @return the custom field
     */
    public static String createCustomeField(String name, Object value) {
        // Builds one "name=value" entry without a delimiter. A null value throws
        // NullPointerException.
        return name + CUS_NAME_VALUE_DELIMITOR + value.toString();
    }
}
