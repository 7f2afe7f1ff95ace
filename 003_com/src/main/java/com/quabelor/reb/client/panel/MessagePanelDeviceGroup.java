/*
 * Records whether one device group type is selected and visible for a message panel. It follows
 * the same pattern as MessagePanelDevice, but is keyed by a DeviceGroupType instead of a device
 * id.
 */
package com.quabelor.reb.client.panel;

import com.quabelor.reb.helper.AbstractModelWithUuid;

public class MessagePanelDeviceGroup extends AbstractModelWithUuid
{
    private static final long serialVersionUID = -1L;

    private DeviceGroupType groupType;

    private boolean selected;

    private boolean visible;

    public MessagePanelDeviceGroup(DeviceGroupType groupType, boolean selected, boolean visible)
    {
        this.groupType = groupType;
        this.selected = selected;
        this.visible = visible;
    }

    public MessagePanelDeviceGroup(DeviceGroupType groupType, boolean selected)
    {
        // Without an explicit flag, the group is visible.
        this(groupType, selected, true);
    }

    /**
     * Leaves groupType null and both flags false, so visible here is false, unlike the
     * two-argument constructor.
     */
    public MessagePanelDeviceGroup()
    {
    }

    public String toString()
    {
        // groupType prints through its own toString, or as "null" when unset.
        StringBuilder result = new StringBuilder("\nMessagePanelDeviceGroup: \n");
        result.append("id: ").append(getId()).append("\n");
        result.append("groupType: ").append(groupType).append("\n");
        result.append("selected: ").append(selected).append("\n");
        result.append("visible: ").append(visible).append("\n");
        return result.toString();
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public DeviceGroupType getGroupType()
    {
        return groupType;
    }

    public void setGroupType(DeviceGroupType groupType)
    {
        this.groupType = groupType;
    }
}
