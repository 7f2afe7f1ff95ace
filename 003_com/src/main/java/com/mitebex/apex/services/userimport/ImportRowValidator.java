package com.mitebex.apex.services.userimport;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.dataimport.ErrorClassification;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.LogMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

class ImportRowValidator {
    /**
     * The maximum length of all values, besides password fields.
     */
    public static final int MAX_LENGTH = 100;
    private static final int MAX_PASSWORD_LENGTH = 60;

    private List<ImportHeader> headers;
    private ImportDeviceValidator deviceValidator;
    private ImportErrorCollection errors;
    private ImportPersonDAO personLookup;
    private ImportRoleDAO roleLookup;
    private Set<String> assignableRoles;
    private Set<String> availableLanguages;
    private Set<String> availableRoles;
    private Set<String> availableSites;
    private Set<String> availableTimezones;
    private final String listDelimiter;

    private ImportFileReader.VersionNumber versionNumber;

    public ImportRowValidator(ImportFileReader.VersionNumber versionNumber, List<ImportHeader> headers,
        ImportErrorCollection errors, ImportPersonDAO personLookup, ImportRoleDAO roleLookup,
        ImportDeviceValidator deviceValidator, Set<String> availableSites, Set<String> availableTimezones,
        Set<String> availableLanguages, Person requestingUser, String listDelimiter) {
            this.versionNumber = versionNumber;
            // The roles the requesting user can assign are fetched once, when the validator is
            // built, and reused for every row.
            this.assignableRoles = roleLookup.getAdministrativeGroupsUserCanAssign(requestingUser);
            this.availableLanguages = availableLanguages;
            this.availableRoles = roleLookup.getAdministrativeGroups();
            this.availableSites = availableSites;
            this.availableTimezones = availableTimezones;
            this.deviceValidator = deviceValidator;
            this.errors = errors;
            this.headers = headers;
            this.personLookup = personLookup;
            this.roleLookup = roleLookup;
            this.listDelimiter = listDelimiter;
    }

    public ImportErrorCollection getErrors() {
        return errors;
    }

    void validateRow(ImportEntryMap entry, long rowNumber, Set<String> usernamesSeen,
            Set<String> definedUsers,  Set<FormatValidator.RowUserSupervisor> supervisors) {
        if (entry == null) {
            return;
        }

        // Both columns are needed before anything else, because the operation decides which checks
        // apply and the user id is the lookup key.
        if (StringUtils.isEmpty(entry
            .get(ImportHeader.HeaderType.OPERATION))
            || StringUtils.isEmpty(entry.get(ImportHeader.HeaderType.USER_ID))) {
                String error = errors.formatMessage(LogMessages.IMPORT_JOB_NEED_OPERATION_AND_USERID);
                errors.add(rowNumber, error, null, ErrorClassification.ERROR);
                return;
        }

        // Over-length values stop the row before any lookup, so no database query runs for a row
        // that has already failed.
        if (!validateMaxLength(entry, rowNumber)) {
            return;
        }

        String operation = entry.get(ImportHeader.HeaderType.OPERATION).toLowerCase(Locale.ENGLISH);
        if (!validateOperation(operation, rowNumber)) {
            return;
        }

        String username = entry.get(ImportHeader.HeaderType.USER_ID);
        Person loadedUser = validateUserId(username, usernamesSeen, rowNumber);

        if ("remove".equalsIgnoreCase(operation)) {
            validateDelete(rowNumber, loadedUser);
        } else {
            // Only process rows add to definedUsers, and they add the lowercased name even if the
            // row fails later. Remove rows never count as defined.
            definedUsers.add(username.toLowerCase(Locale.ENGLISH));
            validateProcess(entry, rowNumber, loadedUser, supervisors);
        }
    }

    /**
     * Validate that the value of a custom field on a user row matches
     * the validation requirements for that field.
     * 
     * @param header The header being validated
     * @param value The value in the row
     * @param row THe row number
     * @return True if everything validates, or false otherwise.
     */
    boolean validateCustomField(ImportHeader header, String value, long row) {
        CustomField customField = header.getCustomField();
        String fieldName = customField.getName();
        // Null or empty values always pass here. Whether a value is required is checked separately
        // by validateHasMandatoryCustom.
        if (value != null && value.length() > 0) {
            String min = customField.getMin();
            String max = customField.getMax();
            switch(customField.getEnumType()) {
            case BOOLEAN:
                // Accepts true, false, yes or no in any case.
                if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")
                    && !value.equalsIgnoreCase("no") && !value.equalsIgnoreCase("yes")) {
                    String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_BOOLEAN);
                    errors.add(row, error, fieldName, 
                        ErrorClassification.ERROR);
                    return false;
                }
                break;
            case LIST:
                boolean valid = false;
                for (String listEntry : customField.getValues()) {
                    if (listEntry.equalsIgnoreCase(value)) {
                        valid = true;
                    }
                }

                if (!valid) {
                    String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_LIST_ITEM);
                    errors.add(row, error, fieldName,
                        ErrorClassification.ERROR);
                    return false;
                }
                break;
            case STRING:
                // Bounds are inclusive and apply to the character count. With min 2 and max 5,
                // "ab" and "abcde" pass and "a" fails. When a bound is unset, the message shows 0
                // or 100 in its place.
                if ((max != null && value.length() > Integer.parseInt(max))
                    || ((min != null && value.length() < Integer.parseInt(min)))) {
                    String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_STRING_LENGTH, 
                        (min == null ? "0" : min), (max == null ? "100" : max));
                    errors.add(row, error, fieldName, 
                        ErrorClassification.ERROR);
                    return false;
                }
                break;
            case INTEGER:
                try {
                    // Values outside the int range, such as "3000000000", throw here and are
                    // reported as not being an integer. A max or min that does not parse also
                    // lands in this catch.
                    int parsed = Integer.parseInt(value);
                    if ((max != null && parsed > Integer.parseInt(max))
                        || ((min != null && parsed < Integer.parseInt(min)))) {
                        String error = errors.formatMessage(LogMessages.IMPORT_JOB_OUT_OF_RANGE_INTEGER, min, max);
                        errors.add(row, error, fieldName, 
                            ErrorClassification.ERROR);
                        return false;
                    }
                } catch (NumberFormatException ex) {
                    String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_INTEGER);
                    errors.add(row, error, fieldName, 
                        ErrorClassification.ERROR);
                    return false;
                }
                break;
            case FLOAT:
                try {
                    float parsed = Float.parseFloat(value);
                    if ((max != null && parsed > Float.parseFloat(max))
                        || ((min != null && parsed < Float.parseFloat(min)))) {
                        String error = errors.formatMessage(LogMessages.IMPORT_JOB_OUT_OF_RANGE_FLOAT, min, max);
                        errors.add(row, error, fieldName, 
                            ErrorClassification.ERROR);
                        return false;
                    }
                } catch (NumberFormatException ex) {
                    String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_FLOAT);
                    errors.add(row, error, fieldName, 
                        ErrorClassification.ERROR);
                    return false;
                }
                break;
            // Other field types get no value check here. Password length is limited in
            // validateMaxLength.
            default:
            }
        }
        return true;
    }

    /**
     * Verify that all the fields in the given row match the maximum length
     * requirements for their respective type.
     * 
     * @param entry the row to validate
     * @param rowNumber The row number
     * @return True if all headers match the requirement, or false otherwise
     */
    boolean validateMaxLength(ImportEntryMap entry, long rowNumber) {
        boolean isValid = true;
        // Every header is checked without stopping, so a row reports all of its over-length fields
        // at once.
        for (ImportHeader header : headers) {
            String value = entry.get(header);
            if (value == null) {
                continue;
            }
            
            // Password custom fields are limited to 60 characters rather than 100. A shorter
            // password falls through to the general check, which it always passes.
            if (header.getType() == ImportHeader.HeaderType.CUSTOM_FIELD
                && header.getCustomField().getEnumType() == CustomType.PASSWORD
                && !StringUtils.isEmpty(value)
                && value.length() > MAX_PASSWORD_LENGTH) {
                String error = errors.formatMessage(LogMessages.IMPORT_JOB_PASSWORD_TOO_LONG, MAX_PASSWORD_LENGTH);
                errors.add(rowNumber, error, header.getDescription(),
                    ErrorClassification.ERROR);
                isValid = false;
            } else if (header.getType() == ImportHeader.HeaderType.ROLE) {
                // Each role in the delimited list is measured separately, so the whole cell may
                // exceed 100 characters as long as no single role does.
                List<String> roleList = entry.getList(ImportHeader.HeaderType.ROLE, listDelimiter);
                for (String role : roleList) {
                    if (role.length() > MAX_LENGTH) {
                        String error = errors.formatMessage(LogMessages.IMPORT_JOB_ROLE_VALUE_TOO_LONG, MAX_LENGTH);
                        errors.add(rowNumber, error, header.getDescription(),
                            ErrorClassification.ERROR);
                        isValid = false;
                    }
                }
            } else {
                if (value.length() > MAX_LENGTH) {
                    String error = errors.formatMessage(LogMessages.IMPORT_JOB_VALUE_TOO_LONG, MAX_LENGTH);
                    errors.add(rowNumber, error, header.getDescription(), 
                        ErrorClassification.ERROR);
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    /**
     * Verifies that the operation is either "remove" or "process",
     * and is defined.
     * @param operation The operation to validate
     * @param rowNumber The row number
     * @return True if the operation is valid, or false if it is not.
     */
    boolean validateOperation(String operation, long rowNumber) {
        // The caller has already lowercased the value, and equalsIgnoreCase also accepts it in any
        // case.
        if ("remove".equalsIgnoreCase(operation) || "process".equalsIgnoreCase(operation)) {
            return true;
        }
        String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_OPERATION);
        errors.add(rowNumber, error,
            ImportHeader.HeaderType.OPERATION.getExternalForm(),
            ErrorClassification.ERROR);
        return false;
    }

    /**
     * Validate all properties of a username for compliance with 
     * any restricitons placed on the values.
     * 
     * @param value The username to validate
     * @param usernamesSeen a list of usernames previously encountered
     * @param rowNumber The row number
     * @return The user corresponding to the given  username, or null if none was found
     * or their is no user to return.
     */
    Person validateUserId(String value, Collection<String> usernamesSeen, long rowNumber) {
        if (value != null && !value.isEmpty()) {            
            // Usernames are compared case-insensitively, so "Alice" on one row and "alice" on a
            // later row collide. The name is recorded before the lookup, so a row that then fails
            // on a web-login clash still reserves it.
            if (usernamesSeen.contains(value.toLowerCase())) {
                String error = errors.formatMessage(LogMessages.IMPORT_JOB_USERNAME_DUPLICATED, value);
                errors.add(rowNumber, error, ImportHeader.HeaderType.USER_ID.getExternalForm(),
                    ErrorClassification.ERROR);
                return null;                        
            } else {
                usernamesSeen.add(value.toLowerCase());
                Person p = this.personLookup.getByTargetName(value);
                // Checked only when no person has this target name. The login is then held by some
                // other account, so the row can be neither an update nor a clean create.
                if (p == null && personLookup.webLoginExists(value)) {
                    String error = errors.formatMessage(LogMessages.IMPORT_JOB_WEB_LOGIN_DUPLICATED, value);
                    errors.add(rowNumber, error, ImportHeader.HeaderType.USER_ID.getExternalForm(),
                        ErrorClassification.ERROR);
                    return null;
                } else {
                    return p;
                }
            }
        } else {
            return null;
        }
    }

    void validateProcess(ImportEntryMap entry, long row, Person loadedUser,
        Set<FormatValidator.RowUserSupervisor> supervisors) {


        boolean isNew = loadedUser == null;
        if (isNew) {
            validateValuePresent(ImportHeader.HeaderType.FIRST_NAME,
                entry.get(ImportHeader.HeaderType.FIRST_NAME), row);
            validateValuePresent(ImportHeader.HeaderType.LAST_NAME, entry
                .get(ImportHeader.HeaderType.LAST_NAME), row);
            // The site is checked against known sites only when it is non-blank, so a blank site
            // gets one error and not two.
            if (validateValuePresent(ImportHeader.HeaderType.SITE, 
                entry.get(ImportHeader.HeaderType.SITE), row)) {
                validateSite(entry.get(ImportHeader.HeaderType.SITE), row);
            }
            // A new user must have a role column. A column that is present but blank reaches
            // validateRoles and is reported there as a missing role. The message differs for
            // VERSION_1_1 files, but both are errors.
            if (!entry.containsKey(ImportHeader.HeaderType.ROLE)) {
                String error;
                if (this.versionNumber == ImportFileReader.VersionNumber.VERSION_1_1) {
                    error = errors.formatMessage(LogMessages.IMPORT_JOB_V_1_1_NO_NEW_USERS);
                } else {
                    error = errors.formatMessage(LogMessages.IMPORT_JOB_NEW_USER_MUST_HAVE_ROLE);
                }
                errors.add(row, error, null, ErrorClassification.ERROR);
            }
        } else {
            // For an existing user, name and site are checked only when their columns are present.
            // When a column is present, it may not be blank.
            if (entry.containsKey(ImportHeader.HeaderType.FIRST_NAME)) {
                validateValuePresent(ImportHeader.HeaderType.FIRST_NAME,
                entry.get(ImportHeader.HeaderType.FIRST_NAME), row);
            }
            if (entry.containsKey(ImportHeader.HeaderType.LAST_NAME)) {
                validateValuePresent(ImportHeader.HeaderType.LAST_NAME, entry
                    .get(ImportHeader.HeaderType.LAST_NAME), row);
            }
            if (entry.containsKey(ImportHeader.HeaderType.SITE)) {
                validateSite(entry.get(ImportHeader.HeaderType.SITE), row);
            }
        }

        if (entry.containsKey(ImportHeader.HeaderType.TIMEZONE)) {
            validateTimezone(entry.get(ImportHeader.HeaderType.TIMEZONE), row);
        }

        if (entry.containsKey(ImportHeader.HeaderType.LANGUAGE)) {
            validateLanguage(entry.get(ImportHeader.HeaderType.LANGUAGE), row);
        }               
        if (entry.containsKey(ImportHeader.HeaderType.ROLE)) {
            validateRoles(loadedUser,
                entry.getList(ImportHeader.HeaderType.ROLE, listDelimiter), row);
        }               
        
        boolean hasEmail = false;                          
        List<Long> defaultDeviceIds = new ArrayList<Long>();
        // Collects the ids of the existing user's emergency devices. Blank device columns remove
        // entries below, so whatever is left is what this row would keep.
        if (loadedUser != null) {
            for (Device device : loadedUser.getOwnedDevices())  {                
            if (device.isEmergencyDevice()) {
                defaultDeviceIds.add(Long.valueOf(device.getId()));
            }

            }
        }
        boolean hadDefaultDevices = defaultDeviceIds.size() > 0;
        
        // Supervisor tokens are only collected here, with a flag for whether the user is new. They
        // are added even if the row has other errors.
        if (entry.containsKey(ImportHeader.HeaderType.SUPERVISOR)) {
            String supervisorsToken = entry.get(ImportHeader.HeaderType.SUPERVISOR);
            supervisors.add(new FormatValidator.RowUserSupervisor(loadedUser == null, row,
                entry.get(ImportHeader.HeaderType.USER_ID), supervisorsToken));
        }

        for (ImportHeader header : headers) {
            String value = entry.get(header);

            if (header.getType() == ImportHeader.HeaderType.DEVICE) {
                OrgDeviceName deviceName = header.getDeviceName();
                // A blank cell is treated like no value: the matching owned devices count as
                // cleared and are not passed to the device validator.
                if (StringUtils.isBlank(value)) {
                    value = null;
                }

                if (value == null) {
                    if (loadedUser != null) {
                        for (Device device : loadedUser.getOwnedDevices())  {
                    if (device.getDeviceName() != null &&
                        device.getDeviceName().getId() == deviceName.getId()) {
                        if (device.isEmergencyDevice()) {
                            defaultDeviceIds.remove(Long.valueOf(device.getId()));
                        }
                    }                           
                        }
                    }
                    
                } else if (deviceValidator.validateDevice(header, value, row)) {
                    // Only a device column of email type whose value passes validation counts
                    // toward the email a new user must have.
                    if (deviceName.getType() == DeviceType.EMAIL) {
                        hasEmail = true;
                    }
                }
            } else if (header.getType() == ImportHeader.HeaderType.CUSTOM_FIELD) {
                // The return value is not needed because the errors are already recorded in the
                // collection.
                validateCustomField(header, value, row);
            }
        }

        if (isNew && !hasEmail) {
            String error = errors.formatMessage(LogMessages.IMPORT_JOB_MISSING_EMAIL);
            errors.add(row, error, null, ErrorClassification.ERROR);
        }
        
        // Fires only when the user owned emergency devices and every one of them sits under a
        // device column left blank in this row. For example, with two emergency devices and both
        // columns empty, the list drops to zero and the row fails. A device given a new value
        // never re-enters the list; it only shrinks.
        if (loadedUser != null && hadDefaultDevices && !loadedUser.getOwnedDevices().isEmpty() && defaultDeviceIds.isEmpty()) {            
            String error = errors.formatMessage(LogMessages.IMPORT_JOB_CANNOT_REMOVE_LAST_DEFAULT);
            errors.add(row, error, null, ErrorClassification.ERROR);
        }

        // Runs for every process row, after the per-field checks.
        this.validateHasMandatoryCustom(entry, row);
    }

    /**
     * Validates that a user can be deleted, and performs some sanity checks 
     * to provide useful feedback to users when they try to delete something important.
     * 
     * @param row the row number this eprson was on
     * @param user The user to delete
     */
    void validateDelete(long row, Person user) {
        // A remove row for an unknown user, or one whose id was a duplicate, ends here.
        if (user == null) {
            String error = errors.formatMessage(LogMessages.IMPORT_JOB_DELETE_INEXISTENT_USER);
            errors.add(row, error, null, ErrorClassification.ERROR);
            return;
        }

        // These checks are independent, so one row can collect several errors. A count of 1 or
        // less means this user is the last one holding the role.
        if (user.isSuperAdmin() && this.roleLookup.getSuperAdminCount() <= 1) {
            String error = errors.formatMessage(LogMessages.IMPORT_JOB_DELETE_LAST_SUPER_ADMIN);
            errors.add(row, error, null, ErrorClassification.ERROR);
        }

        if (user.isCompanyAdmin() && this.roleLookup.getCompanyAdminCount() <= 1) {
            String error = errors.formatMessage(LogMessages.IMPORT_JOB_DELETE_LAST_COMPANY_ADMIN);
            errors.add(row, error, null, ErrorClassification.ERROR);
        }
        
        // Stops after the first group this user is the only supervisor of, so a row gets at most
        // one such error.
        for (Group group : user.getCoveragesSupervised()) {
            if (group.getSupervisors().size() <= 1) {
                String error = errors.formatMessage(LogMessages.IMPORT_JOB_DELETE_LAST_SUPERVISOR_FOR_GROUP);
                errors.add(row, error, null, ErrorClassification.ERROR);
                break;
            }
        }
    }

    /**
     * Verify that any mandtory custom fields have been filled in
     * 
     * @param rowTokens The rows to check
     * @param row The row number
     * @return True if there are no missing mandatory fields, or false otherwise
     */
    boolean validateHasMandatoryCustom(ImportEntryMap rowTokens, long row) {
        boolean isValid = true;
        for (ImportHeader header : headers) {
            if (header.getType() == ImportHeader.HeaderType.CUSTOM_FIELD) {
                // Uses isEmpty, so a value made only of spaces counts as filled in.
                if (header.getCustomField().isMandatory() && StringUtils.isEmpty(rowTokens.get(header))) {
                    isValid = false;
                    String error = errors.formatMessage(LogMessages.IMPORT_JOB_MISSING_CUSTOM_VALUE);
                    errors.add(row, error, header.getCustomField().getName(), ErrorClassification.ERROR);
                }
            }
        }
        return isValid;
    }

    /**
     * Validate that a language is given, and that it is a valid language that
     * exists in the system.
     * 
     * @param value The language to validate
     * @param row The row number
     * @return True if the value is a valid language, or false if it is blank or
     * not a known langauge.
     */
    boolean validateLanguage(String value, long row) {
        if (StringUtils.isBlank(value)) {
            String error = errors.formatMessage(LogMessages.IMPORT_JOB_MISSING_LANGUAGE);
            errors.add(row, error, ImportHeader.HeaderType.LANGUAGE.getExternalForm(),
                ErrorClassification.ERROR);
            return false;
        }

        // Matched through the set's own contains, unlike sites, which are compared
        // case-insensitively.
        if (availableLanguages.contains(value)) {
            return true;
        } else {
            String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_LANGUAGE, value);
            errors.add(row, error, ImportHeader.HeaderType.LANGUAGE.getExternalForm(),
                ErrorClassification.ERROR);
            return false;
        }
    }

    /**
     * Validate that the roles listed for a user are valid, and that the assignment of
     * those roles is permitted.
     * 
     * @param existingUser The existing ueser
     * @param roles The roles to assign to the user
     * @param row The row number
     * @return True if all items in the roles list are valid, or false otherwise.
     */
    boolean validateRoles(Person existingUser, List<String> roles, long row) {
        if (roles == null || roles.isEmpty()) {
            String error = errors.formatMessage(LogMessages.IMPORT_JOB_MISSING_ROLE);
            errors.add(row, error, ImportHeader.HeaderType.ROLE.getExternalForm(),
                ErrorClassification.ERROR);
            return false;
        }

        boolean isNewUser = existingUser == null;            

        // An existing company or super admin's row returns false here without any error being
        // added, so nothing is reported for it.
        if (!isNewUser && (existingUser.isCompanyAdmin() || existingUser.isSuperAdmin())) {
            return false;
        }
        
        
        boolean isValid = true;

        String companyAdminRoleName = this.roleLookup.getCompanyAdminRoleName();                
        int foundRoles = 0;

        // Role names are compared in lower case. "Manager" in the file matches "manager" in the
        // system.
        Set<String> availableRolesLower = new TreeSet<String>();

        for (String role : this.availableRoles) {
            availableRolesLower.add(role.toLowerCase());
        }

        Set<String> assignableRolesLower = new TreeSet<String>();
        for (String role : this.assignableRoles) {
            assignableRolesLower.add(role.toLowerCase());
        }

        for (String role : roles) {
            // Blank items between delimiters are skipped. A list made up only of blanks leaves
            // foundRoles at 0 and is reported as a missing role.
            if (StringUtils.isBlank(role)) {
                continue;
            }
            // The company admin role is kept only for a user who already holds it. Otherwise the
            // error ends the method at once, so the remaining roles in the list go unchecked.
            if (role.equalsIgnoreCase(companyAdminRoleName)) {                
                if (isNewUser || !existingUser.isCompanyAdmin()) {
                    String error = errors.formatMessage(LogMessages.IMPORT_JOB_CANNOT_ADD_RESTRICTED_ROLE, role);
                    errors.add(row, error, ImportHeader.HeaderType.ROLE.getExternalForm(),
                        ErrorClassification.ERROR);
                    isValid = false;
                    return isValid;
                } else {
                    foundRoles++;
                }                
            }

            if (!role.equalsIgnoreCase(companyAdminRoleName) && !availableRolesLower.contains(role.toLowerCase())) {
                String error = errors.formatMessage(LogMessages.IMPORT_JOB_ROLE_DOES_NOT_EXIST, role);
                errors.add(row, error, ImportHeader.HeaderType.ROLE.getExternalForm(),
                    ErrorClassification.ERROR);
                isValid = false;
            } else if (isNewUser && !assignableRolesLower.contains(role.toLowerCase())) {
                String error = errors.formatMessage(LogMessages.IMPORT_JOB_UNAUTH_ASSIGN_ROLE, role);
                errors.add(row, error, ImportHeader.HeaderType.ROLE.getExternalForm(),
                        ErrorClassification.ERROR);
                isValid = false;
            } else {
                foundRoles++;
            }
        }

        if (foundRoles < 1) {
            String error = errors.formatMessage(LogMessages.IMPORT_JOB_MISSING_ROLE);
            errors.add(row, error, ImportHeader.HeaderType.ROLE.getExternalForm(),
                ErrorClassification.ERROR);
            isValid = false;
        }                
        if (foundRoles > 0 && !isNewUser) {
            Set<String> usersGroupsLower = new TreeSet<String>();
            for (AdministrativeGroup group : existingUser.getAdministrativeGroups()) {
                usersGroupsLower.add(group.getName().toLowerCase());
            }
            Set<String> rolesBeingAssignedLower = new TreeSet<String>();
            for (String role : roles) {
                // Unknown roles were already reported above and are left out here, so they are not
                // also counted as added.
                if (availableRolesLower.contains(role.toLowerCase())) {
                    rolesBeingAssignedLower.add(role.toLowerCase());
                }
            }
            // Both checks use &= rather than &&, so they always run and each records its own
            // errors, even if the first one fails.
            isValid &= validateRolesBeingRemovedFromExistingUser(usersGroupsLower, assignableRolesLower,
                rolesBeingAssignedLower, row);
            isValid &= validateRolesBeingAssignedToExistingUser(usersGroupsLower, assignableRolesLower,
                rolesBeingAssignedLower, row);
        }
        return isValid;
    }


    /**
     * Verify that the roles being added to the user, which the user does not
     * already have, are in the permitted roles list.
     * 
     * @param usersCurrentRoles The user's current assigned roles
     * @param rolesWeCanAssign The roles the requesting user is allowed to assign
     * @param rolesWeAreAssigning The roles we are attempting to assign
     * @return True if all added roles may be assigned, or false otherwise
     */
    boolean validateRolesBeingAssignedToExistingUser(Set<String> usersCurrentRoles, 
            Set<String> rolesWeCanAssign,
            Set<String> rolesWeAreAssigning, long row) {
        boolean isValid = true;
    
        // Only roles the user does not already hold need permission. For example, if the user
        // holds {staff, auditor} and the row lists {staff, manager}, only manager must be
        // assignable by the requester.
        Set<String> rolesBeingAdded = new TreeSet<String>(rolesWeAreAssigning);
        rolesBeingAdded.removeAll(usersCurrentRoles);

        Set<String> rolesNotAllowedToAdd = new TreeSet<String>(rolesBeingAdded);
        rolesNotAllowedToAdd.removeAll(rolesWeCanAssign);

        if (rolesNotAllowedToAdd.size() > 0) {
            for (String role : rolesNotAllowedToAdd) {
                String error = errors.formatMessage(LogMessages.IMPORT_JOB_UNAUTH_ASSIGN_ROLE, role);
                errors.add(row, error, ImportHeader.HeaderType.ROLE.getExternalForm(),
                        ErrorClassification.ERROR);
                isValid = false;
            }
        }                
        return isValid;
    }

    /**
     * Verify that the roles being removed from the user, which are not in the
     * list being assigned, are in the permitted roles list.
     * 
     * @param usersCurrentRoles The user's current assigned roles
     * @param rolesWeCanAssign The roles the requesting user is allowed to assign
     * @param rolesWeAreAssigning The roles we are attempting to assign
     * @return True if all removed roles may be removed, or false otherwise
     */
    boolean validateRolesBeingRemovedFromExistingUser(Set<String> usersCurrentRoles, 
            Set<String> rolesWeCanAssign,
            Set<String> rolesWeAreAssigning, long row) {                
        boolean isValid = true;
        // Roles the user holds but the row leaves out are being taken away, and each one must be
        // in the requester's assignable set. In the example above, auditor is removed, so the
        // requester must be able to assign it.
        Set<String> rolesBeingRemoved = new TreeSet<String>(usersCurrentRoles);
        rolesBeingRemoved.removeAll(rolesWeAreAssigning);
        
        Set<String> rolesNotAllowedToRemove = new TreeSet<String>(rolesBeingRemoved);
        rolesNotAllowedToRemove.removeAll(rolesWeCanAssign);

        if (rolesNotAllowedToRemove.size() > 0) {
            for (String role : rolesNotAllowedToRemove) {
                String error = errors.formatMessage(LogMessages.IMPORT_JOB_UNAUTH_REMOVE_ROLE, role);
                errors.add(row, error, ImportHeader.HeaderType.ROLE.getExternalForm(),
                        ErrorClassification.ERROR);
                isValid = false;
            }
        }                
        return isValid;
    }

    /**
     * Verify that a given site exists, and that the site name 
     * is not blank.
     * 
     * @param value The site to validate
     * @param row The row number
     * @return True if the site is valid, or false otherwise
     */
    boolean validateSite(String value, long row) {
        if (StringUtils.isBlank(value)) {
            String error = errors.formatMessage(LogMessages.IMPORT_JOB_MISSING_SITE);
            errors.add(row, error, ImportHeader.HeaderType.SITE.getExternalForm(),
                ErrorClassification.ERROR);
            return false;
        }

        // A linear scan with equalsIgnoreCase, so "north" matches a site named "North".
        for (String siteName : this.availableSites) {
            if (siteName.equalsIgnoreCase(value)) {
                return true;
            }
        }

        String error = errors.formatMessage(LogMessages.IMPORT_JOB_SITE_DOES_NOT_EXIST, value);
        errors.add(row, error, ImportHeader.HeaderType.SITE.getExternalForm(),
            ErrorClassification.ERROR);
        return false;        
    }
    /**
     * Validate that a timezone generated from the current row is valid.
     * 
     * @param value The value to validate.
     * @param row The row number
     * @return True if timezone is valid
     */
    boolean validateTimezone(String value, long row) {
        if (StringUtils.isBlank(value)) {
            String error = errors.formatMessage(LogMessages.IMPORT_JOB_MISSING_TIMEZONE);
            errors.add(row, error, ImportHeader.HeaderType.TIMEZONE.getExternalForm(),
            ErrorClassification.ERROR);
            return false;
        }
        // Matched through the set's own contains, with no case folding in this method.
        if (this.availableTimezones.contains(value)) {
            return true;
        } else {
            String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_TIMEZONE, value);
            errors.add(row, error, ImportHeader.HeaderType.TIMEZONE.getExternalForm(),
            ErrorClassification.ERROR);
            return false;
        }
    }

    /**
     * Create an error that indicates a required field was missing.
     * 
     * @param headerName The header that was missing.
     * @param row The row number
     */
    private void addMissingValueError(String headerName, long row) {
        String error = errors.formatMessage(LogMessages.IMPORT_JOB_MISSING_VALUE);
        errors.add(row, error, headerName, ErrorClassification.ERROR);
    }

    /**
     * Whitespace-only values count as missing here, because isBlank is used.
     */
    private boolean validateValuePresent(ImportHeader.HeaderType type, String rowToken, long row) {
        if (StringUtils.isBlank(rowToken)) {
            addMissingValueError(type.getExternalForm(), row);
            return false;
        }
        return true;
    }
}
