/*
 * Holds the criteria for a user search: an optional supervisor id, one text value per
 * UserSearchTerm, and six boolean flags. It is a serializable mutable bean with no logic of its
 * own.
 */
package com.quabelor.reb.client.user;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/** User Filter **/
public class UsersFilter implements Serializable {

    private Long supervisorId;
    /**
     * Starts as an empty map so the getter is non-null on a new filter. The getter returns this
     * map itself, so callers can add terms to it directly. Each term holds one string, and a
     * repeated term replaces the earlier one.
     */
    private Map<UserSearchTerm, String> userSearchTerms = new HashMap<UserSearchTerm, String>();
    /**
     * Primitive booleans start false, so a new filter has every flag off. The setters drop the is
     * prefix of the field name.
     */
    private boolean isInactiveUsers;
    private boolean isUnsupervisedUsers;
    private boolean isUsersWithoutDevices;
    private boolean isUsersWithAssignedReplacements;
    private boolean isUsersWithUntestedDevices;
    private boolean isUsersWithUntestedDefaultDevices;

    /**
     * Sets supervisorId explicitly to null, the same as its default.
     */
    public UsersFilter() {
        supervisorId = null;
    }

    public Long getSupervisorId() {

        return supervisorId;
    }

    public void setSupervisorId(Long supervisorId) {

        this.supervisorId = supervisorId;
    }

    public Map<UserSearchTerm, String> getUserSearchTerms() {

        return userSearchTerms;
    }

    public void setUserSearchTerms(Map<UserSearchTerm, String> userSearchTerms) {

        this.userSearchTerms = userSearchTerms;
    }

    public boolean isInactiveUsers() {

        return isInactiveUsers;
    }

    public void setInactiveUsers(boolean isInactiveUsers) {

        this.isInactiveUsers = isInactiveUsers;
    }

    public boolean isUnsupervisedUsers() {

        return isUnsupervisedUsers;
    }

    public void setUnsupervisedUsers(boolean isUnsupervisedUsers) {

        this.isUnsupervisedUsers = isUnsupervisedUsers;
    }

    public boolean isUsersWithoutDevices() {

        return isUsersWithoutDevices;
    }

    public void setUsersWithoutDevices(boolean isUsersWithoutDevices) {

        this.isUsersWithoutDevices = isUsersWithoutDevices;
    }

    public boolean isUsersWithAssignedReplacements() {

        return isUsersWithAssignedReplacements;
    }

    public void setUsersWithAssignedReplacements(boolean isUsersWithAssignedReplacements) {

        this.isUsersWithAssignedReplacements = isUsersWithAssignedReplacements;
    }

    public boolean isUsersWithUntestedDevices() {

        return isUsersWithUntestedDevices;
    }

    public void setUsersWithUntestedDevices(boolean isUsersWithUntestedDevices) {

        this.isUsersWithUntestedDevices = isUsersWithUntestedDevices;
    }

    public boolean isUsersWithUntestedDefaultDevices() {

        return isUsersWithUntestedDefaultDevices;
    }

    public void setUsersWithUntestedDefaultDevices(boolean isUsersWithUntestedDefaultDevices) {

        this.isUsersWithUntestedDefaultDevices = isUsersWithUntestedDefaultDevices;
    }
}
