package com.quabelor.reb.client.scenario;

import com.quabelor.reb.helper.AbstractModelWithUuid;
import com.quabelor.reb.helper.GwtFriendlyUuid;
import com.quabelor.reb.helper.NullUtil;

/**
 * A permission on a scenario to a role or a person
 * 
 *
 */
public class RebScenarioPermission extends AbstractModelWithUuid implements Comparable<RebScenarioPermission> {

    private static final long serialVersionUID = -3610054254570944686L;

    private GwtFriendlyUuid rebScenarioId;
    
    private boolean isScenarioSuper;
    
    // one of the below will be set and the other will be null
    private Long roleId;
    private Long personId;

    // optional role/user name
    private String name;

    // optional human-readable description
    private String description;

    // constructors below
    
    public RebScenarioPermission() {
        // for GWT
    }
    
    
    /**
     * Takes both ids as given. isRole and isPerson each test only their own id.
     */
    public RebScenarioPermission(GwtFriendlyUuid rebScenarioId, Long roleId, Long personId, String name, String description, boolean isScenarioSuper) {
        this.rebScenarioId = rebScenarioId;
        this.name = name;
        this.description = description;
        this.roleId = roleId;
        this.personId = personId;
        this.isScenarioSuper = isScenarioSuper;
    }
    
    // attributes/methods below
    
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("RebScenarioPermission");
        // Omits isScenarioSuper.
        sb.append("{id=").append(getUuid());
        sb.append(", rebScenarioId=").append(rebScenarioId);
        sb.append(", roleId=").append(roleId);
        sb.append(", personId=").append(personId);
        sb.append(", name=").append(name);
        sb.append(", description=").append(description);
        sb.append('}');
        return sb.toString();
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    public Long getRoleId() {
        return this.roleId;
    }

    public void setPersonId(Long personId) {
        this.personId = personId;
    }

    public Long getPersonId() {
        return this.personId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * True whenever roleId is set, whatever personId holds.
     */
    public boolean isRole() {
        return this.roleId != null;
    }

    public boolean isPerson() {
        return this.personId != null;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public void setRebScenarioId(GwtFriendlyUuid rebScenarioId) {
        this.rebScenarioId = rebScenarioId;
    }
    
    public GwtFriendlyUuid getRebScenarioId() {
        return rebScenarioId;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    /**
     * @return the isScenarioSuper
     */
    public boolean isScenarioSuper() {
        return isScenarioSuper;
    }


    /**
     * @param isScenarioSuper the isScenarioSuper to set
     */
    public void setIsScenarioSuper(boolean isScenarioSuper) {
        this.isScenarioSuper = isScenarioSuper;
    }


    /**
     * Override equals method, objects are the same if:
     * <ul>
     * <li>Object is instance of RebScenarioPermission</li>
     * <li>AND personId is not null OR roleId is not null</li>
     * <li>AND rebScenarioId equals, AND roleId equals, AND personId equals</li>
     * </ul>
     */
    @Override
    public boolean equals(Object obj) {
     
        boolean equals = false;
        // A permission with neither id set equals nothing, itself included. Otherwise the scenario id,
        // role id and person id must all match, the same fields that hashCode uses.
        if (obj instanceof RebScenarioPermission && (personId != null || roleId != null)) {
            RebScenarioPermission other = (RebScenarioPermission)obj;
            if (NullUtil.equals(roleId, other.roleId) && NullUtil.equals(personId, other.personId) &&
                    NullUtil.equals(rebScenarioId, other.rebScenarioId) ) {
                equals = true;
            }
        } 
        return equals;
    }


    @Override
    public int hashCode() {
        
        final int prime = 31;
        // rebScenarioId must be non-null here. Example: with scenario hash h, no person and role
        // id hash r, the result is 31 * (31 * h + 0) + r.
        int result = rebScenarioId.hashCode();
        result = prime * result + ((personId == null) ? 0 : personId.hashCode());
        result = prime * result + ((roleId == null) ? 0 : roleId.hashCode());
        return result;
    }


    @Override
    public int compareTo(RebScenarioPermission second) {
        
        // Persons sort before roles. Within the same kind, equal ids compare as 0; otherwise
        // descriptions decide, and then both descriptions must be non-null.
        boolean bothPerson = this.isPerson() && second.isPerson();
        boolean bothRole = this.isRole() && second.isRole();
        if (bothPerson) {
            if (NullUtil.equals(this.personId, second.personId)) {
                return 0;
            } else {
                return this.getDescription().compareTo(second.getDescription());
            }
        } else if (bothRole) {
            if (NullUtil.equals(this.roleId, second.roleId) ) {
                return 0;
            } else {
                return this.getDescription().compareTo(second.getDescription());
            }          
        } else if (this.isPerson() && second.isRole()) {
            return -1;
        } else {
            // Reached for role before person, and also whenever either side has no id set, which
            // always gives 1.
            return 1;
        }
        
    }
  
    

}
