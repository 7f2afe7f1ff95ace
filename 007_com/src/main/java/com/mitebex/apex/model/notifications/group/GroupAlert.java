/*
 * Adds a list of action names, held as strings, to a recipient alert for groups.
 */
package com.mitebex.apex.model.notifications.group;

import java.util.List;

import com.mitebex.apex.model.notifications.RecipientAlert;

/**
 * The alert of a notification to a group, with the actions that can be taken on it.
 */
public interface GroupAlert extends RecipientAlert {
    List<String> getActions();
}
