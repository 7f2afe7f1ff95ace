package com.mitebex.apex.model.devices;

import java.util.Collection;
import java.util.HashSet;

/**
 * Each constant overrides getDescription. A new constant without its own override falls back to
 * the base method and shows "Description Needed".
 */
public enum DeviceType {
    EMAIL {
        public String getDescription(){
            return EMAIL_DESCRIPTION;
        }
    },
    VOICE {
        public String getDescription(){
            return VOICE_DESCRIPTION;
        }
    },
    TEXT_PHONE {
        public String getDescription(){
            return TEXT_PHONE_DESCRIPTION;
        }
    },
    TEXT_PAGER {
        public String getDescription(){
            return TEXT_PAGER_DESCRIPTION;
        }
    },
    NUMERIC_PAGER {
        public String getDescription(){
            return NUMERIC_PAGER_DESCRIPTION;
        }
    },
    VIRTUAL {
        public String getDescription(){
            return VIRTUAL_DESCRIPTION;
        }
    },
    BES {
        public String getDescription(){
            return BES_DESCRIPTION;
        }
    },
    IM {
        public String getDescription(){
            return IM_DESCRIPTION;
        }
    },
    BROWSER {
        public String getDescription(){
            return BROWSER_DESCRIPTION;
        }
    },
    GENERIC {
        public String getDescription(){
            return GENERIC_DESCRIPTION;
        }
    };
    
    /**
     * VIRTUAL and BROWSER are left out, so getViewableDeviceTypeNames never returns them. Editing
     * this array changes that result.
     */
    public static DeviceType[] VIEWABLE_DEVICE_TYPES = 
        {
            EMAIL, 
            VOICE,
            TEXT_PHONE,
            TEXT_PAGER,
            NUMERIC_PAGER,
            IM,
            BES,
            GENERIC
        };
    
    /**
     * These descriptions are read only when getDescription runs, after class initialisation has
     * set them. That is why they can be declared after the constants.
     */
    protected static String VOICE_DESCRIPTION = "Voice (Phone) Device";
    protected static String EMAIL_DESCRIPTION = "Email Device";
    protected static String TEXT_PAGER_DESCRIPTION = "Text Pager Device";
    protected static String NUMERIC_PAGER_DESCRIPTION = "Numeric Pager Device";
    protected static String TEXT_PHONE_DESCRIPTION = "Text Phone Device";
    protected static String IM_DESCRIPTION = "Instant Messaging Device";
    protected static String BES_DESCRIPTION = "BlackBerry Device";
    protected static String BROWSER_DESCRIPTION = "Browsing Device";
    protected static String VIRTUAL_DESCRIPTION = "Virtual Device";
    protected static String GENERIC_DESCRIPTION = "Generic Device";
    
    /**
     * This converts the name of a device type to a string.
     */
    public String toString() {
        // This returns the same text as name(), so valueOf(toString()) gives back the same
        // constant.
        return getName();
    }

    /**
     * Returns the name (i.e. the value of enums)
     * @return The enum's value
     */
    public String getName() {
        return name();
    }

    public static Collection<String> getViewableDeviceTypeNames() {
        // A HashSet keeps no order, so callers cannot rely on the order of VIEWABLE_DEVICE_TYPES.
        Collection<String> deviceTypeNames = new HashSet<String>();

        for (int i = 0; i < VIEWABLE_DEVICE_TYPES.length; i++) {
            deviceTypeNames.add(VIEWABLE_DEVICE_TYPES[i].getName());
        }

        return deviceTypeNames;
    }
    
    /**
     * @return Collection of textual device types
     */
    public static Collection<String> getTextDeviceTypeNames() {
        // Only TEXT_PAGER and TEXT_PHONE count as text types here. TEXT_PAGER is treated as
        // textual but NUMERIC_PAGER is not.
        Collection<String> deviceTypeNames = new HashSet<String>();
        
        deviceTypeNames.add(TEXT_PAGER.getName());
        deviceTypeNames.add(TEXT_PHONE.getName());
        
        return deviceTypeNames;
    }

    /**
     * @return a description of the device type
     */
    public String getDescription() {
        return "Description Needed";
    }

    /**
     * @return the formatted name of the "name" enum value. Underscores are
     * replaced with spaces, the first character of each word is capitalised
     * and the remaining characters are lower-cased.
     */
    public String getFormattedName() {
        StringBuffer buffer = new StringBuffer(getName());
        // capitalizeNext starts false, so the rest of the first word is lower-cased. IM is
        // returned as a fixed label because the loop would give "Im".
        boolean capitalizeNext = false;

        /* IM is shown as Instant Messager */
        if (getName().equals("IM"))
            return "Instant Messager";
        /*
         * We don't need to process the first character as it's already
         * capitalized
         */
        for (int i = 1; i < buffer.length(); i++) {
            // Index 0 is kept as is, which assumes the name starts upper case. For example,
            // NUMERIC_PAGER becomes "Numeric Pager": the underscore turns into a space and the P
            // after it stays upper case.
            char c = buffer.charAt(i);
            if (c == '_') {
                buffer.setCharAt(i, ' ');
                capitalizeNext = true;
            } else if (capitalizeNext) {
                buffer.setCharAt(i, Character.toUpperCase(c));
                capitalizeNext = false;
            } else {
                buffer.setCharAt(i, Character.toLowerCase(c));
            }
        }

        return buffer.toString();
    }
}
