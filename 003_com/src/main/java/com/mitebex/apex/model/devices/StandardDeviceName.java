/*
 * Holds a device name with a description and a device type, ordered first by type and then by
 * name. Name and type are the only values passed to the equality list in registerMyEquates.
 * getTypeName falls back to a fixed label when no type is set, and webUpdated is stored and
 * returned as given.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.AuditableModelObject;
import com.mitebex.apex.model.LogMessages;

import java.util.List;

/**
 * A standard device name.
 */
public class StandardDeviceName 
        extends TelviRoObject
        implements Comparable, DeviceName, AuditableModelObject {

    private long id;
    
    protected String description;
    
    protected String name;
    
    protected DeviceType type;
    
    private Long webUpdated;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public long getId() {
        return id;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void setId(long id) {
        this.id = id;
    }    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDescription(String description) {
        this.description = description;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return name;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void setName(String name) {
        this.name = name;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public DeviceType getType() {
        return type;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void setType(DeviceType type) {
        this.type = type;
    }

    /**
     * Only name and type are passed to createEquatesList; id, description and webUpdated are left
     * out of it.
     */
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[]{getName(), getType()});
    }
    
    @Override
    public int compareTo(Object o) {
        int retVal = 0;

        // A null argument raises ClassCastException with the logged message, not
        // NullPointerException.
        if (o == null) {
            throw new ClassCastException(logString(LogMessages.INVALID_COMPARE));
        }

        // The argument is cast to DeviceName, so any other class throws ClassCastException. Both
        // types must be non-null or this line throws NullPointerException.
        retVal = getType().compareTo(((DeviceName)o).getType());

        // Names break ties between equal types. For example, with the same type, "Beta" against
        // "Alpha" gives a positive result.
        if (retVal == 0) {
            retVal = getName().compareTo(((DeviceName)o).getName());
        }

        return retVal;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getTypeName() {
        // With no type, "UNKNOWN" is returned instead of throwing.
        if (getType() != null) {
            return getType().toString();
        } else {
            return "UNKNOWN";
        }
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public Long getWebUpdated() {
        return webUpdated;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void setWebUpdated(Long webUpdated) {
        this.webUpdated = webUpdated;
    }    
    
}
