package com.mitebex.apex.web.soap;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;

import java.util.Collection;

/**
 * Flattened copy of a Person for SOAP replies. Every collection becomes an array wrapped in its
 * list holder.
 */
public class SoapDetailedUser {
	private boolean active;
    private String firstName;
    private String lastName;
    private String targetName;
    private String site;
    private String language;
    private String timeZone;
    private SoapRoleList roles;
    private SoapSupervisorList supervisors;
    private PhoneLogin phoneLogin = new PhoneLogin();
    private WebUserLogin webLogin;
    private CustomFields customFields;
    private CustomAttributes customAttributes;
    private SoapDeviceNameList devices= new SoapDeviceNameList();
    
    
    
    /**
     * A null person leaves every field at its default: active is false and the strings, roles,
     * supervisors, web login, custom fields and attributes are null. phoneLogin and devices stay
     * as fresh holders, and devices holds no array.
     */
    public SoapDetailedUser(Person person){
    	if(person==null)
    		return;
    	active=person.isActive();
    	firstName = person.getFirstName();
        targetName = person.getTargetName();
        lastName = person.getLastName();
    	// Preferred timezone, preferred language and current site, and their inner objects, must
    	// be non-null, or this chain throws NullPointerException.
    	timeZone = person.getPreferredTimezone().getTimeZone().getName();
    	language = person.getPreferredLanguage().getLanguage().getName();
    	site = person.getCurrentSite().getName();
    	
    	// The phone password is never copied into the reply. Without a login, phoneLogin
    	// stays the default instance.
    	if(person.getPhoneLogin() != null){
    		this.phoneLogin.setHasPhoneLogin( true);
    		this.phoneLogin.setPhoneLogin( person.getPhoneLogin());
    		this.phoneLogin.setPhonePassword( null);
    	}
	    // A web login holder is always built, even when the person has no web login. The LDAP
	    // domain is added only when present.
	    this.webLogin = new WebUserLogin(person.getWebLogin(), person.getWebCredentialType());
    	if(person.getLDAPDomain() != null) {
    		this.webLogin.setLdapDomain( person.getLDAPDomain().getDomainName());
    	}
    	
    	Collection<AdministrativeGroup> adminGroupList = person.getViewableAdministrativeGroups();
    	// Each array is sized from size() and then filled by index in iteration order. The
    	// collection must not change between sizing and iterating.
    	SoapRole[] roles = new SoapRole[adminGroupList.size()];
    	int i = 0;
    	for(AdministrativeGroup adminGroup : adminGroupList) {
    		roles[i] = new SoapRole();
    		roles[i].setName( adminGroup.getName());
    		i++;
    	}
    	SoapRoleList roleList = new SoapRoleList();
    	roleList.setRole( roles);    	
    	setRoles(roleList);
    	
    	// setup the supervisors
    	i=0;
    	// getSupervisors() is called twice, for sizing and for iterating. Both calls must yield
    	// the same number of elements.
    	SoapSupervisor[] supervisors = new SoapSupervisor[person.getSupervisors().size()];
    	for(Person supervisor : person.getSupervisors()){
    		supervisors[i] = new SoapSupervisor();
    		supervisors[i].setTargetName( supervisor.getTargetName());
    		i++;
    	}
    	SoapSupervisorList supervisorList = new SoapSupervisorList();
    	supervisorList.setSupervisor( supervisors);
    	this.setSupervisors(supervisorList);

    	i=0;
    	// There is one entry per field defined on the organization, not per stored value. The name
    	// is always set, so fields the person has no value for still appear, with no value.
    	SoapFindCustomField[] customFieldsArray = new SoapFindCustomField[person.getOrganization().getCustomFields().size()];
    	for(CustomField attribute : person.getOrganization().getCustomFields()){
    			customFieldsArray[i] = new SoapFindCustomField();
    			customFieldsArray[i].setName(attribute.getName());
    			Long customFieldId = attribute.getId();
    			if(person.getCustomValueForFieldId( customFieldId) != null) {
    				customFieldsArray[i].setValue( person.getCustomValueForFieldId( customFieldId));
    			}
    		i++;
    	}
    	this.setCustomFields( new CustomFields(customFieldsArray));

    	
    	i=0;
    	SoapCustomAttribute[] customAttributesArray = new SoapCustomAttribute[person.getCustomAttributes().size()];
    	for(Attribute attribute : person.getCustomAttributes()){
    		// Every attribute needs a non-null category.
    		customAttributesArray[i] = new SoapCustomAttribute(attribute.getCategory().getName(), attribute.getName());
    		i++;
    	}
    	this.setCustomAttributes( new CustomAttributes(customAttributesArray));
    	
    	i=0;
    	// Only each owned device's notification target name is exported.
    	SoapDeviceName[] deviceNameList = new SoapDeviceName[person.getOwnedDevices().size()];
    	for(Device device : person.getOwnedDevices()){
    		deviceNameList[i] = new SoapDeviceName();
    		deviceNameList[i].setTargetName( device.getNotificationTargetName());
    		i++;
    	}
    	devices.setDevice( deviceNameList);
    	
    }
    
    
	/**
	 * @return the roles
	 */
	public SoapRoleList getRoles() {
		return roles;
	}
	/**
	 * @param roles the roles to set
	 */
	public void setRoles(SoapRoleList roles) {
		this.roles = roles;
	}
	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}
	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}
	/**
	 * @return the firstName
	 */
	public String getFirstName() {
		return firstName;
	}
	/**
	 * @param firstName the firstName to set
	 */
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}
	/**
	 * @param language the language to set
	 */
	public void setLanguage(String language) {
		this.language = language;
	}
	/**
	 * @return the lastName
	 */
	public String getLastName() {
		return lastName;
	}
	/**
	 * @param lastName the lastName to set
	 */
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	/**
	 * @return the phoneLogin
	 */
	public PhoneLogin getPhoneLogin() {
		return phoneLogin;
	}

	/**
	 * @param phoneLogin the phoneLogin to set
	 */
	public void setPhoneLogin(PhoneLogin phoneLogin) {
		this.phoneLogin = phoneLogin;
	}

	/**
	 * @return the site
	 */
	public String getSite() {
		return site;
	}

	/**
	 * @param site the site to set
	 */
	public void setSite(String site) {
		this.site = site;
	}

	/**
	 * @return the targetName
	 */
	public String getTargetName() {
		return targetName;
	}

	/**
	 * @param targetName the targetName to set
	 */
	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	/**
	 * @return the timeZone
	 */
	public String getTimeZone() {
		return timeZone;
	}

	/**
	 * @param timeZone the timeZone to set
	 */
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * @return the webUserLogin
	 */
	public WebUserLogin getWebLogin() {
		return webLogin;
	}


	/**
	 * @param webUserLogin the webUserLogin to set
	 */
	public void setWebLogin(WebUserLogin webUserLogin) {
		this.webLogin = webUserLogin;
	}

	/**
	 * @return the supervisors
	 */
	public SoapSupervisorList getSupervisors() {
		return supervisors;
	}

	/**
	 * @param supervisors the supervisors to set
	 */
	public void setSupervisors(SoapSupervisorList supervisors) {
		this.supervisors = supervisors;
	}


	/**
	 * @return the customAttributes
	 */
	public CustomAttributes getCustomAttributes() {
		return customAttributes;
	}


	/**
	 * @param customAttributes the customAttributes to set
	 */
	public void setCustomAttributes(CustomAttributes customAttributes) {
		this.customAttributes = customAttributes;
	}


	/**
	 * @return the customFields
	 */
	public CustomFields getCustomFields() {
		return customFields;
	}


	/**
	 * @param customFields the customFields to set
	 */
	public void setCustomFields(CustomFields customFields) {
		this.customFields = customFields;
	}


	/**
	 * @return the devices
	 */
	public SoapDeviceNameList getDevices() {
		return devices;
	}


	/**
	 * @param devices the devices to set
	 */
	public void setDevices(SoapDeviceNameList devices) {
		this.devices = devices;
	}


}
