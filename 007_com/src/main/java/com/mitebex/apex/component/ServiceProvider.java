/*
 * Contract of a service provider model: id, name and description, an optional PIN mask, a device
 * type, and an ordered list of protocol service providers, each with an enabled flag. The move and
 * reorder methods change the order of that list, addressing an entry by object, list index or
 * provider id. getEnabledProtocolProviders returns the enabled subset, and the enable and disable
 * methods switch the flag of one entry. The interface extends the raw Comparable type, so
 * compareTo takes a plain Object and callers must pass another service provider.
 */
package com.mitebex.apex.component;

import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;

import java.util.List;

/**
 * A service provider that users' devices are reached through, with its ordered list of protocol
 * service providers, each enabled or not. Ordered by name.
 */
public interface ServiceProvider extends Comparable
{
    long getId();

    void setId(long id);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    Integer getPinMask();

    void setPinMask(Integer pinMask);

    DeviceType getDeviceType();

    void setDeviceType(DeviceType deviceType);

    List<ProtocolServiceProvider> getEnabledProtocolProviders();

    List<ProtocolServiceProvider> getProtocolProviders();

    void moveProtocolProviderUp(ProtocolServiceProvider psu);

    void moveProtocolProviderUp(int idx);

    void moveProtocolProviderUp(long protocolServiceProviderId);

    void moveProtocolProviderDown(ProtocolServiceProvider psu);

    void moveProtocolProviderDown(int idx);

    void moveProtocolProviderDown(long protocolServiceProviderId);

    void moveProtocolProviderDownFirst(long protocolServiceProviderId);

    void moveProtocolProviderDownLast(long protocolServiceProviderId);

    void reorderProtocolProviders(List<ProtocolServiceProvider> psus);

    boolean hasProtocolProviders();

    boolean isProtocolProviderEnabled(long protocolProviderId);

    boolean isProtocolProviderEnabled(ProtocolServiceProvider psu);

    void addProtocolProvider(ProtocolServiceProvider psu);

    /**
     * The one-argument overload leaves the initial enabled state to the implementation.
     */
    void addProtocolProvider(ProtocolServiceProvider psu, boolean enabled);

    void enableProtocolProvider(long protocolServiceProviderId);

    void enableProtocolProvider(ProtocolServiceProvider psu);

    void disableProtocolProvider(long protocolServiceProviderId);

    void disableProtocolProvider(ProtocolServiceProvider psu);
}
