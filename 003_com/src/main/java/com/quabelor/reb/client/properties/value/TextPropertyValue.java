/*
 * Holds a text value as a list of Translation objects, plus an optional recording and a flag for a
 * recording in progress. The constructor and setValue reject null and copy the list, so the list
 * is never null and later changes to the caller's list do not reach it. getValue, however, hands
 * out the internal list itself. getValueAsString picks one display text, while getSimpleValue
 * lists every translation's text.
 */
package com.quabelor.reb.client.properties.value;

import com.quabelor.reb.client.properties.Property;
import com.quabelor.reb.client.properties.RecordingDTO;
import com.quabelor.reb.client.properties.TextProperty;
import com.quabelor.reb.client.properties.Translation;
import com.quabelor.reb.helper.NullUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A free text value: one translation per language, plus an optional voice recording of the text
 * and whether a recording call is in progress.
 */
public class TextPropertyValue extends PropertyValue {
    private static final long serialVersionUID = 8818005335960612216L;

    /**
     * Starts empty, so a value built without a list has no translations and getValueAsString gives
     * "".
     */
    private List<Translation> value = new ArrayList<Translation>();
    private RecordingDTO recording;
    private boolean recordingLaunched;

    public TextPropertyValue() {
        super();
    }

    public TextPropertyValue(Property property) {
        super(property);
    }

    public TextPropertyValue(Property property, List<Translation> value) {
        super(property);
        NullUtil.assertNotNull(value, "value");
        this.value = new ArrayList<Translation>(value);
    }

    @Override
    public List<Translation> getValue() {
        return value;
    }

    public void setValue(List<Translation> value) {
        NullUtil.assertNotNull(value, "value");
        this.value = new ArrayList<Translation>(value);
    }

    /**
     * The text of the first translation that has text, or "" when none has.
     */
    @Override
    public String getValueAsString() {
        for (Translation translation : value) {
            // Skips null entries and entries with no text. For translations with texts null,
            // "Hallo", "Hi", the result is "Hallo".
            if (translation != null && !NullUtil.nullCleanString(translation.getValue()).isEmpty()) {
                // Returns the raw text rather than the cleaned copy used in the test.
                return translation.getValue();
            }
        }
        return "";
    }

    /**
     * The texts of the translations, in order.
     */
    @Override
    public List<String> getSimpleValue() {
        List<String> texts = new ArrayList<String>();
        // Adds one entry per translation in list order, null or empty texts included, so the
        // result's size equals the translation count.
        for (Translation translation : value) {
            texts.add(translation.getValue());
        }
        return texts;
    }

    @Override
    public TextProperty getProperty() {
        return (TextProperty) super.getProperty();
    }

    public RecordingDTO getRecording() {
        return recording;
    }

    public void setRecording(RecordingDTO recording) {
        this.recording = recording;
    }

    /**
     * The name of the recording, or null when there is none.
     */
    public String getRecordingName() {
        return recording == null ? null : recording.getName();
    }

    public boolean isRecordingLaunched() {
        return recordingLaunched;
    }

    /**
     * Set independently of the recording; nothing here ties the flag to whether a RecordingDTO is
     * present.
     */
    public void setRecordingLaunched(boolean recordingLaunched) {
        this.recordingLaunched = recordingLaunched;
    }
}
