/*
 * Flattens a Person into a SOAP user record. The Person constructor copies the profile strings,
 * builds role names from the viewable administrative groups and supervisor target names, and lists
 * every organization custom field with the person's value where one exists. It also copies the
 * custom attributes and sorts the owned devices by type into a SoapFindDevice. After construction
 * the object is a plain bean whose getters and setters only read and write its fields. A null
 * Person produces a record with every field left at its default.
 */
package com.mitebex.apex.web.soap416;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.devices.BESDevice;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.EmailDevice;
import com.mitebex.apex.model.devices.GenDevice;
import com.mitebex.apex.model.devices.InstantMsgDevice;
import com.mitebex.apex.model.devices.NumericPagerDevice;
import com.mitebex.apex.model.devices.TextPagerDevice;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.devices.VoiceDevice;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.web.soap.CustomAttributes;
import com.mitebex.apex.web.soap.CustomFields;
import com.mitebex.apex.web.soap.SoapCustomAttribute;
import com.mitebex.apex.web.soap.SoapFindBlackBerryDevice;
import com.mitebex.apex.web.soap.SoapFindCustomField;
import com.mitebex.apex.web.soap.SoapFindEmailDevice;
import com.mitebex.apex.web.soap.SoapFindGenDevice;
import com.mitebex.apex.web.soap.SoapFindIMDevice;
import com.mitebex.apex.web.soap.SoapFindNumericPagerDevice;
import com.mitebex.apex.web.soap.SoapFindTextPagerDevice;
import com.mitebex.apex.web.soap.SoapFindVoiceDevice;
import com.mitebex.apex.web.soap.SoapRole;
import com.mitebex.apex.web.soap.SoapRoleList;
import com.mitebex.apex.web.soap.SoapSupervisor;
import com.mitebex.apex.web.soap.SoapSupervisorList;
import com.mitebex.apex.web.soap.WebUserLogin;

import java.util.ArrayList;
import java.util.Collection;

public class SoapUser {

    private boolean active;
    private String firstName;
    private String lastName;
    private String targetName;
    private String site;
    private String language;
    private String timeZone;
    private SoapRoleList roles;
    private SoapSupervisorList supervisors;
    private String phoneLogin;
    private WebUserLogin webUserLogin;
    private CustomFields customFields;
    private CustomAttributes customAttributes;
    private SoapFindDevice devices;
    
    public SoapUser(Person person) {
        // With a null person, active stays false and every reference field, including roles,
        // supervisors and devices, stays null.
        if (person == null)
            return;
        active = person.isActive();
        firstName = person.getFirstName();
        targetName = person.getTargetName();
        lastName = person.getLastName();
        // Each of these chains dereferences every step, so a null preferred timezone, preferred
        // language or current site would throw a NullPointerException.
        timeZone = person.getPreferredTimezone().getTimeZone().getName();
        language = person.getPreferredLanguage().getLanguage().getName();
        site = person.getCurrentSite().getName();
        phoneLogin = person.getPhoneLogin();
        webUserLogin = new WebUserLogin(person.getWebLogin(), person.getWebCredentialType());

        Collection<AdministrativeGroup> adminGroupList = person.getViewableAdministrativeGroups();
        // The array is sized from the collection before the loop, and i fills it in iteration
        // order. Each role carries only the group's name.
        SoapRole[] roles = new SoapRole[adminGroupList.size()];
        int i = 0;
        for (AdministrativeGroup adminGroup : adminGroupList) {
            roles[i] = new SoapRole();
            roles[i].setName(adminGroup.getName());
            i++;
        }
        SoapRoleList roleList = new SoapRoleList();
        roleList.setRole(roles);
        setRoles(roleList);
        
        // The counter i is reset before each reuse as an array index.
        i = 0;
        // The array is sized from one getSupervisors() call and filled from a second, so both
        // calls must yield the same elements. With more elements the loop would overrun the array;
        // with fewer, trailing entries would stay null.
        SoapSupervisor[] supervisors = new SoapSupervisor[person.getSupervisors().size()];
        for (Person supervisor : person.getSupervisors()) {
            supervisors[i] = new SoapSupervisor();
            supervisors[i].setTargetName(supervisor.getTargetName());  
            i++;
        }
        SoapSupervisorList supervisorList = new SoapSupervisorList();
        supervisorList.setSupervisor(supervisors);
        setSupervisors(supervisorList);

        //this is checking every customfield for this organization and selecting the customfield value for the
        //customfield id if the person has the custom field
        i = 0;
        // There is one entry per organization custom field, not per value the person holds. For
        // example, if the organization has 3 fields and the person has a value for 1, the result
        // has 3 entries, and only 1 of them has its value set.
        SoapFindCustomField[] customFieldsArray = new SoapFindCustomField[person.getOrganization().getCustomFields().size()];
        for (CustomField attribute : person.getOrganization().getCustomFields()) {
            customFieldsArray[i] = new SoapFindCustomField();
            customFieldsArray[i].setName(attribute.getName());
            Long customFieldId = attribute.getId();
            // Only a non-null value is passed to setValue. For fields the person has no value for,
            // the entry keeps only its name.
            if (person.getCustomValueForFieldId(customFieldId) != null)
                customFieldsArray[i].setValue(person.getCustomValueForFieldId(customFieldId));
            i++; 
        }
        setCustomFields(new CustomFields(customFieldsArray));
        
        i = 0;
        SoapCustomAttribute[] customAttributesArray = new SoapCustomAttribute[person.getCustomAttributes().size()];
        for (Attribute attribute : person.getCustomAttributes()) {
            // Each attribute becomes a pair of its category's name and its own name, so the
            // category must be non-null.
            customAttributesArray[i] = new SoapCustomAttribute(attribute.getCategory().getName(), attribute.getName());
            i++; 
        }
        setCustomAttributes(new CustomAttributes(customAttributesArray));
    
        // Lists are used because the number of devices of each kind is only known after the loop
        // below.
        Collection<SoapFindBlackBerryDevice> blackberryDevices = new ArrayList<SoapFindBlackBerryDevice>();
        Collection<SoapFindEmailDevice> emailDevices = new ArrayList<SoapFindEmailDevice>();
        Collection<SoapFindIMDevice> imDevices = new ArrayList<SoapFindIMDevice>();
        Collection<SoapFindNumericPagerDevice> numericDevices = new ArrayList<SoapFindNumericPagerDevice>();
        Collection<SoapFindTextPagerDevice> textPagerDevices = new ArrayList<SoapFindTextPagerDevice>();
        Collection<SoapFindTextPhoneDevice> textPhoneDevices = new ArrayList<SoapFindTextPhoneDevice>();
        Collection<SoapFindVoiceDevice> voiceDevices = new ArrayList<SoapFindVoiceDevice>();
        Collection<SoapFindGenDevice> genericDevices = new ArrayList<SoapFindGenDevice>();
        
        // Each device is compared against all eight types. A device whose type matches none of
        // them is left out of the result. Each cast assumes the device's class agrees with its
        // reported type; otherwise it throws a ClassCastException.
        for (Device device : person.getOwnedDevices()) {
            if (device.getType().equals(DeviceType.BES))
                blackberryDevices.add(new SoapFindBlackBerryDevice((BESDevice) device));
            if (device.getType().equals(DeviceType.EMAIL))
                emailDevices.add(new SoapFindEmailDevice((EmailDevice) device));
            if (device.getType().equals(DeviceType.IM))
                imDevices.add(new SoapFindIMDevice((InstantMsgDevice) device));
            if (device.getType().equals(DeviceType.NUMERIC_PAGER))
                numericDevices.add(new SoapFindNumericPagerDevice((NumericPagerDevice) device));
            if (device.getType().equals(DeviceType.TEXT_PAGER))
                textPagerDevices.add(new SoapFindTextPagerDevice((TextPagerDevice) device));
            if (device.getType().equals(DeviceType.TEXT_PHONE))
                textPhoneDevices.add(new SoapFindTextPhoneDevice((TextPhoneDevice) device));
            if (device.getType().equals(DeviceType.VOICE))
                voiceDevices.add(new SoapFindVoiceDevice((VoiceDevice) device));
            if (device.getType().equals(DeviceType.GENERIC))
                genericDevices.add(new SoapFindGenDevice((GenDevice) device));
        }
        // These zero-length arrays only fix the element type for toArray. An empty list comes back
        // as a zero-length array, never null, so each kind is present in the result even when
        // empty. For example, with 2 email devices, the email array has length 2 and the voice
        // array has length 0.
        SoapFindBlackBerryDevice[] b = new SoapFindBlackBerryDevice[0];
        SoapFindEmailDevice[] e = new SoapFindEmailDevice[0];
        SoapFindIMDevice[] im = new SoapFindIMDevice[0];
        SoapFindNumericPagerDevice[] n = new SoapFindNumericPagerDevice[0];
        SoapFindTextPagerDevice[] te = new SoapFindTextPagerDevice[0];
        SoapFindTextPhoneDevice[] p = new SoapFindTextPhoneDevice[0];
        SoapFindVoiceDevice[] v = new SoapFindVoiceDevice[0];
        SoapFindGenDevice[] g = new SoapFindGenDevice[0];
        // The arguments follow the SoapFindDevice constructor order: BlackBerry, email, IM,
        // numeric pager, text pager, text phone, voice, generic.
        devices = new SoapFindDevice(blackberryDevices.toArray(b), emailDevices.toArray(e),
                imDevices.toArray(im), numericDevices.toArray(n),
                textPagerDevices.toArray(te), textPhoneDevices.toArray(p),
                voiceDevices.toArray(v), genericDevices.toArray(g));
    }
    
    public SoapUser(Person replacement, CoverageTimeframe timeframe, int i) {}

    public SoapRoleList getRoles() {
        return roles;
    }

    public void setRoles(SoapRoleList roles) {
        this.roles = roles;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhoneLogin() {
        return phoneLogin;
    }

    public void setPhoneLogin(String phoneLogin) {
        this.phoneLogin = phoneLogin;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public WebUserLogin getWebUserLogin() {
        return webUserLogin;
    }

    public void setWebUserLogin(WebUserLogin webUserLogin) {
        this.webUserLogin = webUserLogin;
    }

    public SoapSupervisorList getSupervisors() {
        return supervisors;
    }

    public void setSupervisors(SoapSupervisorList supervisors) {
        this.supervisors = supervisors;
    }

    public CustomAttributes getCustomAttributes() {
        return customAttributes;
    }

    public void setCustomAttributes(CustomAttributes customAttributes) {
        this.customAttributes = customAttributes;
    }

    public CustomFields getCustomFields() {
        return customFields;
    }

    public void setCustomFields(CustomFields customFields) {
        this.customFields = customFields;
    }

    /**
     * Returns the grouping built by the Person constructor, or null for a record built from a null
     * person or replaced through setDevices.
     */
    public SoapFindDevice getDevices() {
        return devices;
    }
    public void setDevices(SoapFindDevice devices) {
        this.devices = devices;
    }
    
}
