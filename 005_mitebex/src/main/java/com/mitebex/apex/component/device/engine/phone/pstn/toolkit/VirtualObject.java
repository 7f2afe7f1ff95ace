/*
 * Wraps a COM virtual phone object: initialize creates it and calls its own initialize, and the
 * other public methods forward to it. Every forwarding method first checks that the object exists,
 * so calling one before initialize throws PhoneHalException with strings[4]. COM and other
 * failures are rethrown as PhoneHalException, with a prefix from strings.
 */
package com.mitebex.apex.component.device.engine.phone.pstn.toolkit;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.inzoom.comjni.ComJniException;

import jacozoom.APVirtualPhone.clsVirtualPhone;

public class VirtualObject extends TelviRoObject {
	// Exception messages
	private static final String[] strings = { "", "", "", "", "" };

	// Member Variables
	private clsVirtualPhone virtualPhone = null;
	
	public VirtualObject() {
		
	}

	/**
	 * @throws PhoneHalException 
	 */
	public void initialize() throws PhoneHalException {
		try
		{
			setVirtualPhone(new clsVirtualPhone());
			// Runs through the getter, so it depends on the object having just been stored.
			getVirtualPhone().initialize();
		}
		catch (Exception e) {
			throw new PhoneHalException(strings[1] + e.toString());
		}
	}
	
	/**
	 * @throws PhoneHalException
	 */
	public void terminate() throws PhoneHalException {
		validateVirtualPhone();
		
		try
		{
			// validateVirtualPhone has already ruled out a null field here.
			virtualPhone.terminate();
		}
		catch (Exception e) {
			throw new PhoneHalException(strings[0] + e.toString());
		}
	}	
	
	/**
	 * @param keyDisplay
	 * @throws PhoneHalException
	 */
	public void setKeyDisplay(String[] keyDisplay)  throws PhoneHalException  {
		validateVirtualPhone();

        try {
            virtualPhone.setKeyDisplay(keyDisplay);
        } catch (ComJniException e) {
            throw new PhoneHalException(strings[2] + e.toString());
        } 
    }
	
	/**
	 * @return the telephone id
	 * @throws PhoneHalException
	 */
	public short whoIs() throws PhoneHalException {
		 // Never returned as is: success overwrites it and failure throws.
		 short telId = -1;
		 
		 validateVirtualPhone();
		 
		 try {
			 telId = getVirtualPhone().whoIs();
		 } catch (ComJniException e) {
	            // Unlike the other methods, this one does not append the cause's text.
	            throw new PhoneHalException(strings[3]);
	     }
		 
		 return telId;
	}
		
	/**
	 * @throws PhoneHalException
	 */
	private void validateVirtualPhone() throws PhoneHalException  {
		 
		if (getVirtualPhone() == null) throw new PhoneHalException(strings[4]);
	}
	
	/**
	 * @return the virtualPhone
	 */
	private clsVirtualPhone getVirtualPhone() { return virtualPhone; }

	 /**
	 * @param virtualPhone
	 */
	private void setVirtualPhone(clsVirtualPhone virtualPhone) { this.virtualPhone = virtualPhone; }	
}
