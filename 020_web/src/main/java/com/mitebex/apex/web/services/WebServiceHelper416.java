/*
 * Fills a model device from a SOAP device record for this version of the web service interface.
 * The overriding method first copies the fields every device shares, then picks one branch by
 * device type and copies the fields of that kind, casting both objects to the matching subclasses.
 * The caller must pass a model device and a SOAP device of the type named by the type argument.
 */
package com.mitebex.apex.web.services;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.devices.BESDevice;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.GenDevice;
import com.mitebex.apex.model.devices.InstantMsgDevice;
import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.web.soap.SoapBlackBerryDevice;
import com.mitebex.apex.web.soap.SoapDevice;
import com.mitebex.apex.web.soap.SoapEmailDevice;
import com.mitebex.apex.web.soap.SoapGenericDevice;
import com.mitebex.apex.web.soap.SoapIMDevice;
import com.mitebex.apex.web.soap.SoapNumericPagerDevice;
import com.mitebex.apex.web.soap.SoapTextPagerDevice;
import com.mitebex.apex.web.soap.SoapVoiceDevice;
import com.mitebex.apex.web.soap416.SoapTextPhoneDevice;

public class WebServiceHelper416 extends WebServiceHelper
{
	@Override
	protected void copyDeviceInfo (
			Device newDevice,
			SoapDevice soapDevice,
			DeviceType typeOfDevice,
			OrgDeviceName deviceName,
			OrgUserServiceProvider orgUserSerViceProvider,
			NotificationPriority priorityThreshhold,
			String countryCode
			)
	{

		// The name, provider and priority threshold come from the caller's arguments rather than
		// from the SOAP record, so the caller must resolve them before this call.
		newDevice.setDeviceName(deviceName);
		newDevice.setProvider(orgUserSerViceProvider);
		newDevice.setPriorityThreshhold(priorityThreshhold);
		newDevice.setDelay(soapDevice.getDelay());
		
		// The boolean active flag maps onto the two status values: true gives ACTIVE and false
		// gives INACTIVE.
		if (soapDevice.isActive())
		{
			newDevice.setStatus(DeviceStatus.ACTIVE);
		}
		else
		{
			newDevice.setStatus(DeviceStatus.INACTIVE);
		}
		// The SOAP default flag becomes the model's emergency-device flag.
		newDevice.setEmergencyDevice(soapDevice.isDefault());
		// The externally owned value arrives as text, and Boolean.parseBoolean returns true only
		// for "true" in any letter case, so null, empty or "yes" all yield false.
		newDevice.setExternallyOwned(Boolean.parseBoolean(soapDevice.getExternallyOwned()));
		
		// Types are matched by comparing their string forms. A type with no branch here leaves
		// only the shared fields set. If either object is not the subclass its branch expects, the
		// cast throws ClassCastException. Numeric pagers and voice devices take their country from
		// the countryCode argument. Text phones instead take it from the SOAP record itself, and
		// that branch is the only one using the soap416 class.
		if (typeOfDevice.toString().equals(DeviceType.BES.toString()))
		{
			((BESDevice) newDevice).setAddress(((SoapBlackBerryDevice)soapDevice).getPinOrEmail());
		}
		else if (typeOfDevice.toString().equals(DeviceType.EMAIL.toString()))
		{
			((EmailDevice) newDevice).setAddress(((SoapEmailDevice)soapDevice).getAddress());
		}
		else if (typeOfDevice.toString().equals(DeviceType.IM.toString()))
		{
			((InstantMsgDevice) newDevice).setAddress(((SoapIMDevice)soapDevice).getAddress());
		}
		else if (typeOfDevice.toString().equals(DeviceType.NUMERIC_PAGER.toString()))
		{
			((NumericPagerDevice) newDevice).setAreaCode(((SoapNumericPagerDevice)soapDevice).getAreaCode());
			((NumericPagerDevice) newDevice).setCountry(countryCode);
			((NumericPagerDevice) newDevice).setPagerNumber(((SoapNumericPagerDevice)soapDevice).getNumber());
			((NumericPagerDevice) newDevice).setPin(((SoapNumericPagerDevice)soapDevice).getPin());
		}
		else if (typeOfDevice.toString().equals(DeviceType.TEXT_PAGER.toString()))
		{
			((TextPagerDevice) newDevice).setPin(((SoapTextPagerDevice)soapDevice).getPin());
			((TextPagerDevice) newDevice).setTwoWay(((SoapTextPagerDevice)soapDevice).isTwo_way());
		}
		else if (typeOfDevice.toString().equals(DeviceType.TEXT_PHONE.toString()))
		{
			((TextPhoneDevice) newDevice).setPhoneNumber(((SoapTextPhoneDevice)soapDevice).getNumber());
			((TextPhoneDevice) newDevice).setCountry(((SoapTextPhoneDevice)soapDevice).getCountryCode());
		}
		else if (typeOfDevice.toString().equals(DeviceType.VOICE.toString()))
		{
			((VoiceDevice) newDevice).setAreaCode(((SoapVoiceDevice)soapDevice).getAreaCode());
			((VoiceDevice) newDevice).setCountry(countryCode);
			((VoiceDevice) newDevice).setNumber(((SoapVoiceDevice)soapDevice).getNumber());
			((VoiceDevice) newDevice).setExtension(((SoapVoiceDevice)soapDevice).getExtension());
		}
		else if (typeOfDevice.toString().equals(DeviceType.GENERIC.toString()))
		{
			((GenDevice) newDevice).setPin(((SoapGenericDevice)soapDevice).getPin());
		}
	}
	

}
