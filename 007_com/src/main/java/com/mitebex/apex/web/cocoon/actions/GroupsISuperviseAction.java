/*
 * Deletes the teams whose ids were selected on the submitted form, but only when the requested
 * action is "Remove Selected". act always returns null, which Cocoon treats as no result, so
 * nothing nested under this action in the sitemap runs.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.services.view.TeamService;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;

public class GroupsISuperviseAction extends ApplicationContextAwareAction{
	
	public GroupsISuperviseAction(){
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
	               final String source, final Parameters parameters) throws Exception {
		String requestedAction = getRequestedAction(objectModel);
	
		// The match ignores case, so any other requested action leaves every team untouched.
		if (requestedAction.equalsIgnoreCase("Remove Selected")) {						
			deleteGroups(getActionIds(objectModel));			
		}
		return null;
	}
	
	public void deleteGroups(List<String> groupIdList) {
		if (groupIdList.size() > 0) {
			TeamService gService = getWebuiUtil().getTeamService();
			Iterator<String> itr= groupIdList.iterator();
			int groupId;
			String id;
			while (itr.hasNext()) {
				id = itr.next();
				// Each id is parsed and deleted before the next is read, so a non-numeric id
				// throws, leaving earlier deletions in place and later ids undeleted.
				groupId= Integer.parseInt(id);
				gService.deleteTeam(groupId);
			}
		}
	}	
}
