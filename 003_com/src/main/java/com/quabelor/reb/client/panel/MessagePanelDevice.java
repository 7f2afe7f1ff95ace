/*
 * Records whether one organisation device is selected and visible for a message panel. The device
 * is referred to by its id, and identity comes from AbstractModelWithUuid.
 */
package com.quabelor.reb.client.panel;

import com.quabelor.reb.helper.AbstractModelWithUuid;

public class MessagePanelDevice extends AbstractModelWithUuid
{
    private static final long serialVersionUID = -1L;

    private long orgDeviceId;

    private boolean selected;

    private boolean visible;

    public MessagePanelDevice(long orgDeviceId, boolean selected, boolean visible)
    {
        this.orgDeviceId = orgDeviceId;
        this.selected = selected;
        this.visible = visible;
    }

    public MessagePanelDevice(long orgDeviceId, boolean selected)
    {
        // Without an explicit flag, the device is visible.
        this(orgDeviceId, selected, true);
    }

    /**
     * Leaves orgDeviceId at 0 and both flags false, so visible here is false, unlike the
     * two-argument constructor.
     */
    public MessagePanelDevice()
    {
    }

    /**
     * Starts with a newline and puts each field on its own line.
     */
    public String toString()
    {
        StringBuilder result = new StringBuilder("\nMessagePanelDevice: \n");
        result.append("id: ").append(getId()).append("\n");
        result.append("orgDeviceId: ").append(orgDeviceId).append("\n");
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

    public long getOrgDeviceId()
    {
        return orgDeviceId;
    }

    public void setOrgDeviceId(long orgDeviceId)
    {
        this.orgDeviceId = orgDeviceId;
    }

}
