/*
 * Declares constants only; they carry no data or behavior.
 */
package com.quabelor.reb.client.user;

/**
 * The fields the user list can be searched on.
 */
public enum UserSearchTerm
{
    USERNAME,
    FIRST_NAME,
    LAST_NAME,
    SITE
}
