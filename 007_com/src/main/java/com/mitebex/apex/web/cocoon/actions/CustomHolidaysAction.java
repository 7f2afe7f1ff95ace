/*
 * Handles two buttons on the holiday schedule screens. removeButton deletes each selected custom
 * holiday by id. The button named Add Selected to Company Holidays adds the selected ids to the
 * organization taken from the object model. Both read the same action id list from the request.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.services.view.HolidayService;
import com.mitebex.apex.services.view.OrganizationService;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

public class CustomHolidaysAction extends ApplicationContextAwareAction {

  public CustomHolidaysAction() {
    super();
  }

  /**
   * Handles Delete Holiday, and - upon clicking add to Company Holidays - Add selected Org Holidays On Holiday Schedule Screen
   */
  public Map act(Redirector redirector, SourceResolver resolver, Map objectModel,
                 String source, Parameters parameters) throws Exception {
    Request request = getRequest(objectModel);

    // perform delete action here if user clicked DELETE button on Edit Holiday Schedule
    // screen
    if (isActionSubmitted(objectModel, "removeButton")) {
      List<String> idsStrList = getWebuiUtil().getActionIds(request);
      deleteHolidays(idsStrList);
    }
      // perform add action here if user clicked ADD button on Add selected Organization
      // Holidays button Holiday Schedule screen
    else if (isActionSubmitted(objectModel, "Add Selected to Company Holidays")) {
      List<String> idsStrList = getWebuiUtil().getActionIds(request);
      addHolidays(objectModel, idsStrList);
    }
    // Null is returned in every case, including when neither button was submitted.
    return null;
  }

  private void deleteHolidays(Collection<String> idsStrList) {
    // An empty list skips fetching the service. Each id must parse as a long, or the loop stops at
    // the first bad one.
    if (idsStrList.size() > 0) {
      HolidayService holidayServ = getWebuiUtil().getHolidayService();
      for (String id : idsStrList) {
        holidayServ.deleteCustomHoliday(Long.parseLong(id));
      }
    }
  }

  private void addHolidays(Map objectModel, List<String> idsStrList) {
    // An empty selection makes no service call.
    if (idsStrList.size() > 0) {
      OrganizationService orgServ = getWebuiUtil().getOrgService();
      // The ids are passed unparsed as strings, together with the organization returned by
      // getRequstedOrganization.
      orgServ.addCustomHolidaysToOrg(getRequstedOrganization(objectModel), idsStrList);
    }
  }
}
