/*
 * Holds one B2C event, filled either field by field through its setters or in one go from a Gson
 * JsonObject. isB2CEvent lets a caller check that the id and every required attribute key are
 * present before the JSON constructor reads them through JsonUtility. The constructor parses the
 * creation timestamp as GMT, turns the properties array of name/value objects into a map, and
 * turns the delivery_windows array into a list of strings. Status, device type and callback URLs
 * are not read from JSON and stay unset until their setters are called. Getters return the stored
 * collections themselves, so a caller that changes one changes the event.
 */
package com.mitebex.apex.model.b2c;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mitebex.apex.dao.nosql.esclient.JsonUtility;
import com.mitebex.apex.model.messaging.NotificationCallbackItem;
import com.quabelor.reb.client.event.B2CEventAttribute;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * B2C event built from a JSON object, including its properties and delivery windows.
 */
public class B2CEventImpl implements B2CEvent {

    /**
     * Top-level keys read directly here, while the other attribute keys come from
     * B2CEventAttribute; NAME and VALUE are keys inside each element of the properties array.
     */
    private final static String ID = "id";
    private final static String PROPERTIES = "properties";
    private final static String DELIVERY_WINDOWS = "delivery_windows";
    private final static String NAME = "name";
    private final static String VALUE = "value";

    private long id;
    private int orgId;
    private String devicePIN;
    private String formName;
    private String providerName;
    private String engineName;
    private String userServiceProviderName;
    private Date createDate;
    private String status;
    private String sender;
    /**
     * The JSON constructor does not set this, so it stays 0 unless setDeviceTypeId is called;
     * getDeviceType returns it.
     */
    private short deviceTypeId;
    private List<NotificationCallbackItem> callbackUrls;

    private Map<String, String> properties;
    private List<String> deliveryWindows;

    /**
     * Checks that the ID and all required event attributes are present.
     */
    public static boolean isB2CEvent(JsonObject jobject) {
        // Only the presence of keys is checked, not value types or formats, and the properties and
        // delivery_windows arrays are not checked even though the constructor reads both.
        return jobject.has(ID) && jobject.has(B2CEventAttribute.ORG_ID.getFieldName()) &&
                jobject.has(B2CEventAttribute.DEVICE_PIN.getFieldName()) &&
                jobject.has(B2CEventAttribute.MESSAGE_PANEL_NAME.getFieldName()) &&
                jobject.has(B2CEventAttribute.PROVIDER_NAME.getFieldName()) &&
                jobject.has(B2CEventAttribute.APPLICATION_NAME.getFieldName()) &&
                jobject.has(B2CEventAttribute.USER_SERVICE_PROVIDER_NAME.getFieldName()) &&
                jobject.has(B2CEventAttribute.EVENT_CREATION_TIMESTAMP.getFieldName()) &&
                jobject.has(B2CEventAttribute.SENDER.getFieldName());
    }

    /**
     * Leaves every field at its default, null or 0, so the object can be built up through setters.
     */
    public B2CEventImpl() {
        // Default component constructor
    }

    /**
     * Meant for objects that pass isB2CEvent; a creation timestamp that does not match the pattern
     * makes it throw.
     */
    public B2CEventImpl(JsonObject jobject) {
        id = JsonUtility.getLong(jobject, ID);
        orgId = JsonUtility.getInt(jobject, B2CEventAttribute.ORG_ID.getFieldName());
        devicePIN = JsonUtility.getString(jobject, B2CEventAttribute.DEVICE_PIN.getFieldName());
        formName = JsonUtility.getString(jobject, B2CEventAttribute.MESSAGE_PANEL_NAME.getFieldName());
        providerName = JsonUtility.getString(jobject, B2CEventAttribute.PROVIDER_NAME.getFieldName());
        engineName = JsonUtility.getString(jobject, B2CEventAttribute.APPLICATION_NAME.getFieldName());
        userServiceProviderName = JsonUtility.getString(jobject, B2CEventAttribute.USER_SERVICE_PROVIDER_NAME.getFieldName());

        // The creation timestamp is parsed as GMT.
        String date = JsonUtility.getString(jobject, B2CEventAttribute.EVENT_CREATION_TIMESTAMP.getFieldName());
        SimpleDateFormat simpleDateFormat;
        // Year-month-day followed by 24-hour time with three-digit milliseconds; a new formatter
        // is made per call because SimpleDateFormat keeps mutable parse state and cannot be shared
        // between threads.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Without this, the text would be read in the JVM's default zone, and the stored instant
        // would shift by that zone's offset.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            this.createDate = simpleDateFormat.parse(date);
        } catch (ParseException e) {
            // The checked ParseException is wrapped, so a timestamp that does not parse from its
            // start stops construction instead of leaving createDate null; trailing text after a
            // match is ignored by parse.
            throw new RuntimeException(e);
        }
        sender = JsonUtility.getString(jobject, B2CEventAttribute.SENDER.getFieldName());

        // Properties as name/value pairs
        properties = new HashMap<String, String>();
        JsonArray jsonArray = JsonUtility.getArray(jobject, PROPERTIES);
        for (int i = 0, n = jsonArray.size(); i < n; i += 1) {
            JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();
            // When two entries share a name, the later value replaces the earlier one, and the
            // HashMap does not keep the array order.
            properties.put(JsonUtility.getString(jsonObject, NAME), JsonUtility.getString(jsonObject, VALUE));
        }

        // Delivery windows
        jsonArray = JsonUtility.getArray(jobject, DELIVERY_WINDOWS);
        // Windows are kept as plain strings in the same order as the array.
        deliveryWindows = new ArrayList<String>(jsonArray.size());
        for (int i = 0, n = jsonArray.size(); i < n; i += 1) {
            deliveryWindows.add(jsonArray.get(i).getAsString());
        }

    }

    @Override
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public String getDevicePIN() {
        return devicePIN;
    }

    public void setDevicePIN(String devicePIN) {
        this.devicePIN = devicePIN;
    }

    @Override
    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    @Override
    public String getEngineName() {
        return engineName;
    }

    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    @Override
    public String getUserServiceProviderName() {
        return userServiceProviderName;
    }

    public void setUserServiceProviderName(String userServiceProviderName) {
        this.userServiceProviderName = userServiceProviderName;
    }

    @Override
    public Map<String, String> getProperties() {
        // Returns the internal map, not a copy.
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    @Override
    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @Override
    public String getStatus() {
        // Null unless setStatus was called, since the JSON constructor does not read a status.
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    @Override
    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    @Override
    public List<String> getDeliveryWindows() {
        return deliveryWindows;
    }

    public void setDeliveryWindows(List<String> deliveryWindows) {
        this.deliveryWindows = deliveryWindows;
    }

    @Override
    public short getDeviceType() {
        return deviceTypeId;
    }

    public void setDeviceTypeId(short deviceTypeId) {
        this.deviceTypeId = deviceTypeId;
    }

    @Override
    public List<NotificationCallbackItem> getCallbackUrls() {
        // Null unless setCallbackUrls was called; the JSON constructor never sets it.
        return callbackUrls;
    }

    public void setCallbackUrls(List<NotificationCallbackItem> callbackUrls) {
        this.callbackUrls = callbackUrls;
    }
}
