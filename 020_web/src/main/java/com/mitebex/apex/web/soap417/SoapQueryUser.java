/*
 * Builds a flat view of a Person for a query-user reply. Scalar profile fields are copied, and
 * nested preferences and the site are reduced to their names. Admin groups, organization custom
 * fields and person attributes are turned into arrays of role names, field name/value pairs and
 * category/name pairs. The no-argument constructor fills every container with an empty value. The
 * Person constructor never sets supervisors, so they stay null unless the setter is used.
 */
package com.mitebex.apex.web.soap417;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.web.soap.CustomAttributes;
import com.mitebex.apex.web.soap.CustomFields;
import com.mitebex.apex.web.soap.SoapCustomAttribute;
import com.mitebex.apex.web.soap.SoapFindCustomField;
import com.mitebex.apex.web.soap.SoapFindSupervisor;
import com.mitebex.apex.web.soap.SoapRole;
import com.mitebex.apex.web.soap.SoapRoleList;
import com.mitebex.apex.web.soap.WebUserLogin;

import java.util.Collection;

public class SoapQueryUser {

    private boolean active;

    private boolean hasMobileAccess;

    private boolean externallyOwned;

    private String firstName;

    private String lastName;

    private String targetName;

    private String site;

    private String language;

    private String timeZone;

    private SoapRoleList roles;

    /**
     * Only the no-argument constructor and the setter assign this field.
     */
    private SoapFindSupervisor[] supervisors;

    private String phoneLogin;

    private WebUserLogin webUserLogin;

    private CustomFields   customFields;

    private CustomAttributes customAttributes;


    public SoapQueryUser() {
	// Empty containers and an empty phone login mean a default instance has no null collections.
	supervisors = new SoapFindSupervisor[0];
	roles = new SoapRoleList();
	webUserLogin = new WebUserLogin();
	customAttributes = new CustomAttributes();
	customFields = new CustomFields();
	phoneLogin = "";
    }


    public SoapQueryUser(Person person) {

	// A null person returns at once. All object fields, including phoneLogin and supervisors, stay
	// null and the booleans stay false, unlike in the no-argument constructor.
	if (person == null) {
	    return;
	}

	active = person.isActive();
	externallyOwned = person.isExternallyOwned();
	hasMobileAccess = person.getHasMobileAccess();
	firstName = person.getFirstName();
	targetName = person.getTargetName();
	lastName = person.getLastName();
	// These chains assume the preferred time zone, the language and the current site are all
	// present. A null link anywhere throws NullPointerException.
	timeZone = person.getPreferredTimezone().getTimeZone().getName();
	language = person.getPreferredLanguage().getLanguage().getName();
	site = person.getCurrentSite().getName();
	phoneLogin = person.getPhoneLogin();
	webUserLogin = new WebUserLogin(person.getWebLogin(), person.getWebCredentialType());

	Collection<AdministrativeGroup> adminGroupList = person.getViewableAdministrativeGroups();

	// The array is sized from the collection and filled in iteration order, with i as the next
	// free slot. For two viewable groups, slots 0 and 1 each get a role holding only the group's
	// name.
	SoapRole[] roles = new SoapRole[adminGroupList.size()];

	int i = 0;
	for (AdministrativeGroup adminGroup : adminGroupList) {
	    roles[i] = new SoapRole();
	    roles[i].setName(adminGroup.getName());
	    i++;
	}

	SoapRoleList soapRoleList = new SoapRoleList();
	soapRoleList.setRole(roles);
	// The setter replaces the roles field with the new list.
	setRoles(soapRoleList);

	// Get all the administratively defined fields with values specific to this person
	i = 0;
	// There is one entry per field defined on the organization, not only per field the person has
	// filled in. The collection is fetched once for the size and again for the loop, so both calls
	// must yield the same elements.
	SoapFindCustomField[] customFieldsArray = new SoapFindCustomField[person.getOrganization().getCustomFields().size()];
	for (CustomField attribute : person.getOrganization().getCustomFields()) {
	    customFieldsArray[i] = new SoapFindCustomField();
	    customFieldsArray[i].setName(attribute.getName());
	    Long customFieldId = attribute.getId();
	    // When the person has no value, the entry keeps only its name. For example, three
	    // organization fields with one filled value give three entries, two of them without a
	    // value.
	    if(person.getCustomValueForFieldId(customFieldId) != null) {
		customFieldsArray[i].setValue(person.getCustomValueForFieldId(customFieldId));
	    }
	    i++;
	}
	setCustomFields(new CustomFields(customFieldsArray));

	// Get all the custom attributes assigned to this person
	i = 0;
	// Each of the person's attributes becomes one entry pairing its category's name with its own
	// name, in iteration order.
	SoapCustomAttribute[] customAttributesArray = new SoapCustomAttribute[person.getCustomAttributes().size()];
	for (Attribute attribute : person.getCustomAttributes()) {
	    customAttributesArray[i] = new SoapCustomAttribute(attribute.getCategory().getName(), attribute.getName());
	    i++;
	}
	setCustomAttributes(new CustomAttributes(customAttributesArray));

    }

    public boolean isActive() {
	return active;
    }

    public void setActive(boolean active) {
	this.active = active;
    }

    public boolean isHasMobileAccess() {
	return hasMobileAccess;
    }

    public void setHasMobileAccess(boolean hasMobileAccess) {
	this.hasMobileAccess = hasMobileAccess;
    }

    public boolean isExternallyOwned() {
	return externallyOwned;
    }

    public void setExternallyOwned(boolean externallyOwned) {
	this.externallyOwned = externallyOwned;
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

    public SoapRoleList getRoles() {
	return roles;
    }

    public void setRoles(SoapRoleList roles) {
	this.roles = roles;
    }

    public String getSite() {
	return site;
    }

    public void setSite(String site) {
	this.site = site;
    }

    /**
     * Built from a Person, this returns null unless the setter has been called.
     */
    public SoapFindSupervisor[] getSupervisors() {
	return supervisors;
    }

    public void setSupervisors(SoapFindSupervisor[] supervisors) {
	this.supervisors = supervisors;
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

    public String getPhoneLogin() {
        return phoneLogin;
    }

    public void setPhoneLogin(String phoneLogin) {
        this.phoneLogin = phoneLogin;
    }

    /**
     * This is null only when the object was built from a null person.
     */
    public WebUserLogin getWebUserLogin() {
        return webUserLogin;
    }

    public void setWebUserLogin(WebUserLogin webUserLogin) {
        this.webUserLogin = webUserLogin;
    }

}
