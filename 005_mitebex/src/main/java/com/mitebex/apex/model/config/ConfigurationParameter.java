package com.mitebex.apex.model.config;

import com.mitebex.apex.TelviRoObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ConfigurationParameter class represents various states in the database.
 * 
 */
public class ConfigurationParameter extends TelviRoObject {
    private ConfigurationParameterKey key;
    private List<String> values;
    
    /**
     * Returns the number after the last '.', e.g. "PEER_LIST.2" gives 2. A string with no dot, a
     * dot only at position 0, a non-numeric suffix such as "PEER_LIST.x", or a null string all
     * give 0, since every exception is caught here.
     */
    public static int extractConfigurationParameterIndex(String keyString) {
        int index = 0;
        try {
            int i = keyString.lastIndexOf('.');
            // Requiring i > 0 means a leading dot, as in ".3", is not read as an index separator,
            // matching extractConfigurationParameterKey.
            if (i > 0) {
                String indexString = keyString.substring(i + 1);
                index = Integer.parseInt(indexString);
            }
        }
        catch (Exception e) {
            // logged by the ExceptionLogging aspect; the index stays 0
        }
        return index;
    }
    
    /**
     * Splits at the same last dot as the index method: "PEER_LIST.2" gives PEER_LIST, and a string
     * with no dot is looked up whole. valueOf throws IllegalArgumentException for a name that is
     * not a constant, so "PEER_LIST.x.2" fails on "PEER_LIST.x".
     */
    public static ConfigurationParameterKey extractConfigurationParameterKey(String keyString) {
        String configurationParameterKeyString = keyString;
        int i = keyString.lastIndexOf('.');
        if (i > 0) {
            configurationParameterKeyString = keyString.substring(0,i);
        }
        return ConfigurationParameterKey.valueOf(configurationParameterKeyString);
    }
    
    /**
     * Constructs a ConfigurationParameter with the parameters and keys specified.
     * 
     * @param key the key of the ConfigurationParameter being constructed.
     * @param value the value of the ConfigurationParameter being constructed.
     */
    public ConfigurationParameter(ConfigurationParameterKey key, String value) {
        this.key = key;
        // A fresh ArrayList, so addValue can append to parameters built from a single value.
        values = new ArrayList<String>();
        values.add(value);
    }
    
    /**
     * Constructs a ConfigurationParameter with list of values specified.
     *
     * @param key the key of the ConfigurationParameter being constructed.
     * @param values the values of the ConfigurationParameter being constructed.
     */
    public ConfigurationParameter(ConfigurationParameterKey key, List<String> values) {
        this.key = key;
        // The caller's list is stored as is and may be null; addValue appends to that same list,
        // which throws UnsupportedOperationException if it is unmodifiable.
        this.values = values;
    }
    
    /**
     * Returns 0 when values is null, where getValue would throw NullPointerException; an index at
     * or beyond quantity() throws IndexOutOfBoundsException.
     */
    public int quantity() {
        if (getValues() == null) {
            return 0;
        } else {
            return getValues().size();
        }
    }
    
    /**
     * Returns the key of the ConfigurationParameter.
     * 
     * @return the key of the ConfigurationParameter.
     */
    public ConfigurationParameterKey getKey() {
        return key;
    }
    
    /**
     * Returns the value of the ConfigurationParameter.
     * 
     * @return the value of the ConfigurationParameter.
     */
    public String getValue() {
        return getValue(0);
    }
    
    /**
     * Returns the value of a ConfigurationParameter at an index value.
     * 
     * @param index the index into the values list in this ConfigurationParameter.
     * 
     * @return the value of the ConfigurationParameter at the given index.
     */
    public String getValue(int index) {
        return getValues().get(index);
    }
    
    /**
     * Returns the value of the ConfigurationParameter as a GSMSerialDevice.
     * 
     * @return the GsmSerialDevice constructed from this ConfigurationParameter's 
     * values at array postition 0. 
     */
    public GSMSerialDevice getGSMSerialDevice() {
        return getGSMSerialDevice(0);
    }
    
    /**
     * Returns the value of the ConfigurationParameter as a GSMSerialDevice.
     * 
     * @return the GsmSerialDevice constructed from this ConfigurationParameter's 
     * values at array postition the value of index. 
     */
    public GSMSerialDevice getGSMSerialDevice(int index) {
        // Each call builds a new object from the string at that index, so repeated calls never
        // return the same instance.
        return new GSMSerialDevice(getValue(index));
    }
    
    /**
     * Returns the value of the ConfigurationParameter as a SipServerInfo.
     * 
     * @return the SipServerInfo constructed from this ConfigurationParameter's values.
     */
    public SipServerInfo getSipServerInfo() {
        return getSipServerInfo(0);
    }
    
    /**
     * Returns the value of the ConfigurationParameter as a SipServerInfo.
     * 
     * @return the SipServerInfo constructed from this ConfigurationParameter's values.
     */
    public SipServerInfo getSipServerInfo(int index) {
        return new SipServerInfo(getValue(index));
    }
    
    /**
     * Returns the value of the ConfigurationParameter as a PhoneClass.
     * 
     * @return the PhoneClass constructed from this ConfigurationParameter's values.
     */
    public PhoneClass getPhoneClass() {
        return getPhoneClass(0);
    }
    
    /**
     * Returns the value of the ConfigurationParameter as a PhoneClass.
     * 
     * @return the PhoneClass constructed from this ConfigurationParameter's values.
     */
    public PhoneClass getPhoneClass(int index) {
        return new PhoneClass(getValue(index));
    }
    
    /**
     * Returns the value of the ConfigurationParameter as a PhoneLine.
     * 
     * @return the PhoneLine constructed from this ConfigurationParameter's values.
     */
    public PhoneLine getPhoneLine() {
        return getPhoneLine(0);
    }
    
    /**
     * Returns the value of the ConfigurationParameter as a PhoneLine.
     * 
     * @return the PhoneLine constructed from this ConfigurationParameter's values.
     */
    public PhoneLine getPhoneLine(int index) {
        return new PhoneLine(getValue(index));
    }
    
    /**
     * Returns the value of the ConfigurationParameter as a SerialDevice.
     * 
     * @return the SerialDevice constructed from this ConfigurationParameter's values.
     */
    public SerialDevice getSerialDevice() {
        return getSerialDevice(0);
    }    
    
    /**
     * Returns the value of the ConfigurationParameter as a SerialDevice.
     * 
     * @return the SerialDevice constructed from this ConfigurationParameter's values.
     */
    public SerialDevice getSerialDevice(int index) {
        return new SerialDevice(getValue(index));
    }
    
    /**
     * Returns the value of the ConfigurationParameter as a SocketProxy.
     * 
     * @return the SocketProxy constructed from this ConfigurationParameter's values.
     */
    public SocketProxy getSocketProxy() {
        return getSocketProxy(0);
    }
    
    /**
     * Returns the value of the ConfigurationParameter as a SocketProxy.
     * 
     * @return the SocketProxy constructed from this ConfigurationParameter's values.
     */
    public SocketProxy getSocketProxy(int index) {
        return new SocketProxy(getValue(index));
    }
    
    public String getString() {
        return getValue();
    }
    
    public String getString(int index) {
        return getValue(index);
    }
    
    public int getIntValue() {
        return getIntValue(0);
    }
    
    public int getIntValue(int index) {
        // Parsed by Integer rules with no trimming, so " 5" or "5.0" throws NumberFormatException,
        // as does a null value.
        return new Integer(getValue(index)).intValue();
    }

    public long getLongValue() {
        return getLongValue(0);
    }
    
    public long getLongValue(int index) {
        return new Long(getValue(index));
    }

    public short getShortValue() {
        return getShortValue(0);
    }
    
    public short getShortValue(int index) {
        // Values outside -32768..32767, e.g. "40000", throw NumberFormatException.
        return new Short(getValue(index));
    }
    
    public boolean getBooleanValue() {
        return getBooleanValue(0);
    }
    
    public boolean getBooleanValue(int index) {
        // Never throws on content: only "true" in any letter case gives true, while "yes", "1" and
        // null all give false.
        return new Boolean(getValue(index));
    }
    
    public float getFloatValue() {
        return getFloatValue(0);
    }
    
    public float getFloatValue(int index) {
        // Floating-point parsing trims surrounding whitespace, so " 1.5 " is accepted, unlike the
        // integer getters.
        return new Float(getValue(index));
    }
    
    public double getDoubleValue() {
        return getDoubleValue(0);
    }
    
    public double getDoubleValue(int index) {
        return new Double(getValue(index));
    }
    
    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public void addValue(String value) {
        // A null list is replaced on the first add, so quantity() goes from 0 to 1.
        if (getValues() == null) {
            setValues(new ArrayList<String>());
        }
        getValues().add(value);
    }
    
    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(getKey(), getValues());
    }
}
