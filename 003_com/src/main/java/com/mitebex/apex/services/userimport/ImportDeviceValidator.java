/*
 * Checks one CSV cell against the rules for its device column and reports failures into a shared
 * error collection. The constructor takes the lookup tables and flags once; validateDevice is then
 * called per cell, chooses a pattern from ImportJobService by the header's device type, and
 * records at most one error per call, tagged with the row and the header's device name, before
 * returning whether the value passed.
 */
package com.mitebex.apex.services.userimport;

import com.mitebex.apex.model.dataimport.ErrorClassification;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.services.ImportJobService;
import com.mitebex.apex.services.LogMessages;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

/** A collection of methods that validate device values from CSV upload files. */
class ImportDeviceValidator {
    
    /**
     * Keys are phone codes with their first character already removed by the callers below; only
     * key membership is tested here, and the mapped values are not read.
     */
    private Map<String, String> countryByPhoneCode;
    /**
     * Shared with the rest of the import, so every failure found here is appended to the same list
     * the job reports from.
     */
    private ImportErrorCollection errors;
    /**
     * Decides for VOICE values both which pattern is applied and which error message is used.
     */
    private boolean phoneExtensionsEnabled;
    private Set<DeviceType> supportedDeviceTypes;
    /**
     * Provider names captured from text pager values are checked against this set by exact
     * contains.
     */
    private Set<String> textPagerProviders;
    

    ImportDeviceValidator(Map<String, String> countryByPhoneCode,
                          boolean phoneExtensionsEnabled,
                          ImportErrorCollection errors,
                          Set<DeviceType> supportedDeviceTypes,
                          Set<String> textPagerProviders) {
        
        this.countryByPhoneCode = countryByPhoneCode;
        this.phoneExtensionsEnabled = phoneExtensionsEnabled;
        this.errors = errors;
        this.supportedDeviceTypes = supportedDeviceTypes;
        this.textPagerProviders = textPagerProviders;
        
    }
    
    
    /**
     * Validates a single device's value in the import CSV. Returns true on
     * success.
     */
    boolean validateDevice(ImportHeader header, String value, long row) {
        
        // Check null case now since the checks below assume a string value
        if (value == null)
            return false;
        
        String headerName = header.getDeviceName().getName();
        DeviceType type = header.getDeviceName().getType();
        
        // A null value or an unsupported type returns false without recording any error, unlike
        // the pattern failures below.
        if (!supportedDeviceTypes.contains(type))
            return false;
        
        // Stays false for the default branch, so device types with no case never validate.
        boolean isValid = false;
        
        //  Validate any defined device values
        switch (type) {
          case EMAIL: {
            isValid = ImportJobService.EMAIL_PATTERN.matcher(value).matches();
            
            if (!isValid) {
                String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_EMAIL);
                errors.add(row, error, headerName, ErrorClassification.ERROR);
            }
            break;
          }
          case FAX: {
            Matcher matcher = ImportJobService.SMS_PATTERN.matcher(value);
            // The break in the failure branch matters: Matcher.group throws IllegalStateException
            // unless matches() succeeded.
            isValid = matcher.matches();
            
            if (!isValid) {
                String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_FAX);
                errors.add(row, error, headerName, ErrorClassification.ERROR);
                break;
            }
            
            if (matcher.group(1) != null) {
                // The captured prefix is trimmed and its first character dropped; for example, a
                // group of " +44" becomes "+44" and then "44", the key looked up below.
                String countryPhoneCode = matcher.group(1).trim().substring(1);
                // isValid keeps the true result of the pattern match here; an unknown code shows
                // up only as an entry in the error collection.
                if (!countryByPhoneCode.containsKey(countryPhoneCode)) {
                    String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_COUNTRY);
                    errors.add(row, error, headerName, ErrorClassification.ERROR);
                }
            }
            break;
          }
          case TEXT_PHONE: {
            Matcher matcher = ImportJobService.SMS_PATTERN.matcher(value);
            isValid = matcher.matches();
            
            if (!isValid) {
                String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_SMS);
                errors.add(row, error, headerName, ErrorClassification.ERROR);
                break;
            }
            
            // Same country-code lookup as the FAX branch, applied to SMS-pattern matches.
            if (matcher.group(1) != null) {
                String countryPhoneCode = matcher.group(1).trim().substring(1);
                if (!countryByPhoneCode.containsKey(countryPhoneCode)) {
                    String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_COUNTRY);
                    errors.add(row, error, headerName, ErrorClassification.ERROR);
                }
            }
            break;
          }
          case VOICE: {
            Matcher matcher;
            if (phoneExtensionsEnabled)
                matcher = ImportJobService.PHONE_PATTERN_EXPLICIT_EXT.matcher(value);
            else
                matcher = ImportJobService.PHONE_PATTERN_W_AREA_PARENS.matcher(value);
            
            // The && short-circuits, so a value over 100 characters is rejected without running
            // the regex and the break below keeps group(1) from being read on an unmatched
            // matcher.
            isValid = (value.length() <= 100 && matcher.matches());
            
            if (!isValid) {
                String error;
                if (phoneExtensionsEnabled)
                    error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_PHONE_EXT);
                else
                    error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_PHONE);
                errors.add(row, error, headerName, ErrorClassification.ERROR);
                break;
            }
            
            if (matcher.group(1) != null) {
                String countryPhoneCode = matcher.group(1).trim().substring(1);
                if (!countryByPhoneCode.containsKey(countryPhoneCode)) {
                    String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_COUNTRY);
                    errors.add(row, error, headerName, ErrorClassification.ERROR);
                }
            }
            break;
          }
          case NUMERIC_PAGER: {
              Matcher pinMatcher = ImportJobService.NUMPAGER_PIN_PATTERN.matcher(value);
              // Only the pin pattern is always tried; the phone pattern runs only when it fails,
              // and neither path does a country-code lookup.
              Matcher vocMatcher = ImportJobService.PHONE_PATTERN_W_AREA_PARENS.matcher(value);
              
              if (pinMatcher.matches())
                isValid = true;
              else if (vocMatcher.matches())
                isValid = true;
              else {
                  String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_NUMERIC_PAGER); 
                  errors.add(row, error, headerName, ErrorClassification.ERROR);
              }
              break;
          }
          case TEXT_PAGER: {
            Matcher txtPagerMatcher = ImportJobService.TEXTPAGER_PATTERN.matcher(value);
            if (txtPagerMatcher.matches()) {
                isValid = true;
                // A blank or absent provider group skips the lookup, so a matched value without a
                // provider part passes; an unknown provider is placed into the error message.
                if (!StringUtils.isBlank(txtPagerMatcher.group(1))
                        && !textPagerProviders.contains(txtPagerMatcher.group(1))) {
                    String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_TEXT_PAGER_PROVIDER, txtPagerMatcher.group(1));
                    errors.add(row, error, headerName, ErrorClassification.ERROR);
                    isValid = false;
                }
            } else {
                isValid = false;
                String error = errors.formatMessage(LogMessages.IMPORT_JOB_INVALID_TEXT_PAGER);
                errors.add(row, error, headerName, ErrorClassification.ERROR);
            }
            break;
          }
          default:
            // Unsupported device types fail to validate
            break;
        }
        
        // True only when the type's pattern matched and, for text pagers, any provider named is in
        // the set.
        return isValid;
    }
}
