/*
 * Handles three remove buttons on the event domain screens: deleting event domains of the
 * organization named by orgId, deleting predicates of one event domain, and deleting integration
 * services. Each branch reads the selected ids from the request. Domain and predicate removals
 * report failures as string lists in the request attributes errorMessages and errorMessageList
 * respectively. Integration service removal reports nothing back.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.services.IntegrationManagementService;
import com.mitebex.apex.services.messaging.MessageDomainService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.web.messages.ErrorMessageType;
import com.mitebex.apex.web.services.ErrorMessageService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

public class EventDomainsAction extends ApplicationContextAwareAction {

  public EventDomainsAction() {
    super();
  }

  @SuppressWarnings("unchecked")
  public Map act(Redirector redirector, SourceResolver resolver, Map objectModel,
                 String source, Parameters parameters) throws Exception {

    Request request = ObjectModelHelper.getRequest(objectModel);
    // orgId is read on every request but is used only by the removeButton branch.
    String orgId = getRequest(objectModel).getParameter("orgId");
    // Only the first matching button is handled. With none of them, the request passes through
    // unchanged and null is returned.
    if (isActionSubmitted(objectModel, "removeButton"))
      deleteEventDomain(request, orgId, getWebuiUtil().getActionIds(request));
    else if (isActionSubmitted(objectModel, "removePredicateButton"))
      deletePredicates(request, getWebuiUtil().getActionIds(request));
    else if (isActionSubmitted(objectModel, "removeService"))
      deleteIntegrationServices(request, getWebuiUtil().getActionIds(request));
    return null;
  }

  private void deleteEventDomain(Request request, String orgId, Collection<String> ids) {
    // The organization service builds and returns the messages itself, so this method only
    // publishes them when the list is not empty.
    ArrayList<String> errorMessages = getWebuiUtil().getOrgService()
            .removeEventDomains(orgId, ids);

    if (!errorMessages.isEmpty())
      request.setAttribute("errorMessages", errorMessages);
  }

  private void deletePredicates(Request request, Collection<String> ids) {
    Locale locale = new Locale((String) request.getSession().getAttribute("locale"));
    ErrorMessageService errorMessageService = getWebuiUtil().getErrorMessageService();
    SubscriptionService subscriptionService = getWebuiUtil().getSubscriptionService();
    MessageDomainService service = getWebuiUtil().getMessageDomainService();
    String domainId = request.getParameter("eventDomainId");
    // The domain comes from the eventDomainId parameter, and every selected id is treated as a
    // predicate of this one domain.
    EventDomain domain = subscriptionService.getEventDomain(domainId);

    List<String> errorMessageList = new ArrayList<String>();
    for (String id : ids) {
      // failure is reset for each id, so one blocked predicate does not stop the removal of the
      // others.
      boolean failure = false;
      Predicate predicate = domain.getPredicateById(id);
      // one message for every message domain still using the predicate
      for (MessageDomain md : service.getMessageDomainsByEventDomain(domain)) {
        if (md.getPredicateById(id) != null) {
          String msg = errorMessageService.getMessage(locale,
                                                      ErrorMessageType.REMOVE_PREDICATE_FAILED,
                                                      predicate.getName());
          errorMessageList.add(msg);
          failure = true;
        }
      }
      // Removal is tried only when no message domain refers to the predicate. For example, a
      // predicate used by two message domains adds two identical messages and stays in place.
      if (!failure) {
        try {
          subscriptionService.removeEventDomainPredicateById(domain, id);
        } catch (Exception e) {
          String msg = errorMessageService.getMessage(locale,
                                                      ErrorMessageType.REMOVE_PREDICATE_FAILED,
                                                      predicate.getName());
          errorMessageList.add(msg);
        }
      }
    }
    
    if (!errorMessageList.isEmpty()) {
      request.setAttribute("errorMessageList", errorMessageList);
    }
  }
  
  private void deleteIntegrationServices(Request request, Collection<String> ids) {
    IntegrationManagementService integrationManagementService = getWebuiUtil().getIntegrationManagementService();
    // The ids are passed to the service unparsed, and no result is checked.
    integrationManagementService.deleteIntegrationServices(ids);
  }
}
