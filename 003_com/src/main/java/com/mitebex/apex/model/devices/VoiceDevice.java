/*
 * A voice device whose number lives in a PhoneNumber holding the number, area code, extension and
 * country code. The constructor creates that object, and the per-part setters validate their input
 * and write it straight into it. setPhoneNumber validates a whole PhoneNumber before replacing the
 * field. getDetails joins the parts into a display string, and the global PIN carries the whole
 * PhoneNumber.
 */
package com.mitebex.apex.model.devices;

import com.mitebex.apex.component.GlobalPIN;
import com.mitebex.apex.model.DeviceImpl;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.foundation.utility.StringUtility;

public class VoiceDevice 
        extends DeviceImpl
        implements CountrySpecificDevice {
    
    private static final long serialVersionUID = -660498053261471205L;
    
    /**
     * Created in the constructor and replaced only through setPhoneNumber.
     */
    private PhoneNumber phoneNumber;

    public VoiceDevice() {
        super();
        this.phoneNumber = new PhoneNumber();
        setCategory(RecipientCategory.DEVICE);
        setStatus(DeviceStatus.ACTIVE);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GlobalPIN getGlobalPIN() {
        GlobalPIN gpin = new GlobalPIN();
        gpin.setPhoneNumber(getPhoneNumber());
        return gpin;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * @param phoneNumber   Phone number to set
     */
    public void setPhoneNumber(PhoneNumber phoneNumber) {
        // Every part is checked before assignment, so a failing check keeps the previous number.
        // The argument must be non-null. Number and extension allow digits, parentheses, period,
        // comma, space and hyphen, with at least one character. The area code must be digits only,
        // at most 10 characters.
        checkRegex("Phone Number", phoneNumber.getNumber(), "[0-9\\(\\)., -]+");
        checkLength("Area Code", phoneNumber.getAreaCode(), 0, 10);
        checkRegex("Area Code", phoneNumber.getAreaCode(), "[0-9]*");
        checkRegex("Extension", phoneNumber.getExtension(), "[0-9\\(\\)., -]+");
        checkLength("Extension", phoneNumber.getExtension(), 0, 10);

        this.phoneNumber = phoneNumber;
    }

    @Override
    public String getDetails() {
        // Example: area code "555", number "123-4567" and extension "89" give "(555)123-4567 ext:
        // 89". With a null area code and a null extension, only the number is returned.
        String areaCode = getPhoneNumber().getAreaCode();
        String ext = getPhoneNumber().getExtension();
        if (areaCode == null) {
            areaCode = "";
        } else {
            areaCode = "(" + areaCode + ")";
        }
        if (ext == null) {
            ext = "";
        } else {
            ext = " ext: " + ext;
        }
        return  areaCode + getPhoneNumber().getNumber() + ext;
    }

    public void setAreaCode(String areaCode) {
        checkLength("Area Code", areaCode, 0, 10);
        // The area code may be empty, since the regex allows zero digits, but it is limited to 10
        // characters.
        checkRegex("Area Code", areaCode, "[0-9]*");

        PhoneNumber pn = getPhoneNumber();

        if (pn == null) {
            pn = new PhoneNumber();
        }

        pn.setAreaCode(areaCode);
    }

    public String getAreaCode() {
        if (getPhoneNumber() != null) {
            return getPhoneNumber().getAreaCode();
        }

        return null;
    }

    public void setCountry(String country) {
        PhoneNumber pn = getPhoneNumber();

        if (pn == null) {
            pn = new PhoneNumber();
        }

        // The country is stored as the PhoneNumber's country code without any validation.
        pn.setCountryCode(country);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCountry() {
        if (getPhoneNumber() != null) {
            return getPhoneNumber().getCountryCode();
        }

        return null;
    }

    public void setExtension(String extension) {
        // A null or empty extension skips both checks, so the extension can be cleared here. Any
        // other extension must match the same pattern that setPhoneNumber uses.
        if (!StringUtility.isEmptyString(extension)) {
            checkRegex("Extension", extension, "[0-9\\(\\)., -]+");
            checkLength("Extension", extension, 0, 10);
        }

        PhoneNumber pn = getPhoneNumber();

        if (pn == null) {
            pn = new PhoneNumber();
        }

        pn.setExtension(extension);
    }

    public String getExtension() {
        if (getPhoneNumber() != null) {
            return getPhoneNumber().getExtension();
        }

        return null;
    }

    public void setNumber(String number) {
        // The number must be at least one character from the allowed set: digits, parentheses,
        // period, comma, space and hyphen.
        checkRegex("Phone Number", number, "[0-9\\(\\)., -]+");

        PhoneNumber pn = getPhoneNumber();

        if (pn == null) {
            pn = new PhoneNumber();
        }

        pn.setNumber(number);
    }

    public String getNumber() {
        if (getPhoneNumber() != null) {
            return getPhoneNumber().getNumber();
        }

        return null;
    }
}
