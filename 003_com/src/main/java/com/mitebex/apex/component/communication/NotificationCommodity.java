package com.mitebex.apex.component.communication;

import com.mitebex.apex.model.devices.DeviceType;

import java.util.Map;

/**
 * Custom Commodity subclass for the Notification Agent,
 * bound to a specific {@link DeviceType}.
 *
 */
public class NotificationCommodity extends Commodity {

    /**
     * DeviceType for this Commodity.
     */
    private DeviceType deviceType;

    /**
     * Field names read by {@link #getBody()} and {@link #getHtmlBody()}.
     */
    private static final String[] FIELD_NAMES;

    /**
     * Gets the body of the commodity in a
     * single string representation.
     * @return Single string representation of the body value.
     */
    public String getBody() {
        StringBuffer buffer = new StringBuffer();
        if (fieldExists(FIELD_NAMES[0])) {
            for (String value : getStringListValue(FIELD_NAMES[0])) {
                buffer.append(value);
            }
        }
        return buffer.toString();
    }

    /**
     * Gets the html body of the commodity in a
     * single string representation.
     * @return Single string representation of the html body value.
     */
    public String getHtmlBody() {
        StringBuffer buffer = new StringBuffer();
        if (fieldExists(FIELD_NAMES[1])) {
            for (String value : getStringListValue(FIELD_NAMES[1])) {
                buffer.append(value);
            }
        }
        return buffer.toString();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.component.communication.Commodity#getCommodityType()
     */
    public CommodityType getCommodityType() {
        return CommodityType.NOTIFICATION;
    }

    /**
     * @return The DeviceType for this Notification.
     */
    public DeviceType getDeviceType() {
        return deviceType;
    }
    /**
     * Sets the DeviceType for this Commodity Notification.
     * @param deviceType The new DeviceType.
     */
    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.component.communication.Commodity#clone()
     */
    @Override
    public NotificationCommodity clone() {
        NotificationCommodity clone = new NotificationCommodity();
        clone.setDeviceType(getDeviceType());
        clone.setCaseSensitive(isCaseSensitive());
        for (Map.Entry<String, CommodityField> entry : getData().entrySet()) {
            CommodityField field = entry.getValue().clone();
            clone.getData().put(field.getName(), field);
        }
        return clone;
    }

    static {
        {
            char[] chars = "".toCharArray();
            for (int i = 0, ct = chars.length; i < ct; ++i) {
                chars[i] = (char) (chars[i] ^ "w.a\u000F\u0042".charAt(i % 5));
            }
            FIELD_NAMES = new String[] {(String.valueOf(chars)).intern(), null};
        }
        {
            char[] chars = "".toCharArray();
            for (int i = 0, ct = chars.length; i < ct; ++i) {
                chars[i] = (char) (chars[i] ^ "w.a\u000F\u0042".charAt(i % 5));
            }
            FIELD_NAMES[1] = (String.valueOf(chars)).intern();
        }
    }
}
