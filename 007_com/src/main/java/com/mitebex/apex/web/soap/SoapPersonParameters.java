/*
 * Carries the editable attributes of a person: active flag, names, site, language, time zone, role
 * and supervisor lists, phone and web logins, custom fields and attributes, mobile access and
 * external ownership. The no-argument constructor fills each field with an empty string, a newly
 * constructed holder or false. The full constructor stores its arguments as given. Nothing here
 * validates the values.
 */
package com.mitebex.apex.web.soap;

public class SoapPersonParameters {

    /**
     * This is a Boolean rather than a boolean, so it can be null when set that way or passed as
     * null to the full constructor, and isActive then returns null.
     */
    private Boolean active;
    private String firstName;
    private String lastName;
    private String targetName;
    private String site;
    private String language;
    private String timeZone;
    private SoapRoleList roles;
    private SoapSupervisorList supervisors;
    private SoapPhoneLogin phoneLogin;
    private SoapWebLogin webLogin;
    private SoapCustomFieldList customFields;
    private SoapCustomAttributeList customAttributes;
    private boolean hasMobileAccess;
    /**
     * Defaults to false both here and in the no-argument constructor. The full constructor leaves
     * this flag and hasMobileAccess at false.
     */
    boolean externallyOwned = false;

    /**
     * Gives callers non-null defaults, so a getter such as getRoles returns an object rather than
     * null until a setter replaces it.
     */
    public SoapPersonParameters() {
        active = false;
        firstName = "";
        lastName = "";
        targetName = "";
        site = "";
        language = "";
        timeZone = "";
        roles = new SoapRoleList();
        supervisors = new SoapSupervisorList();
        phoneLogin = new SoapPhoneLogin();
        webLogin = new SoapWebLogin();
        customFields = new SoapCustomFieldList();
        customAttributes = new SoapCustomAttributeList();
        hasMobileAccess = false;
        externallyOwned = false;
    }

    /**
     * Any argument may be null and is stored unchanged, unlike the defaults of the no-argument
     * constructor.
     */
    public SoapPersonParameters(Boolean active, String firstName,
                                String lastName, String targetName, String site,
                                String language, String timeZone,
                                SoapRoleList roles,
                                SoapSupervisorList supervisors,
                                SoapPhoneLogin phoneLogin,
                                SoapWebLogin webLogin,
                                SoapCustomFieldList customFields,
                                SoapCustomAttributeList customAttributes) {
        this.active = active;
        this.firstName = firstName;
        this.lastName = lastName;
        this.targetName = targetName;
        this.site = site;
        this.language = language;
        this.timeZone = timeZone;
        this.roles = roles;
        this.supervisors = supervisors;
        this.phoneLogin = phoneLogin;
        this.webLogin = webLogin;
        this.customFields = customFields;
        this.customAttributes = customAttributes;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * Returns the Boolean object, so unboxing a null result in a boolean context throws
     * NullPointerException.
     */
    public Boolean isActive() {
        return active;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getSite() {
        return site;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setRoles(SoapRoleList roles) {
        this.roles = roles;
    }

    public SoapRoleList getRoles() {
        return roles;
    }

    public void setSupervisors(SoapSupervisorList supervisors) {
        this.supervisors = supervisors;
    }

    public SoapSupervisorList getSupervisors() {
        return supervisors;
    }

    public void setPhoneLogin(SoapPhoneLogin phoneLogin) {
        this.phoneLogin = phoneLogin;
    }

    public SoapPhoneLogin getPhoneLogin() {
        return phoneLogin;
    }

    public void setWebLogin(SoapWebLogin webLogin) {
        this.webLogin = webLogin;
    }

    public SoapWebLogin getWebLogin() {
        return webLogin;
    }

    public void setCustomFields(SoapCustomFieldList customFields) {
        this.customFields = customFields;
    }

    public SoapCustomFieldList getCustomFields() {
        return customFields;
    }

    public void setCustomAttributes(SoapCustomAttributeList customAttributes) {
        this.customAttributes = customAttributes;
    }

    public SoapCustomAttributeList getCustomAttributes() {
        return customAttributes;
    }

    /**
     * Only the no-argument constructor and setHasMobileAccess set this flag explicitly; otherwise
     * it keeps the field default of false.
     */
    public boolean isHasMobileAccess() {
        return this.hasMobileAccess;
    }

    public void setHasMobileAccess(boolean hasMobileAccess) {
        this.hasMobileAccess = hasMobileAccess;
    }

	/**
	 * Follows the same rule as hasMobileAccess: false unless setExternallyOwned changes it.
	 */
	public boolean isExternallyOwned() {
		return externallyOwned;
	}

	public void setExternallyOwned(boolean externallyOwned) {
		this.externallyOwned = externallyOwned;
	}
}
