package com.mitebex.apex.model.alert;

import com.mitebex.apex.dao.LicenseDAO;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.model.Person;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This alert generator will create an alert which indicates to the user that
 * an active version license is below version 5, thus making the license
 * invalid. The alert can be postponed by the user.
 *
 */
public class LicenseInvalidVersionAlertGenerator implements AlertGenerator {

    private LicenseDAO licenseDAO;
    // content keys
    private static final String INVALID_VERSION = "invalidVersion";
    private static final String ACTIONS = "postpone";
    private static final String LICENSE_INVALID_VERSION_ALERT_GENERATOR = "licenseInvalidVersionAlertGenerator";
    
    public void setLicenseDAO(LicenseDAO licenseDAO) {
        this.licenseDAO = licenseDAO;
    }
    
    @Override
    public List<Alert> createAlerts(Person person, AlertGeneratorRule matchedRule) {
        List<Alert> alerts = new ArrayList<Alert>();
        String locale = person.getPreferredLanguage().getLanguage().getDescription();
        // The bundle is loaded even when no license ends up needing an alert.
        ResourceBundle resources = ResourceBundle.getBundle("resources/alertGenerator" ,new Locale(locale));
        Collection<License> allActiveLicenses = licenseDAO.getAllActiveLicenses();
        for (License license : allActiveLicenses) {
            // The loop stops at the first old-version license. A call yields at most one alert,
            // however many such licenses are active.
            if (license.isVersion() && license.getValue().intValue() < 5) {
                // if its less than 5 then we should give an alert to the current user and it expires in five years
                alerts.add(generateAlert(matchedRule.getLicenseHash(), resources, matchedRule, person));
                break;
            }
        }
        return alerts;
    }

    private Alert generateAlert(String instanceKey, ResourceBundle resources, AlertGeneratorRule matchedRule, Person person) {
        Alert alert = new Alert();
        String content = resources.getString(INVALID_VERSION);
        alert.setContent(content);
        alert.setActions(ACTIONS);
        // The alert is active from the moment of creation.
        alert.setActivationDate(new Date());
        Calendar calendar = Calendar.getInstance();
        // we expire in five years so it effectively never expires
        calendar.add(Calendar.YEAR, 5);
        alert.setExpirationDate(calendar.getTime());
        alert.setGeneratorBeanName(LICENSE_INVALID_VERSION_ALERT_GENERATOR);
        // The key is the rule's license hash, not derived from the license that triggered the
        // alert.
        alert.setInstanceKey(instanceKey);
        alert.setUserId(person.getId());
        return alert;
    }

}
