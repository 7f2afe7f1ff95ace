/*
 * Holds the editable phone-number parts of a voice device for the web layer and moves them between
 * the form and the VoiceDevice model. Creating the view or calling setDevice copies the device's
 * area code, country, extension and number into fields, then lets DeviceView copy its shared
 * fields. getDevice writes those fields back into the same device object. Each setter resets the
 * validation status only when its value really changes.
 */
package com.mitebex.apex.web.view.devices;

import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.foundation.utility.StringUtility;

public class VoiceDeviceView extends DeviceView
{
	/**
	 * The device being edited: it is filled from at creation or in setDevice, and written back to
	 * in getDevice.
	 */
	private VoiceDevice voiceDevice;
	
	private String areaCode;
	private String country;
	private String extension;
	private String number;
	
	/**
	 * With this constructor voiceDevice stays null, so setDevice must be called before getDevice.
	 */
	public VoiceDeviceView ( )
	{
	}
	public VoiceDeviceView ( VoiceDevice voiceDevice )
	{
		this.voiceDevice = voiceDevice;
		populateView();
	}
	private void populateView ()
	{
		this.areaCode = voiceDevice.getAreaCode();
		this.country = voiceDevice.getCountry();
		this.extension = voiceDevice.getExtension();
		this.number = voiceDevice.getNumber();
		// A new device with no country gets the country code of its owner's current site, so a
		// fresh form starts with a country filled in.
		if ( voiceDevice.isNew() && StringUtility.isEmptyString( this.country ) )
			this.country = voiceDevice.getOwner().getCurrentSite().getAddress().getCountry().getCountryCode();
		
		// The shared DeviceView fields are copied only after the voice fields are set.
		super.populateView( voiceDevice );
	}
	public void setDevice( VoiceDevice voiceDevice )
	{	
		this.voiceDevice = voiceDevice;
		populateView();
	}
	public VoiceDevice getDevice()
	{
		// Builds the phone number from the current view fields, then lets DeviceView write back
		// the shared fields before the same device is returned.
		voiceDevice.setPhoneNumber( getPhoneNumber() );
		super.populateDevice( voiceDevice );
		return voiceDevice;
	}
	public void setPhoneNumber( PhoneNumber phoneNumber )
	{
		setAreaCode( phoneNumber.getAreaCode() );
		setCountry( phoneNumber.getCountryCode() );
		setExtension( phoneNumber.getExtension() );
		setNumber( phoneNumber.getNumber() );
	}
	public PhoneNumber getPhoneNumber()
	{
		PhoneNumber phoneNumber = new PhoneNumber();
		phoneNumber.setAreaCode( this.areaCode );
		// The country code is set only when it is non-empty and is not the "EMPTY_COUNTRY_CODE"
		// marker; in those cases the PhoneNumber keeps whatever country code it starts with.
		if ( ! StringUtility.isEmptyString( country ) && ! country.equals( "EMPTY_COUNTRY_CODE" ) )
			phoneNumber.setCountryCode( this.country );
		phoneNumber.setExtension( this.extension );
		phoneNumber.setNumber( this.number );
		return phoneNumber;
	}
    public void setAreaCode( String areaCode )
    {
    	// The status is reset only on a real change: null to "613" or "613" to null resets it,
    	// "613" to "613" or null to null does not. setCountry, setExtension and setNumber use the
    	// same test.
    	if ( areaCode == null && this.areaCode != null )
    		resetValidationStatus();
    	else if ( areaCode != null && ! areaCode.equals( this.areaCode ) )
    		resetValidationStatus();
        this.areaCode = areaCode;
    }
    public String getAreaCode()
    {
        return areaCode;
    }
    public void setCountry( String country )
    {
    	if ( country == null && this.country != null )
    		resetValidationStatus();
    	else if ( country != null && ! country.equals( this.country ) )
    		resetValidationStatus();
        this.country = country;
    }
    public String getCountry()
    {
        return country;
    }
    public void setExtension( String extension )
    {
    	if ( extension == null && this.extension != null )
    		resetValidationStatus();
    	else if ( extension != null && ! extension.equals( this.extension ) )
    		resetValidationStatus();
    	this.extension = extension;
    }
    public String getExtension()
    {
        return extension;
    }
    public void setNumber( String number )
    {
    	if ( number == null && this.number != null )
    		resetValidationStatus();
    	else if ( number != null && ! number.equals( this.number ) )
    		resetValidationStatus();
        this.number = number;
    }
    public String getNumber()
    {
        return number;
    }
}
