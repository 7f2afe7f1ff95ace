/*
 * Holds the activity-update settings for one panel: a panel id, a set of recipients and a set of
 * device ids, plus the id that comes from AbstractModelWithId. The no-argument constructor starts
 * both sets empty, while the panel constructor sets only the panel id. toString joins three text
 * constants, built once in the static block, with the id and panelId.
 */
package com.quabelor.reb.client.activityupdates;

import com.mitebex.apex.TelviRoObject;
import com.quabelor.reb.helper.AbstractModelWithId;

import java.util.HashSet;
import java.util.Set;

public class ActivityUpdates extends AbstractModelWithId {

    private static final long serialVersionUID = -1L;

    /**
     * The panel these settings belong to; it stays zero unless the panel constructor or setPanelId
     * sets it.
     */
    private long panelId;
    private Set<ActivityUpdatesRecipient> recipients;
    private Set<Long> devices;

    public static boolean flag = false;

    /**
     * Filled once by the static block in the order toString expects: index 2 opens the text, index
     * 0 comes before the id and index 1 comes before panelId.
     */
    private static final String[] STRINGS;

    static {
        String[] strings = new String[3];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        STRINGS = strings;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            // Each character is XORed with one of five keys picked by its position modulo 5, so
            // position 5 reuses the key of position 0.
            switch (index % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 19;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    public ActivityUpdates() {
        recipients = new HashSet<ActivityUpdatesRecipient>();
        devices = new HashSet<Long>();
    }

    /**
     * Unlike the no-argument constructor, this leaves recipients and devices null until their
     * setters are called.
     */
    public ActivityUpdates(long panelId){
        this.panelId = panelId;
    }

    @Override
    public String toString() {
        boolean previousFlag = flag;
        StringBuilder builder = new StringBuilder();
        builder.append(STRINGS[2])
                .append(STRINGS[0]).append(getId())
                .append(STRINGS[1]).append(panelId).append('}');
        String temp = builder.toString();
        if (TelviRoObject.z) {
            flag = !previousFlag;
        }
        return temp;
    }

    /**
     * @return the panelId
     */
    public long getPanelId() {
        return panelId;
    }

    /**
     * @param panelId the panelId to set
     */
    public void setPanelId(long panelId) {
        this.panelId = panelId;
    }

    /**
     * @return the recipients
     */
    public Set<ActivityUpdatesRecipient> getRecipients() {
        // Returns the stored set itself, so a caller's changes show up in this object.
        return recipients;
    }

    /**
     * @param recipients the recipients to set
     */
    public void setRecipients(Set<ActivityUpdatesRecipient> recipients) {
        this.recipients = recipients;
    }

    /**
     * @return the devices
     */
    public Set<Long> getDevices() {
        return devices;
    }

    /**
     * @param devices the devices to set
     */
    public void setDevices(Set<Long> devices) {
        this.devices = devices;
    }
}
