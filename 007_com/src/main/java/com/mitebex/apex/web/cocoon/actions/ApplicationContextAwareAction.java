/*
 * Base class for Cocoon actions that need the application's Spring services. Spring injects the
 * ApplicationContext, and the WebUIUtility is then fetched from the bean "webUIUtility" on first
 * use, unless a subclass has already set one. Almost every helper delegates to that utility. The
 * class also decides whether a form action was submitted, accepting either a named button
 * parameter or a requestedAction parameter, each with or without the ":input" suffix. Because it
 * is ThreadSafe, one instance and its fields are shared by every request.
 */
package com.mitebex.apex.web.cocoon.actions;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.ClusterService;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.TeamTemplateService;
import com.mitebex.apex.web.services.ErrorMessageService;
import com.mitebex.apex.web.services.NodeServiceView;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Session;
import org.apache.cocoon.environment.SourceResolver;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public abstract class ApplicationContextAwareAction extends ServiceableAction implements ThreadSafe, ApplicationContextAware {

	private ApplicationContext applicationContext;
    
    /**
     * Key for the target page in an action's result map, as AdministrativeGroupAction sets it.
     */
    protected static final String DESTINATION = "DEST";
    /**
     * Key for the servlet path in an action's result map.
     */
    protected static final String WEB_APP_SERVLET_CONTEXT = "CONTEXT";
    
    private WebUIUtility webuiUtil;

	public abstract Map act(Redirector redirector, SourceResolver sourceresolver, Map objectModel, String s, Parameters parameters)
	throws Exception;

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    protected ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * setApplicationContext must already have been called; otherwise getApplicationContext returns
     * null and this call throws NullPointerException.
     */
    protected Object getBean(String beanName) {
        return getApplicationContext().getBean(beanName);
    }
    
    protected Person getLoggedInUser( Request request)
    {
    	return getWebuiUtil().getLoggedInUser( request);
    }

    protected Person getLoggedInUser( Map objectModel)
    {
    	return getLoggedInUser( getRequest( objectModel));
    }

    protected Session getSession( Map objectModel)
    {
    	return getWebuiUtil().getSession( objectModel);
    }

    protected Request getRequest( Map objectModel)
    {
    	return getWebuiUtil().getRequest( objectModel);
    }

    protected String getRequestedAction( Map objectModel)
    {
    	return getRequest( objectModel).getParameter( "requestedAction" );
    }

    /**
     * The plain name is checked first, then the name with ":input" appended, so either form of
     * submission counts.
     */
    protected boolean isActionSubmitted( Map objectModel, String actionToCheckFor)
    {
    	if( isActionSubmitted( objectModel, actionToCheckFor, ""))
    		return true;
    	else
    		return isActionSubmitted( objectModel, actionToCheckFor, ":input");
    }
  
   /**
    * An action counts as submitted if the parameter actionToCheckFor+postFix is non-empty, or if
    * requestedAction+postFix equals that same string. Example: with postFix ":input" and
    * "removeButton", a request where requestedAction:input is "removeButton:input" returns true.
    */
   private boolean isActionSubmitted( Map objectModel, String actionToCheckFor, String postFix)
    {
    	Request request = getRequest( objectModel);
    	String check = request.getParameter( actionToCheckFor + postFix);
    	
    	if( StringUtility.isEmptyString( check) == false)
    		return true;
    	
    	check = request.getParameter( "requestedAction" + postFix);
    	// compareTo returning zero means an exact, case-sensitive match, so a requestedAction
    	// value only counts when it names this action with the same suffix.
    	if( StringUtility.isEmptyString( check) == false && check.compareTo( actionToCheckFor + postFix) == 0)
    		return true;
    	
    	return false;
    }
    
    protected OrganizationService getOrgService()
    {
    	return getWebuiUtil().getOrgService();
    }

    protected PersonService getPersonService()
    {
    	return getWebuiUtil().getPersonService();
    }

    protected CustomService getCustomService()
    {
        return getWebuiUtil().getCustomService();
    }

    protected ErrorMessageService getErrorMessageService()
    {
    	return getWebuiUtil().getErrorMessageService();
    }

    protected NotificationService getNotificationService()
    {
    	return getWebuiUtil().getNotificationService();
    }
    
    /**
     * Object-model overload; it passes the map straight to WebUIUtility instead of extracting the
     * request first.
     */
    protected Organization getRequstedOrganization(Map objectModel)
    {
    	return getWebuiUtil().getRequestedOrganization( objectModel);
    }
    
    protected Organization getRequestedOrganization(Request request)
    {
    	return getWebuiUtil().getRequestedOrganization( request);
    }

    protected NodeService getNodeService()
    {
    	return getWebuiUtil().getNodeService();
    }
    
    protected NodeServiceView getNodeServiceView()
    {
    	return getWebuiUtil().getNodeServiceView();
    }

    protected ClusterService getClusterService()
    {
    	return getWebuiUtil().getClusterService();
    }

    protected TeamTemplateService getTeamTemplateService()
    {
    	return getWebuiUtil().getTeamTemplateService();
    }
    
    /**
     * The bean is looked up only while the field is null, so a utility passed to setWebuiUtil, as
     * CompaniesAction's constructor does, is never replaced and needs no application context.
     */
    protected WebUIUtility getWebuiUtil() {
        if (webuiUtil == null)
            setWebuiUtil((WebUIUtility)getBean("webUIUtility"));
        return webuiUtil;
    }
    
    /**
     * Both overloads delegate to WebUIUtility.getActionIds with the current request, so they
     * return the same selection.
     */
    protected List<String> getActionIds( Map objectModel)
    {
    	return getWebuiUtil().getActionIds( getRequest( objectModel));
    }

    protected List<String> getActionIds( Request request)
    {
    	return getWebuiUtil().getActionIds( request);
    }
    
    public void setWebuiUtil(WebUIUtility webuiUtil) {
        this.webuiUtil = webuiUtil;
    }
}
