/*
 * Holds the parts of a phone number as separate strings and builds two strings from them. toString
 * joins dial code, area code, number and a prefixed extension for display, while
 * getDialNumberAsString joins only dial code, area code and number. countryCode and category are
 * stored but take no part in either string. id is a plain long that stays 0 until setId is called.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.foundation.type.Cacheable;

public class PhoneNumber extends TelviRoObject implements Cacheable {

    private static final long serialVersionUID = 4045733480487879278L;

    private String countryDialCode;
    private String countryCode;
    private String areaCode;
    private String number;
    private String extension;
    private String category;
    private long id;

    /**
     * Decoded once at class load and placed only in front of the extension in toString.
     */
    private static final String EXTENSION_PREFIX = decode("");

    @Override
    public String toString() {
        String phoneNumber = "";
        if (getCountryDialCode() != null) {
            phoneNumber += "" + getCountryDialCode();
        }
        if (getAreaCode() != null) {
            phoneNumber += "" + getAreaCode() + "";
        }
        if (getNumber() != null) {
            phoneNumber += getNumber();
        }
        if (getExtension() != null) {
            phoneNumber += EXTENSION_PREFIX + getExtension();
        }
        return phoneNumber;
    }
    /**
     * Leaves out the extension and countryCode and adds no separators, so dial code "1", area
     * "555" and number "0100" give "15550100".
     */
    public String getDialNumberAsString() {
        String phoneNumber = "";
        if (getCountryDialCode() != null) {
            phoneNumber += getCountryDialCode();
        }
        if (getAreaCode() != null) {
            phoneNumber += getAreaCode();
        }
        if (getNumber() != null) {
            phoneNumber += getNumber();
        }
        return phoneNumber;
    }

    public String getAreaCode() {
        return areaCode;
    }
    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getNumber() {
        return number;
    }
    public void setNumber(String number) {
        this.number = number;
    }

    public String getExtension() {
        return extension;
    }
    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getCategory() {
        return category;
    }
    public void setCategory(String category) {
        this.category = category;
    }
    
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }

    public String getCountryCode() {
        return countryCode;
    }
    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryDialCode() {
        return countryDialCode;
    }
    public void setCountryDialCode(String countryDialCode) {
        this.countryDialCode = countryDialCode;
    }

    // XOR-decodes a stored string with a rotating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 127;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 72;
                    break;
                case 3:
                    key = 112;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
