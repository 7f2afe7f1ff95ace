package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.PersonAuditEvent;
import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.component.broker.process.TelviRoHydrationController;
import com.mitebex.apex.component.broker.process.scriptObjects.CompanyScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.DeviceScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.GenDevice;
import com.mitebex.apex.model.devices.InstantMsgDevice;
import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.apex.model.devices.PhoneNumber;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.devices.VirtualDevice;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.engines.providers.OrgUserServiceProvider;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.LocaleService;
import com.mitebex.apex.services.view.ServiceProviderService;
import com.mitebex.foundation.audit.AuditEvent;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.utility.StringUtility;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * A DeviceScriptObject will reference a device object in the current broker session.
 * 
 * 
 */
@Configurable("deviceScriptObject")
public class DeviceScriptObjectImpl extends TelviRoScriptObjectImpl implements DeviceScriptObject
{
    /** The property name for the object. */
    public static final String OBJECT_NAME = "device";

    /** property to access the object id. */
    public static final String RESERVED_VARIABLE_ID = "";

    /** property to access the notification target name. */
    public static final String RESERVED_VARIABLE_TARGETNAME = "targetName";

    /** property to access the name. */
    public static final String RESERVED_VARIABLE_NAME = "name";

    /** property to access the description. */
    public static final String RESERVED_VARIABLE_DESCRIPTION = "description";

    /** property to access the device's provider. */
    public static final String RESERVED_VARIABLE_PROVIDER = "provider";
    
    /** property to access the device's owner. */
    public static final String RESERVED_VARIABLE_OWNER = "owner";

    /** property to access the device's type. */
    public static final String RESERVED_VARIABLE_TYPE = "type";

    /** property to access the device's timezone. */
    public static final String RESERVED_VARIABLE_TIME_ZONE = "timeZone";

    /** property to access the device's phone country code. */
    public static final String RESERVED_COUNTRY_CODE = "countryCode";

    /** property to access the device's phone country dial code. */
    public static final String RESERVED_COUNTRY_DIAL_CODE = "countryDialCode";

    /** property to access the device's phone area code. */
    public static final String RESERVED_AREA_CODE = "areaCode";
    
    /** property to access the device's phone number. */
    public static final String RESERVED_PHONE_NUMBER = "phoneNumber";

    /** property to access the device's phone extension. */
    public static final String RESERVED_PHONE_EXTENTION = "extension";

    /** property to access the device's pin number. */
    public static final String RESERVED_PIN = "pin";

    /** property to access the device's address. */
    public static final String RESERVED_ADDRESS = "address";

    /** Value of eventId when there is no event. */
    private static final long NO_EVENT_ID = 0;

    /** The address to use for this device instead of the default. */
    private String deviceAddressOverride;

    /** The id of the provider to use for this device instead of the default. */
    private long deviceProviderOverrideId = 0;
    
    /** The event id creating the notification event. */
    private long eventId = NO_EVENT_ID;
    
    /** The provider to use for this device instead of the default. */
    private transient OrgUserServiceProvider deviceProviderOverride;

    /** Services. */
    private transient ServiceProviderService serviceProviderService;

    /** Services. */
    private transient DeviceService deviceService;

    /** Services. */
    private transient LocaleService localeService;

    /** Services. */
    private transient AuditService auditService;

    /** The id of the entity. */
    private long deviceId;

    /** For easier access. */
    private transient Device device;

    /**
     * Create a new DeviceScriptObjectImpl.
     */
    public DeviceScriptObjectImpl()
    {
        super();
        setName(OBJECT_NAME);
    }

    @InterpreterAccessable
    public String getRecipientCategory()
    {
        return RecipientCategory.DEVICE.getName();
    }

    /* (non-Javadoc)
     *
     * @see
     * com.mitebex.apex.component.broker.process.scriptObjects.DeviceScriptObject
     * #validate() */
    @InterpreterAccessable
    public void validate()
    {
        getDeviceService().validateDevice(getDeviceId());
    }

    /**
     * {@inheritDoc}
     */
    @InterpreterAccessable
    public String formatDateTimeLocale(String toFormat)
    {
        String dateString = toFormat;
        DateFormat shortDateTime = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);

        Date date = null;
        // first see if we can parse the string to a date
        try
        {
            date = shortDateTime.parse(toFormat);
        }
        catch (ParseException e)
        {
            // not a date in the expected format; the string is returned as is
        }

        // now try to format the date
        if (date != null)
        {
            dateString = formatDateTime(date);

        }
        else
        {
            dateString = toFormat;
        }

        return dateString;
    }

    /**
     * {@inheritDoc}
     */
    @InterpreterAccessable
    public String formatDateTimeLocale(long toFormat)
    {
        return formatDateTime(new Date(toFormat));
    }

    /**
     * Convert to a timezone specific string format. This is hardcoded to full date and full time.
     * 
     * @param date
     *            The date to format.
     * @return The formated string.
     */
    private String formatDateTime(Date date)
    {
        DateFormat shortDateTime = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
        shortDateTime.setTimeZone(getDeviceService().getDevice(getDeviceId()).getOwner().getPreferredTimezone()
            .getTimeZone());

        return shortDateTime.format(date);
    }

    /**
     * Copies all the variables for this device into the internal variable map. This is done to make the default device
     * variables simpler to access from it's own variable map.
     * 
     * @param device
     *            The device's attributes to copy.
     *            <ul>
     *            <li>targetName</li>
     *            <li>name</li>
     *            <li>description</li>
     *            <li>provider</li>
     *            <li>type</li>
     *            <li>countryCode</li>
     *            <li>areaCode</li>
     *            <li>phoneNumber</li>
     *            <li>extension</li>
     *            <li>pin</li>
     *            <li>address</li>
     *            </ul>
     */
    public void populateVariables(Device device)
    {
        ensureValid();
        if (getVariableContainer().size() > 0)
        {
            throw new TelviRoInvalidStateException(logString(LogMessages.VARIABLE_INITIAL_TWICE));
        }

        // copy the variables from the device
        addScriptVariable(RESERVED_VARIABLE_ID, Long.toString(device.getId()), false);
        
        addScriptVariable(RESERVED_VARIABLE_TARGETNAME, device.getNotificationTargetName(), false);
        addScriptVariable(RESERVED_VARIABLE_NAME, device.getDisplayName(), false);
        addScriptVariable(RESERVED_VARIABLE_DESCRIPTION, device.getDescription(), false);
        addScriptVariable(RESERVED_VARIABLE_PROVIDER, device.getProvider().getName(), false);
        addScriptVariable(RESERVED_VARIABLE_OWNER, device.getOwner().getNotificationTargetName(), false);
        addScriptVariable(RESERVED_VARIABLE_TYPE, device.getType().toString(), false);

        GlobalPIN globalPIN = device.getGlobalPIN();

        // copy the variables based on the type
        if (device instanceof EmailDevice)
        {
            addScriptVariable(RESERVED_ADDRESS, globalPIN.getAddress(), false);
        }
        else if (device instanceof GenDevice)
        {
            addScriptVariable(RESERVED_PIN, globalPIN.getPin(), false);
        }
        else if (device instanceof InstantMsgDevice)
        {
            addScriptVariable(RESERVED_ADDRESS, globalPIN.getAddress(), false);
        }
        else if (device instanceof NumericPagerDevice)
        {
            addPhoneNumber(globalPIN.getPhoneNumber());
            addScriptVariable(RESERVED_PIN, globalPIN.getPin(), false);
        }
        else if (device instanceof TextPagerDevice)
        {
            addScriptVariable(RESERVED_PIN, globalPIN.getPin(), false);
        }
        else if (device instanceof TextPhoneDevice)
        {
            addPhoneNumber(globalPIN.getPhoneNumber());
            addScriptVariable(RESERVED_PIN, globalPIN.getPin(), false);
        }
        else if (device instanceof VirtualDevice)
        {
            addScriptVariable(RESERVED_ADDRESS, "", false);
        }
        else if (device instanceof VoiceDevice)
        {
            PhoneNumber number = globalPIN.getPhoneNumber();

            if (number == null)
            {
                logError(LogMessages.INVALID_PHONE_NUMBER);
            }
            addPhoneNumber(number);
        }
        
        if(device.getOwner().hasPreferredTimezone())
            addScriptVariable(RESERVED_VARIABLE_TIME_ZONE, device.getOwner().getPreferredTimezone().getTimeZone().getID(), false);
        else
            addScriptVariable(RESERVED_VARIABLE_TIME_ZONE, device.getOwner().getCurrentSite().getTimezone().getTimeZone().getID(), false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Object> registerRequired()
    {
        return createRequiredList(getDeviceId());
    }

    /** {@inheritDoc} */
    @Override
    public synchronized String save()
    {
        return getXStream().toXML(this);
    }

    /** {@inheritDoc} */
    public synchronized void load(String serialized)
    {
        DeviceScriptObjectImpl loadObject = (DeviceScriptObjectImpl)getXStream().fromXML(serialized);
        // copy values 
        setDeviceId(loadObject.getDeviceId());
        setDeviceAddressOverride(loadObject.getDeviceAddressOverride());
        setDeviceProviderOverrideId(loadObject.getDeviceProviderOverrideId());
        setEventId(loadObject.getEventId());
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void hydrate(List<Object> registered)
    {
        if (registered.size() > 0)
        {
            ensureValidParameter((TelviRoHydrationController) registered.get(0));
            // call the parent class
            super.hydrate(registered);

            // reload the overridden provider by its id
            if (getDeviceProviderOverrideId() > 0)
            {
                setDeviceProviderOverride(getServiceProviderService().getOrgUserServiceProvider(
                    getDeviceProviderOverrideId()));
            }
        }
        else
        {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_HYDRATION));
        }
    }

    /**
     * {@link DeviceService}.
     * 
     * @return the deviceService
     */
    public DeviceService getDeviceService()
    {
        return deviceService;
    }

    /**
     * {@link DeviceService}.
     * 
     * @param deviceService
     *            the deviceService to set
     */
    public void setDeviceService(DeviceService deviceService)
    {
        this.deviceService = deviceService;
    }

    // getters and setters
    /**
     * {@inheritDoc}
     */
    @Override
    public long getRecipientId()
    {
        return getDeviceId();
    }

    /**
     * {@link DeviceScriptObject#getDeviceId()}.
     * 
     * @return the deviceId
     */
    public long getDeviceId()
    {
        return deviceId;
    }

    /**
     * {@link DeviceScriptObject#setDeviceId(long)}.
     * 
     * @param deviceId
     *            the deviceId to set
     */
    public void setDeviceId(long deviceId)
    {
        this.deviceId = deviceId;
    }

    /**
     * {@link LocaleService}.
     * 
     * @return the localeService
     */
    public LocaleService getLocaleService()
    {
        return localeService;
    }

    /**
     * {@link LocaleService}.
     * 
     * @param localeService
     *            the localeService to set
     */
    public void setLocaleService(LocaleService localeService)
    {
        this.localeService = localeService;
    }

    /**
     * Adds the parts of a phone number as script variables, using empty values when there is no number.
     * 
     * @param phoneNumber
     *            a phone number or <code>null</code>
     */
    private void addPhoneNumber(PhoneNumber phoneNumber)
    {
        if (phoneNumber == null)
        {
            addScriptVariable(RESERVED_COUNTRY_CODE, "", false);
            addScriptVariable(RESERVED_COUNTRY_DIAL_CODE, "", false);
            addScriptVariable(RESERVED_AREA_CODE, "", false);
            addScriptVariable(RESERVED_PHONE_NUMBER, "", false);
            addScriptVariable(RESERVED_PHONE_EXTENTION, "", false);
        }
        else
        {
            addScriptVariable(RESERVED_COUNTRY_CODE, phoneNumber.getCountryCode(), false);

            if (StringUtility.isEmptyString(phoneNumber.getCountryCode()))
            {
                addScriptVariable(RESERVED_COUNTRY_DIAL_CODE, "", false);
            }
            else
            {
                Country country = getLocaleService().getCountryByCode(phoneNumber.getCountryCode());

                if (country != null)
                {
                    addScriptVariable(RESERVED_COUNTRY_DIAL_CODE, country.getDialCode(), false);
                }
                else
                {
                    addScriptVariable(RESERVED_COUNTRY_DIAL_CODE, "", false);
                }
            }
            addScriptVariable(RESERVED_AREA_CODE, phoneNumber.getAreaCode(), false);
            addScriptVariable(RESERVED_PHONE_NUMBER, phoneNumber.getNumber(), false);
            addScriptVariable(RESERVED_PHONE_EXTENTION, phoneNumber.getExtension(), false);
        }
    }

    /**
     * {@inheritDoc}.
     */
    @InterpreterAccessable
    public boolean hasDeviceOverride()
    {
        // must have an address and provider - which may be valid
        return (getDeviceAddressOverride() != null && getDeviceAddressOverride().length() > 0)
            && getDeviceProviderOverride() != null;
    }

    /**
     * {@inheritDoc}.
     */
    @InterpreterAccessable
    public boolean setDeviceOverride(String address, String providerName)
    {
        boolean retval = false;

        if (address != null && address.length() > 0)
        {
            if (providerName != null && providerName.length() > 0)
            {
                // make sure we have a valid provider
                OrgUserServiceProvider provider =
                    getServiceProviderService().getUserServiceProviderByName(providerName);
                if (provider != null)
                {
                    // make sure the provider is a correct type for the
                    // override - no 'voice' type devices can be used as
                    // an override
                    if (provider.getDeviceType() != DeviceType.VOICE)
                    {
                        setDeviceAddressOverride(address);
                        setDeviceProviderOverride(provider);
                        // override with the id
                        setDeviceProviderOverrideId(provider.getId());
                        retval = true;
                        
                        // audit this
                        String overrideAddress = address + ":" + provider.getName();
                        
                        AuditEvent event;
                        if(getEventId() == NO_EVENT_ID)
                        {
                            event = 
                                PersonAuditEvent.createEvent(
                                    getDeviceService().getDevice(getDeviceId()).getOwnerId(), 
                                    TelviRoAuditEventType.DEVICE_OVERRIDE,
                                    overrideAddress);
                        }
                        else
                        {
                            event = 
                                NotificationAuditEvent.createRecipientAuditEvent(
                                    getEventId(), 
                                    getDeviceId(), 
                                    TelviRoAuditEventType.DEVICE_OVERRIDE,
                                    overrideAddress);
                        }
                        getAuditService().saveOrUpdateAuditEvent(event);
                        
                    }
                    else
                    {
                        // a voice device can't be used as an override 
                        AuditEvent event;
                        if(getEventId() == NO_EVENT_ID)
                        {
                            event = 
                                PersonAuditEvent.createEvent(
                                    getDeviceService().getDevice(getDeviceId()).getOwnerId(), 
                                    TelviRoAuditEventType.DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER_VOICE,
                                    provider.getName());
                        }
                        else
                        {
                            event = 
                                NotificationAuditEvent.createRecipientAuditEvent(
                                    getEventId(), 
                                    getDeviceId(), 
                                    TelviRoAuditEventType.DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER_VOICE,
                                    provider.getName());
                        }
                        getAuditService().saveOrUpdateAuditEvent(event);
                    }
                }
                else
                {
                    // invalid provider name specified
                    AuditEvent event;
                    if(getEventId() == NO_EVENT_ID)
                    {
                        event = 
                            PersonAuditEvent.createEvent(
                                getDeviceService().getDevice(getDeviceId()).getOwnerId(), 
                                TelviRoAuditEventType.DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER_NOT_FOUND,
                                providerName);
                    }
                    else
                    {
                        event = 
                            NotificationAuditEvent.createRecipientAuditEvent(
                                getEventId(), 
                                getDeviceId(), 
                                TelviRoAuditEventType.DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER_NOT_FOUND,
                                providerName);
                    }
                    getAuditService().saveOrUpdateAuditEvent(event);
                }
            }
            else
            {
                // no provider name specified
                AuditEvent event;
                if(getEventId() == NO_EVENT_ID)
                {
                    event = 
                        PersonAuditEvent.createEvent(
                            getDeviceService().getDevice(getDeviceId()).getOwnerId(), 
                            TelviRoAuditEventType.DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER);
                }
                else
                {
                    event = 
                        NotificationAuditEvent.createRecipientAuditEvent(
                            getEventId(), 
                            getDeviceId(), 
                            TelviRoAuditEventType.DEVICE_OVERRIDE_FAILED_INVALID_PROVIDER);
                }
                getAuditService().saveOrUpdateAuditEvent(event);
            }

        }
        else
        {
            // no address specified
            AuditEvent event;
            if(getEventId() == NO_EVENT_ID)
            {
                event = 
                    PersonAuditEvent.createEvent(
                        getDeviceService().getDevice(getDeviceId()).getOwnerId(), 
                        TelviRoAuditEventType.DEVICE_OVERRIDE_FAILED_INVALID_PIN);
            }
            else
            {
                event = 
                    NotificationAuditEvent.createRecipientAuditEvent(
                        getEventId(), 
                        getDeviceId(), 
                        TelviRoAuditEventType.DEVICE_OVERRIDE_FAILED_INVALID_PIN);
            }
            getAuditService().saveOrUpdateAuditEvent(event);
        }

        return retval;
    }

    /**
     * {@link DeviceScriptObject#getDeviceAddressOverride()}.
     * 
     * @return the deviceAddressOverride
     */
    public String getDeviceAddressOverride()
    {
        return deviceAddressOverride;
    }

    /**
     * {@link DeviceScriptObject#getDeviceProviderOverride()}.
     * 
     * @return the deviceProviderOverride
     */
    public UserServiceProvider getDeviceProviderOverride()
    {
        return deviceProviderOverride;
    }

    /**
     * Sets the overriding address.
     * 
     * @param deviceAddressOverride
     *            the deviceAddressOverride to set
     */
    private void setDeviceAddressOverride(String deviceAddressOverride)
    {
        this.deviceAddressOverride = deviceAddressOverride;
    }

    /**
     * Sets the overriding provider.
     * 
     * @param deviceProviderOverride
     *            the deviceProviderOverride to set
     */
    private void setDeviceProviderOverride(OrgUserServiceProvider deviceProviderOverride)
    {
        this.deviceProviderOverride = deviceProviderOverride;
    }

    /**
     * {@link ServiceProviderService}.
     * 
     * @return the serviceProviderService
     */
    public ServiceProviderService getServiceProviderService()
    {
        return serviceProviderService;
    }

    /**
     * {@link ServiceProviderService}.
     * 
     * @param serviceProviderService
     *            the serviceProviderService to set
     */
    public void setServiceProviderService(ServiceProviderService serviceProviderService)
    {
        this.serviceProviderService = serviceProviderService;
    }

    /**
     * {@inheritDoc}
     */
    public long getDeviceProviderOverrideId()
    {
        return deviceProviderOverrideId;
    }

    
    /**
     * {@inheritDoc}
     */
    public void setDeviceProviderOverrideId(long deviceProviderOverrideId)
    {
        this.deviceProviderOverrideId = deviceProviderOverrideId;
    }

    
    public AuditService getAuditService()
    {
        return auditService;
    }

    
    public void setAuditService(AuditService auditService)
    {
        this.auditService = auditService;
    }

    
    public long getEventId()
    {
        return eventId;
    }

    
    public void setEventId(long eventId)
    {
        this.eventId = eventId;
    }

    /**
     * {@inheritDoc}
     */
    @InterpreterAccessable
    public CompanyScriptObject getCompany()
    {
        Organization organization = getDevice().getOrganization();

        return getTelviRoScriptObjectFactory().createCompanyScriptObject(getNodeComponentContext(), organization);
    }

    
    public Device getDevice()
    {
        return device;
    }

    
    public void setDevice(Device device)
    {
        this.device = device;
    }

    
}
