package com.mitebex.apex.component.monitor.health;

public class HealthEvent {

    private HealthNotificationType type;
    private String[] amplifyingInfo;
    
    public HealthEvent(HealthNotificationType type, String... amplifyingInfo) {
        this.type = type;
        this.amplifyingInfo = amplifyingInfo;
    }

    /**
     * Get amplifyingInfo property.
     *
     * @return Returns the amplifyingInfo.
     */
    public String[] getAmplifyingInfo() {
        return amplifyingInfo;
    }


    /**
     * Set amplifyingInfo property.
     *
     * @param amplifyingInfo The amplifyingInfo to set.
     */
    public void setAmplifyingInfo(String... amplifyingInfo) {
        this.amplifyingInfo = amplifyingInfo;
    }


    /**
     * Get type property.
     *
     * @return Returns the type.
     */
    public HealthNotificationType getType() {
        return type;
    }


    /**
     * Set type property.
     *
     * @param type The type to set.
     */
    public void setType(HealthNotificationType type) {
        this.type = type;
    }
}
