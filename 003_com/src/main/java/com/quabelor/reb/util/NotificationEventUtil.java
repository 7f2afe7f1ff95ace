/*
 * Static helpers that record notification outcomes and prepare phone numbers for dialing and
 * auditing. injectNotificationEvent writes an audit event unless the status is a delivery failure.
 * It then sends the NotificationService a response message built by createNotificationEvent, and
 * injectProcessingMessage sends a DISPATCHED message the same way but without node details. The
 * dial and audit helpers compare a dialed string with a VoiceDevice's stored PhoneNumber after
 * stripping separators. A missing country dial code is filled in from the number's country code,
 * the device's country, or the owner's current site.
 */
package com.quabelor.reb.util;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.devices.CountrySpecificDevice;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.LocaleService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Date;

public class NotificationEventUtil
{
	public static void injectNotificationEvent(NotificationService notificationService, 
			AuditService auditService,
			Notification notification,
			NotificationEventStatus status,
			String message,
			long nodeId,
			String nodeName,
			TelviRoAuditEventType type)
	{
		// A delivery failure gets only the response message and no audit event; every other status
		// is audited with the given type and message before the message is sent.
		if(!NotificationEventStatus.DELIVERY_FAILURE.equals(status))
		{
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification, type);
			
			auditEvent.setAuditMessage(message);
			
			auditService.saveOrUpdateAuditEvent(auditEvent);
		}
	
		ProcessNotificationResponseMessage notificationEvent = createNotificationEvent(status, 
				notification.getId(), nodeId, nodeName);
		
		notificationEvent.setMessage(message);
		notificationEvent.setCompanyName(notification.getCompanyName());
	
		notificationService.injectResponseMessage(notificationEvent);
	}
	
	public static ProcessNotificationResponseMessage createNotificationEvent(NotificationEventStatus status, 
			long ntfnId, long nodeId, String nodeName)
	{
		ProcessNotificationResponseMessage notificationEvent = new ProcessNotificationResponseMessage();
		
		notificationEvent.setStatus(status);
		notificationEvent.setTargetNotificationId(ntfnId);
		// The response time is the current time in epoch milliseconds.
		notificationEvent.setResponseTime(new Date().getTime());
		
		// A nodeId of zero or below, or a null or empty nodeName, leaves that field unset on the
		// message.
		if (nodeId > 0)
			notificationEvent.setNodeId(nodeId);
	
		if (!StringUtility.isEmptyString(nodeName)) 
		{
			notificationEvent.setNodeName(nodeName);
		}
		
		return notificationEvent;
	}
	
	public static void injectProcessingMessage(NotificationService notificationService, long ntfnId)
	{
		// Passing 0 and null means neither a node id nor a node name is set.
		ProcessNotificationResponseMessage notificationEvent = createNotificationEvent(NotificationEventStatus.DISPATCHED, ntfnId, 0, null);
		
		notificationEvent.setComponentType(ComponentType.HTTP_CLIENT_DEVICE_ENGINE);
		
		notificationService.injectResponseMessage(notificationEvent);
	}
	
	public static TelviRoAuditEventType getAuditEventTypeForVoicemail(String voicemailOption)
	{
		// Case is ignored through toUpperCase, so "content" gives the CONTENT type. Any value that
		// matches none of the three falls through to HANG_UP, and a null option throws
		// NullPointerException.
		if(voicemailOption.toUpperCase().equals("CONTENT_AND_CALLBACK"))
			return TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_VOICEMAIL_CONTENT_AND_CALLBACK;
		else if(voicemailOption.toUpperCase().equals("CONTENT"))
			return TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_VOICEMAIL_CONTENT;
		else if (voicemailOption.toUpperCase().equals("CALLBACK"))
			return TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_VOICEMAIL_CALLBACK;
		else
			return TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_VOICEMAIL_HANG_UP;
	}
	
	public static String getDialNumber(DeviceService deviceService, LocaleService localeService,
		PhoneNumber phoneNumber, long deviceId)
	{
		// The passed PhoneNumber is changed in place with the looked-up dial code, so a later call
		// with the same object skips the lookup.
		if (StringUtility.isEmptyString(phoneNumber.getCountryDialCode()))
		{
			Country country = findCountryForDevice(deviceService, localeService, deviceId, phoneNumber.getCountryCode());
			phoneNumber.setCountryDialCode(country.getDialCode());
		}
		
		return phoneNumber.getDialNumberAsString();
	}
	
	public static String getAuditCountryCode(String dialedNumber,
		Device device)
	{
		if(device != null && device instanceof VoiceDevice && !StringUtility.isEmptyString(dialedNumber))
		{
			PhoneNumber pNumber = ((VoiceDevice) device).getPhoneNumber();
			
			// The stored country code is returned only when the dialed string, ignoring
			// separators, contains the device's number; otherwise the result is the empty string.
			if(pNumber != null && pNumber.getCountryCode() != null &&
				dialedNumberContainsContactNumber(dialedNumber, pNumber.getNumber()))
			{
				return pNumber.getCountryCode();
			}
		}
		
		return "";
	}
	
	public static String getAuditNumber(String dialedNumber,
		Device device)
	{
		// Example: the dialed "+1 (555) 123-4567" becomes "1 (555) 123-4567". With stored area
		// "555" and number "123-4567", the stripped forms "15551234567" and "1234567" match, so
		// the result is "555-123-4567".
		String auditNumber = dialedNumber == null ? "" : dialedNumber.replaceAll("[\\+]", "");
		
		if(device != null && device instanceof VoiceDevice)
		{
			PhoneNumber pNumber = ((VoiceDevice) device).getPhoneNumber();
			
			if(pNumber != null && pNumber.getAreaCode() != null &&
				dialedNumberContainsContactNumber(auditNumber, pNumber.getNumber()))
			{
				auditNumber = pNumber.getAreaCode() + '-' + pNumber.getNumber();
			}
		}
		
		return auditNumber;
	}
	
	private static boolean dialedNumberContainsContactNumber(String number, String contactNumber)
	{
		// An empty contact number is rejected because every string contains the empty string,
		// which would make any dialed number match.
		if(StringUtility.isEmptyString(contactNumber))
			return false;
		
		return number.replaceAll("[\\-\\s\\(\\)]", "").contains(contactNumber.replaceAll("[\\-\\(\\)\\ ]", ""));
	}
	
	private static Country findCountryForDevice(DeviceService deviceService, LocaleService localeService,
		long deviceId, String countryCode)
	{
		Country country;
		
		// Sources are tried in this order: the explicit country code, then the device's own
		// country, then the country of the owner's current site, looked up by id.
		if(countryCode == null || countryCode.isEmpty())
		{
			Device device = deviceService.getDevice(deviceId);
			if(((CountrySpecificDevice) device).getCountry() != null)
			{
				country = localeService.getCountryByCode(
					((CountrySpecificDevice) device).getCountry());
			}
			else
			{
				long countryId = device.getOwner().getCurrentSite().getCountryId();
				country = localeService.getCountryById(String.valueOf(countryId));
			}
		}
		else
		{
			country = localeService.getCountryByCode(countryCode);
		}
		return country;
	}
}
