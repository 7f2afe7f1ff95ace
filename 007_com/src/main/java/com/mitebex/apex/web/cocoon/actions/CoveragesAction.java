/*
 * Deletes each coverage whose id was selected when the remove button is submitted, using the
 * groupService bean from the Spring context.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.services.view.GroupService;

import java.util.Collection;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;

/**
 * Deletes Coverages.
 */
public class CoveragesAction extends ApplicationContextAwareAction {

  public CoveragesAction() {
    super();
  }

  /**
   * Default operation.
   */
  public Map act(Redirector redirector, SourceResolver resolver, Map objectModel,
                 String source, Parameters parameters) throws Exception {
    if (isActionSubmitted(objectModel, "removeButton"))
      deleteCoverages(getWebuiUtil().getActionIds(getRequest(objectModel)));
    return null;
  }


  private void deleteCoverages(Collection<String> ids) {
    // An empty selection skips the bean lookup entirely.
    if (ids.size() > 0) {
      GroupService coverageServ = (GroupService) getApplicationContext().getBean("groupService");
      for (String idStr : ids) {
        // Each id string must be a decimal long; otherwise Long.parseLong throws
        // NumberFormatException and ends the loop after any earlier deletions.
        long id = Long.parseLong(idStr);
        coverageServ.deleteCoverage(id);
      }
    }
  }
}
