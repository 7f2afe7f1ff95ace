/*
 * Builds the alerts for a person from the generator rule that matched.
 */
package com.mitebex.apex.model.alert;

import com.mitebex.apex.model.Person;
import java.util.List;

public interface AlertGenerator {
    List<Alert> createAlerts(Person person, AlertGeneratorRule matchedRule);
}
