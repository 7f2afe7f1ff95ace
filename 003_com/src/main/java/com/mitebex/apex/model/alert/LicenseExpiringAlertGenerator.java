/*
 * Turns the expiry dates of the active licenses into time-windowed alerts for one person.
 * createAlerts asks getLicenseExpiryList for a sorted list of expiry dates, in which dates less
 * than a day apart count as one. It then makes a partial-expiry alert for every date except the
 * latest, and a full expiry alert for the latest. Both kinds of alert become active two months
 * before their expiry date, end at it, and carry the same instance key taken from the matched
 * rule. The LicenseDAO must be injected through setLicenseDAO before createAlerts runs.
 */
package com.mitebex.apex.model.alert;

import com.mitebex.apex.dao.LicenseDAO;
import com.mitebex.apex.licensing.License;
import com.mitebex.apex.model.Person;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * This alert generator is responsible of generating alerts for license expiry.
 *
 */
public class LicenseExpiringAlertGenerator implements AlertGenerator {
    /**
     * The product is computed in int arithmetic, which works because 86,400,000 fits in an int;
     * the constants below multiply by this long, so they are computed as longs.
     */
    private final static long DAY_IN_MS = 24 * 60 * 60 * 1000;  // 24 hours
    private final static long MONTH_IN_MS = 30 * DAY_IN_MS; //1 month
    /**
     * 60 days, i.e. 5,184,000,000 ms, subtracted from an expiry to get the alert's activation
     * date.
     */
    private final static long ALERT_DURATION = 2 * MONTH_IN_MS; // 2 months
    /**
     * Keys into the alertGenerator resource bundle; the text of each is searched for an
     * {expiryDate} placeholder, which is replaced with the formatted date.
     */
    private static final String PARTIAL_LICENSE_EXPIRY_CONTENT = "partialLicenseExpiryContent";
    private static final String LICENSE_EXPIRY_CONTENT = "licenseExpiryContent";
    private static final String LICENSE_EXPIRING_ALERT_GENERATOR = "licenseExpiringAlertGenerator";
    private static final String ACTIONS = "postpone";
    
    private LicenseDAO licenseDAO;
    
    public void setLicenseDAO(LicenseDAO licenseDAO) {
        this.licenseDAO = licenseDAO;
    }

    @Override
    public List<Alert> createAlerts(Person person, AlertGeneratorRule matchedRule) {
        List<Alert> alerts = new ArrayList<Alert>();
        List<Date> expiryDateList = getLicenseExpiryList();
        // With no active license that has an expiry date, no alerts are made and the resource
        // bundle is never loaded.
        if (expiryDateList.isEmpty()) {
            return alerts;
        }
        // The language description is used as the Locale's language, and ResourceBundle's normal
        // fallback applies when no localized bundle matches it.
        String locale = person.getPreferredLanguage().getLanguage().getDescription();
        ResourceBundle resources = ResourceBundle.getBundle("resources/alertGenerator" ,new Locale(locale));
        List<Date> partial;
        // Every date but the last gets a partial alert: with three expiries, the first two become
        // partial alerts and the third the final one. A single date leaves partial empty.
        if (expiryDateList.size() > 1) {
            partial = expiryDateList.subList(0, expiryDateList.size() - 1);
        } else {
            partial = Collections.emptyList();
        }
        for (Date expiry : partial) {
            alerts.add(createPartialExpiry(expiry, person, matchedRule, resources));
        }
        // The list is sorted ascending, so this is the latest expiry.
        Date last = expiryDateList.get(expiryDateList.size() - 1);
        alerts.add(createLastExpiry(last, person, matchedRule, resources));
        
        return alerts;
    }

    /**
     * Get a sorted list of license expiry dates from the licenses, if two licenses expire
     * within a day of each other then only the first one is returned.
     */
    private List<Date> getLicenseExpiryList() {
        Collection<License> activeLicenses = licenseDAO.getAllActiveLicenses();
        List<Date> expiryList = new ArrayList<Date>(activeLicenses.size());
        for (License license : activeLicenses) {
            Date expiry = license.getExpiry();
            // Licenses without an expiry date are ignored.
            if (expiry == null) {
                continue;
            }
            // Each candidate is compared with every date kept so far, in the DAO's iteration order
            // and before sorting. Expiries at 10:00 and at 08:00 the next day are 22 hours apart,
            // so only the one seen first is kept; 25 hours apart, both are kept.
            boolean skip = false;
            for (Date existing : expiryList) {
                if (Math.abs(existing.getTime() - expiry.getTime()) < DAY_IN_MS) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                expiryList.add(expiry);
            }
        }
        Collections.sort(expiryList);
        return expiryList;
    }
    
    private Alert createPartialExpiry(Date expiry, Person person, AlertGeneratorRule matchedRule, ResourceBundle resources) {
        Alert alert = new Alert();
        // No time zone is set here, so the date is printed in the JVM default zone, while the
        // last-expiry alert uses the person's zone.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, resources.getLocale());
        String content = resources.getString(PARTIAL_LICENSE_EXPIRY_CONTENT);
        // replaceAll takes a regex, hence the escaped braces; every occurrence of the placeholder
        // is replaced.
        content = content.replaceAll("\\{expiryDate\\}", dateFormat.format(expiry));
        alert.setContent(content);
        alert.setActions(ACTIONS);
        alert.setActivationDate(new Date(expiry.getTime() - ALERT_DURATION));
        alert.setExpirationDate(expiry);
        alert.setGeneratorBeanName(LICENSE_EXPIRING_ALERT_GENERATOR);
        alert.setInstanceKey(matchedRule.getLicenseHash());
        alert.setUserId(person.getId());
        return alert;
    }

    private Alert createLastExpiry(Date expiry, Person person, AlertGeneratorRule matchedRule, ResourceBundle resources) {
        Alert alert = new Alert();
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, resources.getLocale());
        // Formats the date in the person's preferred time zone.
        dateFormat.setTimeZone(person.getPreferredTimezone().getTimeZone());
        String content = resources.getString(LICENSE_EXPIRY_CONTENT);
        content = content.replaceAll("\\{expiryDate\\}", dateFormat.format(expiry));
        alert.setContent(content);
        alert.setActions(ACTIONS);
        alert.setActivationDate(new Date(expiry.getTime() - ALERT_DURATION));
        // Stores a copy, so the alert does not share the Date instance passed in.
        alert.setExpirationDate(new Date(expiry.getTime()));
        alert.setGeneratorBeanName(LICENSE_EXPIRING_ALERT_GENERATOR);
        alert.setInstanceKey(matchedRule.getLicenseHash());
        alert.setUserId(person.getId());
        return alert;
    }
  
    

}
