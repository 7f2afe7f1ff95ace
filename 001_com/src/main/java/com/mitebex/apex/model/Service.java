package com.mitebex.apex.model;

/**
 * A Service recipient with a description and a service type.
 */
public interface Service extends Recipient
{
    /**
     * Get the description that gives information
     * about what the service does.
     * @return description
     */
    public String getDescription();

    /**
     * Set the description that gives information
     * about what the service does.
     * @param description - service description
     */
    public void setDescription(String description);

    /**
     * Get the type of the service.
     * @return serviceType - code representing the type of the service.
     */
    public String getServiceType();

    /**
     * Set the type of the service.
     * @param serviceType - code representing the type of the service.
     */
    public void setServiceType(String serviceType);
}
