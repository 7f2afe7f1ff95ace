/*
 * Folds the flat person/device rows into one PersonDeliveryPerson per person id, in a single pass
 * inside the constructor. A person's full name and recorded name come from the first row seen for
 * that id; later rows for the same id only add their device. A null list gives an empty map.
 */
package com.quabelor.reb.client.reporting.drillthrough;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The persons of a report page by person id, built from the person/device rows: one person per id,
 * holding every device that appears for it.
 */
public class PersonDeliveryPersonMap {
    /**
     * Keeps persons in the order their first row arrives, so the order of the query rows survives.
     */
    private final Map<Long, PersonDeliveryPerson> personMap = new LinkedHashMap<Long, PersonDeliveryPerson>();

    public PersonDeliveryPersonMap(List<PersonDeliveryPersonDeviceData> data) {
        if (data != null) {
            for (PersonDeliveryPersonDeviceData d : data) {
                // A row without a person id cannot be grouped, so the whole row is dropped,
                // including any device on it.
                if (d.getPersonId() == null) {
                    continue;
                }
                PersonDeliveryPerson person = personMap.get(d.getPersonId());
                if (person == null) {
                    person = new PersonDeliveryPerson(d.getPersonId().longValue(), buildFullName(d), d.getRecordedName());
                    personMap.put(d.getPersonId(), person);
                }
                // A person-only row, with null device columns, still creates the person but adds
                // no device.
                if (d.getDeviceId() != null) {
                    person.addDevice(new PersonDeliveryDevice(d.getDeviceId().longValue(), d.getDeviceType(), d.getDeviceName()));
                }
            }
        }
    }

    public Map<Long, PersonDeliveryPerson> getPersonMap() {
        return personMap;
    }

    /**
     * "First Last", leaving out a missing part.
     */
    private static String buildFullName(PersonDeliveryPersonDeviceData d) {
        // The space is appended only when a first name was already written. For example, a null
        // first name with last name "Lee" gives "Lee" with no leading space, and two null parts
        // give a name of length zero.
        StringBuilder name = new StringBuilder();
        if (d.getFirstName() != null) {
            name.append(d.getFirstName());
        }
        if (d.getLastName() != null) {
            if (name.length() > 0) {
                name.append(' ');
            }
            name.append(d.getLastName());
        }
        return name.toString();
    }
}
