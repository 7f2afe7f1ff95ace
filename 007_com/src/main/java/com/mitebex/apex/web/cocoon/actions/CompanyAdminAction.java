/*
 * Handles the remove button on a company administrator list. Each selected person id is checked in
 * turn. A person who is on a phone, has notifications (or a null notification list), or is the
 * last active company admin produces a localized error message instead of being removed. The
 * deleted-account check on the logged-in user runs first and stops all further work. All ids are
 * passed to deletePerson only when no message was collected; otherwise the messages go to the
 * request attribute errorMessages.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.PersonService;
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

/**
 * Deletes CompanyAdmins - which is not possible if a given CompanyAdmin
 * is the only CompanyAdmin use for an Organization.
 */
public class CompanyAdminAction extends ApplicationContextAwareAction {

  public CompanyAdminAction() {
    super();
  }

  /**
   * Default operation.
   */
  public Map act(Redirector redirector, SourceResolver resolver, Map objectModel,
                 String source, Parameters parameters) throws Exception {
    // Nothing happens unless removeButton was submitted, and returning null adds no values for the
    // sitemap.
    if (isActionSubmitted(objectModel, "removeButton"))
      deleteCompanyAdministrator(getActionIds(objectModel),
                                 ObjectModelHelper.getRequest(objectModel));
    return null;
  }


  /**
   * The checks for each id run in a fixed order, so a person gets at most one of the first three
   * messages. For example, a person on a phone who also has notifications yields only
   * UNDELETEABLE_USER.
   */
  private void deleteCompanyAdministrator(Collection<String> ids, Request request) {
    PersonService personService = getWebuiUtil().getPersonService();
    NotificationService notificationService = getWebuiUtil().getNotificationService();
    ErrorMessageService msgService = getWebuiUtil().getErrorMessageService();
    // The session attribute locale must hold a language string, which becomes the Locale used for
    // every message below.
    Locale locale = new Locale((String) request.getSession().getAttribute("locale"));

    List<String> errorMessages = new ArrayList<String>();
    String message;
    if (getWebuiUtil().getLoggedInUser(request).getIsDeleted()) {
      message = msgService.getMessage(locale, ErrorMessageType.ACCOUNT_HAS_BEEN_DELETED);
      errorMessages.add(message);
      request.setAttribute("errorMessages", errorMessages);
      // An account marked deleted gets a single message, and no selected id is looked at.
      return;
    }
    // A null id collection ends the method without setting any request attribute.
    if (ids == null)
      return;

    for (String personId : ids) {
      Person person = personService.getPerson(Long.parseLong(personId));
      List notifications = notificationService.getAllNotificationsForPerson(person);

      if (personService.isPersonOnPhone(person)) {
        message = msgService.getMessage(locale, ErrorMessageType.UNDELETEABLE_USER, person.getFullName());
        errorMessages.add(message);
      } else if (notifications == null || notifications.size() > 0) {
        message = msgService.getMessage(locale, ErrorMessageType.REMOVE_USERS, person.getFullName());
        errorMessages.add(message);
      } else if (personService.isLastActiveCompanyAdmin(Long.parseLong(personId))) {
        message = msgService.getMessage(locale, ErrorMessageType.COMPANY_ADMIN_UNDELETABLE, person.getFullName());
        errorMessages.add(message);
      } else {
        // deletePersonIfNotSupervisor is reached only after all three checks pass. A non-null
        // result adds PERSON_IS_LAST_SUPERVISOR for that person.
        if (personService.deletePersonIfNotSupervisor(Long.parseLong(personId)) != null) {
          message = msgService.getMessage(locale, ErrorMessageType.PERSON_IS_LAST_SUPERVISOR, person.getFullName());
          errorMessages.add(message);
        }
      }
    }
    // This second loop runs only when no id raised a message, so one blocked person keeps every
    // other selected person from being deleted by it.
    if (errorMessages.size() == 0) {
      for (String personId : ids) {
        personService.deletePerson(Long.parseLong(personId));
      }
    } else {
      request.setAttribute("errorMessages", errorMessages);
    }
  }
}
