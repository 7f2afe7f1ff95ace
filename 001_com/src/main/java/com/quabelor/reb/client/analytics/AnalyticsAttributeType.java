/*
 * Lists analytics attribute keys and turns each constant into a display label by splitting its
 * name on underscores and capitalising every word.
 */
package com.quabelor.reb.client.analytics;

public enum AnalyticsAttributeType {
    
    EMAIL_DEVICE_COUNT, SMS_DEVICE_COUNT, VOICE_DEVICE_COUNT, USER_DEVICE_COUNT,GROUP_DEVICE_COUNT,PERCENT_REMAINING_CREDIT,
    TRIAL_REGISTRAR_EMAIL,TRIAL_END_DATE__AT, EXTENDED, COMMUNICATION_PLAN_COUNT, FORM_COUNT, INTEGRATION_COUNT,FULL_NAME, FIRST_NAME, LAST_NAME,
    EMAIL, ROLES, TRIAL_REGISTRATION_DATE__AT, IS_TRIAL_REGISTRAR,
    CONFERENCE_CALL_PARTICIPATION_COUNT;


    public String toFriendlyName() {
        String[] parts = name().toLowerCase().split("_");

        // The name is already lowercase here, so PERCENT_REMAINING_CREDIT yields "% Remaining
        // Credit".
        if(parts[0].equalsIgnoreCase("PERCENT")) {    //Replace "Percent" with "%" sign
            parts[0] = "%";
        }
        
        String friendlyName = "";
        for(String part : parts) {
            // A double underscore leaves an empty part that becomes a bare "_" joined to the next
            // word: TRIAL_END_DATE__AT gives "Trial End Date _At".
            if(part.isEmpty()) {
                friendlyName += "_";
            }else {
                friendlyName += ("" + part.charAt(0)).toUpperCase() + part.substring(1) + " ";
            }
        }
        return friendlyName.trim();
    }
    

}
