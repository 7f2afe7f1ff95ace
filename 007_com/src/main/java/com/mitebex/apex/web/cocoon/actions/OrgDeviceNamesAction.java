/*
 * Removes selected device names from the one organization named by the orgId request parameter
 * when the remove button is submitted. Each id is deleted in its own call, so a failure on one
 * does not stop the rest. Each failure becomes a localized message, and the messages are gathered
 * in the "errorMessages" request attribute.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

public class OrgDeviceNamesAction extends ApplicationContextAwareAction {

    /**
     * Method act.
     *
     * @param redirector Redirector
     * @param resolver SourceResolver
     * @param objectModel Map
     * @param source String
     * @param parameters Parameters
     * @return Map
     * @throws Exception
     */
    public Map act(final Redirector redirector, final SourceResolver resolver, final Map objectModel,
                   final String source, final Parameters parameters)
            throws Exception {
        Request request = ObjectModelHelper.getRequest(objectModel);
        if (isActionSubmitted(objectModel, "removeButton")) {
            List<String> actionIds = getWebuiUtil().getActionIds(request);
            String orgId = getRequest(objectModel).getParameter("orgId");
            List<String> errorMessages = null;

            ErrorMessageService messageService = getWebuiUtil().getErrorMessageService();
            // The session's "locale" holds the language code stored at sign-on by
            // PortletAuthenticationAction.
            Locale locale = new Locale((String) request.getSession().getAttribute("locale"));

            OrganizationService orgService = getWebuiUtil().getOrgService();
            // Long.valueOf throws NumberFormatException for a null or non-numeric orgId, and this
            // happens before any deletion.
            Organization org = orgService.getOrganization(Long.valueOf(orgId));
            errorMessages = new ArrayList<String>(actionIds.size());
            for (String id : actionIds) {
                // The device name is fetched before deleting so its name is still available for
                // the message if the delete fails.
                OrgDeviceName orgDeviceName = orgService.getOrgDeviceName(org, Long.valueOf(id));
                try {
                    // A one-element list lets the catch blame a failure on this name alone, even
                    // though deleteOrgDeviceNames takes a list.
                    List<String> idList = new ArrayList<String>(1);
                    idList.add(id);
                    orgService.deleteOrgDeviceNames(orgId, idList);
                } catch (Exception e) {
                    String msg = messageService.getMessage(locale,
                            ErrorMessageType.REMOVE_ORG_DEVICE_NAME,
                            orgDeviceName.getName());
                    errorMessages.add(msg);
                }
            }
            // On full success the attribute is never set, so the page finds it absent.
            if (!errorMessages.isEmpty()) {
                request.setAttribute("errorMessages", errorMessages);
            }
        }
        return null;
    }
}
