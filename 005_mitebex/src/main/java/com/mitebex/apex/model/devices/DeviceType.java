package com.mitebex.apex.model.devices;

import java.util.Collection;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * The DeviceType enumeration identifies all of the valid device types in TelviRo. The type indicates the basic
 * technology that a device in touch with the user.
 */
public enum DeviceType {
    /** The Constant EMAIL represents emailing with standard internet protocol. */
    EMAIL {
        public String getDescription() {
            return EMAIL_DESCRIPTION;
        }
    },

    /** The Constant VOICE represents a voice phone. */
    VOICE {
        public String getDescription() {
            return VOICE_DESCRIPTION;
        }
    },

    /** The Constant TEXT_PHONE represents a phone capable of sending text snippets, typically referred to SMS. */
    TEXT_PHONE {
        public String getDescription() {
            return TEXT_PHONE_DESCRIPTION;
        }
    },

    /** The Constant TEXT_PAGER represents a pager capable of sending text snippets. */
    TEXT_PAGER {
        public String getDescription() {
            return TEXT_PAGER_DESCRIPTION;
        }
    },

    /** The Constant NUMERIC_PAGER represents a pager capable of sending only numbers. */
    NUMERIC_PAGER {
        public String getDescription() {
            return NUMERIC_PAGER_DESCRIPTION;
        }
    },

    /**
     * The Constant VIRTUAL representting a virtual device. A VirtualDevice is pseudo device that will appear to the
     * user to only be a VoiceDevice.
     */
    VIRTUAL {
        public String getDescription() {
            return VIRTUAL_DESCRIPTION;
        }
    },

    /**
     * The Constant BES (BlackBerry Enterprise Server) in which communicates on the BES from the message server through
     * the BES server.
     */
    BES {
        public String getDescription() {
            return BES_DESCRIPTION;
        }
    },

    /** The Constant IM is for instant messaging. */
    IM {
        public String getDescription() {
            return IM_DESCRIPTION;
        }
    },

    /** The Constant BROWSER is for web access. */
    BROWSER {
        public String getDescription() {
            return BROWSER_DESCRIPTION;
        }
    },

    /** A generic (a non-specific device). */
    GENERIC {
        public String getDescription() {
            return GENERIC_DESCRIPTION;
        }
    },

    /** The Constant APPLE_PUSH represents an Apple push notification device. */
    APPLE_PUSH {
        public String getDescription() {
            return APPLE_PUSH_DESCRIPTION;
        }
    },

    /** The Constant FAX represents a fax machine. */
    FAX {
        public String getDescription() {
            return FAX_DESCRIPTION;
        }
    };

    /** Used for logging. */
    private static final Logger logger = Logger.getLogger(DeviceType.class);

    /** The device types that the Viewer should display. This should be a subset of all the device types. */
    public static DeviceType[] VIEWABLE_DEVICE_TYPES = { EMAIL, VOICE, TEXT_PHONE, TEXT_PAGER, NUMERIC_PAGER, IM, BES,
            GENERIC };

    /** The Constant VOICE_DESCRIPTION. */
    protected static String VOICE_DESCRIPTION = "Voice (Phone) Device";

    /** The Constant EMAIL_DESCRIPTION. */
    protected static String EMAIL_DESCRIPTION = "Email Device";

    /** The Constant TEXT_PAGER_DESCRIPTION. */
    protected static String TEXT_PAGER_DESCRIPTION = "Text Pager Device";

    /** The Constant NUMERIC_PAGER_DESCRIPTION. */
    protected static String NUMERIC_PAGER_DESCRIPTION = "Numeric Pager Device";

    /** The Constant TEXT_PHONE_DESCRIPTION. */
    protected static String TEXT_PHONE_DESCRIPTION = "Text Phone Device";

    /** The Constant IM_DESCRIPTION. */
    protected static String IM_DESCRIPTION = "Instant Messaging Device";

    /** The Constant BES_DESCRIPTION. */
    protected static String BES_DESCRIPTION = "BlackBerry Device";

    /** The Constant BROWSER_DESCRIPTION. */
    protected static String BROWSER_DESCRIPTION = "Browsing Device";

    /** The Constant VIRTUAL_DESCRIPTION. */
    protected static String VIRTUAL_DESCRIPTION = "Virtual Device";

    /** The Constant GENERIC_DESCRIPTION. */
    protected static String GENERIC_DESCRIPTION = "Generic Device";

    /** The Constant APPLE_PUSH_DESCRIPTION. */
    protected static String APPLE_PUSH_DESCRIPTION = "Apple Push Device";

    /** The Constant FAX_DESCRIPTION. */
    protected static String FAX_DESCRIPTION = "Fax Device";

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // Returns the constant name (e.g. "TEXT_PHONE"), not the description, so string forms of a
        // type match valueOf input.
        return getName();
    }

    /**
     * Returns name representation known by the system for this object.
     *
     * @return the name
     */
    public String getName() {
        return name();
    }

    /**
     * Convenience method to get a list of the viewable devices types.
     *
     * @return the viewable device type names
     */
    public static Collection<String> getViewableDeviceTypeNames() {
        // A HashSet keeps no order. VIRTUAL and BROWSER are left out because they are absent from
        // VIEWABLE_DEVICE_TYPES.
        Collection<String> deviceTypeNames = new HashSet<String>();
        for (int i = 0; i < VIEWABLE_DEVICE_TYPES.length; i++) {
            deviceTypeNames.add(VIEWABLE_DEVICE_TYPES[i].getName());
        }
        return deviceTypeNames;
    }

    /**
     * Gets the text device type names: the devices that can read text.
     *
     * @return the text device type names
     */
    public static Collection<String> getTextDeviceTypeNames() {
        // Only text pagers and text phones count here. EMAIL, IM and BES are not included even
        // though they carry text.
        Collection<String> deviceTypeNames = new HashSet<String>();
        deviceTypeNames.add(TEXT_PAGER.getName());
        deviceTypeNames.add(TEXT_PHONE.getName());
        return deviceTypeNames;
    }

    /**
     * Converts the passed value to a valid DeviceType if it can be found.
     *
     * @param value
     *            the value to convert to a DeviceType
     * @return the resulting value, null if cannot be converted properly.
     */
    public static DeviceType convertToDeviceType(String value) {
        // Returns null for a null or unknown value instead of throwing. Either failure is logged
        // at error level, and callers must check for null.
        DeviceType deviceType = null;
        try {
            // valueOf needs the exact constant name and is case-sensitive, so "text_phone" or
            // "Email" gives null.
            deviceType = DeviceType.valueOf(value);
        } catch (IllegalArgumentException ex) {
            // this would happen in case the value doesn't exist
            logger.error(ex.toString(), ex);
        } catch (NullPointerException npe) {
            // this would happen in case the value is null
            logger.error(npe.toString(), npe);
        }
        return deviceType;
    }

    /**
     * Converts a device type stored as a number (its position in this enumeration, the order the
     * reporting DTO DeviceTypeDTO mirrors) back to the DeviceType.
     *
     * @param type the stored number
     * @return the device type, null if the number is out of range
     */
    public static DeviceType getType(short type) {
        DeviceType[] types = values();
        return (type >= 0 && type < types.length) ? types[type] : null;
    }

    /**
     * The description of the device type.
     *
     * @return the description
     */
    public String getDescription() {
        // Every constant overrides this, so this text only appears for a constant added without
        // its own getDescription.
        return "Description Needed";
    }

    
/**
     * This method will modify the "name" property of the device. It
     * removes the "_" character from the names and replaces it with a space. In the case of IM, it
     * will always be returned as "Instant Messager"
     *
     * @return a modified String of the DeviceName
     */
    public String getFormattedName() {        
        // Turns the constant name into title case, e.g. "TEXT_PHONE" becomes "Text Phone",
        // "NUMERIC_PAGER" becomes "Numeric Pager" and "BES" becomes "Bes".
        StringBuffer buffer = new StringBuffer(getName());
        boolean capitalizeNext = false;
        
        // For an entry of IM it should always be "Instant Messager" when returned.
        if(getName().equals("IM")) {
            return "Instant Messager";
        }
        
        // Go through each character in the DeviceType of the original String and
        // replace the "_" character
        for (int i = 1; i < buffer.length(); i++) {
            char c = buffer.charAt(i);
            
            // Remove the character and capitalize the next
            if(c == '_') {
                // The underscore becomes a space, and the letter after it is upper-cased rather
                // than lower-cased.
                buffer.setCharAt(i, ' ');
                capitalizeNext = true;
            }
            
            // Capitalize the character
            else if(capitalizeNext) {
                buffer.setCharAt(i, Character.toUpperCase(c));
                capitalizeNext = false;
            }
            
            // All other characters should be lower case
            else {
                buffer.setCharAt(i, Character.toLowerCase(c));
            }
        }
        
        return buffer.toString();
    }

}
