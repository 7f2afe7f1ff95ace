/*
 * Implements the marker interface SortableField, so these constants can be stored in SortingInfo.
 */
package com.quabelor.reb.client.user;

import com.quabelor.reb.helper.sorting.SortableField;

/**
 * User properties offered as sort keys: name, user id, site and time zone.
 */
public enum UserSortableField implements SortableField
{
    PERSON_NAME,
    USER_ID,
    SITE,
    TIME_ZONE
}
