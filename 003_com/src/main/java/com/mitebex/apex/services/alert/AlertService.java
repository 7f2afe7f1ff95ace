/*
 * Each operation takes the person it acts for; postponeAlert also takes the number of days to
 * postpone by.
 */
package com.mitebex.apex.services.alert;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.alert.Alert;
import java.util.List;

public interface AlertService {

    void generateAlerts(Person user);

    List<Alert> retrieveActiveAlerts(Person user);

    void deleteAlert(Long alertId, Person user);

    void postponeAlert(Long alertId, Person user, int days);
}
