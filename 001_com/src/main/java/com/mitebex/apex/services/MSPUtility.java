/*
 * String helpers that tag a recipient's display name with its organization when it differs from
 * the viewing one, plus a check for whether a notification's recipient is left out of a report.
 * The plain tag wraps the organization name in " [" and "]"; the HTML form also wraps that tag in
 * a bold span.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;

public class MSPUtility {
    /** output for display **/
    static final String PRE = " [";
    static final String POST = "]";

    /**
     * The Java literal yields a backslash before each apostrophe in the output, so the markup
     * reads class=\'bold\'.
     */
    static final String SPAN_CLASS_BOLD = " <span class=\\'bold\\'>";
    static final String SPAN_CLOSE = "</span>";

    static final String DEVICE_DELIM = " - ";

    /**
     * Example: ("Pager", "Ops") gives "Pager [Ops]".
     */
    public static String generateMSPName(String displayName, String orgName) {
        return displayName + generateMSPOrgName(orgName);
    }

    public static String generateMSPOrgName(String orgName) {
        return PRE + orgName + POST;
    }

    /**
     * Determines if this recipient in this notification should be trimmed from the Report.
     *
     * While this is true is the OrgId isn't the same as NotificationOrgId and Parent Recipient isn't null
     * and the recipient identified isn't the same as the parent recipients org id.
     */
    public static boolean shouldTrimRecipientFromReport(long eventOrgId, Notification notif) {
        RecipientNotification parentRecipientNotification;
        // Trimmed only when a parent exists, the recipient's org differs from the event's, and it
        // equals the parent recipient's org: event 1, recipient 2, parent 2 gives true; parent 3
        // gives false.
        if(notif instanceof RecipientNotification) {
            RecipientNotification recipientNotification = (RecipientNotification) notif;
            parentRecipientNotification = recipientNotification.getParentRecipientNotification();
            long recipientOrgId = recipientNotification.getRecipient().getOrganization().getId();
            if (parentRecipientNotification != null &&
                recipientOrgId != eventOrgId &&
                recipientOrgId == parentRecipientNotification.getRecipient().getOrganization().getId()) {
                return true;
            }
        } else if (notif instanceof LiveNotification) {
            LiveNotification liveNotification = (LiveNotification) notif;
            // The parent is cast to DeviceNotification, so a parent of another type throws
            // ClassCastException; a null parent keeps the recipient in the report.
            DeviceNotification deviceNotif = (DeviceNotification) liveNotification.getParent();
            if(deviceNotif != null) {
                if ((deviceNotif.getRecipient().getOrganization().getId() != eventOrgId)) {
                    return true;
                }
            }
        }
        // Notification types other than the two above are never trimmed.
        return false;
    }

    public static String handleMSPDisplayName(Recipient recipient, long orgId) {
        if(recipient.getOrganization().getId() != orgId) {
            String companyString = generateHtmlMSPOrgName(recipient.getOrganization().getName());
            if(recipient instanceof Device) {
                Device device = (Device) recipient;
                String deviceString = device.getDisplayName();
                // Deleted devices keep their plain display name with no organization tag.
                if(device.getIsDeleted()) {
                    return deviceString;
                }
                // The tag goes in front of every " - " in the name, so "Phone - Jo" becomes "Phone
                // <span...> [Ops]</span> - Jo"; a name without the delimiter is returned
                // unchanged.
                return deviceString.replace(DEVICE_DELIM,companyString + DEVICE_DELIM);
            } else {
                return recipient.getDisplayName() + companyString;
            }
        }
        return recipient.getDisplayName();
    }

    static String generateHtmlMSPOrgName(String orgName) {
        return SPAN_CLASS_BOLD + generateMSPOrgName(orgName) + SPAN_CLOSE;
    }

}
