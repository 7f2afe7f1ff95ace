package com.mitebex.apex.model.devices;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.AuditableModelObject;
import com.mitebex.apex.model.LogMessages;

import java.util.List;

/**
 * This class represents a standard device name.
 *
 */
public class StandardDeviceName extends TelviRoObject implements Comparable, DeviceName, AuditableModelObject {
    /**
     * Unlike OrgDeviceName, these setters store values without length or character checks.
     */
    protected String description;
    protected String name;
    protected DeviceType type;
    private long id;
    /**
     * This is boxed, so it stays null until set.
     */
    private Long webUpdated;

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.devices.DeviceName#getId()
     */
    public long getId() {
        return id;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.devices.DeviceName#setId(long)
     */
    public void setId(long id) {
        this.id = id;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.devices.DeviceName#getDescription()
     */
    public String getDescription() {
        return description;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.devices.DeviceName#setDescription(java.lang.String)
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.devices.DeviceName#getName()
     */
    public String getName() {
        return name;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.devices.DeviceName#setName(java.lang.String)
     */
    public void setName(String name) {
        this.name = name;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.devices.DeviceName#getType()
     */
    public DeviceType getType() {
        return type;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.devices.DeviceName#setType(com.mitebex.apex.model.devices.DeviceType)
     */
    public void setType(DeviceType type) {
        this.type = type;
    }

    public List<Object> registerMyEquates() {
        // Only name and type are registered as equates; id and description are excluded.
        return createEquatesList(new Object[]{getName(), getType()});
    }

    /**
     * Sort by type and then name
     *
     * @param o the other object
     * @return an integer less than, equal to or greater then zero, depending on
     *         if the the other object is less than, equal to, or greater than
     *         this object.
     */
    public int compareTo(Object o) {
        int retVal = 0;
        if (o == null) {
            throw new ClassCastException(logString(LogMessages.INVALID_COMPARE));
        } else {
            // Sorts by type, then by case-sensitive name. The argument may be any DeviceName, but
            // a null type on this side throws NullPointerException.
            retVal = this.getType().compareTo(
                    ((DeviceName) o).getType());

            if (retVal == 0) {
                retVal = this.getName().compareTo(
                        ((DeviceName) o).getName());
            }

        }
        return retVal;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.devices.DeviceName#getTypeName()
     */
    public String getTypeName() {
        // Returns "UNKNOWN" instead of failing when no type is set.
        if (this.getType() != null) {
            return getType().toString();
        }
        return "UNKNOWN";
    }

    /**
	 * @return the webUpdated
	 */
	public Long getWebUpdated() {
		return webUpdated;
	}

	/**
	 * @param webUpdated the webUpdated to set
	 */
	public void setWebUpdated(Long webUpdated) {
		this.webUpdated = webUpdated;
	}


}
