/*
 * Declares one call that starts a voice recording for a logged-in user and company from an
 * AddVoiceRecordingDTO. It returns a long and can throw a ValidationException.
 */
package com.quabelor.reb.services.panel;

import com.quabelor.reb.client.panel.AddVoiceRecordingDTO;
import com.quabelor.reb.exceptions.ValidationException;

/**
 * Voice interactions of the panel screens, such as recording a phrase by calling a device.
 */
public interface VoiceInteractionService
{
    long startVoiceRecording(long loggedInUserId, long companyId, AddVoiceRecordingDTO recordingDto) throws com.quabelor.reb.exceptions.ValidationException;
}
