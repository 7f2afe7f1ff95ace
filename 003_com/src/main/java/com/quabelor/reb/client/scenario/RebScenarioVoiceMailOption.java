/*
 * Pairs a VoiceMailOptions value with a selected flag. Only the no-argument constructor exists, so
 * both start unset, as null and false, until the setters run. Equality comes from the uuid base,
 * not from the option or the flag.
 */
package com.quabelor.reb.client.scenario;

import com.mitebex.apex.services.node.VoiceMailOptions;
import com.quabelor.reb.helper.AbstractModelWithUuid;

/**
 * One voice mail option of a scenario's handling options and whether it is the selected one.
 */
public class RebScenarioVoiceMailOption extends AbstractModelWithUuid {

    private static final long serialVersionUID = -1306939036484916152L;

    private VoiceMailOptions voiceMailOption;
    private boolean selected;

    public RebScenarioVoiceMailOption() {
        // for GWT
    }

    public VoiceMailOptions getVoiceMailOption() {
        return voiceMailOption;
    }

    public void setVoiceMailOption(VoiceMailOptions voiceMailOption) {
        this.voiceMailOption = voiceMailOption;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // Leaves out the uuid, unlike the base toString, so two distinct objects with the same
        // option and flag print the same text.
        return "voiceMailOption: " + voiceMailOption + ", selected: " + selected;
    }
}
