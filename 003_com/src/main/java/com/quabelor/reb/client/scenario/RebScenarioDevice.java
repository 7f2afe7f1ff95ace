package com.quabelor.reb.client.scenario;

import com.quabelor.reb.helper.AbstractModelWithUuid;

/**
 *  On a REB screnario, this represents the devices we have to send the notification to, or not, and
 *  if we want the user to be able to immediately see this message in the GUI on the actual message (independent
 *  of the panel.)
 *  
 *
 */
public class RebScenarioDevice extends AbstractModelWithUuid {

    private static final long serialVersionUID = -1L;

    private long orgDeviceId;
    private boolean selected;
    private boolean visible;
    
    /**
     * The selected and visible flags are kept per device, not per panel.
     */
    public RebScenarioDevice(long orgDeviceId, boolean selected, boolean visible) {
        this.orgDeviceId = orgDeviceId;
        this.selected = selected;
        this.visible = visible;
    }
    
    /**
     * The two-argument form makes the device visible by default.
     */
    public RebScenarioDevice(long orgDeviceId, boolean selected) {
        this(orgDeviceId, selected, true);
    }
    
    /**
     * Leaves orgDeviceId at 0 and both flags false. This differs from the two-argument form, which
     * defaults visible to true.
     */
    public RebScenarioDevice() {
        // for GWT
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Multi-line debug text. The id comes from the superclass.
        StringBuilder sb = new StringBuilder();
        
        sb.append("\nRebScenarioDevice: \n");
        sb.append("id: ").append(getId()).append("\n");
        sb.append("orgDeviceId: ").append(orgDeviceId).append("\n");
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
     * @return the orgDeviceId
     */
    public long getOrgDeviceId() {
        return orgDeviceId;
    }

    /**
     * @param orgDeviceId the orgDeviceId to set
     */
    public void setOrgDeviceId(long orgDeviceId) {
        this.orgDeviceId = orgDeviceId;
    }

}
