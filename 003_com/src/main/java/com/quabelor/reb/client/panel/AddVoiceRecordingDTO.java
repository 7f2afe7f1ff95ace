/*
 * Gathers what is needed to record a voice phrase by calling a device: the phrase's name and
 * description, its event domain and language, and the device to call. For a runtime recording it
 * also carries the text to read out and a RecordingSource that says whether the recording belongs
 * to a response choice or a scenario. Every field is mutable and stays null or false until it is
 * set.
 */
package com.quabelor.reb.client.panel;

import java.io.Serializable;

/**
 * A request to record a voice phrase by calling a device: the phrase name and description, its
 * event domain and language, the device to call, and for runtime recordings the text to read out
 * and what the recording belongs to.
 */
public class AddVoiceRecordingDTO implements Serializable
{
    private static final long serialVersionUID = 5437788519419779154L;

    private String name;
    private String description;
    private String eventDomain;
    private String selectedLanguage;
    /**
     * Only the device's id and name travel with the request.
     */
    private DeviceDTO selectedDevice;
    /**
     * False by default, so a request counts as runtime only after setRuntime(true); textPrompt and
     * recordingSource are the fields that go with it.
     */
    private boolean runtime;
    private String textPrompt;
    private RecordingSource recordingSource;

    public AddVoiceRecordingDTO()
    {
        // GWT Serialization
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getEventDomain()
    {
        return eventDomain;
    }

    public void setEventDomain(String eventDomain)
    {
        this.eventDomain = eventDomain;
    }

    public String getSelectedLanguage()
    {
        return selectedLanguage;
    }

    public void setSelectedLanguage(String selectedLanguage)
    {
        this.selectedLanguage = selectedLanguage;
    }

    public DeviceDTO getSelectedDevice()
    {
        return selectedDevice;
    }

    public void setSelectedDevice(DeviceDTO selectedDevice)
    {
        this.selectedDevice = selectedDevice;
    }

    public boolean isRuntime()
    {
        return runtime;
    }

    public void setRuntime(boolean runtime)
    {
        this.runtime = runtime;
    }

    public String getTextPrompt()
    {
        return textPrompt;
    }

    public void setTextPrompt(String textPrompt)
    {
        this.textPrompt = textPrompt;
    }

    public RecordingSource getRecordingSource()
    {
        return recordingSource;
    }

    public void setRecordingSource(RecordingSource recordingSource)
    {
        this.recordingSource = recordingSource;
    }
}
