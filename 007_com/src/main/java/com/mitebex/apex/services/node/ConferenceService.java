/*
 * Declares the lookup and control of conference bridges: a conference is found by bridge number,
 * event, its own id or initiator, its participants come back as phone call audit events, and a
 * hosted bridge is created for an event and ended by its bridge number.
 */
package com.mitebex.apex.services.node;

import com.mitebex.apex.audit.PhoneCallAuditEvent;
import com.mitebex.apex.model.messaging.Conference;
import java.util.Date;
import java.util.List;

public interface ConferenceService {

    Conference findByBridgeNumber(String bridgeNumber);

    Conference findByEventId(long eventId);

    Conference findByConferenceId(long conferenceId);

    List<Conference> findByInitiator(long personId);

    String getInitiatingScenarioName(long conferenceId);

    List<PhoneCallAuditEvent> getParticipantsByConferenceId(long conferenceId);

    List<PhoneCallAuditEvent> getParticipantsByEventId(long eventId);

    Date getParticipantEndTime(long ntfnId);

    void endBridge(String bridgeNumber);

    Conference createHostedConferenceBridge(long eventId);

    Long getCompanyIdByConferenceId(long conferenceId);

    void save(Conference conference);
}
