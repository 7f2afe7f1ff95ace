/*
 * A bean linking a Scenario to an initiator and a set of permission flags, with one accessor pair
 * per field and no logic. The initiator is named by role, an AdministrativeGroup, or by person;
 * the two references are stored independently and nothing here checks that exactly one is set.
 * Every permission is a primitive boolean, so a new instance grants nothing until the matching
 * setter is called with true.
 */
package com.mitebex.apex.model.messaging;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.Person;

/**
 * Who may initiate a scenario (a role or a person) and what the initiator may do with it: test it,
 * launch it, and change its conference bridge, message, attachments, predicates, recipients,
 * responses, handling, devices and status messages before launching it.
 */
public class ScenarioInitiator {

    /**
     * Record id; 0 on a new instance until setId is called.
     */
    private long id;
    /**
     * Back-reference to the scenario; setScenario only assigns the field and does not update the
     * Scenario side.
     */
    private Scenario scenario;
    /**
     * role and person are alternative ways to name the initiator; either reference may be null.
     */
    private AdministrativeGroup role;
    private Person person;
    /**
     * testAllowed and launchAllowed are independent fields: a test right does not imply a launch
     * right, nor the reverse.
     */
    private boolean testAllowed;
    private boolean launchAllowed;
    /**
     * Each edit flag guards one part of the scenario that the initiator may change before
     * launching; they are read one by one, and no flag implies another.
     */
    private boolean editConferenceBridgeAllowed;
    private boolean editMessageAllowed;
    private boolean editAttachmentsAllowed;
    private boolean editPredicatesAllowed;
    private boolean editRecipientsAllowed;
    private boolean editResponsesAllowed;
    private boolean editHandlingAllowed;
    private boolean editDevicesAllowed;
    /**
     * Adding a permission means adding a new boolean field and its is/set pair, following the
     * pattern of the others.
     */
    private boolean editStatusMessagesAllowed;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Scenario getScenario() {
        return scenario;
    }

    public void setScenario(Scenario scenario) {
        this.scenario = scenario;
    }

    public AdministrativeGroup getRole() {
        return role;
    }

    public void setRole(AdministrativeGroup role) {
        this.role = role;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public boolean isTestAllowed() {
        return testAllowed;
    }

    public void setTestAllowed(boolean testAllowed) {
        this.testAllowed = testAllowed;
    }

    public boolean isLaunchAllowed() {
        return launchAllowed;
    }

    public void setLaunchAllowed(boolean launchAllowed) {
        this.launchAllowed = launchAllowed;
    }

    public boolean isEditConferenceBridgeAllowed() {
        return editConferenceBridgeAllowed;
    }

    public void setEditConferenceBridgeAllowed(boolean editConferenceBridgeAllowed) {
        this.editConferenceBridgeAllowed = editConferenceBridgeAllowed;
    }

    public boolean isEditMessageAllowed() {
        return editMessageAllowed;
    }

    public void setEditMessageAllowed(boolean editMessageAllowed) {
        this.editMessageAllowed = editMessageAllowed;
    }

    public boolean isEditAttachmentsAllowed() {
        return editAttachmentsAllowed;
    }

    public void setEditAttachmentsAllowed(boolean editAttachmentsAllowed) {
        this.editAttachmentsAllowed = editAttachmentsAllowed;
    }

    public boolean isEditPredicatesAllowed() {
        return editPredicatesAllowed;
    }

    public void setEditPredicatesAllowed(boolean editPredicatesAllowed) {
        this.editPredicatesAllowed = editPredicatesAllowed;
    }

    public boolean isEditRecipientsAllowed() {
        return editRecipientsAllowed;
    }

    public void setEditRecipientsAllowed(boolean editRecipientsAllowed) {
        this.editRecipientsAllowed = editRecipientsAllowed;
    }

    public boolean isEditResponsesAllowed() {
        return editResponsesAllowed;
    }

    public void setEditResponsesAllowed(boolean editResponsesAllowed) {
        this.editResponsesAllowed = editResponsesAllowed;
    }

    public boolean isEditHandlingAllowed() {
        return editHandlingAllowed;
    }

    public void setEditHandlingAllowed(boolean editHandlingAllowed) {
        this.editHandlingAllowed = editHandlingAllowed;
    }

    public boolean isEditDevicesAllowed() {
        return editDevicesAllowed;
    }

    public void setEditDevicesAllowed(boolean editDevicesAllowed) {
        this.editDevicesAllowed = editDevicesAllowed;
    }

    public boolean isEditStatusMessagesAllowed() {
        return editStatusMessagesAllowed;
    }

    public void setEditStatusMessagesAllowed(boolean editStatusMessagesAllowed) {
        this.editStatusMessagesAllowed = editStatusMessagesAllowed;
    }
}
