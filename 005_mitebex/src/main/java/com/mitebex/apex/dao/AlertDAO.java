/*
 * Persistence operations for alerts and their generator rules, with most alert operations scoped
 * to a Person.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.licensing.LicenseIdentificationChecksum;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.alert.Alert;
import com.mitebex.apex.model.alert.AlertGeneratorRule;
import java.util.List;

public interface AlertDAO {

    void updateGeneratorLicenses(LicenseIdentificationChecksum checksum, String encodedDate);

    void deleteAlert(Long id, Person owner);

    /**
     * find is overloaded: given an id it yields one Alert, and given only a person it yields a
     * List.
     */
    Alert find(Long id, Person person);

    List<Alert> find(Person person);

    void postponeAlert(Long id, Person owner, int daysToPostpone);

    List<Alert> retrieveActiveAlerts(Person person);

    void deleteExpiredAlerts(Person person);

    int deleteRules();

    List<AlertGeneratorRule> retrieveRules();

    void save(List<Alert> alerts);

    void saveRules(List<AlertGeneratorRule> rules);

    void deleteInvalidLicenseAlerts(Person person, String generatorBeanName, String instanceKey);

    /**
     * countAlerts and countNonDeletedAlerts take the same four filters (person, generator bean
     * name, role id and license hash), and both return a long.
     */
    long countAlerts(Person person, String generatorBeanName, Long roleId, String licenseHash);

    long countNonDeletedAlerts(Person person, String generatorBeanName, Long roleId, String licenseHash);
}
