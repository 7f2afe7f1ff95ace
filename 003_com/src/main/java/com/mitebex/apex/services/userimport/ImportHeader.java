package com.mitebex.apex.services.userimport;

import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.devices.OrgDeviceName;

/**
 * The header for one of the columns in a user import file.
 */
public class ImportHeader {

    /**
     * The types of headers for the columns in the import file.
     */
    public static enum HeaderType {
        OPERATION("Operation"),
        USER_ID("User"),
        FIRST_NAME("First Name"),
        LAST_NAME("Last Name"),
        SITE("Site"),
        TIMEZONE("Time Zone"),
        LANGUAGE("Language"),
        SUPERVISOR("User Supervisor"),
        ROLE("Role"),
        /**
         * DEVICE and CUSTOM_FIELD have no fixed column name. Their description comes from the
         * device or custom field itself, and isStaticType returns false for them.
         */
        DEVICE(null),
        CUSTOM_FIELD(null);

        private final String externalForm;

        HeaderType(String externalForm) {
            this.externalForm = externalForm;
        }

        /**
         * The match is exact and case-sensitive, and name must not be null. DEVICE and
         * CUSTOM_FIELD are never returned, because their external form is null.
         */
        static HeaderType fromDescription(String name) {
            for (HeaderType type :values()) {
                if (name.equals(type.externalForm))
                    return type;
            }
            return null;
        }

        public String getExternalForm()   {
            return externalForm;
        }

        public boolean isStaticType() {
            return this != DEVICE && this != CUSTOM_FIELD;
        }
    }

    private final HeaderType type;
    private final OrgDeviceName deviceName;
    private final CustomField customField;

    public ImportHeader(HeaderType type) {
        this.type = type;
        deviceName = null;
        customField = null;
    }

    public ImportHeader(OrgDeviceName deviceName) {
        this.type = HeaderType.DEVICE;
        this.deviceName = deviceName;
        this.customField = null;
    }
    
    public ImportHeader(CustomField customField) {
        this.type = HeaderType.CUSTOM_FIELD;
        this.deviceName = null;
        this.customField = customField;
    }

    public HeaderType getType() {
        return type;
    }

    /**
     * The device name of this header, if {@link HeaderType#DEVICE}.
     */
    public OrgDeviceName getDeviceName() {
        return deviceName;
    }
    
    /**
     * The custom field this header represents, if {@link HeaderType#CUSTOM_FIELD}.
     */
    public CustomField getCustomField() {
        return customField;
    }

    /**
     * This string is the column key that ImportEntryMap reads and writes. Device and custom-field
     * headers rely on their name being set.
     */
    public String getDescription() {
        if (type == HeaderType.DEVICE)
            return deviceName.getName();
        
        if (type == HeaderType.CUSTOM_FIELD)
            return customField.getName();
        
        return type.getExternalForm();
    }

    /** Headers are equal when they have the same type and, for devices and
      * custom fields, the same id. */
    @Override
    public boolean equals(Object other) {
        ImportHeader otherHeader = (ImportHeader)other;

        if (getType() != otherHeader.getType())
            return false;

        // Device and custom-field headers are compared by id, not by name. Two static headers of
        // the same type are always equal.
        if (getType() == HeaderType.DEVICE)
            return getDeviceName().getId() == otherHeader.getDeviceName().getId();
        
        if (getType() == HeaderType.CUSTOM_FIELD)
            return getCustomField().getId() == otherHeader.getCustomField().getId();

        return true;
    }

}
