package com.mitebex.apex.services.userimport;

import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.dataimport.ErrorClassification;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.services.LogMessages;
import com.mitebex.apex.services.userimport.ImportFileReader.VersionNumber;
import com.mitebex.apex.services.userimport.ImportHeader.HeaderType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

class ImportHeaderValidator {

    private ImportCustomFieldDAO customFieldLookup;
    private ImportDeviceDAO deviceLookup;
    private ImportErrorCollection errors;
    private List<String> headers;
    private long rowNumber;
    private VersionNumber versionNumber;

    public ImportHeaderValidator(List<String> headers, long rowNumber, VersionNumber versionNumber,
                                 ImportErrorCollection errors,
                                 ImportDeviceDAO deviceLookup, ImportCustomFieldDAO customFieldLookup) {
        this.customFieldLookup = customFieldLookup;
        this.deviceLookup = deviceLookup;
        this.errors = errors;
        this.headers = headers;
        this.rowNumber = rowNumber;
        this.versionNumber = versionNumber;
    }

    public ImportErrorCollection getErrors() { return this.errors; }

    /**
     * Every check runs even after an earlier one fails, so one pass reports all header errors.
     * Returns null, not a partial list, if any check failed.
     */
    public List<ImportHeader> validate() {
        List<ImportHeader> headerObjects = new ArrayList<ImportHeader>();

        boolean isValid = checkForEmptyHeaders();
        isValid &= addRequiredStaticHeaders(headerObjects);
        int remainingItemIndex = addOptionalStaticHeaders(headerObjects);
        isValid &= addDynamicHeaders(headerObjects, remainingItemIndex);
        isValid &= validateNoDuplicates(headerObjects);

        return isValid ? headerObjects : null;
    }

    /*
     * Add the specified header to the list passed in, and verify that the appropriate
     * header exists in the appropriate locations.
     *
     * @param headerObjects - The current list of validated ImportHeaders
     * @param column - The column the header should appear in
     * @param headerType - The headerType to verify for the column
     *
     * @return - true if the header was found at the correct column
     */
    boolean addMandatoryHeader(List<ImportHeader> headerObjects, int column, HeaderType headerType) {
        boolean isValid = true;
        String externalForm = headerType.getExternalForm();
        // The name must match exactly apart from letter case. Unlike dynamic headers it is not
        // trimmed, so surrounding spaces fail the match.
        if (headers.size() > column && externalForm.equalsIgnoreCase(headers.get(column))) {
            headerObjects.add(new ImportHeader(headerType));
        }
        else {
            // The column in the message is 1-based.
            String error = errors.formatMessage(LogMessages.IMPORT_JOB_MISSING_HEADER, externalForm, column + 1);
            errors.add(rowNumber, error, externalForm, ErrorClassification.ERROR);
            isValid = false;
        }
        return isValid;
    }

    /*
     * Add the specified header to the list passed in, and verify that the header is in the right column
     * if it exists at all.
     *
     * @param headerObjects - The current list of validated ImportHeaders
     * @param column - The column the header should appear in (if it exists at all)
     * @param headerType - the headerType to verify for the column
     *
     * @return - true if the header exists in the correct column
     */
    boolean addOptionalHeader(List<ImportHeader> headerObjects, int column, HeaderType headerType) {
        boolean isContain = false;
        String externalForm = headerType.getExternalForm();
        if (headers.size() > column && externalForm.equalsIgnoreCase(headers.get(column))) {
            headerObjects.add(new ImportHeader(headerType));
            isContain = true;
        }
        return isContain;
    }

    /*
     * Validate the dynamic headers (devices and custom fields) from the loaded headers
     *
     * @param headerObjects - The current list of validated ImportHeaders
     * @param startIndex - The index at which to start reading
     *
     * @return - true if the headers are valid
     */
    boolean addDynamicHeaders(List<ImportHeader> headerObjects, int startIndex) {
        boolean isValid = true;
        for (int i = startIndex; i < headers.size(); i++) {
            String header = headers.get(i).trim();
            // Blank columns were already reported by checkForEmptyHeaders; skipping them keeps
            // them from also being reported as unknown devices.
            if (header.length() == 0) {
                continue;
            }

            // A static header name outside its fixed column is rejected here, not read as a device
            // or custom field. This covers Language in a non-1.2 file and Supervisor out of
            // position.
            if (isStaticHeader(header)) {
                String error = errors.formatMessage(LogMessages.IMPORT_JOB_CANNOT_OVERRIDE_STATIC_HEADER, header);
                errors.add(rowNumber, error, header, ErrorClassification.ERROR);
                isValid = false;
                continue;
            }

            // Device names are looked up before custom fields, so a name matching both becomes a
            // device header.
            OrgDeviceName deviceName = deviceLookup.getOrgDeviceNameByName(header);
            if (deviceName != null) {
                DeviceType loadedType = deviceName.getType();

                if (isValidDeviceTypeForThisVersion(loadedType)) {
                    headerObjects.add(new ImportHeader(deviceName));
                }
                else {
                    String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_DEVICE_TYPE, loadedType.getFormattedName());
                    errors.add(rowNumber, error, header, ErrorClassification.ERROR);
                    isValid = false;
                }
            }
            else {
                CustomField customField = customFieldLookup.getCustomFieldByName(header);
                if (customField != null) {
                    if (customField.getEnumType() == CustomType.DIVIDER) {
                        String error = errors.formatMessage(LogMessages.IMPORT_JOB_CANNOT_ADD_DIVIDER);
                        errors.add(rowNumber, error, header, ErrorClassification.ERROR);
                        isValid = false;
                    }
                    else {
                        headerObjects.add(new ImportHeader(customField));
                    }
                }
                else {
                    String error = errors.formatMessage(LogMessages.IMPORT_JOB_HEADER_DEVICE_NOT_EXISTENT, i + 1);
                    errors.add(rowNumber, error, header, ErrorClassification.ERROR);
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    /*
     * Validate that there are no duplicated headers
     *
     * @param headerObjects - The loaded headers from the headerrow
     *
     * @return - true if the headers are valid
     */
    boolean validateNoDuplicates(List<ImportHeader> headerObjects) {
        boolean isValid = true;
        for (int i = 0; i < headerObjects.size(); i++) {
            ImportHeader header = headerObjects.get(i);
            // Positions reported are indexes into headerObjects plus one, which can differ from
            // file columns because blank and rejected columns add no header object.
            for (int j = i + 1; j < headerObjects.size(); j++) {
                ImportHeader other = headerObjects.get(j);
                if (header.equals(other)) {
                    String error = errors.formatMessage(LogMessages.IMPORT_JOB_DUPLICATED_HEADER,
                            i + 1, j + 1);
                    errors.add(rowNumber, error, header.getDescription(), ErrorClassification.ERROR);
                    isValid = false;
                    // Each header is paired only with its first later duplicate. Three equal
                    // headers give two errors (1-2 and 2-3), not three.
                    break;
                }
            }
        }

        return isValid;
    }

    /*
     * Validate the required static headers (Operation, User Id, First Name, Last Name, and
     * company/site)
     *
     * @param headerObjects - The current set of loaded header objects
     *
     * @return - true if the required headers validated ok
     */
    boolean addRequiredStaticHeaders(List<ImportHeader> headerObjects) {
        boolean isValid = true;

        // Columns 0 and 1 are always required. Columns 2 to 4 are checked only when the row
        // reaches them.
        isValid &= addMandatoryHeader(headerObjects, 0, HeaderType.OPERATION);
        isValid &= addMandatoryHeader(headerObjects, 1, HeaderType.USER_ID);

        if (headers.size() > 2) {
            isValid &= addMandatoryHeader(headerObjects, 2, HeaderType.FIRST_NAME);
        }

        if (headers.size() > 3) {
            isValid &= addMandatoryHeader(headerObjects, 3, HeaderType.LAST_NAME);
        }

        if (headers.size() > 4) {
            isValid &= addMandatoryHeader(headerObjects, 4, HeaderType.SITE);
        }

        return isValid;
    }

    /*
     * Optional headers (Language, timezone, supervisor, role) are optional, but if they exist,
     * they have to be in the correct position to be added to the headerObjects collection.
     *
     * @param headerObjects - The current set of loaded headers
     *
     * @return the number of columns that have been verified from the headerRow
     */
    int addOptionalStaticHeaders(List<ImportHeader> headerObjects) {
        // Dynamic headers start right after the last optional static header that matched. Each
        // optional header is looked for only in the column after the previous match. Example: a
        // 1.2 file with Language at 5 and Supervisor at 6 skips Timezone and returns 7 if Role is
        // absent.
        int remainingItemIndex = 5;
        if (versionNumber == VersionNumber.VERSION_1_2) {
            if (headers.size() > remainingItemIndex) {
                if (addOptionalHeader(headerObjects, remainingItemIndex, HeaderType.LANGUAGE)) {
                    remainingItemIndex += 1;
                }
            }

            if (headers.size() > remainingItemIndex) {
                if (addOptionalHeader(headerObjects, remainingItemIndex, HeaderType.TIMEZONE)) {
                    remainingItemIndex += 1;
                }
            }
        }

        if (headers.size() > remainingItemIndex) {
            if (addOptionalHeader(headerObjects, remainingItemIndex, HeaderType.SUPERVISOR)) {
                remainingItemIndex += 1;
            }
        }

        // Only 1.2 files take Language, Timezone and Role; other versions check just Supervisor at
        // column 5.
        if (versionNumber == VersionNumber.VERSION_1_2 && headers.size() > remainingItemIndex) {
            if ( addOptionalHeader(headerObjects, remainingItemIndex, HeaderType.ROLE) ) {
                remainingItemIndex += 1;
            }
        }

        return remainingItemIndex;
    }

    /*
     * Validate that there are no empty headers in the headers
     * @return - true if all of the headers are valid
     */
    boolean checkForEmptyHeaders() {
        boolean isValid = true;
        int headersLength = headers.size();
        for (int i = 0; i < headersLength; i++) {
            String header = headers.get(i);
            if (StringUtils.isBlank(header)) {
                String error = errors.formatMessage(LogMessages.IMPORT_JOB_EMPTY_HEADER, i);
                errors.add(rowNumber, error, null, ErrorClassification.ERROR);
                isValid = false;
            }
        }

        return isValid;
    }

    private boolean isStaticHeader(String header) {
        if (header == null) {
            return false;
        }

        for (HeaderType type : HeaderType.values()) {
            // Matching is case-insensitive against every HeaderType, whatever the file version.
            if ( header.equalsIgnoreCase(type.getExternalForm()) ) {
                return true;
            }
        }

        return false;
    }

    private boolean isValidDeviceTypeForThisVersion(DeviceType loadedType) {
        boolean isValidDeviceType;
        if (this.versionNumber == VersionNumber.VERSION_1_2) {
            isValidDeviceType = true; //v1.2 Any type is valid
        }
        else {
            // Versions other than 1.2 accept only email, voice and text-phone devices.
            isValidDeviceType = loadedType == DeviceType.EMAIL ||
                    loadedType == DeviceType.VOICE ||
                    loadedType == DeviceType.TEXT_PHONE;
        }
        return isValidDeviceType;
    }

}
