package com.quabelor.reb.client.scenario;

import com.quabelor.reb.client.panel.DeviceGroupType;
import com.quabelor.reb.helper.AbstractModelWithUuid;

/**
 *  On a REB screnario, this represents all the device groups we have to send the notification to, or not, and
 *  if we want the user to be able to immediately see this message in the GUI on the actual message (independent
 *  of the panel.)
 *  
 *
 */
public class RebScenarioDeviceGroup extends AbstractModelWithUuid {

    private static final long serialVersionUID = -1L;

    private DeviceGroupType groupType;
    private boolean selected;
    private boolean visible;
    
    public RebScenarioDeviceGroup(DeviceGroupType groupType, boolean selected, boolean visible) {
        this.groupType = groupType;
        this.selected = selected;
        this.visible = visible;
    }
    
    /**
     * The two-argument form makes the group visible by default.
     */
    public RebScenarioDeviceGroup(DeviceGroupType groupType, boolean selected) {
        this(groupType, selected, true);
    }
    
    /**
     * Leaves groupType null and both flags false. This differs from the two-argument form, which
     * defaults visible to true.
     */
    public RebScenarioDeviceGroup() {
        // for GWT
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("\nRebScenarioDeviceGroup: \n");
        sb.append("id: ").append(getId()).append("\n");
        // A null groupType prints as "null".
        sb.append("groupType: ").append(groupType).append("\n");
        sb.append("selected: ").append(selected).append("\n");
        sb.append("visible: ").append(visible).append("\n");
        
        return sb.toString();
    }

    /**
     * @return the selected
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * @param selected the selected to set
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * @return the visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @param visible the visible to set
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * @return the groupType
     */
    public DeviceGroupType getGroupType() {
        return groupType;
    }

    /**
     * @param groupType the groupType to set
     */
    public void setGroupType(DeviceGroupType groupType) {
        this.groupType = groupType;
    }

}
