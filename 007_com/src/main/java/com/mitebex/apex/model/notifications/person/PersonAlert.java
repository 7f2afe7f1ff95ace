package com.mitebex.apex.model.notifications.person;

import com.mitebex.apex.model.notifications.RecipientAlert;

/**
 * The alert of a notification to a person.
 */
public interface PersonAlert extends RecipientAlert {
}
