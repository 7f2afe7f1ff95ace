/*
 * Removes the vacation coverages selected on a form when the remove button was pressed. act reads
 * the ids from the request through the utility. deleteVacationCoverage passes each id string
 * unchanged to the replacement service, so any parsing happens there. Nothing is reported back,
 * and act always returns null.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.services.view.ReplacementService;

import java.util.Collection;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

/**
 * Deletes the selected vacation coverages based on the form data.
 *
 */
public class VacationCoverageAction extends ApplicationContextAwareAction {

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.cocoon.acting.AbstractAction#act(org.apache.cocoon.environment.Redirector,
     *      org.apache.cocoon.environment.SourceResolver, java.util.Map, java.lang.String,
     *      org.apache.avalon.framework.parameters.Parameters)
     */
    public Map act(Redirector redirector, SourceResolver resolver,
            Map objectModel, String source, Parameters parameters)
            throws Exception {

        Request request = getRequest(objectModel);

        if (isActionSubmitted(objectModel, "removeButton")) {
            deleteVacationCoverage(getWebuiUtil().getActionIds(request));
        }

        return null;
    }

    private void deleteVacationCoverage(Collection<String> coverageIdStrs) {
        ReplacementService replacementServ = getWebuiUtil().getReplacementService();

        // With no replacement service available, the selected ids are ignored without any error.
        if (replacementServ != null) {
            for (String id : coverageIdStrs) {
                replacementServ.deleteVacationReplacement(id);
            }
        }
    }

}
