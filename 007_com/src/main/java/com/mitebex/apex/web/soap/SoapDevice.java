package com.mitebex.apex.web.soap;

import com.mitebex.foundation.utility.StringUtility;

/**
 * Base device received over SOAP. externallyOwned is kept as text and only checked in validate.
 */
public class SoapDevice {
    String         name;
    boolean        active;
    /**
     * default is a Java keyword, so the flag uses the capitalised name.
     */
    boolean        Default;
    SoapUserServiceProvider  userServiceProvider;
    int            delay;
    String priorityThreshold;
    String  externallyOwned;
    
    public SoapDevice() {
        
    }
    
    /**
     * @param name
     * @param active
     * @param Default
     * @param userServiceProvider
     * @param delay
     * @param priorityThreshold
     * @param isExternallyOwned
     */
    public SoapDevice( String name, boolean active, boolean Default, SoapUserServiceProvider userServiceProvider, int delay, String priorityThreshold, String isExternallyOwned) {
        this.name = name;
        this.active = active;
        this.Default = Default;
        this.userServiceProvider = userServiceProvider;
        this.delay = delay;
        this.priorityThreshold = priorityThreshold;
        // Set through the setter, so a subclass overriding it is honoured.
        this.setExternallyOwned(isExternallyOwned);
    }

    /**
     * @return the active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @param active the active to set
     */
    public void setActive( boolean active ) {
        this.active = active;
    }

    /**
     * @return the Default
     */
    public boolean isDefault() {
        return Default;
    }

    /**
     * @param Default the Default to set
     */
    public void setDefault( boolean Default ) {
        this.Default = Default;
    }

    

    /**
     * @return the delay
     */
    public int getDelay() {
        return delay;
    }

    /**
     * @param delay the delay to set
     */
    public void setDelay( int delay ) {
        this.delay = delay;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName( String name ) {
        this.name = name;
    }

    /**
     * @return the priorityThreshold
     */
    public String getPriorityThreshold() {
        return priorityThreshold;
    }

    /**
     * @param priorityThreshold the priorityThreshold to set
     */
    public void setPriorityThreshold( String priorityThreshold ) {
        this.priorityThreshold = priorityThreshold;
    }

    /**
     * @return the userServiceProvider
     */
    public SoapUserServiceProvider getUserServiceProvider() {
        return userServiceProvider;
    }

    /**
     * @param userServiceProvider the userServiceProvider to set
     */
    public void setUserServiceProvider(SoapUserServiceProvider userServiceProvider) {
        this.userServiceProvider = userServiceProvider;
    }

    /**
     * Returns the first failing status, or null when valid. Checks run in order: name, then delay,
     * then externally-owned.
     */
    public SoapReturnStatus validate(){
        if (StringUtility.isEmptyString(this.getName())){
            return SoapReturnStatus.DEVICE_INVALID_NAME;
        }else if (this.getDelay() < 0){
        	// Only negative delays are rejected. Zero is accepted.
        	return SoapReturnStatus.INVALID_DELAY_TIME;
        }
        // Accepts only "true" or "false" in any letter case. Empty or other text fails.
        if(StringUtility.isEmptyString( this.externallyOwned ) || !(this.externallyOwned.equalsIgnoreCase("TRUE") || this.externallyOwned.equalsIgnoreCase("FALSE"))){
        	return SoapReturnStatus.INVALID_EXTERNAL_OWNED;
        }
        
        // Null means valid, and subclasses such as SoapEmailDevice depend on that to add their own
        // checks.
        return null;
    }
    
    public String getExternallyOwned() {
		return externallyOwned;
	}

	public void setExternallyOwned(String externallyOwned) {
		this.externallyOwned = externallyOwned;
	}
}
