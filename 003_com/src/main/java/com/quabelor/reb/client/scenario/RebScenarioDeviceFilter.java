package com.quabelor.reb.client.scenario;

import com.quabelor.reb.helper.AbstractModelWithUuid;
import com.quabelor.reb.helper.GwtFriendlyUuid;

import java.util.HashSet;
import java.util.Set;

/**
 *  On a REB screnario, this represents all the devices we have to send the notification to, or not, and
 *  if we want the user to be able to immediately see this message in the GUI on the actual message (independent
 *  of the panel.)
 *  
 *
 */
public class RebScenarioDeviceFilter extends AbstractModelWithUuid {

    private static final long serialVersionUID = -1L;
    
    private GwtFriendlyUuid scenarioId;
    /**
     * Both sets start empty rather than null, so toString and callers can iterate them at once.
     * The setters replace the whole set.
     */
    private Set<RebScenarioDevice> devices = new HashSet<RebScenarioDevice> ();
    private Set<RebScenarioDeviceGroup> deviceGroups = new HashSet<RebScenarioDeviceGroup>();
    
    public RebScenarioDeviceFilter() {
        // for GWT
    }
    
    /**
     * The no-argument form leaves scenarioId null.
     */
    public RebScenarioDeviceFilter(GwtFriendlyUuid scenarioId) {
        this.scenarioId = scenarioId;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Embeds each device's and each group's own multi-line toString.
        StringBuilder sb = new StringBuilder();
        
        sb.append("\nRebScenarioDeviceFilter: \n");
        sb.append("id: ").append(getId()).append("\n");
        sb.append("scenarioId: ").append(scenarioId).append("\n");
        sb.append("\ndevices: \n");
        for (RebScenarioDevice d : devices) {
            sb.append(d.toString()).append("\n");
        }
        sb.append("\ndeviceGroups: \n");
        for (RebScenarioDeviceGroup d : deviceGroups) {
            sb.append(d.toString()).append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Returns the live set, so changes made through it change this filter.
     */
    public Set<RebScenarioDevice> getDevices() {
        return devices;
    }

    public void setDevices(Set<RebScenarioDevice> devices) {
        this.devices = devices;
    }

    public Set<RebScenarioDeviceGroup> getDeviceGroups() {
        return deviceGroups;
    }

    public void setDeviceGroups(Set<RebScenarioDeviceGroup> deviceGroups) {
        this.deviceGroups = deviceGroups;
    }

    /**
     * @return the scenarioId
     */
    public GwtFriendlyUuid getScenarioId() {
        return scenarioId;
    }

    /**
     * @param scenarioId the scenarioId to set
     */
    public void setScenarioId(GwtFriendlyUuid scenarioId) {
        this.scenarioId = scenarioId;
    }

}
