/*
 * Declares how the form permissions of a message panel are read and replaced by panel id, and how
 * a person's right to view a panel or administer its scenarios is checked.
 */
package com.mitebex.apex.services.messaging;

import com.mitebex.apex.model.Person;
import com.quabelor.reb.client.panel.FormPermission;
import java.util.List;

public interface FormPermissionService {

    List<FormPermission> findFormPermissionsByPanelId(long panelId);

    void saveFormPermissions(long panelId, List<FormPermission> formPermissions);

    boolean hasViewMessagePanelPermissions(Person person, long messagePanelId);

    boolean hasScenarioAdminPermission(Person person, long messagePanelId);
}
