/*
 * Declares saving, reading and removing the activity updates of a panel by panel id. It also
 * declares reading the initiation and completion targets and the recipient names that come from
 * them.
 */
package com.quabelor.reb.services.activityupdates;

import com.mitebex.apex.model.location.Organization;
import com.quabelor.reb.client.activityupdates.ActivityUpdates;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The activity updates of message panels: who is told when an event of the panel starts and
 * completes.
 */
public interface ActivityUpdatesService
{
    void createOrUpdateActivityUpdates(ActivityUpdates activityUpdates);

    ActivityUpdates retrieveActivityUpdates(long panelId);

    ActivityUpdates retrieveActivityUpdatesWithRecipients(long panelId);

    void removeActivityUpdates(long panelId);

    Collection<String> retrieveInitiationTargets(long panelId);

    Collection<String> retrieveCompletionTargets(long panelId);

    List<String> retrieveInitiationRecipientNames(long panelId);

    List<String> retrieveCompletionRecipientNames(long panelId);

    /**
     * Keyed by a presentation id, unlike the other reads here, which take a panel id.
     */
    List<String> retrieveDeviveFilterNames(long presentationId);

    /**
     * Needs the Organization as well as the recipient ids, which are passed as Strings rather than
     * longs.
     */
    List<String> retrieveRecipientNames(Organization organization, Set<String> recipientIds);
}
