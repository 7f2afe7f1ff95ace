package com.mitebex.apex.web.services;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.model.CredentialType;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.LDAPCredential;
import com.mitebex.apex.model.LDAPCredentialImpl;
import com.mitebex.apex.model.NativeCredential;
import com.mitebex.apex.model.NativeCredentialImpl;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.WebCredential;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.OrgLDAP;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.web.soap.SoapCustomAttribute;
import com.mitebex.apex.web.soap.SoapCustomAttributeList;
import com.mitebex.apex.web.soap.SoapCustomField;
import com.mitebex.apex.web.soap.SoapPersonParameters;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapRole;
import com.mitebex.apex.web.soap.SoapSupervisor;
import com.mitebex.apex.web.soap.SoapSupervisorList;
import com.mitebex.apex.web.soap.UpdateUserReturn;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TelviRoWebServiceImpl implements TelviRoWebService {

    /** The web service helper. */
    protected WebServiceHelper webServiceHelper;

    @Override
    public UpdateUserReturn UpdateUser(String user,
            String password,
            String clientTimestamp,
            String clientIP,
            String clientOSUser,
            String company,
            String targetName,
            SoapPersonParameters person) {

        String methodName = "UpdateUser";
        SoapReturnStatus rc = null;
        Site siteObj = null;
        OrgLanguage preferredLanguage = null;
        OrgTimeZone preferredTimezone = null;
        Set<AdministrativeGroup> roleList = new HashSet<AdministrativeGroup>();
        Set<Person> supervisorList = new HashSet<Person>();
        HashMap<Long,String> customFieldMap = null;

        // Validate the company name
        rc = webServiceHelper.validateCompany(company.trim() );
        // Create the web service user if no errors so far
        WebServiceUser webServiceUser = null;
        Organization org = null;
        if (rc == null) {
            if( StringUtility.isEmptyString( company)) {
            	//if this is company is null and it is not multitenant server, use default org.
                if(!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense() ) {
                    company = webServiceHelper.organizationService.getDefaultOrganization().getName();
                }
            }
            webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user, password, company );
            org = webServiceHelper.organizationService.getOrganizationByName(company);
        }

        // Validate the credentials
        if(rc == null && webServiceUser == null) {
            rc = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // Make sure this web service is allowed for the user
        if(rc == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_USER.getFormattedName()) ) {
            rc = SoapReturnStatus.SERVICE_DENIED;
        }

        // Validate the client timestamp
        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
        if(rc == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            rc = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // Get and validate the person being updated
        Person personObj = null;
        if(rc == null) {
            personObj = webServiceHelper.personService.getPersonByTargetNameInOrg(targetName,
                webServiceUser.getOrganization().getId() );
        }
        if(rc == null && personObj == null) {
            rc = SoapReturnStatus.UNKNOWN_USER;
        }

        // if targetname is empty, just use the old value
        if(rc == null && !StringUtility.isEmptyString(person.getTargetName())) {
	        if(person.getTargetName().indexOf("|")<0 && person.getTargetName().length() <= 100 ) {
		        if( webServiceHelper.personService.checkIfTargetNameExistsForOrg(person.getTargetName(),
			                                 personObj.getOrganization().getId(), personObj.getId()) ) {
		            rc = SoapReturnStatus.TARGET_NAME_IN_USE;
		        }
	        } else {
	        	rc = SoapReturnStatus.TARGET_NAME_INVALID;
	        }
        }

        // Validate the first name
        if(rc == null && !StringUtility.isEmptyString(person.getFirstName()) && person.getFirstName().length() > 100 ) {
            rc = SoapReturnStatus.FIRST_NAME_INVALID;
        }

        // Validate the last name
        if(rc == null && !StringUtility.isEmptyString(person.getLastName()) && person.getLastName().length() > 100 ) {
            rc = SoapReturnStatus.LAST_NAME_INVALID;
        }

        // Validate the site
        if(rc == null) {
            List <Site> siteList = webServiceHelper.organizationService.getSitesInOrg( personObj.getOrganization() );
            if(siteList != null && !StringUtility.isEmptyString(person.getSite())) {
                Iterator<Site> iterator = siteList.iterator();
                boolean foundIt = false;

                Site s;
                while( iterator.hasNext()) {
                    s = iterator.next();
                    if(s.getName().equalsIgnoreCase(person.getSite())) {
                        siteObj = s;
                        foundIt = true;
                        break;
                    }
                }

                if(!foundIt ) {
                    rc = SoapReturnStatus.SITE_INVALID;
                }
            }
        }

        // Validate the language
        if (rc == null) {
            List <OrgLanguage> languageList = webServiceHelper.organizationService.getLanguagesInOrg( personObj.getOrganization() );
            if (languageList != null && !StringUtility.isEmptyString(person.getLanguage())) {
                Iterator<OrgLanguage> iterator = languageList.iterator();
                boolean foundIt = false;

            OrgLanguage orgLanguage;
            while( iterator.hasNext()) {
                orgLanguage = iterator.next();
                if(orgLanguage.getLanguage().getName().equalsIgnoreCase(person.getLanguage())) {
                    preferredLanguage = orgLanguage;
                    foundIt = true;
                    break;
                }
            }

                if (!foundIt)
                    rc = SoapReturnStatus.LANGUAGE_INVALID;
            }
        }

        // Validate the timezone
        if (rc == null) {
            List <OrgTimeZone> timeZoneList = webServiceHelper.organizationService.getTimeZonesInOrg(personObj.getOrganization() );
            if (timeZoneList != null && !StringUtility.isEmptyString(person.getTimeZone())) {
                Iterator<OrgTimeZone> iterator = timeZoneList.iterator();
                boolean foundIt = false;

            OrgTimeZone orgTimeZone;
            while (iterator.hasNext()) {
                orgTimeZone = iterator.next();
                if (orgTimeZone.getTimeZone().getName().equalsIgnoreCase(person.getTimeZone())) {
                    preferredTimezone = orgTimeZone;
                    foundIt = true;
                    break;
                }
            }

                if (!foundIt)
                    rc = SoapReturnStatus.TIMEZONE_INVALID;

            }
        }

        // Verify the roles
        if(rc == null) {
            if(person.getRoles() == null ||
                person.getRoles().getRole() == null ||
                person.getRoles().getRole().length == 0) {
                rc = SoapReturnStatus.ROLE_REQUIRED;
            } else {
                Collection <AdministrativeGroup> viewableRoles;

                viewableRoles = webServiceHelper.organizationService.getViewableAdministrativeGroupsInOrg(personObj.getOrganization());
                if(viewableRoles != null) {
                    for(SoapRole soapRole : person.getRoles().getRole()) {
                        Iterator<AdministrativeGroup> iterator = viewableRoles.iterator();
                        boolean isInvalidRole = true;
     
                        AdministrativeGroup role;
                        while (iterator.hasNext()) {
                            role = iterator.next();
                            if ("".equals(soapRole.getName()) ) {
                                isInvalidRole = false;
                                break;
                            }
                            if (role.getName().equalsIgnoreCase(soapRole.getName() ) ) {
                                roleList.add(role);
                                isInvalidRole = false;
                                break;
                            }
                        }
    
                        if (isInvalidRole) {
                            rc = SoapReturnStatus.ROLE_INVALID;
                            break;
                        }
                    }
                }
             }
        }
     
        // Verify the supervisors
        if( rc == null && person.getSupervisors() != null &&
                person.getSupervisors().getSupervisor() != null && person.getSupervisors().getSupervisor().length > 0) {
        	SoapSupervisorList soapSupervisorList = person.getSupervisors();
        	if(soapSupervisorList != null && soapSupervisorList.getSupervisor().length > 0) {
        		SoapSupervisor[] soapSupervisorArray = soapSupervisorList.getSupervisor();
        		long orgId = webServiceUser.getOrganization().getId();
        		for (int i=0;i < soapSupervisorArray.length; i++) {
        			if(!StringUtility.isEmptyString(soapSupervisorArray[i].getTargetName())) {
        				Person per = webServiceHelper.personService.getPersonByTargetNameInOrg(soapSupervisorArray[i].getTargetName(), orgId);
        				if(per == null) {
        					rc = SoapReturnStatus.SUPERVISOR_INVALID;
        		            break;		
        				}
        				if(!per.hasPermission("ability.act.PersonSupervisor")){
        					rc = SoapReturnStatus.SUPERVISOR_INVALID;
        		            break;
        				}
        				supervisorList.add(per);
        			}
        		}
        	}
        }

        // Validate the phone login parameters
        if(rc == null) {
            // The phoneLogin parameter is required
            if(person.getPhoneLogin() == null ||
               ( person.getPhoneLogin().isHasPhoneLogin() &&
               ( StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin()) ||
                StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword()) ) ) ) {
                rc = SoapReturnStatus.PHONE_LOGIN_REQUIRED;
            }

            // Validate the phone login
            if(rc == null && person.getPhoneLogin().isHasPhoneLogin() && !StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin()) ) {
                String login = person.getPhoneLogin().getPhoneLogin();
                boolean isNumericLogin = login.matches("[0-9]+");
                boolean isValidValue = true;
                boolean isValidLength = login.length() <= 30 ? true : false;

                if(isNumericLogin && isValidLength && Double.parseDouble(login) <= 0 ) {
                    isValidValue = false;
                }

                if(!isNumericLogin  || !isValidLength || !isValidValue ) {
                    rc = SoapReturnStatus.PHONE_LOGIN_INVALID;
                } else {
                    if( webServiceHelper.personService.checkIfPhoneLoginExistsForOrg(login, personObj.getOrganization(), personObj.getId()) ) {
                        rc = SoapReturnStatus.PHONE_LOGIN_IN_USE;
                    }
                }

            }

            // Validate phone password
            if(rc == null && person.getPhoneLogin().isHasPhoneLogin() && !StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword()) ) {
                String pass = person.getPhoneLogin().getPhonePassword();
                boolean isNumericPW = pass.matches("[0-9]+");
                boolean isValidLength = pass.length() <= 30 ? true : false;

                if(!isNumericPW || !isValidLength) {
                    rc = SoapReturnStatus.PHONE_PASSWORD_INVALID;
                }
                if(rc == null && ( pass.length() < personObj.getOrganization().getPasswordPolicy().getMinimumSize() ) ) {
                        rc = SoapReturnStatus.PHONE_PASSWORD_VIOLATES_POLICY;
                    }
                }
            }

        // Validate the web login parameters
        if(rc == null) {

            // The webLogin parameter is required
            if(person.getWebLogin() == null ||
               ( StringUtility.isEmptyString(person.getWebLogin().getLdapDomain()) &&
                StringUtility.isEmptyString(person.getWebLogin().getLogin()) &&
                StringUtility.isEmptyString(person.getWebLogin().getPassword()) &&
                StringUtility.isEmptyString(person.getWebLogin().getType()) ) ) {
                rc = SoapReturnStatus.WEB_LOGIN_REQUIRED;
            }

            // Validate the web login
            if(rc == null && !StringUtility.isEmptyString(person.getWebLogin().getLogin()) ) {
                if(person.getWebLogin().getLogin().length() > 100) {
                    rc = SoapReturnStatus.WEB_LOGIN_INVALID;
                } else {
                    if( webServiceHelper.personService.checkIfWebLoginExistsForOrg(person.getWebLogin().getLogin(),
                        personObj.getOrganization().getId(), personObj.getId() ) ) {
                        rc = SoapReturnStatus.WEB_LOGIN_IN_USE;
                    }
                }
            }

            // Validate web password
            if(rc == null && !StringUtility.isEmptyString(person.getWebLogin().getPassword()) ) {
                    if(person.getWebLogin().getPassword().length() > 30) {
                    rc = SoapReturnStatus.WEB_PASSWORD_INVALID;
                } else {
                        if (rc == null  && person.getWebLogin().getPassword().length() < personObj.getOrganization().getPasswordPolicy().getMinimumSize()) {
                            rc = SoapReturnStatus.WEB_PASSWORD_VIOLATES_POLICY;
                        }
                    }
                }

            // Validate the login type
            if(rc == null && !StringUtility.isEmptyString(person.getWebLogin().getType()) ) {
                if(!person.getWebLogin().getType().equalsIgnoreCase("NATIVE") && !person.getWebLogin().getType().equalsIgnoreCase("LDAP") ) {
                    rc = SoapReturnStatus.WEB_LOGIN_TYPE_INVALID;
                } else {
                    if( person.getWebLogin().getType().equalsIgnoreCase("LDAP") && StringUtility.isEmptyString(person.getWebLogin().getLdapDomain()) )  {
                        rc = SoapReturnStatus.LDAP_DOMAIN_MISSING;
                    } else {
                        if( person.getWebLogin().getType().equalsIgnoreCase("LDAP") && webServiceHelper.organizationService.getOrgLDAPByNameInOrg(personObj.getOrganization().getId(), person.getWebLogin().getLdapDomain() ) == null ) {
                            rc = SoapReturnStatus.LDAP_DOMAIN_INVALID;
                        }
                    }
                }
            }
        }

        // Verify the custom field list
        if(rc == null ) {
            boolean isEmptyCustomFields = person.getCustomFields() == null || person.getCustomFields().getCustomField() == null || 
                person.getCustomFields().getCustomField().length == 0 ? true : false;

            if(!isEmptyCustomFields) {

            customFieldMap = new HashMap<Long,String>();
            SoapCustomField[] soapCustomFieldArray = person.getCustomFields().getCustomField();

            for(SoapCustomField customField : soapCustomFieldArray) {
                if(customField.getName().length() > 0 ) {
                    CustomField field = webServiceHelper.customService.getCustomFieldByName(customField.getName() );
                    if(field == null) {
                        rc = SoapReturnStatus.CUSTOM_FIELD_INVALID;
                        break;
                    }

                    if(field.isMandatory() && customField.getValue().length() == 0) {
                        rc = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                        break;
                    }

                    if(customField.getValue().length() > 0) {
                        if(field.getEnumType().equals(CustomType.BOOLEAN)) {
                            if(!customField.getValue().equalsIgnoreCase("true") && !customField.getValue().equalsIgnoreCase("false")) {
                                rc = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                break;
                            }
                        }

                        if(field.getEnumType().equals(CustomType.LIST)) {
                            boolean found = false;
                            for(String value : field.getValues()) {
                                if(customField.getValue().equalsIgnoreCase(value) ) {
                                    found = true;
                                    break;
                                }
                            }
                            if(!found) {
                                rc = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                break;
                            }
                        }
                        if(field.getEnumType().equals(CustomType.STRING) && field.getMax() != null && field.getMin() != null) {
                            if(customField.getValue().length()>field.getMaxValue() ||
                                customField.getValue().length()<field.getMinValue()) {
                                rc = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                break;
                            }
                        }

                        if(field.getEnumType().equals(CustomType.INTEGER)) {
                            //check int value
                            int i = 0;
                            try
                            {
                                i = Integer.parseInt(customField.getValue() );
                                if(i > field.getMaxValue() || i < field.getMinValue() ) {
                                    rc = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID; 
                                    break;
                                }
                            }
                            catch(Exception e)
                            {
                                rc = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                break;
                            }
                        }

                        if(field.getEnumType().equals(CustomType.FLOAT) ) {
                            //check float value
                            float f = 0.0f;
                            try
                            {
                                f = Float.parseFloat(customField.getValue() );
                                if(f > Float.parseFloat( field.getMax() ) || f < Float.parseFloat( field.getMin() ) ) {
                                    rc = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                    break;
                                }
                            }
                            catch(Exception e)
                            {
                                rc = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                break;
                            }
                        }

                        if(rc == null) {
                            customFieldMap.put(field.getId(), customField.getValue() );
                        }
                       }
                   }
                }
            }
        }

        // Verify the custom attribute list
        boolean isEmptyCustomAttributes = person.getCustomAttributes() == null || person.getCustomAttributes().getCustomAttribute() == null || 
            person.getCustomAttributes().getCustomAttribute().length == 0 ? true : false;
        if (rc == null && !isEmptyCustomAttributes) {
            Collection<CustomAttributeCategory> cateList = webServiceHelper.customService.getAllCustomAttributeCategoriesInOrg(personObj.getOrganization().getId() );

            // Get the custom attributes
            SoapCustomAttributeList customAttributeList = person.getCustomAttributes();
            Iterator<CustomAttributeCategory> cateItr;

            // Loop through the list of custom attributes
            for (SoapCustomAttribute attribute : customAttributeList.getCustomAttribute()) {
                if (attribute.getName() != null) {
                    boolean isValidName = false;
                    if(cateList.size() == 0 && attribute.getName().length() == 0) {
                        isValidName = true;
                    }
                    cateItr = cateList.iterator();
                    while(cateItr.hasNext()) {
                        CustomAttributeCategory cate = cateItr.next();
                        if(!cate.getName().equalsIgnoreCase(attribute.getName())) {
                            if(attribute.getName().length() == 0) {
                                isValidName = true;
                            }
                            continue;
                        } else {
                            isValidName = true;
                        }

                        boolean isInvalidValue = true;
                        if(!StringUtility.isEmptyString(attribute.getValue())) {
                            Iterator<Attribute> attrItr = cate.getAttributes().iterator();
                            Attribute value;
                            while (attrItr.hasNext()) {
                                value = attrItr.next();
                                if (value.getName().equalsIgnoreCase(attribute.getValue())) {
                                    isInvalidValue = false;
                                    break;
                                }
                            }
                        }

                        if (isInvalidValue) {
                            rc = SoapReturnStatus.CUSTOM_ATTRIBUTE_VALUE_INVALID;
                            break;
                        }
                    }
    
                    if(!isValidName) {
                        rc = SoapReturnStatus.CUSTOM_ATTRIBUTE_INVALID;
                        break;
                    }

                    if (rc != null)
                        break;

                }
            }
        }

        // User check passed edit user
        if (rc == null) {
            try {
                if (person.isActive())
                    personObj.setStatus(Status.ACTIVE);
                else
                    personObj.setStatus(Status.INACTIVE);

                personObj.setHasMobileAccess(person.isHasMobileAccess());
            	personObj.setExternallyOwned(person.isExternallyOwned());
                if (!StringUtility.isEmptyString(person.getFirstName()))
                    personObj.setFirstName(person.getFirstName());

                if (!StringUtility.isEmptyString(person.getLastName()))
                    personObj.setLastName(person.getLastName());

                if (!StringUtility.isEmptyString(person.getTargetName()) )
                	personObj.setTargetName(person.getTargetName());

                if (siteObj != null)
                    personObj.setCurrentSite(siteObj);

                if (preferredLanguage != null)
                    personObj.setPreferredLanguage(preferredLanguage);

                if (preferredTimezone != null)
                    personObj.setPreferredTimezone(preferredTimezone);

                if (!roleList.isEmpty()) {
                    personObj.setAdministrativeGroups(roleList);
                }
                
                personObj.setSupervisors(supervisorList);

                if( person.getPhoneLogin().isHasPhoneLogin() &&
                		!StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin()) &&
                		!StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword()) ) {
                        personObj.setPhoneLogin(person.getPhoneLogin().getPhoneLogin() );
                        personObj.setPhonePassword(person.getPhoneLogin().getPhonePassword() );
                }

                // Set only when the credential type changes to a new credential object
                WebCredential newNativeCredential = null;
                WebCredential webCredential = (WebCredential) personObj.getWebCredential();
                if ( !StringUtility.isEmptyString(person.getWebLogin().getType()) && 
                     person.getWebLogin().getType().equalsIgnoreCase("LDAP")) {
                    if(personObj.getWebCredentialType() != CredentialType.LDAP ){
                        LDAPCredential ldapCredential = new LDAPCredentialImpl(webCredential);
                        ldapCredential.setLastChangeTime(new Date());
                        ldapCredential.setCredential(webCredential.getCredential());
                        ldapCredential.setCredentialSalt(webCredential.getCredentialSalt());
                        newNativeCredential = ldapCredential;
                        webCredential = ldapCredential;
                    }
                    OrgLDAP orgLDAP = webServiceHelper.organizationService.getOrgLDAPByNameInOrg(personObj.getOrganization().getId(), person.getWebLogin().getLdapDomain() );
                    ((LDAPCredential) webCredential).setOrgLDAP(orgLDAP); 
                } else if(!StringUtility.isEmptyString(person.getWebLogin().getType()) &&
                    person.getWebLogin().getType().equalsIgnoreCase("NATIVE")) {
                    if(personObj.getWebCredentialType() != CredentialType.NATIVE) {
                        NativeCredential nativeCredential = new NativeCredentialImpl((WebCredential) webCredential);
                        nativeCredential.setLastChangeTime(new Date());
                        nativeCredential.setCredential(webCredential.getCredential());
                        nativeCredential.setCredentialSalt(webCredential.getCredentialSalt());
                        newNativeCredential = nativeCredential;
                        webCredential = nativeCredential;
                    }
                }

                if (!StringUtility.isEmptyString(person.getWebLogin().getLogin())) {
                    String webLoginName = person.getWebLogin().getLogin();
                    if( !webLoginName.equals(personObj.getWebLogin() ) ) {
                        webCredential.setName(webLoginName);
                        webCredential.setNameLower(webLoginName.toLowerCase());
                        webCredential.setLastChangeTime( new Date());
                    }
                }

                if (!StringUtility.isEmptyString(person.getWebLogin().getPassword())) {
                    String webPassword = person.getWebLogin().getPassword();
                    byte[] saltBytes = webCredential.getSaltBytes();
                    if (saltBytes == null)
                        saltBytes = StringUtility.generateSaltBytes();
                    
                    String pass = StringUtility.encrypt(webPassword, saltBytes);
                    if(!pass.equals(personObj.getWebPassword()) ) {
                    	webCredential.setCredential(pass);
                    	webCredential.setSaltBytes(saltBytes);
                    	webCredential.setLastChangeTime( new Date());
                    }
                }

                if (!isEmptyCustomAttributes) {
                	//Only execute this when custom attribute list.
                	if (personObj.getCustomAttributes() != null && personObj.getCustomAttributes().size() > 0) {
                        Collection<String> attributeIds = new ArrayList<String>();
                        for(Attribute attribute : personObj.getCustomAttributes()) {
                        	attributeIds.add(String.valueOf(attribute.getId()));
                        }
                        
                        webServiceHelper.personService.removeCustomAttributes(String.valueOf(personObj.getId()), attributeIds );
                    }
                    
                    Collection<CustomAttributeCategory> orgCategoryList = webServiceHelper.customService.getAllCustomAttributeCategoriesInOrg(personObj.getOrganization().getId() );
                    for (SoapCustomAttribute attr : person.getCustomAttributes().getCustomAttribute()) {
                        for (CustomAttributeCategory attributeCategory : orgCategoryList) {
                            if(attributeCategory.getName().equalsIgnoreCase(attr.getName())) {
                                for(Attribute categoryAttribute: attributeCategory.getAttributes()){
                                    if(categoryAttribute.getName().equalsIgnoreCase(attr.getValue() )) {

                                        //When find a value matches whole category of custom attributes with same name, add it to saved custom attributes.
                                        personObj.addCustomAttribute(webServiceHelper.customService.getCustomAttribute(String.valueOf(categoryAttribute.getId() )) );
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    try {
                        webServiceHelper.personService.saveOrUpdatePerson(personObj);
                    } catch (TelviRoLicenseViolatedException ALVE) {
                        rc = SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;
                    }
                }

                try {
                    webServiceHelper.personService.saveOrUpdatePerson(personObj, customFieldMap, newNativeCredential);
                    rc = SoapReturnStatus.OK;
                } catch (TelviRoLicenseViolatedException ALVE) {
                    rc = SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;
                }
            } catch(Exception e) {
                rc = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if ( org != null)
            orgId = org.getId();

        // Add an audit event accordingly
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, rc,clientTime,
                clientIP, clientOSUser, orgId);

        // Return the result to the client
          return new UpdateUserReturn(serverTimestamp, rc);
    }
}
