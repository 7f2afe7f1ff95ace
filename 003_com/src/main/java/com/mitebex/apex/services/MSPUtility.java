package com.mitebex.apex.services;

import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;

public class MSPUtility {


    final static String PRE;
    final static String POST = "]";
    final static String DEVICE_DELIM;

    static {
        // the delimiters are stored XOR-encoded
        String[] encoded = {"", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 5) {
                    case 0:
                        key = 118;
                        break;
                    case 1:
                        key = 44;
                        break;
                    case 2:
                        key = 87;
                        break;
                    case 3:
                        key = 67;
                        break;
                    default:
                        key = 114;
                        break;
                }
                chars[index] = (char) (chars[index] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        DEVICE_DELIM = decoded[0];
        PRE = decoded[1];
    }

    public static String generateMSPName(String userName, String orgName) {
        return userName + generateMSPOrgName(orgName);
    }

    public static String generateMSPOrgName(String orgName) {
        return PRE + orgName + POST;
    }

    public static boolean shouldTrimRecipientFromReport(long orgId, Notification n) {
        // if an owner and managees duplicate contact or device, report only owner's notification
        if (n instanceof RecipientNotification) {
            RecipientNotification recipientNotification = (RecipientNotification) n;
            RecipientNotification parentRecipientNotification = recipientNotification.getParentRecipientNotification();
            long forOrgId = recipientNotification.getRecipient().getOrganization().getId();

            if (parentRecipientNotification != null) {
                long parentOrgId = parentRecipientNotification.getRecipient().getOrganization().getId();
                if (forOrgId != orgId && forOrgId == parentOrgId) {
                    return true;
                }
            }
            return false;
        }
        // In the case of live notifications, if parent notification's owner id is not equals to current owner
        // then discard the current notification from the report and move to the next notification
        if (n instanceof LiveNotification) {
            LiveNotification liveNotidication = (LiveNotification) n;
            DeviceNotification deviceNotification = (DeviceNotification) liveNotidication.getParent();
            if(deviceNotification != null) {
                Recipient parentRec = deviceNotification.getRecipient();
                if(parentRec.getOrganization().getId() != orgId)
                    return true;
            }
        }

        return false;
    }

    public static String handleMSPDisplayName(Recipient recipient, long orgId) {

        // if this recipient is from a managee
        if (recipient.getOrganization().getId() != orgId) {

            String orgName = MSPUtility.generateMSPOrgName(recipient.getOrganization().getName());

            if (recipient instanceof Device) {
                Device device = (Device) recipient;
                String deviceDisplayName = device.getDisplayName();

                if (device.getIsDeleted()) return deviceDisplayName;

                // insert the org name before the device delimiter
                return deviceDisplayName.replace(DEVICE_DELIM, orgName + DEVICE_DELIM);

            } else {
                // for everything else, just add the MSP tag to the end of the name
                return recipient.getDisplayName() +orgName;
            }
        }
        return recipient.getDisplayName();
    }
}
