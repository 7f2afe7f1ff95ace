/*
 * Deletes every person whose id was selected on the submitted form. No button is checked, so any
 * submission reaching this action deletes the selected ids.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.services.view.PersonService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;

public class PersonsAssignedToMeAction extends ApplicationContextAwareAction{
	
	public PersonsAssignedToMeAction(){
		super();
	}
	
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
		final String source, final Parameters parameters)throws Exception {
		// do the remove indicated by users
		deletePerson(getActionIds(objectModel));
		return null;
	}
	

	private void deletePerson(List<String> persionIdList) {
		// An empty selection does nothing. Otherwise ids are parsed and deleted one by one, so a
		// non-numeric id throws, leaving later ids undeleted while earlier deletions stand.
		if (persionIdList.size() > 0) {
			PersonService pServ = getWebuiUtil().getPersonService();
	
			Iterator<String> itr = persionIdList.iterator();
			int personId;
			String id;
			while (itr.hasNext()) {
				id = itr.next();
				personId = Integer.parseInt(id);
				pServ.deletePerson(personId);
			}
		}
	}
}
