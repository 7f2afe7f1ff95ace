/*
 * Fronts each page request. It looks up the page named by the currentPage sitemap parameter in the
 * actionRegistry bean and runs that action if one is registered; otherwise it checks the session's
 * permissions for view.screen plus the page name. The result always holds functionName, which
 * names the FlowScript function to call: main by default, the page name when an action ran, or
 * displayPermissionError when permission is missing. The Spring context is read through the
 * environment context stored by contextualize, so that call must come before act.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.access.Permission;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.Context;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Session;
import org.apache.cocoon.environment.SourceResolver;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;

public class GoverningAction extends ServiceableAction implements ThreadSafe, Contextualizable {

  private static final String CURRENT_PERMISSIONS_SESSION_ATTR = "currentPermissions";
  private static final String ALL_PERMISSIONS_SESSION_ATTR = "allPermissions";
  private static final String VIEW_SCREEN_PERMISSION_PREFIX = "view.screen.";
  private static final String DISPLAY_PERMISSION_ERROR_FLOW_NAME = "displayPermissionError";
  private static final String CURRENT_PAGE_PARAMETER = "currentPage";
  private static final String MAIN_FUNCTION_NAME = "main";
  private static final String FUNCTION_NAME = "functionName";

  // Cocoon context
  protected Context envContext;
  /**
   * Fetched from Spring on first use and then reused for every later request.
   */
  private ActionRegistry actionRegistry;

  // Gets the environment context from the Avalon context
  public void contextualize(org.apache.avalon.framework.context.Context context)
          throws ContextException {
    // The Avalon container supplies the Cocoon environment context under the key
    // environment-context. getApplicationContext later reads the root Spring context from it.
    envContext = (Context) context.get("environment-context");
  }

  public Map act(Redirector redirector, SourceResolver sourceResolver,
                 Map objectModel, String source, Parameters parameters) throws Exception {

    Map returnValues = new HashMap();
    // main stays as the function unless a registered action or a failed permission check replaces
    // it.
    returnValues.put(FUNCTION_NAME, MAIN_FUNCTION_NAME);

    String actionName = parameters.getParameter(CURRENT_PAGE_PARAMETER);
    ApplicationContextAwareAction appCtxAwareAction = getActionRegistry().getAction(actionName);

    if (appCtxAwareAction != null) {
      // set up the FlowScript to call
      returnValues.put(FUNCTION_NAME, actionName);

      // Now call the action
      Map resultMap = appCtxAwareAction.act(redirector, sourceResolver, objectModel, source, parameters);
      // Values from the action are added after functionName is set, so an action returning its own
      // functionName key overrides the page name.
      if (resultMap != null) {
        returnValues.putAll(resultMap);
      }
    } else {
      // not a configured app-ctx-aware action, check for view.screen.* permission
      Request request = ObjectModelHelper.getRequest(objectModel);

      // Pages without a registered action pass only when the permission check allows them.
      if (!hasScreenPermission(request, actionName)) {
        // Do redirect to the displayPermissionError function in the FlowScript
        returnValues.put(FUNCTION_NAME, DISPLAY_PERMISSION_ERROR_FLOW_NAME);
      }
    }

    return returnValues;
  }

  private boolean hasScreenPermission(Request request, String pageName) {

    String requiredPermission;
    Collection<Permission> userPermissions;
    // getSession(false) does not create a session, so a request without one is refused.
    Session session = request.getSession(false);
    if (session != null) {
      userPermissions = (Collection) session.getAttribute(CURRENT_PERMISSIONS_SESSION_ATTR);
      requiredPermission = VIEW_SCREEN_PERMISSION_PREFIX + pageName;
    } else {
      return false;
    }

    HashSet<String> allPermissions = (HashSet) session.getAttribute(ALL_PERMISSIONS_SESSION_ATTR);
    // A permission is demanded only when the session's allPermissions set contains it. For
    // example, if view.screen.home is not in that set, any user with a session may see page home.
    if (allPermissions.contains(requiredPermission))
      if (!checkForPermissions(userPermissions, requiredPermission))
        return false;
    return true;
  }

  private boolean checkForPermissions(Collection<Permission> userPermissions, String requiredPermission) {

    // A null permission collection denies access. Names are compared exactly, including case.
    if (userPermissions != null) {
      for (Permission permission : userPermissions) {
        if (permission.getName().equals(requiredPermission))
          return true;
      }
    }
    return false;
  }

  private ApplicationContext getApplicationContext() {

    return (ApplicationContext) envContext.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
  }

  private ActionRegistry getActionRegistry() {
    // The bean named actionRegistry must exist in the Spring context, or getBean fails on the
    // first request.
    if (actionRegistry == null) {
      ApplicationContext appContext = getApplicationContext();
      actionRegistry = (ActionRegistry) appContext.getBean("actionRegistry");
    }

    return actionRegistry;
  }
}
