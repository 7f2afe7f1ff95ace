/*
 * Deletes the selected organization roles when the remove button is submitted. A role that is the
 * only role left in some administrative group is kept instead. For each kept role, a localized
 * message naming the role and those groups is added to the "undeletableRoles" request attribute,
 * reusing any list already stored there.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

public class RolesAction extends ApplicationContextAwareAction {

    public Map act(final Redirector redirector, final SourceResolver resolver, final Map objectModel,
                   final String source, final Parameters parameters)
            throws Exception {
        if (isActionSubmitted(objectModel, "removeButton")) {
            deleteRole(getActionIds(objectModel), getRequest(objectModel));
        }
        return null;
    }

    private void deleteRole(List<String> roleIdList, Request request) {
        ErrorMessageService msgService = getWebuiUtil().getErrorMessageService();
        // The session's "locale" holds the language code stored at sign-on.
        Locale locale = new Locale((String) request.getSession().getAttribute("locale"));
        AccessService accessServ = getWebuiUtil().getAccessService();
        List<String> undeletable = (List<String>) request.getAttribute("undeletableRoles");
        if (roleIdList.size() > 0) {
            Iterator<String> itr = roleIdList.iterator();
            int roleId;
            OrgRole role;
            String id;
            while (itr.hasNext()) {
                id = itr.next();
                roleId = Integer.parseInt(id);
                role = accessServ.getOrgRole(roleId);
                // Ids with no matching role are skipped without any message.
                if (role != null) {
                    Collection<AdministrativeGroup> adminGroups = accessServ.findAdministrativeGroupByOrgRole(role);
                    String lastInAdminGroups = new String();
                    if (adminGroups != null) {
                        for (AdministrativeGroup adminGroup : adminGroups) {
                            // A group with one role or fewer would be left with none if this role
                            // went, so its name is added to a comma-separated list. For example,
                            // groups A and B each holding only this role give "A, B".
                            if (adminGroup.getRoles().size() <= 1) {
                                if (!StringUtility.isEmptyString(lastInAdminGroups))
                                    lastInAdminGroups += ", ";
                                lastInAdminGroups += adminGroup.getName();
                            }
                        }
                    }
                    // An empty list means no group depends on this role alone, so the role is
                    // removed from every group's role set before the role itself is deleted.
                    if (StringUtility.isEmptyString(lastInAdminGroups)) {
                        if (adminGroups != null) {
                            for (AdministrativeGroup adminGroup : adminGroups) {
                                adminGroup.getRoles().remove(role);
                            }
                        }
                        accessServ.deleteOrgRole(roleId);

                    } else {
                        if (undeletable == null) {
                            undeletable = new ArrayList<String>();
                        }
                        undeletable.add(msgService.getMessage(locale, ErrorMessageType.UNDELETEABLE_FUNCTION, role.getName(), lastInAdminGroups));
                        // The attribute is set again after each refusal and always points to the
                        // same list, so later additions also show up.
                        request.setAttribute("undeletableRoles", undeletable);
                    }


                }
            }
        }
    }
}
