/*
 * Answers a device search by stamping the server time as GMT text, storing the status as text, and
 * sorting each found device into one of eight typed lists keyed by its device type. Each device is
 * wrapped in the matching SoapFind view, and the eight lists become the arrays of one
 * SoapFindDevice. When the device list is null, only the timestamp and status are set and the
 * devices property stays null.
 */
package com.mitebex.apex.web.soap417;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.devices.BESDevice;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.GenDevice;
import com.mitebex.apex.model.devices.InstantMsgDevice;
import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.web.soap.SoapReturnStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class FindDevicesReturn {
	private String status;
	
	private SoapFindDevice devices;
	
	/**
	 * Package-private, unlike the other fields; holds the formatted text, not the Date.
	 */
	String serverTimestamp;
	
	public FindDevicesReturn(Date serverTimestamp, SoapReturnStatus status, List <Device> devices){
		
		
		
		// The pattern uses a 12-hour clock with an AM/PM marker, so 14:05:09 GMT becomes 2:05:09
		// PM; the marker text comes from the default locale.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
		
		// Without this the formatter uses the server's default zone and the text shifts by its
		// offset.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		this.serverTimestamp = formatter.format(serverTimestamp);
		
		this.status = status.toString();
		
		// An empty list still builds a SoapFindDevice whose eight arrays are all empty.
		if (devices != null) {
			
			Collection <SoapFindBlackBerryDevice> blackberryDevices = new ArrayList <SoapFindBlackBerryDevice>();
			Collection <SoapFindEmailDevice> emailDevices = new ArrayList <SoapFindEmailDevice>();
			Collection <SoapFindIMDevice> imDevices = new ArrayList <SoapFindIMDevice>();
			Collection <SoapFindNumericPagerDevice> numericDevices = new ArrayList <SoapFindNumericPagerDevice>();
			Collection <SoapFindTextPagerDevice> textPagerDevices = new ArrayList <SoapFindTextPagerDevice>();
			Collection <SoapFindTextPhoneDevice> textPhoneDevices = new ArrayList <SoapFindTextPhoneDevice>();
			Collection <SoapFindVoiceDevice> voiceDevices = new ArrayList <SoapFindVoiceDevice>();
			Collection <SoapFindGenDevice> genericDevices = new ArrayList <SoapFindGenDevice>();
						
			// The checks are separate ifs, not a chain; a device whose type matches none of the
			// eight is left out of the reply. Each cast relies on the type code matching the
			// object's class, otherwise a ClassCastException ends the constructor.
			for(Device device: devices) {
			
				if (device.getType().equals(DeviceType.BES))
					blackberryDevices.add(new SoapFindBlackBerryDevice((BESDevice) device));
					
				if (device.getType().equals(DeviceType.EMAIL))
					emailDevices.add(new SoapFindEmailDevice((EmailDevice) device));
					
				if (device.getType().equals(DeviceType.IM))
					imDevices.add(new SoapFindIMDevice((InstantMsgDevice)device));
					
				if (device.getType().equals(DeviceType.NUMERIC_PAGER))
					numericDevices.add(new SoapFindNumericPagerDevice((NumericPagerDevice)device));
					
				if (device.getType().equals(DeviceType.TEXT_PAGER))
					textPagerDevices.add(new SoapFindTextPagerDevice((TextPagerDevice)device));
					
				if (device.getType().equals(DeviceType.TEXT_PHONE))
					textPhoneDevices.add(new SoapFindTextPhoneDevice((TextPhoneDevice)device));
					
				if (device.getType().equals(DeviceType.VOICE))
					voiceDevices.add(new SoapFindVoiceDevice((VoiceDevice)device));
					
				if (device.getType().equals(DeviceType.GENERIC))
					genericDevices.add(new SoapFindGenDevice((GenDevice)device));
				
			}
			
			// These zero-length arrays only give toArray the element type; toArray allocates a new
			// array of the right size when the list has items.
			SoapFindBlackBerryDevice b[]= new SoapFindBlackBerryDevice[0];
			SoapFindEmailDevice e[]= new SoapFindEmailDevice[0];
			SoapFindIMDevice i[]= new SoapFindIMDevice[0];
			SoapFindNumericPagerDevice n[]= new SoapFindNumericPagerDevice[0];
			SoapFindTextPagerDevice t[]= new SoapFindTextPagerDevice[0];
			SoapFindTextPhoneDevice p[]= new SoapFindTextPhoneDevice[0];
			SoapFindVoiceDevice v[]= new SoapFindVoiceDevice[0];
			SoapFindGenDevice g[] = new SoapFindGenDevice[0];
			
			// Argument order must match the SoapFindDevice constructor: BlackBerry, email, IM,
			// numeric pager, text pager, text phone, voice, generic.
			this.devices = new SoapFindDevice(blackberryDevices.toArray(b) ,emailDevices.toArray(e),imDevices.toArray(i),numericDevices.toArray(n),textPagerDevices.toArray(t),textPhoneDevices.toArray(p),voiceDevices.toArray(v),genericDevices.toArray(g) );
		}
	}

	
	public SoapFindDevice getDevices() {
		return this.devices;
	}

	public void setDevices(SoapFindDevice devices) {
		this.devices = devices;
	}
	
	public String getServerTimestamp() {
		return serverTimestamp;
	}


	public void setServerTimestamp(String serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}


	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
