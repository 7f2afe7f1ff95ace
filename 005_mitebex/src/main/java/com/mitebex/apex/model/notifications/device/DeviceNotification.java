package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.providers.UserServiceProvider;
import com.mitebex.apex.model.notifications.RecipientNotification;

/**
 * Both this and GroupNotification extend RecipientNotification, so either kind can sit wherever a
 * RecipientNotification is expected.
 */
public interface DeviceNotification extends RecipientNotification {

    public DeviceNotificationState getState();
    public void setState(DeviceNotificationState state);

    public int getAttemptedTries();

    public java.util.Date getLastAttemptedDate();

    /**
     * This overload returns a String, unlike the no-argument form, which returns a java.util.Date.
     */
    public String getLastAttemptedDate(String utc);

    public String getFormattedLastAttemptedDate();

    public String getLastAttemptedState();

    public Device getDevice();

    public long getDeviceId();

    public ProtocolServiceProvider getLastProviderAttempted();

    public void setLastProviderAttempted(ProtocolServiceProvider provider);

    // provides a string description of the live status
    public String getLiveStatus();


    public boolean isPublishOnActivate();

    public void setPublishOnActivate(boolean b);

    public java.util.Date getStartOfNextShift();

    public void setStartOfNextShift(java.util.Date ndate);

    public long getClusterId();

    public void setClusterId(long clusterId);

    /**
     * Whether the notification has been requeued; DeviceNotification and GroupNotification both
     * carry a publish-on-activate flag.
     */
    public boolean isRequeued();

    public void setRequeued(boolean value);

    /**
     * Value to use for SENDING the notification if it is Overridden from the TO address on the
     * "Recipient" for this notification.
     *
     * @return Null OK.
     */
    public String getDeviceAddressOverride();

    /**
     * The getter documents null as allowed; then the Recipient's TO address is used when sending.
     */
    public void setDeviceAddressOverride(String inValue);

    /**
     * The {@link UserServiceProvider} to use when SENDING this notification, overriding the "To"
     * address provider.
     */
    public UserServiceProvider getUserServiceProviderOverride();

    public void setUserServiceProviderOverride(UserServiceProvider inValue);

}
