/*
 * Deletes every team template whose id was selected on the form, with one service call per id. No
 * button is checked, so any request carrying selected ids triggers deletion. No refusals are
 * reported, and act always returns null.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.services.view.TeamTemplateService;

import java.util.Collection;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;

/**
 * Deletes team templates based on the form data.
 */
public class TeamTemplatesAction extends ApplicationContextAwareAction {

    /* (non-Javadoc)
     * @see org.apache.cocoon.acting.AbstractAction#act(org.apache.cocoon.environment.Redirector, org.apache.cocoon.environment.SourceResolver, java.util.Map, java.lang.String, org.apache.avalon.framework.parameters.Parameters)
     */
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception {
        Collection<String> selectedTemplateIds = getActionIds(objectModel);
        if (!selectedTemplateIds.isEmpty()) {
            TeamTemplateService teamService = getWebuiUtil().getTeamTemplateService();
            for (String id : selectedTemplateIds) {
                  // Long.valueOf throws on a non-numeric id, leaving later templates in place
                  // while earlier ones are already deleted.
                  teamService.deleteTeamTemplate(Long.valueOf(id));
            }
        }
        return null;
    }
}
