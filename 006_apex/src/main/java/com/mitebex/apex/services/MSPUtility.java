/*
 * Builds display names that tag recipients from another organization with that organization's name
 * in brackets. It also decides whether a recipient or live notification should be dropped from an
 * event's report because it belongs to a different organization than the event.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;

public class MSPUtility {

    static final String  PRE = " [";
    static final String POST = "]";
    static final String SPAN_CLASS_BOLD = " <span class=\\'bold\\'>";
    static final String SPAN_CLOSE = "</span>";
    static final String DEVICE_DELIM = " - ";


    /**
     * The bracketed name is appended directly, so generateMSPName("Desk", "North") gives "Desk
     * [North]".
     */
    public static String generateMSPName(String displayName, String orgName) {
        return displayName + generateMSPOrgName(orgName);
    }

    public static String generateMSPOrgName(String orgName) {
        return PRE + orgName + POST;
    }

    /**
     * Checks whether a {@link RecipientNotification} or {@link LiveNotification} belongs to an organization
     * other than the event's and should therefore be trimmed from reports.
     */
    public static boolean shouldTrimRecipientFromReport(long eventOrgId, Notification notif) {

        if (notif instanceof RecipientNotification) {
            RecipientNotification recipientNotification = (com.mitebex.apex.model.notifications.RecipientNotification)notif;
            RecipientNotification parentRecipientNotification
                    = recipientNotification.getParentRecipientNotification();
            long recipientOrgId = recipientNotification.getRecipient().getOrganization().getId();

            // Trims only a child notification whose recipient is outside the event's organization
            // and shares that foreign organization with its parent's recipient, so a top-level
            // notification is never trimmed here.
            if (parentRecipientNotification != null && recipientOrgId != eventOrgId) {
                if (recipientOrgId == parentRecipientNotification.getRecipient().getOrganization().getId()) {
                    return true;
                }
            }
        } else if (notif instanceof LiveNotification) {
            LiveNotification liveNotification = (com.mitebex.apex.model.notifications.live.LiveNotification)notif;
            // Requires the parent of a live notification to be a DeviceNotification, because the
            // cast fails on any other type.
            DeviceNotification deviceNotif = (DeviceNotification) liveNotification.getParent();

            if (deviceNotif != null) {
                if (deviceNotif.getRecipient().getOrganization().getId() != eventOrgId) {
                    return true;
                }
            }
        }

        // Every other notification type, and any case not matched above, stays in the report.
        return false;
    }

    public static String handleMSPDisplayName(Recipient recipient, long orgId) {

        // Recipients in the given organization keep their plain display name.
        if (recipient.getOrganization().getId() != orgId) {
            String companyString = MSPUtility.generateMSPOrgName(recipient.getOrganization().getName());

            if (recipient instanceof Device) {
                Device device = (Device) recipient;
                String deviceString = device.getDisplayName();
                // A deleted device keeps its display name unchanged, without the organization tag.
                if (!device.getIsDeleted()) {
                    // Inserts the tag before every " - " delimiter, so "Phone - Desk" in
                    // organization North becomes "Phone [North] - Desk", and a name without the
                    // delimiter is left as it is.
                    deviceString = deviceString.replace(DEVICE_DELIM, companyString + DEVICE_DELIM);
                }
                return deviceString;
            }
            // Recipients that are not devices get the tag at the end of their name.
            return recipient.getDisplayName() + companyString;
        }
        return recipient.getDisplayName();

    }
}
