package com.mitebex.apex.model.devices;

/**
 * This interface must be implemented by DeviceName classes
 *
 */
public interface DeviceName {

    /**
     * Gets Device name.
     *
     * @return the name
     */
    String getName();

    /**
     * Sets Device name.
     *
     * @param name device name to set
     */
    void setName(String name);

    /**
     * Gets Device description.
     *
     * @return the description
     */
    String getDescription();

    /**
     * Sets Device description.
     *
     * @param description device description to set
     */
    void setDescription(String description);


    /**
     * Gets ID.
     *
     * @return the id
     */
    long getId();

    /**
     * Sets ID.
     *
     * @param id device id to set
     */
    void setId(long id);


    /**
     * Gets Device type.
     *
     * @return the {@link DeviceType} of the device
     */
    DeviceType getType();

    /**
     * Sets Device type.
     *
     * @param type the {@link DeviceType} of the device
     */
    void setType(DeviceType type);

    /**
     * Gets the device type name.
     *
     * @return the type name
     */
    String getTypeName();
}
