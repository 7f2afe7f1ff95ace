/*
 * Collects the devices and device groups chosen for one message panel, which it refers to by id.
 * Both sets start empty and can be swapped out through setters. toString prints the filter and
 * then each member through that member's own toString.
 */
package com.quabelor.reb.client.panel;

import com.quabelor.reb.helper.AbstractModelWithUuid;

import java.util.HashSet;
import java.util.Set;

public class MessagePanelDeviceFilter extends AbstractModelWithUuid
{
    private static final long serialVersionUID = -1L;

    /**
     * Membership follows the equals and hashCode that MessagePanelDevice inherits.
     */
    private Set<MessagePanelDevice> devices = new HashSet<MessagePanelDevice>();

    private Set<MessagePanelDeviceGroup> deviceGroups = new HashSet<MessagePanelDeviceGroup>();

    private long messagePanelId;

    /**
     * Leaves messagePanelId at 0 until setMessagePanelId is called.
     */
    public MessagePanelDeviceFilter()
    {
    }

    public MessagePanelDeviceFilter(long messagePanelId)
    {
        this.messagePanelId = messagePanelId;
    }

    public String toString()
    {
        StringBuilder result = new StringBuilder("\nMessagePanelDeviceFilter: \n");
        result.append("id: ").append(getId()).append("\n");
        result.append("messagePanelId: ").append(messagePanelId).append("\n");
        result.append("\ndevices: \n");
        // Devices print in HashSet iteration order, not in the order they were added; this loop
        // needs devices to be non-null.
        for (MessagePanelDevice d : devices)
        {
            result.append(d.toString()).append("\n");
        }
        result.append("\ndeviceGroups: \n");
        // Like the devices loop, this needs deviceGroups to be non-null.
        for (MessagePanelDeviceGroup d : deviceGroups)
        {
            result.append(d.toString()).append("\n");
        }
        return result.toString();
    }

    public Set<MessagePanelDevice> getDevices()
    {
        return devices;
    }

    /**
     * Stores the caller's set itself, so later changes through the caller's reference show up
     * here.
     */
    public void setDevices(Set<MessagePanelDevice> devices)
    {
        this.devices = devices;
    }

    public Set<MessagePanelDeviceGroup> getDeviceGroups()
    {
        return deviceGroups;
    }

    public void setDeviceGroups(Set<MessagePanelDeviceGroup> deviceGroups)
    {
        this.deviceGroups = deviceGroups;
    }

    public long getMessagePanelId()
    {
        return messagePanelId;
    }

    public void setMessagePanelId(long messagePanelId)
    {
        this.messagePanelId = messagePanelId;
    }

}
