/*
 * Carries a person's profile for SOAP queries. It holds activity and access flags, names, site,
 * language, time zone, logins, role names, custom field values and custom attributes. The
 * no-argument constructor starts from empty arrays, fresh wrappers and an empty phone login. The
 * Person constructor copies values from the model, flattening nested objects into names and
 * building the role, custom field and custom attribute arrays. Setters let callers replace any
 * piece afterwards.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.Person;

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
  private SoapRole[] roles;
  private SoapFindSupervisor[] supervisors;
  private String phoneLogin;
  private WebUserLogin webUserLogin;
  private CustomFields customFields;
  private CustomAttributes customAttributes;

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
  public SoapRole[] getRoles() {
    return roles;
  }
  public void setRoles(SoapRole[] roles) {
    this.roles = roles;
  }
  public String getSite() {
    return site;
  }
  public void setSite(String site) {
    this.site = site;
  }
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
  /**
   * These defaults give callers empty role and supervisor arrays, new login and custom wrappers,
   * and "" as the phone login, instead of nulls.
   */
  public SoapQueryUser(){
    supervisors= new SoapFindSupervisor[0];
    roles= new SoapRole[0];
    webUserLogin=new WebUserLogin();
    customAttributes=new CustomAttributes();
    customFields=new CustomFields();
    phoneLogin="";
  }
  
  /**
   * A null person returns at once, leaving every field at its Java default (false or null), unlike
   * the no-argument constructor's empty values. Supervisors are not filled by this constructor and
   * stay null.
   */
  public SoapQueryUser(Person person){
    if(person==null)
      return;
    
    this.active=person.isActive();
    this.externallyOwned=person.isExternallyOwned();
    this.hasMobileAccess=person.getHasMobileAccess();
    this.firstName=person.getFirstName();
    this.targetName=person.getTargetName();
    this.lastName=person.getLastName();
    // Time zone, language and site are reduced to their names through chained getters, so each
    // link in those chains must be non-null.
    this.timeZone=person.getPreferredTimezone().getTimeZone().getName();
    this.language=person.getPreferredLanguage().getLanguage().getName();
    this.site=person.getCurrentSite().getName();
    this.phoneLogin=person.getPhoneLogin();
    this.webUserLogin=new WebUserLogin(person.getWebLogin(), person.getWebCredentialType() );
    
    Collection<AdministrativeGroup> adminGroupList = person.getViewableAdministrativeGroups();
    
    // Produces one role per viewable administrative group, holding only the group's name, in
    // collection order; i tracks the next free slot.
    SoapRole[] roles = new SoapRole[adminGroupList.size()];
    int i =0;
    for (AdministrativeGroup adminGroup : adminGroupList) {
      roles[i]= new SoapRole();
      roles[i].setName(adminGroup.getName());
      i++;
    }
    
    setRoles(roles);
    
    
    // i is reset before each array because every array is indexed from zero.
    i = 0;
    // The array is sized from the organization's custom fields, so each field the organization
    // defines gets an entry even when this person has no value for it.
    SoapFindCustomField[] customFieldsArray = new SoapFindCustomField[person.getOrganization().getCustomFields().size()];

    for(CustomField attribute : person.getOrganization().getCustomFields()) {

        customFieldsArray[i] = new SoapFindCustomField();
        customFieldsArray[i].setName(attribute.getName());
        
        Long customFieldId = attribute.getId();
        
        // The value is set only when the person holds one for this field id. Otherwise the entry
        // keeps its name and SoapFindCustomField's default value.
        if(person.getCustomValueForFieldId(customFieldId)!=null){
          customFieldsArray[i].setValue(person.getCustomValueForFieldId(customFieldId));
        }
        
        i++;
    }

    setCustomFields(new CustomFields (customFieldsArray));
    
    i = 0;
    // Each attribute becomes its category's name paired with the attribute's own name, in
    // collection order.
    SoapCustomAttribute[] customAttributesArray = new SoapCustomAttribute[person.getCustomAttributes().size()];
    for(Attribute  attribute : person.getCustomAttributes()){
        customAttributesArray[i] = new SoapCustomAttribute(attribute.getCategory().getName(), attribute.getName());
    i++;
    }
    
    setCustomAttributes(new CustomAttributes(customAttributesArray));
  }
  public String getPhoneLogin() {
    return phoneLogin;
  }
  public void setPhoneLogin(String phoneLogin) {
    this.phoneLogin = phoneLogin;
  }
  public WebUserLogin getWebUserLogin() {
    return webUserLogin;
  }
  public void setWebUserLogin(WebUserLogin webUserLogin) {
    this.webUserLogin = webUserLogin;
  }
  

}
