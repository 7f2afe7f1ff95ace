package com.quabelor.reb.client.activityupdates;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.devices.DeviceType;
import com.quabelor.reb.helper.AbstractModelWithUuid;

public class ActivityUpdatesRecipient extends AbstractModelWithUuid {

    private static final long serialVersionUID = -1L;

    private Long roleId;
    private Long recipientId;

    private RecipientCategory recipientCategory;
    private String name;

    private String description;
    private boolean notifyOnInitiation;
    private boolean notifyOnCompletion;

    private DeviceType deviceType;

    public ActivityUpdatesRecipient() {

    }

    /**
     * @param name The name of the recipient
     * @param description A description of the recipient.
     */
    public ActivityUpdatesRecipient(String name, String description) {
        this.name = name;
        this.description = description;
    }

    private static final String[] STRINGS;

    static {
        String[] strings = new String[7];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        STRINGS = strings;
    }

    // Decodes an obfuscated string constant.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 76;
                    break;
                case 2:
                    key = 125;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 101;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    /***** GET / SET *****/
    /**
     * @return the roleId
     */
    public Long getRoleId() {
        return roleId;
    }
    /**
     * @param roleId the roleId to set
     */
    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }
    /**
     * @return the recipientId
     */
    public Long getRecipientId() {
        return recipientId;
    }
    /**
     * @param recipientId the recipientId to set
     */
    public void setRecipientId(Long recipientId) {
        this.recipientId = recipientId;
    }
    /**
     * @return the recipientCategory
     */
    public RecipientCategory getRecipientCategory() {
        return recipientCategory;
    }
    /**
     * @param recipientCategory the recipientCategory to set
     */
    public void setRecipientCategory(RecipientCategory recipientCategory) {
        this.recipientCategory = recipientCategory;
    }
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return true if this recipients id represents a role otherwise false.
     */
    public boolean isRole(){
        return roleId != null;
    }

    /**
     * @return true if this recipients id represents a recipient (person or group) otherwise false.
     */
    public boolean isRecipient(){
        return recipientId != null;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the notifyOnInitiation
     */
    public boolean isNotifyOnInitiation() {
        return notifyOnInitiation;
    }

    /**
     * @param notifyOnInitiation the notifyOnInitiation to set
     */
    public void setNotifyOnInitiation(boolean notifyOnInitiation) {
        this.notifyOnInitiation = notifyOnInitiation;
    }

    /**
     * @return the notifyOnCompletion
     */
    public boolean isNotifyOnCompletion() {
        return notifyOnCompletion;
    }

    /**
     * @param notifyOnCompletion the notifyOnCompletion to set
     */
    public void setNotifyOnCompletion(boolean notifyOnCompletion) {
        this.notifyOnCompletion = notifyOnCompletion;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        boolean toggle = ActivityUpdates.flag;
        StringBuilder builder = new StringBuilder();
        builder.append(STRINGS[4])
                .append(STRINGS[1]).append(getId())
                .append(STRINGS[3]).append(roleId)
                .append(STRINGS[6]).append(recipientId)
                .append(STRINGS[0]).append(recipientCategory)
                .append(STRINGS[2]).append(name)
                .append(STRINGS[5]).append(description)
                .append('}');
        String temp = builder.toString();
        if (toggle) {
            TelviRoObject.z = !TelviRoObject.z;
        }
        return temp;
    }

    /**
     * @return the deviceType
     */
    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * @param deviceType the deviceType to set
     */
    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }
}
