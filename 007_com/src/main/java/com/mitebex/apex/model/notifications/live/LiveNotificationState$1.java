/*
 * Declares a package-private class with no fields, constructors or methods.
 */
package com.mitebex.apex.model.notifications.live;

class LiveNotificationState$1 {
}
