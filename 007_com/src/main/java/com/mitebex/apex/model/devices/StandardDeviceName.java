/*
 * Models a device name shared across organizations, with plain setters that do no validation;
 * OrgDeviceName copies its name, description and type and falls back to its type. Sorting is by
 * type, then by name with case counted, and registerMyEquates reports name and type.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.AuditableModelObject;
import com.mitebex.apex.model.LogMessages;

import java.util.List;

public class StandardDeviceName extends TelviRoObject implements Comparable,
		DeviceName, AuditableModelObject  {
	private long id;
	protected String name;
	protected String description;
	protected DeviceType type;
  /**
   * Boxed, so it can be null; this class only stores and returns it.
   */
  private Long webUpdated;

	public long getId() {
		return this.id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getDescription() {
		return this.description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getName() {
		return this.name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public DeviceType getType_2() {
		return this.type;
	}
	public void setType(DeviceType type) {
		this.type = type;
	}


	public List<Object> registerMyEquates() {
		return createEquatesList(getName(), getType_2());
	}

	public int compareTo(Object o) {
		int orgComparison = 0;
		if (o == null)
			throw new ClassCastException(
					logString(LogMessages.INVALID_COMPARE));
		// The argument is cast to DeviceName, so any DeviceName can be compared; a null type on
		// this side throws NullPointerException.
		orgComparison = getType_2().compareTo(((DeviceName) o).getType_2());
		if (orgComparison == 0)
			orgComparison = getName().compareTo(((DeviceName) o).getName());
		return orgComparison;
	}

	public String getTypeName() {
		// A missing type yields an empty string rather than an exception.
		return (getType_2() != null)?getType_2().toString():"";
	}

  public Long getWebUpdated() {
    return this.webUpdated;
  }

  public void setWebUpdated(Long webUpdated) {
    this.webUpdated = webUpdated;
  }

}
