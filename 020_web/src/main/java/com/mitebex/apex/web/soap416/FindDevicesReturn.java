/*
 * Builds a find-devices SOAP response from a status, a server time and a list of model devices.
 * The constructor formats the time as a GMT string and stores the status as text. It then sorts
 * the devices by DeviceType into eight typed buckets, wraps each device in its matching SOAP find
 * class, and packs the buckets into one SoapFindDevice. The setters let each field be replaced
 * afterwards.
 */
package com.mitebex.apex.web.soap416;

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
import com.mitebex.apex.web.soap.SoapFindBlackBerryDevice;
import com.mitebex.apex.web.soap.SoapFindEmailDevice;
import com.mitebex.apex.web.soap.SoapFindGenDevice;
import com.mitebex.apex.web.soap.SoapFindIMDevice;
import com.mitebex.apex.web.soap.SoapFindNumericPagerDevice;
import com.mitebex.apex.web.soap.SoapFindTextPagerDevice;
import com.mitebex.apex.web.soap.SoapFindVoiceDevice;
import com.mitebex.apex.web.soap.SoapReturnStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class FindDevicesReturn {
	/**
	 * Holds the status enum's toString text.
	 */
	private String status;
	/**
	 * A GMT string in day/month/year, 12-hour format, built by the constructor.
	 */
	String serverTimestamp;
	/**
	 * Stays null when the constructor receives a null device list, instead of holding empty
	 * arrays.
	 */
	private SoapFindDevice devices;

	/**
	 * The serverTimestamp and status arguments must be non-null, because both are dereferenced
	 * before the device list is checked.
	 */
	public FindDevicesReturn(Date serverTimestamp,
			SoapReturnStatus status, List<Device> devices) {
		// The pattern uses a 12-hour clock with a marker. For example, 14:05:09 GMT on 3 March
		// 2010 formats as "03/03/2010 2:05:09 PM", with the marker text taken from the default
		// locale.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.serverTimestamp = formatter.format(serverTimestamp);
		this.status = status.toString();
		
		if (devices != null)
		{
			Collection<SoapFindBlackBerryDevice> blackberryDevices = new ArrayList<SoapFindBlackBerryDevice>();
			Collection<SoapFindEmailDevice> emailDevices = new ArrayList<SoapFindEmailDevice>();
			Collection<SoapFindIMDevice> imDevices = new ArrayList<SoapFindIMDevice>();
			Collection<SoapFindNumericPagerDevice> numericDevices = new ArrayList<SoapFindNumericPagerDevice>();
			Collection<SoapFindTextPagerDevice> textPagerDevices = new ArrayList<SoapFindTextPagerDevice>();
			Collection<SoapFindTextPhoneDevice> textPhoneDevices = new ArrayList<SoapFindTextPhoneDevice>();
			Collection<SoapFindVoiceDevice> voiceDevices = new ArrayList<SoapFindVoiceDevice>();
			Collection<SoapFindGenDevice> genericDevices = new ArrayList<SoapFindGenDevice>();

			// Each device goes into the one bucket its type matches and is cast to that model
			// class. A device of a type outside these eight is left out, and devices keep their
			// input order within each bucket.
			for (Device device : devices)
			{
				if (device.getType().equals(DeviceType.BES))
				{
					blackberryDevices.add(new SoapFindBlackBerryDevice((BESDevice) device));
				}
				if (device.getType().equals(DeviceType.EMAIL))
				{
					emailDevices.add(new SoapFindEmailDevice((EmailDevice) device));
				}
				if (device.getType().equals(DeviceType.IM))
				{
					imDevices.add(new SoapFindIMDevice((InstantMsgDevice) device));
				}
				if (device.getType().equals(DeviceType.NUMERIC_PAGER))
				{
					numericDevices.add(new SoapFindNumericPagerDevice((NumericPagerDevice) device));
				}
				if (device.getType().equals(DeviceType.TEXT_PAGER))
				{
					textPagerDevices.add(new SoapFindTextPagerDevice((TextPagerDevice) device));
				}
				if (device.getType().equals(DeviceType.TEXT_PHONE))
				{
					textPhoneDevices.add(new SoapFindTextPhoneDevice((TextPhoneDevice) device));
				}
				if (device.getType().equals(DeviceType.VOICE))
				{
					voiceDevices.add(new SoapFindVoiceDevice((VoiceDevice) device));
				}
				if (device.getType().equals(DeviceType.GENERIC))
				{
					genericDevices.add(new SoapFindGenDevice((GenDevice) device));
				}
			}
			
			// The zero-length arrays only give toArray its element type. toArray returns a new
			// array sized to each bucket, so an empty bucket becomes an empty array, not null.
			SoapFindBlackBerryDevice[] b = new SoapFindBlackBerryDevice[0];
			SoapFindEmailDevice[] e = new SoapFindEmailDevice[0];
			SoapFindIMDevice[] i = new SoapFindIMDevice[0];
			SoapFindNumericPagerDevice[] n = new SoapFindNumericPagerDevice[0];
			SoapFindTextPagerDevice[] t = new SoapFindTextPagerDevice[0];
			SoapFindTextPhoneDevice[] p = new SoapFindTextPhoneDevice[0];
			SoapFindVoiceDevice[] v = new SoapFindVoiceDevice[0];
			SoapFindGenDevice[] g = new SoapFindGenDevice[0];
			
			// The arguments follow the order BlackBerry, email, IM, numeric pager, text pager,
			// text phone, voice, generic.
			this.devices = new SoapFindDevice(blackberryDevices.toArray(b), emailDevices.toArray(e),
					imDevices.toArray(i), numericDevices.toArray(n), textPagerDevices.toArray(t),
					textPhoneDevices.toArray(p), voiceDevices.toArray(v), genericDevices.toArray(g));
		}
		
	}
	
	public SoapFindDevice getDevices() {
		return devices;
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
