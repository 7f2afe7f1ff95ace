/*
 * Holds the handling options for one scenario: device-restriction, phone-intro, password and
 * escalation flags, a priority, an expiration amount with a separate display unit, and a set of
 * voice mail choices. The scenario id ties these options to a scenario and comes from the
 * one-argument constructor or its setter. toString writes each scalar field and then each voice
 * mail option through its own toString. getSelectedVoiceMailOption walks the option set and picks
 * the selected entry.
 */
package com.quabelor.reb.client.scenario;

import com.mitebex.apex.model.messaging.DurationDisplayType;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.services.node.VoiceMailOptions;
import com.quabelor.reb.helper.AbstractModelWithUuid;
import com.quabelor.reb.helper.GwtFriendlyUuid;

import java.util.HashSet;
import java.util.Set;

public class RebScenarioOptionHandling extends AbstractModelWithUuid {

    private static final long serialVersionUID = -1L;

    /**
     * Null after the no-argument constructor until setScenarioId is called.
     */
    private GwtFriendlyUuid scenarioId;
    private boolean overrideDeviceRestriction;
    private boolean bypassPhoneIntro;
    private boolean requirePhonePassword;
    private boolean escalationOverride;
    private NotificationPriority priority;
    /**
     * Holds only a bare amount; its unit is kept separately in expirationUnit, so the two must be
     * read together.
     */
    private long expiration;
    private DurationDisplayType expirationUnit;
    /**
     * Starts as an empty set. setVoiceMailOptions may replace it with any set, including null,
     * which getSelectedVoiceMailOption treats as having no selection.
     */
    private Set<RebScenarioVoiceMailOption> voiceMailOptions = new HashSet<RebScenarioVoiceMailOption>();

    /**
     * Leaves scenarioId, priority and expirationUnit null, every flag false and expiration 0, with
     * voiceMailOptions an empty set.
     */
    public RebScenarioOptionHandling() {
        // for GWT
    }

    public RebScenarioOptionHandling(GwtFriendlyUuid scenarioId) {
        this.scenarioId = scenarioId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Options are listed after the scalar fields in the set's iteration order, so their order
        // can vary between runs.
        StringBuilder sb = new StringBuilder();

        sb.append("\nRebScenarioOptionHandling: \n");
        sb.append("id: ").append(getId()).append("\n");
        sb.append("scenarioId: ").append(scenarioId).append("\n");
        sb.append("overrideDeviceRestriction: ").append(overrideDeviceRestriction).append("\n");
        sb.append("bypassPhoneIntro: ").append(bypassPhoneIntro).append("\n");
        sb.append("requirePhonePassword: ").append(requirePhonePassword).append("\n");
        sb.append("escalationOverride: ").append(escalationOverride).append("\n");
        sb.append("priority: ").append(priority).append("\n");
        sb.append("expiration: ").append(expiration).append("\n");
        sb.append("expirationUnit: ").append(expirationUnit).append("\n");
        sb.append("\nvoiceMailOptions: \n");
        for (RebScenarioVoiceMailOption o : voiceMailOptions) {
            sb.append(o.toString()).append("\n");
        }

        return sb.toString();
    }

    /**
     * Returns the option of the last selected entry met during iteration, or null if the set is
     * null, empty or has no selected entry. For example, with entry A selected and entry B not,
     * the result is A's option whatever the order. The loop does not stop at the first match, so
     * when two entries are selected, the set's iteration order decides which one wins.
     */
    public VoiceMailOptions getSelectedVoiceMailOption() {
        VoiceMailOptions option = null;
        // Needed because setVoiceMailOptions can store null in place of the initial empty set.
        if (null != voiceMailOptions) {
            for (RebScenarioVoiceMailOption o : voiceMailOptions) {
                if (o.isSelected()) {
                    // Replaces any earlier match instead of returning, so later selected entries
                    // take precedence.
                    option = o.getVoiceMailOption();
                }
            }
        }
        return option;
    }

    /**
     * @return the scenarioId
     */
    public GwtFriendlyUuid getScenarioId() {
        return scenarioId;
    }

    /**
     * @param scenarioId
     *            the scenarioId to set
     */
    public void setScenarioId(GwtFriendlyUuid scenarioId) {
        this.scenarioId = scenarioId;
    }

    /**
     * @return the overrideDeviceRestriction
     */
    public boolean isOverrideDeviceRestriction() {
        return overrideDeviceRestriction;
    }

    /**
     * @param overrideDeviceRestriction
     *            the overrideDeviceRestriction to set
     */
    public void setOverrideDeviceRestriction(boolean overrideDeviceRestriction) {
        this.overrideDeviceRestriction = overrideDeviceRestriction;
    }

    /**
     * @return the bypassPhoneIntro
     */
    public boolean isBypassPhoneIntro() {
        return bypassPhoneIntro;
    }

    /**
     * @param bypassPhoneIntro
     *            the bypassPhoneIntro to set
     */
    public void setBypassPhoneIntro(boolean bypassPhoneIntro) {
        this.bypassPhoneIntro = bypassPhoneIntro;
    }

    /**
     * @return the requirePhonePassword
     */
    public boolean isRequirePhonePassword() {
        return requirePhonePassword;
    }

    /**
     * @param requirePhonePassword
     *            the requirePhonePassword to set
     */
    public void setRequirePhonePassword(boolean requirePhonePassword) {
        this.requirePhonePassword = requirePhonePassword;
    }

    /**
     * @return the escalationOverride
     */
    public boolean isEscalationOverride() {
        return escalationOverride;
    }

    /**
     * @param escalationOverride
     *            the escalationOverride to set
     */
    public void setEscalationOverride(boolean escalationOverride) {
        this.escalationOverride = escalationOverride;
    }

    /**
     * @return the priority
     */
    public NotificationPriority getPriority() {
        return priority;
    }

    /**
     * @param priority
     *            the priority to set
     */
    public void setPriority(NotificationPriority priority) {
        this.priority = priority;
    }

    /**
     * @return the expiration
     */
    public long getExpiration() {
        return expiration;
    }

    /**
     * @param expiration
     *            the expiration to set
     */
    public void setExpiration(long expiration) {
        // No range check is made, so zero or negative values are stored as given.
        this.expiration = expiration;
    }

    /**
     * @return the voiceMailOptions
     */
    public Set<RebScenarioVoiceMailOption> getVoiceMailOptions() {
        // Returns the stored set itself, so changes a caller makes to it alter this object's
        // options.
        return voiceMailOptions;
    }

    /**
     * @param voiceMailOptions
     *            the voiceMailOptions to set
     */
    public void setVoiceMailOptions(Set<RebScenarioVoiceMailOption> voiceMailOptions) {
        // Keeps the caller's set by reference, so later changes the caller makes to it show here
        // too.
        this.voiceMailOptions = voiceMailOptions;
    }

    /**
     * @return the expirationUnit
     */
    public DurationDisplayType getExpirationUnit() {
        return expirationUnit;
    }

    /**
     * @param expirationUnit
     *            the expirationUnit to set
     */
    public void setExpirationUnit(DurationDisplayType expirationUnit) {
        // Changing the unit does not convert the stored expiration amount.
        this.expirationUnit = expirationUnit;
    }

}
