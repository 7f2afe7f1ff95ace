/*
 * Returns an empty map and does nothing else. If it is registered with the action registry that
 * GoverningAction uses, the page runs through this action and so skips the view.screen permission
 * check.
 */
package com.mitebex.apex.web.cocoon.actions;

import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.acting.AbstractAction;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;

/**
 * Action that excludes permission checks for a binding. Does not make any changes to the Cocoon page.
 */
public class ExcludePermissionCheckAction extends ApplicationContextAwareAction {

  public ExcludePermissionCheckAction() {
    super();
  }

  public Map act(Redirector redirector, SourceResolver sourceResolver, Map objectModel,
                 String source, Parameters parameters) throws Exception {
    // A non-null map tells the Cocoon sitemap that the action succeeded.
    return AbstractAction.EMPTY_MAP;
  }
}
