/*
 * Holds one scheduled notification event: its status, the originating notification ID and target
 * notification, and a target date that drives java.util.concurrent delay ordering. Named values
 * live in a script object created on first use, and the typed getters fall back to defaults when a
 * value is missing or of another type. A separate custom-field string holds name/value entries,
 * which getCustomField, removeCustomField and setCustomField parse and rebuild on each call.
 * getDelay, compareTo and isDelayed all measure against getTargetDate, which fixes an unset target
 * date to the moment of its first call.
 */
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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

public class NotificationEventImpl extends TelviRoObject implements
		NotificationEvent {
	/**
	 * Separator between custom-field entries; splitting, trailing-separator trimming and
	 * rebuilding all use it, so changing it changes the stored format.
	 */
	private static String CUS_ESCALATION_DELIMITOR = "";
	/**
	 * Separator between a field name and its value; only its first occurrence in an entry splits
	 * the name from the value.
	 */
	private static String CUS_NAME_VALUE_DELIMITOR = "";

	private NotificationEventStatus status;

	/**
	 * Transient, so Java serialization leaves the context out and a deserialized event holds null
	 * here until setContext is called.
	 */
	private transient NotificationEventContext context;

	private ScriptObject scriptObject;

	private long originNotificationID;

	private Notification targetNotification;

	private Date targetDate;

	private java.util.Date inCoverageDate;

	private long eventId;

	private String companyName;

	private String customFields;

	/**
	 * Milliseconds from now until the target date, converted to the requested unit; for a target
	 * 5000 ms ahead, getDelay(SECONDS) returns 5, and a past target gives a negative value.
	 */
	public long getDelay(TimeUnit unit) {
		return unit.convert(getTargetDate().getTime()
				- (System.currentTimeMillis()), TimeUnit.MILLISECONDS);
	}

	/**
	 * Orders events by remaining delay so the soonest target sorts first; the argument must be a
	 * DelayableEvent or the cast throws ClassCastException.
	 */
	public int compareTo(Delayed delayed) {
		if (getDelay(TimeUnit.MILLISECONDS) < ((DelayableEvent) delayed)
				.getDelay(TimeUnit.MILLISECONDS))
			return -1;
		else if (getDelay(TimeUnit.MILLISECONDS) > ((DelayableEvent) delayed)
				.getDelay(TimeUnit.MILLISECONDS))
			return 1;
		else
			return 0;
	}

	/**
	 * Created on first access with the interaction script-object name, so every value getter and
	 * setter below works on the same instance.
	 */
	public ScriptObject getScriptObject() {

		if (scriptObject == null) {
			scriptObject = new ScriptObjectImpl(
					TelviRoScriptObjectName.interaction.toString());

		}

		return scriptObject;
	}

	public void setScriptObject(ScriptObject scriptObject) {
		this.scriptObject = scriptObject;
	}

	public NotificationEventStatus getStatus() {
		return status;
	}

	public void setStatus(NotificationEventStatus status) {
		this.status = status;
	}

	public NotificationEventContext getContext() {
		return context;
	}

	public void setContext(NotificationEventContext context) {
		this.context = context;
	}

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	/**
	 * Returns the first element of the named variable as text; an absent variable, an empty one or
	 * a null first element yields an empty string rather than null.
	 */
	public String getStringValue(String var_name) {
		String result = null;

		if (getScriptObject() != null) {

			Variable variable = getScriptObject().getVariable(var_name);

			if (variable != null) {
				if ((variable.size() > 0) && (variable.get(0) != null)) {
					result = variable.get(0).toString();
				}
			}
		}

		if (result == null) {
			result = new String();
		}

		return result;
	}
	
	/**
	 * Collects the toString of every element in order; a missing variable gives an empty list,
	 * never null.
	 */
	public List<String> getStringListValue(String var_name) {
		List<String> strings = new ArrayList<String>();
		
		if (getScriptObject() != null) {

			Variable variable = getScriptObject().getVariable(var_name);

			if (variable != null) {				
				Iterator iter = variable.iterator();

				while(iter.hasNext()){
					strings.add(iter.next().toString());
				}
			}
		}

		return strings;
	}


	/**
	 * Gives 0 unless the first element is an Integer; a stored Float or a numeric string is not
	 * converted.
	 */
	public int getIntegerValue(String var_name) {
		int result = 0;

		if (getScriptObject() != null) {

			Variable variable = getScriptObject().getVariable(var_name);

			if ((variable != null) && (variable.size() > 0)
					&& (variable.get(0) instanceof Integer)) {
				result = ((Integer) variable.get(0)).intValue();
			}
		}

		return result;
	}

	/**
	 * Gives false unless the first element is a Boolean.
	 */
	public boolean getBooleanValue(String var_name) {
		boolean result = false;

		if (getScriptObject() != null) {

			Variable variable = getScriptObject().getVariable(var_name);

			if ((variable != null) && (variable.size() > 0)
					&& (variable.get(0) instanceof Boolean)) {
				result = ((Boolean) variable.get(0)).booleanValue();
			}
		}

		return result;
	}

	/**
	 * Gives 0 unless the first element is a Float, so a value stored with setIntegerValue reads
	 * back as 0 here.
	 */
	public float getFloatValue(String var_name) {
		float result = 0;

		if (getScriptObject() != null) {

			Variable variable = getScriptObject().getVariable(var_name);

			if ((variable != null) && (variable.size() > 0)
					&& (variable.get(0) instanceof Float)) {
				result = ((Float) variable.get(0)).floatValue();
			}
		}

		return result;
	}

	/**
	 * Each typed setter saves a new single-valued ScriptVariable under the name, so the matching
	 * getter reads this value back as the first element.
	 */
	public void setStringValue(String var_name, String value) {

		ScriptObject scriptObject = getScriptObject();

		if (null != scriptObject) {
			ScriptVariable variable = new ScriptVariable(var_name);
			variable.add(new String(value));
			scriptObject.saveVariable(variable);
		}
	}
	
	/**
	 * Every element must be a String because of the cast, and the list must be non-null because it
	 * is iterated directly.
	 */
	public void setStringListValue(String var_name, List<String> value) {

		ScriptObject scriptObject = getScriptObject();

		if (null != scriptObject) {
			ScriptVariable variable = new ScriptVariable(var_name);

			Iterator iter = value.iterator();

			while(iter.hasNext()){
				String str = (String)iter.next();
				variable.add(new String(str));
			}

			scriptObject.saveVariable(variable);
		}
	}

	public void setIntegerValue(String var_name, int value) {

		ScriptObject scriptObject = getScriptObject();

		if (null != scriptObject) {
			scriptObject.saveVariable(new ScriptVariable(var_name, new Integer(
					value)));
		}
	}

	public void setBooleanValue(String var_name, boolean value) {

		ScriptObject scriptObject = getScriptObject();

		if (null != scriptObject) {
			scriptObject.saveVariable(new ScriptVariable(var_name,
					new Boolean(value)));
		}
	}

	public void setFloatValue(String var_name, float value) {

		ScriptObject scriptObject = getScriptObject();

		if (null != scriptObject) {
			scriptObject
					.saveVariable(new ScriptVariable(var_name, new Float(value)));
		}
	}

	public boolean variableExists(String var_name) {
		boolean result = false;

		ScriptObject scriptObject = getScriptObject();

		if (null != scriptObject) {
			result = scriptObject.variableExists(var_name);
		}

		return result;
	}

	/**
	 * An unset target date is fixed to the current time on first read and kept, so from then on
	 * the event counts as due.
	 */
	public Date getTargetDate() {
		if (this.targetDate == null) {
			this.targetDate = new Date();
		}

		return this.targetDate;
	}

	public void setTargetDate(Date targetDate) {
		this.targetDate = targetDate;
	}

	public void setInCoverageDate(java.util.Date date) {
		this.inCoverageDate = date;
	}

	/**
	 * Same lazy default as getTargetDate: the first read with no date stores the current time.
	 */
	public java.util.Date getInCoverageDate() {
		if (this.inCoverageDate == null) {
			this.inCoverageDate = new java.util.Date();
		}

		return inCoverageDate;
	}

	/**
	 * True only while the target date is strictly in the future; once the delay reaches zero the
	 * event is due.
	 */
	public boolean isDelayed() {
		if (getDelay(TimeUnit.MILLISECONDS) > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Passes the current status to the inherited required-list builder, so the result depends on
	 * the status at call time.
	 */
	public List<Object> registerRequired() {
		return createRequiredList(getStatus());
	}

	@Override
	public List<Object> registerMyEquates() {
		return createEquatesList();
	}

	public long getOriginNotificationID() {
		return originNotificationID;
	}

	public void setOriginNotificationID(long originNotificationID) {
		this.originNotificationID = originNotificationID;
	}

	public Notification getTargetNotification() {
		return targetNotification;
	}

	public void setTargetNotification(Notification targetNotification) {
		this.targetNotification = targetNotification;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getCustomFields() {
		return this.customFields;
	}

	public void setCustomFields(String fields) {
		this.customFields = fields;
	}

	/**
	 * Scans the entries in order and returns the value of the first one whose trimmed name equals
	 * FieldName, ignoring case. Text after the first name separator, including any further
	 * separators, is the value. No match, or an empty argument or field string, gives "".
	 */
	@Override
	public String getCustomField(String FieldName) {
		String result = "";

		// get the customer field string
		String customFields = getCustomFields();

		if ((!StringUtility.isEmptyString(customFields))
				&& (!StringUtility.isEmptyString(FieldName))) {
			// there are some custome fields
			// seperate out the individual fields
			String[] fields = customFields.split(CUS_ESCALATION_DELIMITOR + "");

			for (String field : fields) {

				if (!StringUtility.isEmptyString(field)) {
					// get the delimiting charactor position
					int pos = field.indexOf(CUS_NAME_VALUE_DELIMITOR);

					// pos > 0 rules out an empty name; pos < length - 1 rules out an empty value.
					if ((pos > 0) && (pos < (field.length() - 1))) {
						String fieldName = field.substring(0, pos);
						String fieldValue = field.substring(pos + 1);

						if (!StringUtility.isEmptyString(fieldName)
								&& !StringUtility.isEmptyString(fieldValue)) {

							// compare the filed name
							if (fieldName.trim().equalsIgnoreCase(
									FieldName.trim())) {
								// return the value as a match
								result = fieldValue;
								break;
							}

						}
					}

				}

			}

		}

		return result;
	}

	/**
	 * Removes every entry whose name matches, not just the first, and rebuilds the rest; entries
	 * with no name separator are dropped from the rebuilt string. The stored string changes only
	 * when something matched, so a miss leaves it untouched. For example, entries a, b, a with
	 * FieldName "A" leave just b.
	 */
	@Override
	public boolean removeCustomField(String FieldName) {
		boolean result = false;

		String customFields = getCustomFields();
		StringBuffer newCustomFields = new StringBuffer();

		if (StringUtility.isEmptyString(FieldName)) {
			return false;
		}

		if ((StringUtility.isEmptyString(customFields))
				|| (StringUtility.isEmptyString(FieldName))) {
			// no point in looking any further
		} else {
			// there are some custome fields
			// seperate out the individual fields
			String[] fields = customFields.split(CUS_ESCALATION_DELIMITOR + "");

			for (String field : fields) {

				if (!StringUtility.isEmptyString(field)) {
					// get the delimiting charactor position
					int pos = field.indexOf(CUS_NAME_VALUE_DELIMITOR);

					if (pos > 0) {
						String fieldName = field.substring(0, pos);

						if (!StringUtility.isEmptyString(fieldName)) {

							// compare the filed name
							if (fieldName.trim().equalsIgnoreCase(
									FieldName.trim())) {
								// remove this field and set the flag to return
								result = true;
							} else {
								// keep the other well-formed fields
								newCustomFields.append(field);
								newCustomFields.append(CUS_ESCALATION_DELIMITOR);
							}
						}
					}

				}
			}
		}

		// Drops the separator appended after the last kept entry.
		if ((newCustomFields.length() > 0)
				&& newCustomFields.charAt(newCustomFields.length() - 1) == CUS_ESCALATION_DELIMITOR
						.charAt(0)) {
			newCustomFields.setLength(newCustomFields.length() - 1);
		}

		if (result) {
			setCustomFields(newCustomFields.toString());
		}

		return result;
	}

	/**
	 * Matching entries keep their stored name but take the new value, and other well-formed
	 * entries are copied. If none matched, the field is appended under fieldName. Once past the
	 * null/empty guard it always stores the result and returns true. For example, with x=1 and y=2
	 * stored, setting "Y" to 5 stores x=1 then y=5.
	 */
	@Override
	public boolean setCustomField(String fieldName, Object value) {
		boolean result = false;

		boolean match = false;

		String customFields = getCustomFields();
		StringBuffer newCustomFields = new StringBuffer();

		if ((StringUtility.isEmptyString(fieldName)) || (value == null)) {
			// all field values should be specified
			return false;
		}

		if ((StringUtility.isEmptyString(customFields))
				|| (StringUtility.isEmptyString(fieldName))) {
			// no point in looking any further
		} else {
			// there are some custome fields
			// seperate out the individual fields
			String[] fields = customFields.split(CUS_ESCALATION_DELIMITOR + "");

			for (String field : fields) {

				if (!StringUtility.isEmptyString(field)) {
					// get the delimiting charactor position
					int pos = field.indexOf(CUS_NAME_VALUE_DELIMITOR);

					if (pos > 0) {
						String currFieldName = field.substring(0, pos);

						if (!StringUtility.isEmptyString(currFieldName)) {

							// compare the filed name
							if (currFieldName.trim().equalsIgnoreCase(
									fieldName.trim())) {
								// change the current field value
								newCustomFields.append(currFieldName);
								newCustomFields
										.append(CUS_NAME_VALUE_DELIMITOR);
								newCustomFields.append(value.toString());
								// indicate a match
								match = true;
								result = true;
							} else {
								// just add the field info
								newCustomFields.append(field);
							}

							newCustomFields.append(CUS_ESCALATION_DELIMITOR);
						}
					}
				}

			}
		}

		// Appended last without a trailing separator, so new fields go to the end of the string.
		if (!match) {
			// no existing filed matched,
			// add this as new filed
			newCustomFields.append(fieldName);
			newCustomFields.append(CUS_NAME_VALUE_DELIMITOR);
			newCustomFields.append(value.toString());
			result = true;
		}

		// Trims the trailing separator the loop leaves after the last copied or replaced entry.
		if (newCustomFields.charAt(newCustomFields.length() - 1) == CUS_ESCALATION_DELIMITOR
				.charAt(0)) {
			newCustomFields.setLength(newCustomFields.length() - 1);
		}

		// set the custom fields
		setCustomFields(newCustomFields.toString());

		return result;
	}

	/**
	 * Gives null when the field is missing or is not a valid int: "12" gives 12, "12.5" gives
	 * null.
	 */
	@Override
	public Integer getCustomFieldAsInteger(String FieldName) {
		Integer result = null;

		String value = getCustomField(FieldName);

		if (!StringUtility.isEmptyString(value)) {
			try {

				result = new Integer(Integer.parseInt(value));

			} catch (NumberFormatException e) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Same rules as the Integer variant, parsed as a long.
	 */
	@Override
	public Long getCustomFieldAsLong(String FieldName) {
		Long result = null;

		String value = getCustomField(FieldName);

		if (!StringUtility.isEmptyString(value)) {
			try {

				result = new Long(Long.parseLong(value));

			} catch (NumberFormatException e) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Boolean.parseBoolean never throws and is true only for "true" in any case, so any other
	 * non-empty value yields FALSE, and only a missing field yields null.
	 */
	@Override
	public Boolean getCustomFieldAsBoolean(String FieldName) {
		Boolean result = null;

		String value = getCustomField(FieldName);

		if (!StringUtility.isEmptyString(value)) {
			try {

				result = new Boolean(Boolean.parseBoolean(value));

			} catch (NumberFormatException e) {
				result = null;
			}
		}
		return result;
	}

	/**
	 * Builds one name/value entry in the stored format without the entry separator, so callers
	 * joining several entries must add it themselves; Value must be non-null.
	 */
	public static String createCustomeField(String FieldName, Object Value) {
		String result = FieldName + CUS_NAME_VALUE_DELIMITOR
				+ Value.toString();

		return result;
	}
}
