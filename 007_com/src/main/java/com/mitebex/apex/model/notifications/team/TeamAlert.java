package com.mitebex.apex.model.notifications.team;

import com.mitebex.apex.model.notifications.RecipientAlert;

/**
 * The alert of a notification to a team.
 */
public interface TeamAlert extends RecipientAlert {
}
