/*
 * Empty placeholder class whose only use in these files is as the parameter type of each state's
 * package-private constructor.
 */
package com.mitebex.apex.model.notifications.group;

class GroupNotificationState$1 {
}
