package com.mitebex.apex.web.services;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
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
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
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
import java.util.List;
import java.util.Set;

/**
 * Implements TelviRoWebService on top of the person, custom and organization services; the
 * license registry only decides whether an empty company falls back to the default organization.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService
{

    protected PersonService                 personService;
    protected CustomService                 customService;
    protected OrganizationService           organizationService;
    private LicenseComponentRegistry        licenseComponentRegistry;
    
    /*
     * Validates the given person parameters against the target person and,
     * if all checks pass, applies the changes and saves the person.
     */
    @Override
    public UpdateUserReturn UpdateUser(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String targetName,
            SoapPersonParameters person)
    {
        // Passed to the audit event so each entry names the request that produced it.
        String methodName = "UpdateUser";

        // Status stays null while checks pass; every later check is guarded by status == null, so
        // the first failing check decides the error the caller sees, and reordering checks changes
        // which error is reported.
        SoapReturnStatus status = null;
        Site siteObj = null;
        OrgLanguage preferredLanguage = null;
        OrgTimeZone preferredTimezone = null;
        Set<AdministrativeGroup> roleList = new HashSet<AdministrativeGroup>();
        // Starts empty rather than null because the person's supervisors are always replaced with
        // this set, so a request with no supervisors clears them.
        Set<Person> supervisorList = new HashSet<Person>();
        // Stays null when no custom fields are sent, and the final save then receives null for the
        // map.
        HashMap<Long, String> customFieldMap = null;

        // check if company name is valid
        status = validateCompany(company.trim());

        // check if webservice user is valid
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if (status == null)
        {
            // If company was not specified, retrieve default company.
            if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
            {
                // Only single-tenant licenses fall back to the default organization; with a
                // multi-tenant license an empty company is passed on unchanged.
                company = organizationService.getDefaultOrganization().getName();
            }

            webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
            // Resolved only to tag the audit event; it can stay null, and the audit event is still
            // written without an organization id.
            organization = organizationService.getOrganizationByName(company);
        }

        if (status == null && webServiceUser == null)
            status = SoapReturnStatus.AUTHENTICATION_ERROR;

        // webServiceUser cannot be null here, because a null user already set AUTHENTICATION_ERROR
        // above.
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_USER.getFormattedName()))
            status = SoapReturnStatus.SERVICE_DENIED;

        // get clientTimestamp date time
        Date clientTime = getDateFromString(clientTimestamp);
        // The timestamp is parsed even after an earlier failure so the audit event gets the client
        // time; an empty timestamp is allowed, but a non-empty one that does not parse is
        // rejected.
        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;

        Person personObj = null;
        // The target is looked up only in the caller's own organization, so a web service user can
        // only update people in that organization.
        if (status == null)
        {
            // check if targetName exists for the organization that the web
            // service user belongs to
            personObj = personService.getPersonByTargetNameInOrg(targetName, webServiceUser.getOrganization().getId());
        }
        if (status == null && personObj == null)
        {
            status = SoapReturnStatus.UNKNOWN_USER;
        }

        // check if target name is valid
        if (status == null && !StringUtility.isEmptyString(person.getTargetName()))
        {
            // A new target name must be at most 100 characters with no '|'. The uniqueness check
            // excludes this person's own id, so resending the current name passes.
            if (person.getTargetName().indexOf("|") < 0 && person.getTargetName().length() <= 100)
            {
                // check if target name already exists for any other user in the
                // organization
                if (personService.checkIfTargetNameExistsForOrg(person.getTargetName(), personObj.getOrganization().getId(), personObj.getId()))
                {
                    status = SoapReturnStatus.TARGET_NAME_IN_USE;
                }
            }
            else
            {
                status = SoapReturnStatus.TARGET_NAME_INVALID;
            }
        }

        // check if first name is valid
        if (status == null && !StringUtility.isEmptyString(person.getFirstName()) && person.getFirstName().length() > 100)
        {
            // First name can be empty, in which case it is not being updated
            status = SoapReturnStatus.FIRST_NAME_INVALID;
        }

        // check if last name is valid
        if (status == null && !StringUtility.isEmptyString(person.getLastName()) && person.getLastName().length() > 100)
        {
            // Last name can be empty, in which case it is not being updated
            status = SoapReturnStatus.LAST_NAME_INVALID;
        }

        // check if site is valid
        if (status == null)
        {
            List<Site> siteList = organizationService.getSitesInOrg(personObj.getOrganization());
            // A null site list or an empty site value skips the check, and the current site is
            // kept.
            if (siteList != null && !StringUtility.isEmptyString(person.getSite()))
            {
                boolean isInvalidSite = true;
                for (Site s : siteList)
                {
                    // Names match case-insensitively and the first match wins.
                    if (s.getName().equalsIgnoreCase(person.getSite()))
                    {
                        siteObj = s;
                        isInvalidSite = false;
                        break;
                    }
                }
                if (isInvalidSite)
                {
                    status = SoapReturnStatus.SITE_INVALID;
                }
            }
        }

        // check if language is valid
        if (status == null)
        {
            // Same pattern as the site: an empty language leaves the preference unchanged, and a
            // non-empty one must match an organization language by name, ignoring case.
            List<OrgLanguage> languageList = organizationService.getLanguagesInOrg(personObj.getOrganization());
            if (languageList != null && !StringUtility.isEmptyString(person.getLanguage()))
            {
                boolean isInvalidLanguage = true;
                for (OrgLanguage lang : languageList)
                {
                    if (lang.getLanguage().getName().equalsIgnoreCase(person.getLanguage()))
                    {
                        preferredLanguage = lang;
                        isInvalidLanguage = false;
                        break;
                    }
                }

                if (isInvalidLanguage)
                {
                    status = SoapReturnStatus.LANGUAGE_INVALID;
                }
            }

            // WE will not check here for a default, as this is an update user
            // method. They will explicitly pass through what they want or
            // else it will not be changed.
        }

        // check if timezone is valid
        if (status == null)
        {
            // An empty time zone leaves the preference unchanged; a non-empty one must match an
            // organization time zone by name, ignoring case.
            List<OrgTimeZone> timeZoneList = organizationService.getTimeZonesInOrg(personObj.getOrganization());
            if (timeZoneList != null && !StringUtility.isEmptyString(person.getTimeZone()))
            {
                boolean isInvalidTimeZone = true;
                for (OrgTimeZone orgTimeZone : timeZoneList)
                {
                    if (orgTimeZone.getTimeZone().getName().equalsIgnoreCase(person.getTimeZone()))
                    {
                        preferredTimezone = orgTimeZone;
                        isInvalidTimeZone = false;
                        break;
                    }
                }

                if (isInvalidTimeZone)
                {
                    status = SoapReturnStatus.TIMEZONE_INVALID;
                }
            }
        }

        // check if role is valid
        if (status == null)
        {
            // At least one role entry is required even though this is an update; a missing or
            // zero-length role array gives ROLE_REQUIRED.
            if (person.getRoles() != null && person.getRoles().getRole() != null && person.getRoles().getRole().length != 0)
            {
                Collection<AdministrativeGroup> viewableRoles = organizationService.getViewableAdministrativeGroupsInOrg(personObj.getOrganization());
                // With a null viewable-role collection no role is checked, roleList stays empty
                // and the person's roles stay unchanged.
                if (viewableRoles != null)
                {
                    for (SoapRole soapRole : person.getRoles().getRole())
                    {
                        boolean isInvalidRole = true;
                        for (AdministrativeGroup role : viewableRoles)
                        {
                            // An empty role name is only accepted inside the loop, so it passes
                            // only when the organization has at least one viewable role; if there
                            // are none, every entry is rejected as ROLE_INVALID.
                            if ("".equals(soapRole.getName()))
                            {
                                // A person can have empty role here, as this is
                                // an update operation.
                                isInvalidRole = false;
                                break;
                            }

                            if (role.getName().equalsIgnoreCase(soapRole.getName()))
                            {
                                roleList.add(role);
                                isInvalidRole = false;
                                break;
                            }
                        }

                        if (isInvalidRole)
                        {
                            status = SoapReturnStatus.ROLE_INVALID;
                            break;
                        }
                    }
                }
            }
            else
            {
                // at least one role has to be given
                status = SoapReturnStatus.ROLE_REQUIRED;
            }
        }

        // check if supervisor is valid
        if (status == null && person.getSupervisors() != null && person.getSupervisors().getSupervisor() != null && person.getSupervisors().getSupervisor().length > 0)
        {
            SoapSupervisorList soapSupervisorList = person.getSupervisors();
            if (soapSupervisorList != null && soapSupervisorList.getSupervisor().length > 0)
            {
                SoapSupervisor[] soapSupervisorArray = soapSupervisorList.getSupervisor();
                // Supervisors are resolved in the caller's organization, the same scope as the
                // target person.
                long orgId = webServiceUser.getOrganization().getId();

                for (int i = 0; i < soapSupervisorArray.length; i++)
                {
                    // supervisors with an empty target name are ignored
                    if (!StringUtility.isEmptyString(soapSupervisorArray[i].getTargetName()))
                    {
                        Person per = personService.getPersonByTargetNameInOrg(soapSupervisorArray[i].getTargetName(), orgId);
                        if (per == null)
                        {
                            status = SoapReturnStatus.SUPERVISOR_INVALID;
                            break;
                        }
                        // A supervisor must exist and hold the PersonSupervisor ability; either
                        // failure stops at the first bad entry.
                        if (!per.hasPermission("ability.act.PersonSupervisor"))
                        {
                            status = SoapReturnStatus.SUPERVISOR_INVALID;
                            break;
                        }
                        supervisorList.add(per);
                    }
                }
            }
        }

        // check phone credentials
        if (status == null)
        {
            // check if phone credentials were specified
            if (person.getPhoneLogin() == null || person.getPhoneLogin().isHasPhoneLogin()
                    && (StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin()) || StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword())))
            {
                // Reached when the phone login object is missing, or when it claims a phone login
                // but the login or password is empty. The && binds tighter than ||, so a missing
                // object always fails here.
                status = SoapReturnStatus.PHONE_LOGIN_REQUIRED;
            }
            // getPhoneLogin() is non-null from here on, because the check above set a status
            // otherwise.
            if (status == null && person.getPhoneLogin().isHasPhoneLogin() && !StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin()))
            {
                // check if valid phone login was specified
                String login = person.getPhoneLogin().getPhoneLogin();
                // String.matches must match the whole string, so only plain digits pass, with no
                // sign, spaces or decimal point.
                boolean isNumeric = login.matches("[0-9]+");
                boolean isValidValue = true;
                boolean isValidLength = login.length() <= 30;

                // Parsed as a double so up to 30 digits do not overflow. For example, "0042" is 42
                // and passes, while "000" is 0 and is rejected.
                if (isNumeric && isValidLength)
                {
                    // a numeric phone login has to be greater than zero
                    if (Double.parseDouble(login) <= 0)
                    {
                        isValidValue = false;
                    }
                }

                if (!isNumeric || !isValidLength || !isValidValue)
                {
                    status = SoapReturnStatus.PHONE_LOGIN_INVALID;
                }
                else
                {
                    // check if phone login already exists for this organization
                    if (personService.checkIfPhoneLoginExistsForOrg(login, personObj.getOrganization(), personObj.getId()))
                    {
                        status = SoapReturnStatus.PHONE_LOGIN_IN_USE;
                    }
                }
            }
            // The phone password must be digits only, at most 30 characters, and at least the
            // organization's minimum password size. With a minimum of 6, "1234" gives
            // PHONE_PASSWORD_VIOLATES_POLICY.
            if (status == null && person.getPhoneLogin().isHasPhoneLogin() && !StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword()))
            {
                // check if valid phone password was specified
                String pass = person.getPhoneLogin().getPhonePassword();
                boolean isNumeric = pass.matches("[0-9]+");
                boolean isValidLength = pass.length() <= 30;

                if (!isNumeric || !isValidLength)
                {
                    status = SoapReturnStatus.PHONE_PASSWORD_INVALID;
                }

                // check if phone password violates organization's password
                // policy
                if (status == null && pass.length() < personObj.getOrganization().getPasswordPolicy().getMinimumSize())
                {
                    status = SoapReturnStatus.PHONE_PASSWORD_VIOLATES_POLICY;
                }
            }
        }

        // check web credentials
        if (status == null)
        {
            // check whether web credentials were specified
            if (person.getWebLogin() == null
                    || (StringUtility.isEmptyString(person.getWebLogin().getLdapDomain()) && StringUtility.isEmptyString(person.getWebLogin().getLogin())
                            && StringUtility.isEmptyString(person.getWebLogin().getPassword()) && StringUtility.isEmptyString(person.getWebLogin().getType())))
            {
                // Web credentials are required only in the sense that at least one of domain,
                // login, password or type must be non-empty; each non-empty field is then
                // validated on its own.
                status = SoapReturnStatus.WEB_LOGIN_REQUIRED;
            }
            // getWebLogin() is non-null past the required check.
            if (status == null && !StringUtility.isEmptyString(person.getWebLogin().getLogin()))
            {
                // check whether valid web login has been specified
                if (person.getWebLogin().getLogin().length() > 100)
                {
                    status = SoapReturnStatus.WEB_LOGIN_INVALID;
                }
                else
                {
                    // check if web login already exists for this organization
                    if (personService.checkIfWebLoginExistsForOrg(person.getWebLogin().getLogin(), personObj.getOrganization().getId(), personObj.getId()))
                    {
                        status = SoapReturnStatus.WEB_LOGIN_IN_USE;
                    }
                }
            }

            // A web password must be at most 30 characters and at least the organization's minimum
            // password size.
            if (status == null && !StringUtility.isEmptyString(person.getWebLogin().getPassword()))
            {
                // check whether any web login password was specified
                if (person.getWebLogin().getPassword().length() > 30)
                {
                    status = SoapReturnStatus.WEB_PASSWORD_INVALID;
                }
                else
                {
                    // checking whether given web password violates
                    // organization's password policy
                    if (status == null && person.getWebLogin().getPassword().length() < personObj.getOrganization().getPasswordPolicy().getMinimumSize())
                        status = SoapReturnStatus.WEB_PASSWORD_VIOLATES_POLICY;

                }
            }
            // The type is compared ignoring case and must be NATIVE or LDAP. LDAP also needs a
            // domain that names an LDAP configuration in the person's organization.
            if (status == null && !StringUtility.isEmptyString(person.getWebLogin().getType()))
            {
                // check whether any web login type was specified
                // validate user-specified web login type
                if (!person.getWebLogin().getType().equalsIgnoreCase("NATIVE") && !person.getWebLogin().getType().equalsIgnoreCase("LDAP"))
                {
                    status = SoapReturnStatus.WEB_LOGIN_TYPE_INVALID;
                }
                else if (person.getWebLogin().getType().equalsIgnoreCase("LDAP") && StringUtility.isEmptyString(person.getWebLogin().getLdapDomain()))
                {
                    // no LDAP domain specified
                    status = SoapReturnStatus.LDAP_DOMAIN_MISSING;
                }
                else if (person.getWebLogin().getType().equalsIgnoreCase("LDAP")
                        && organizationService.getOrgLDAPByNameInOrg(personObj.getOrganization().getId(), person.getWebLogin().getLdapDomain()) == null)
                {
                    // unknown LDAP domain given
                    status = SoapReturnStatus.LDAP_DOMAIN_INVALID;
                }
            }
        }

        // check if custom fields are valid
        if (status == null)
        {
            // check if empty custom fields was specified
            boolean isEmptyCustomFields = ((person.getCustomFields() == null) || (person.getCustomFields().getCustomField() == null) || (person.getCustomFields().getCustomField().length == 0));

            // Custom fields are optional; the map is only built when at least one field is sent.
            if (!isEmptyCustomFields)
            {
                customFieldMap = new HashMap<Long, String>();

                SoapCustomField soapCustomFieldArray[] = person.getCustomFields().getCustomField();
                // Entries with an empty name are skipped. The map is keyed by field id, so the
                // same field sent twice keeps the later value.
                for (SoapCustomField customField : soapCustomFieldArray)
                {
                    // ignore empty custom fields when passed explicitly
                    if (customField.getName().length() > 0)
                    {
                        CustomField field = customService.getCustomFieldByName(customField.getName());
                        if (field == null)
                        {
                            status = SoapReturnStatus.CUSTOM_FIELD_INVALID;
                            break;
                        }
                        else if (field.isMandatory() && customField.getValue().length() == 0)
                        {
                            // A mandatory field cannot be sent empty. An empty value for an
                            // optional field passes and is not put in the map.
                            status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                            break;
                        }
                        else if (customField.getValue().length() > 0)
                        {
                           
                            if(field.getEnumType().equals(CustomType.BOOLEAN))
                            {
                                // Booleans accept only "true" or "false", ignoring case.
                                if(!customField.getValue().equalsIgnoreCase("true") && !customField.getValue().equalsIgnoreCase("false"))
                                {
                                    status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                    break;
                                }
                            }
                            
                            // check if provided value is valid
                            if (field.getEnumType().equals(CustomType.LIST))
                            {
                                boolean valid = false;
                                for (String value : field.getValues())
                                {
                                    // List values match ignoring case, but the value is stored as
                                    // the caller sent it.
                                    if (customField.getValue().equalsIgnoreCase(value))
                                    {
                                        valid = true;
                                        break;
                                    }
                                }
                                if (!valid)
                                {
                                    status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                    break;
                                }
                            }

                            // validate length if String
                            if (field.getEnumType().equals(CustomType.STRING))
                            {
                                if (field.getMax() != null && field.getMin() != null)
                                {
                                    if (customField.getValue().length() > field.getMaxValue() || customField.getValue().length() < field.getMinValue())
                                    {
                                        status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                        break;
                                    }
                                }
                            }

                            // validate integer
                            if (field.getEnumType().equals(CustomType.INTEGER))
                            {
                                try
                                {
                                    // "12.5", "abc" and values outside the int range throw
                                    // NumberFormatException and are reported as invalid by the
                                    // catch below.
                                    int value = Integer.parseInt(customField.getValue());
                                    // Integer.parseInt will throw exception if value is invalid
                                    if (value > field.getMaxValue() || value < field.getMinValue())
                                    {
                                        status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                        break;
                                    }
                                }
                                catch (Exception e)
                                {
                                    status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                    break;
                                }
                            }

                            // validate float
                            if (field.getEnumType().equals(CustomType.FLOAT))
                            {
                                try
                                {
                                    // The bounds are parsed from the field's max and min strings;
                                    // if either does not parse as a float, the value is rejected
                                    // through the catch.
                                    float value = Float.parseFloat(customField.getValue());
                                    if (value > Float.parseFloat(field.getMax()) || value < Float.parseFloat(field.getMin()))
                                    {
                                        status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                        break;
                                    }
                                }
                                catch (Exception e)
                                {
                                    status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
                                    break;
                                }
                            }

                            // fill map
                            if (status == null)
                            {
                                // Only values that passed every type check reach the map.
                                customFieldMap.put(field.getId(), customField.getValue());
                            }
                        }
                    }
                }
            }
        }

        // check if custom attribute is valid
        boolean isEmptyCustomAttributes = person.getCustomAttributes() == null || person.getCustomAttributes().getCustomAttribute() == null
                || person.getCustomAttributes().getCustomAttribute().length == 0;
        // Custom attributes are optional; when none are sent, the person's existing attributes are
        // left untouched further down.
        if (status == null && !isEmptyCustomAttributes)
        {
            boolean isValidName = false;
            boolean isInvalidValue = false;
            Collection<CustomAttributeCategory> cateList = customService.getAllCustomAttributeCategoriesInOrg(personObj.getOrganization().getId());
            SoapCustomAttributeList customAttributeList = person.getCustomAttributes();
            
            for (SoapCustomAttribute attribute : customAttributeList.getCustomAttribute())
            {
                // Entries with a null name are skipped entirely.
                if(attribute.getName() != null)
                {
                    // Reset for each entry so one valid attribute cannot make the next one pass.
                    isValidName = false;
                    // When there are no custom attributes present in the system
                    if (cateList.size() == 0 && attribute.getName().length() == 0)
                        isValidName = true;
                    for (CustomAttributeCategory cate : cateList)
                    {
                        // checking if the name sent by user is valid or not
                        if (!cate.getName().equalsIgnoreCase(attribute.getName()))
                        {
                            if (attribute.getName().length() == 0)
                                isValidName = true;

                            continue;
                        }

                        isValidName = true;
                        // Once the name matches a category, the value must be non-empty and equal,
                        // ignoring case, to one of that category's attribute names.
                        isInvalidValue = true;
                        if (!StringUtility.isEmptyString(attribute.getValue()))
                        {
                            for (Attribute attr : cate.getAttributes())
                            {
                                if (attr.getName().equalsIgnoreCase(attribute.getValue()))
                                {
                                    isInvalidValue = false;
                                    break;
                                }
                            }
                        }
                        if (isInvalidValue)
                        {
                            status = SoapReturnStatus.CUSTOM_ATTRIBUTE_VALUE_INVALID;
                            break;
                        }
                    }

                    if (!isValidName)
                    {
                        status = SoapReturnStatus.CUSTOM_ATTRIBUTE_INVALID;
                        break;
                    }
                    if (status != null)
                        break;
                }
            }
        }

        if (status == null)
        {
            try
            {
                // Status, mobile access and externally-owned are always overwritten from the
                // request, unlike the optional fields below, which change only when non-empty.
                if (person.isActive()) {
                    personObj.setStatus(Status.ACTIVE);
                } else {
                    personObj.setStatus(Status.INACTIVE);
                }
                 
                personObj.setHasMobileAccess(person.isHasMobileAccess());

                personObj.setExternallyOwned(person.isExternallyOwned());
                
                // set first name
                if (!StringUtility.isEmptyString(person.getFirstName()))
                {
                    personObj.setFirstName(person.getFirstName());
                }

                // set last name
                if (!StringUtility.isEmptyString(person.getLastName()))
                {
                    personObj.setLastName(person.getLastName());
                }

                // set target name
                if (!StringUtility.isEmptyString(person.getTargetName()))
                {
                    personObj.setTargetName(person.getTargetName());
                }

                // set site
                if (siteObj != null)
                {
                    personObj.setCurrentSite(siteObj);
                }

                // set language
                if (preferredLanguage != null)
                {
                    personObj.setPreferredLanguage(preferredLanguage);
                }

                // set time zone
                if (preferredTimezone != null)
                {
                    personObj.setPreferredTimezone(preferredTimezone);
                }


                // set role
                if (!roleList.isEmpty())
                {
                    // An empty roleList, for example when only empty role names were sent, leaves
                    // the current roles in place.
                    personObj.setAdministrativeGroups(roleList);
                }

                // set supervisor
                personObj.setSupervisors(supervisorList);

                // set phone login and phone password
                if (person.getPhoneLogin().isHasPhoneLogin() && !StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin())
                        && !StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword()))
                {
                    // Phone credentials change only when hasPhoneLogin is set and both login and
                    // password are non-empty; otherwise the stored values stay.
                    personObj.setPhoneLogin(person.getPhoneLogin().getPhoneLogin());
                    personObj.setPhonePassword(person.getPhoneLogin().getPhonePassword());
                }

                //set webCredential object


                //begin setWebCredential

                WebCredential newWebCredential = null;
                // This variable is retargeted to any newly built credential, so the login and
                // password updates below always apply to the credential that will be saved.
                WebCredential existingWebCredential = personObj.getWebCredential();


                if(!StringUtility.isEmptyString(person.getWebLogin().getType()) && person.getWebLogin().getType().equalsIgnoreCase("LDAP"))
                {
                    if (personObj.getWebCredentialType() != CredentialType.LDAP)
                    {                        
                        // A new credential is built only when the type actually changes. In every
                        // other case newWebCredential stays null, and null is what the final save
                        // receives.
                        LDAPCredential ldapCred = new LDAPCredentialImpl(existingWebCredential);
                        
                        ldapCred.setLastChangeTime(new Date());
                        
                        // keep the existing password
                        ldapCred.setCredential(existingWebCredential.getCredential());
                        ldapCred.setCredentialSalt(existingWebCredential.getCredentialSalt());
                        
                        newWebCredential = ldapCred;
                        // Points the later name and password updates at the replacement rather
                        // than the old credential object.
                        existingWebCredential = newWebCredential;
                    }
                    
                    // set webcredential
                    OrgLDAP ldap = organizationService.getOrgLDAPByNameInOrg(personObj.getOrganization().getId(), person.getWebLogin().getLdapDomain());
                    
                    ((LDAPCredential)existingWebCredential).setOrgLDAP(ldap);
                }
                else if(!StringUtility.isEmptyString(person.getWebLogin().getType()) && person.getWebLogin().getType().equalsIgnoreCase("NATIVE"))
                {
                    if(personObj.getWebCredentialType()!= CredentialType.NATIVE)
                    {                        
                        // Mirrors the LDAP branch: built only when switching to NATIVE, copying
                        // the existing stored credential and salt.
                        NativeCredential nativeCred = new NativeCredentialImpl(existingWebCredential);
                        nativeCred.setLastChangeTime(new Date());
                        
                        // keep the existing password
                        nativeCred.setCredential(existingWebCredential.getCredential());
                        nativeCred.setCredentialSalt(existingWebCredential.getCredentialSalt());
                        
                        newWebCredential = nativeCred;
                        existingWebCredential = newWebCredential;
                       
                    }
                }
                
                if (!StringUtility.isEmptyString(person.getWebLogin().getLogin()))
                {
                    String name = person.getWebLogin().getLogin();
                    
                    // The comparison is case-sensitive, so changing only the case of the login
                    // counts as a change and updates the change time.
                    if(!name.equals(personObj.getWebLogin()))
                    {
                        existingWebCredential.setName(name);
                        existingWebCredential.setNameLower(name.toLowerCase());
                        existingWebCredential.setLastChangeTime(new Date());
                    }
                }
                
                if (!StringUtility.isEmptyString(person.getWebLogin().getPassword()))
                {
                    String webPassword = person.getWebLogin().getPassword();

                    // The existing salt is reused so that the same password encrypts to the same
                    // string, letting the comparison below detect an unchanged password. A new
                    // salt is generated only when none is stored.
                    byte[] saltBytes = existingWebCredential.getSaltBytes();
                    if(saltBytes == null)
                    {
                        saltBytes = StringUtility.generateSaltBytes();
                    }

                    String encryptedPassword = StringUtility.encrypt(webPassword,saltBytes);
                    
                    // When the result matches the stored web password, the credential and its
                    // change time are left as they are.
                    if(!encryptedPassword.equals(personObj.getWebPassword()))
                    {
                        existingWebCredential.setCredential(encryptedPassword);
                        existingWebCredential.setSaltBytes(saltBytes);
                        existingWebCredential.setLastChangeTime(new Date()); 
                    }
                }
                
                
                //end setWebCredential
                // Replace this person's custom attributes with the given ones
                if (!isEmptyCustomAttributes)
                {
                    // delete custom attributes
                    if (personObj.getCustomAttributes() != null && personObj.getCustomAttributes().size() > 0)
                    {
                        // Existing attributes are all removed by id and then rebuilt from the
                        // request, so the request replaces the whole set.
                        Collection<String> attributeIds = new ArrayList<String>();

                        for (Attribute attribute : personObj.getCustomAttributes())
                        {
                            attributeIds.add(String.valueOf(attribute.getId()));
                        }

                        personService.removeCustomAttributes(String.valueOf(personObj.getId()), attributeIds);
                    }

                    // add custom attributes
                    Collection<CustomAttributeCategory> orgCategoryList = customService.getAllCustomAttributeCategoriesInOrg(personObj.getOrganization().getId());
                    for (SoapCustomAttribute attr : person.getCustomAttributes().getCustomAttribute())
                    {
                        for (CustomAttributeCategory attributeCategory : orgCategoryList)
                        {
                            // Names and values match ignoring case; anything that matches nothing,
                            // such as empty names, is skipped without error.
                            if (attributeCategory.getName().equalsIgnoreCase(attr.getName()))
                            {
                                for (Attribute a : attributeCategory.getAttributes())
                                {
                                    if (a.getName().equalsIgnoreCase(attr.getValue()))
                                    {
                                        personObj.addCustomAttribute(customService.getCustomAttribute(String.valueOf(a.getId())));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    
                   
                    try
                    {
                        // save person
                        personService.saveOrUpdatePerson(personObj);
                    }
                    catch (TelviRoLicenseViolatedException e)
                    {
                        status = SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;
                    }

                }
                
                try
                {
                    // save person
                    personService.saveOrUpdatePerson(personObj, customFieldMap, (WebCredential)newWebCredential);
                    // OK is set only after the save returns without an exception.
                    status = SoapReturnStatus.OK;
                }
                catch (TelviRoLicenseViolatedException e)
                {
                    // A license or quota violation on save is reported as its own status instead
                    // of as a generic error.
                    status = SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;
                }
            }
            catch (Exception e)
            {
                // Any other exception while applying or saving changes becomes
                // UNKNOWN_APPLICATION_ERROR.
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        // The audit event is written for every outcome, including early validation failures, where
        // the organization and therefore orgId may be null.
        Long orgId = null;
        if (organization != null)
        {
            orgId = organization.getId();
        }

        // insert web service audit event
        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new UpdateUserReturn(serverTimestamp, status);
    }
}
