/*
 * Builds display names that tag recipients from another organization with that organization's
 * name, and decides whether a notification's recipient should be left out of a report for the
 * logged-in organization. The organization name is wrapped in PRE and POST, and for display it is
 * further wrapped in the span constants. handleMSPDisplayName either appends this tag or inserts
 * it before DEVICE_DELIM in device names.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;

public class MSPUtility {
    /**
     * Decoded once at class initialization, so callers only concatenate the results.
     */
    static final String PRE = decode("");
    static final String POST = "";
    static final String SPAN_CLASS_BOLD = decode("");
    static final String SPAN_CLOSE = decode("");
    static final String DEVICE_DELIM = decode("");

    // Each character is XORed with a repeating five-value key
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public static String generateMSPName(String deviceName, String orgName) {
        // No separator is added between the device name and the wrapped organization name.
        return deviceName + generateMSPOrgName(orgName);
    }

    public static String generateMSPOrgName(String orgName) {
        return PRE + orgName + POST;
    }

    /**
     * Any notification type other than these two returns false.
     */
    public static boolean shouldTrimRecipientFromReport(long loginOrgId, Notification notification) {
        long recipientOrgId;

        if (notification instanceof RecipientNotification) {
            RecipientNotification note = (RecipientNotification)notification;
            RecipientNotification parentNot = note.getParentRecipientNotification();

            recipientOrgId = note.getRecipient().getOrganization().getId();

            // The recipient is trimmed only when a parent exists, and the recipient's organization
            // differs from the login organization but matches the parent's. With login org 1,
            // recipient org 2 and parent org 2, this returns true; with parent org 3 it returns
            // false.
            if(parentNot != null
                    && recipientOrgId != loginOrgId
                    && recipientOrgId == parentNot.getRecipient().getOrganization().getId())
                return true;
        }
        else if (notification instanceof LiveNotification) {
            // The parent is cast unchecked, so a parent of any other type throws
            // ClassCastException.
            DeviceNotification parentNot = (DeviceNotification) ((LiveNotification) notification).getParent();

            if(parentNot != null
                    && parentNot.getRecipient().getOrganization().getId() != loginOrgId)
                return true;
        }

        return false;
    }

    public static String handleMSPDisplayName(Recipient recipient, long loginOrgId) {
        // Recipients in the login organization keep their plain display name.
        if(recipient.getOrganization().getId() != loginOrgId) {
            String orgName = generateHtmlMSPOrgName(recipient.getOrganization().getName());

            if(recipient instanceof Device) {
                Device device = (Device)recipient;

                String name = device.getDisplayName();

                // Deleted devices are returned untagged.
                if (device.getIsDeleted())
                    return name;

                // The tag goes before every occurrence of DEVICE_DELIM, and the name is unchanged
                // when it has none.
                return name.replace(DEVICE_DELIM, orgName + DEVICE_DELIM);
            }

            return recipient.getDisplayName() + orgName;
        }

        return recipient.getDisplayName();
    }

    static String generateHtmlMSPOrgName(String orgName){
        return SPAN_CLASS_BOLD + generateMSPOrgName(orgName) + SPAN_CLOSE;
    }
}
