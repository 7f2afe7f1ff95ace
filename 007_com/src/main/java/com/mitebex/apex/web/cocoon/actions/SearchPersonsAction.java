/*
 * Removes the persons whose ids the form submitted, through the person service, and reports the
 * ones that were refused. act takes the request from the object model and hands the submitted ids
 * to deletePerson. deletePerson converts each id, asks the service to delete that person, and
 * turns every person the service returns into a localized error message. The messages end up in
 * the request attribute "errorMessages" for later pipeline stages.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.services.view.PersonService;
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

/**
 * Deletes persons based on the form data.
 */
public class SearchPersonsAction extends ApplicationContextAwareAction {
    
	/* (non-Javadoc)
	 * @see org.apache.cocoon.acting.AbstractAction#act(org.apache.cocoon.environment.Redirector, org.apache.cocoon.environment.SourceResolver, java.util.Map, java.lang.String, org.apache.avalon.framework.parameters.Parameters)
	 */
	public Map act(Redirector redirector, SourceResolver resolver,
		Map objectModel, String source, Parameters parameters)
		throws Exception {

		Request request =
			ObjectModelHelper.getRequest(objectModel);

		// act returns null whether or not anything was deleted or refused.
		deletePerson(getActionIds(objectModel), request);
		return null;
	}

	/**
	 * Deletes the persons that are identified by personIdList, skipping those
	 * that are the last supervisor. An error message for each skipped person
	 * is stored in the request attribute "errorMessages".
	 * 
	 * @param personIdList
	 * @param request
	 */
	public void deletePerson(List<String> personIdList, Request request) {
		if (personIdList.size() > 0) {
		    ErrorMessageService messageService = getWebuiUtil().getErrorMessageService();
			// The locale is built from the session attribute "locale", so that attribute must hold
			// a String.
			Locale locale = new Locale((String) request.getSession().getAttribute("locale"));

			ArrayList<String> errorMessages = new ArrayList<String>(personIdList.size());

			PersonService pServ = getWebuiUtil().getPersonService();
			for (String id : personIdList) {
				// Long.valueOf throws NumberFormatException for an id that is not a decimal
				// number. That ends the loop, leaving later ids untouched while earlier deletions
				// stand.
				long personId = Long.valueOf(id).longValue();
				// A non-null person is treated as refused and gets the PERSON_IS_LAST_SUPERVISOR
				// message with its display name.
				Person person = pServ.deletePersonIfNotSupervisor(personId);
				if (person != null) {
				    String msg = messageService.getMessage(locale, ErrorMessageType.PERSON_IS_LAST_SUPERVISOR, person.getDisplayName());
					errorMessages.add(msg);
				}
			}

			// The attribute is set only when at least one person was refused, so its absence means
			// no refusals were reported.
			if (!errorMessages.isEmpty()) {
				request.setAttribute("errorMessages", errorMessages);
			}
		}
    }
}
