package com.mitebex.apex.model;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Timestamp;
import java.util.List;

/**
 * Implements all methods for the interface CustomValue
 */
public class CustomValueImpl extends TelviRoObject implements CustomValue, SynchronizableModelObject {

	private long id;
	private CustomField customField;
	private String value;
	private Long webUpdated;

	private String externalKey;
	private boolean externallyOwned;
	private Timestamp lastSyncDate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public CustomField getCustomField() {
		return customField;
	}

	public void setCustomField(CustomField customField) {
		this.customField = customField;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/**
	 * This implementation of toString simply outputs the value of the custom
	 * field.
	 */
	public String toString() {
		return getValue();
	}

	/**
	 * This method is used to determine if the CustomValue matches the
	 * submitted Custom Field id.
	 *
	 * @param customId the id of the Custom Field to match
	 * @return true if the value's custom field matches the custom field id
	 * submitted
	 */
	public boolean matchesCustomFieldById(long customId) {
		return getCustomField().getId() == customId;
	}


	/**
	 * This method is used to determine if the CustomValue contains the
	 * submitted String value.
	 *
	 * @param searchValue the search value to match
	 * @param type the SearchType to match
	 * @return true if the CustomValue matches the submitted search string and
	 * SearchType
	 *
	 * @exception NumberFormatException which can occur if the Custom Field type is Integer
	 * and the search value or the value is not parsable as an integer.
	 */
	public boolean matchesValue(String searchValue, SearchType type) {
		boolean returnValue = false;

		if (type != null &&
				((searchValue != null && this.value != null) || type.isBoolean()) &&
				type.isDisplayable()) {

			if (type.equals(SearchType.BEGINS_WITH)) {
				returnValue = this.value.toUpperCase().startsWith(searchValue.toUpperCase());
			} else if (type.equals(SearchType.ENDS_WITH)) {
				returnValue = this.value.toUpperCase().endsWith(searchValue.toUpperCase());
			} else if (type.equals(SearchType.EQUALS)) {
				returnValue = this.value.equalsIgnoreCase(searchValue);
			} else if (type.equals(SearchType.CONTAINS)) {
				returnValue = this.value.toUpperCase().contains(searchValue.toUpperCase());
			} else if (type.equals(SearchType.GREATER_THAN)) {
				if (this.getCustomField().getEnumType().equals(CustomType.INTEGER)) {
					returnValue = Integer.parseInt(this.value) > Integer.parseInt(searchValue);
				} else {
					// default to comparing the value using comparisions as Strings
					returnValue = this.value.compareToIgnoreCase(searchValue) > 0;
				}
			} else if (type.equals(SearchType.LESS_THAN)) {
				if (this.getCustomField().getEnumType().equals(CustomType.INTEGER)) {
					returnValue =  Integer.parseInt(this.value) < Integer.parseInt(searchValue);
				} else {
					// default to comparing the value using comparisions as Strings
					returnValue = this.value.compareToIgnoreCase(searchValue) < 0;
				}
			}  else if (type.equals(SearchType.TRUE)) {
					returnValue =  Boolean.TRUE.toString().equals(this.value);

			} else if (type.equals(SearchType.FALSE)) {
				returnValue = Boolean.FALSE.toString().equals(this.value) ||
				 (StringUtility.isEmptyString(value)) ;
			}
		}

		return returnValue;
	}

	/**
	 * Provide a natural ordering that is the same as the subclass comparison of
	 * CustomFields.
	 * @param val the CustomValue to compare the object's CustomField to
	 * @return the comparison of the CustomField with this objects CustomField
	 */
	public int compareTo(CustomValue val) {
		return val.getCustomField().compareTo(this.customField);
	}

	public List<Object> registerMyEquates() {
		Object[] equates = { getCustomField(), getValue() };

		return createEquatesList(equates);
	}

	public Long getWebUpdated() {
		return webUpdated;
	}

	public void setWebUpdated(Long webUpdated) {
		this.webUpdated = webUpdated;
	}

	public String getExternalKey() {
		return externalKey;
	}

	public void setExternalKey(String externalKey) {
		this.externalKey = externalKey;
	}

	public boolean isExternallyOwned() {
		return externallyOwned;
	}

	public void setExternallyOwned(boolean externallyOwned) {
		this.externallyOwned = externallyOwned;
	}

	public Timestamp getLastSyncDate() {
		return lastSyncDate;
	}

	public void setLastSyncDate(Timestamp lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}

	public boolean isNew() {
		return (getId() == 0);
	}
}
