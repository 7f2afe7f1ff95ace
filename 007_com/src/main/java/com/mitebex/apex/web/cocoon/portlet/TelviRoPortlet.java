/*
 * Cocoon portlet that wraps each action and render call in an OpenSessionInViewWrapper, so that a
 * Hibernate session stays bound to the request thread for the whole Cocoon pipeline and is
 * released afterwards. init builds the wrapper with its defaults and reads the Spring root context
 * from the portlet context, and every request then uses both. Each request is tagged with its
 * phase before it is handed to Cocoon. Static helpers build render or action URLs that carry a
 * Cocoon path and its query parameters as portlet parameters.
 */
package com.mitebex.apex.web.cocoon.portlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.avalon.framework.logger.CommonsLogger;
import org.apache.avalon.framework.logger.Logger;
import org.apache.cocoon.portlet.ManagedCocoonPortlet;
import org.apache.cocoon.util.NetUtils;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;

/**
 * Cocoon portlet that keeps a Hibernate session open around every action
 * and render request by means of an OpenSessionInViewWrapper.
 */
public class TelviRoPortlet extends ManagedCocoonPortlet {
	    private static final Logger logger = new CommonsLogger ( LogFactory.getLog(TelviRoPortlet.class), TelviRoPortlet.class.getName() );
	    
	    /**
	     * Request attribute name set to ACTION_REQUEST or RENDER_REQUEST on each call, so code
	     * that reads the request can tell which portlet phase is running.
	     */
	    public static final String REQUEST_TYPE = "telviro-request-type";
	    public static final String ACTION_REQUEST = "action";
	    public static final String RENDER_REQUEST = "render";
	    
	    private OpenSessionInViewWrapper hibernateWrapper;
	    
	    ApplicationContext applicationContext;			// The Spring context!
	    
	    public TelviRoPortlet() {
	        super();
	    }

	    public void init(PortletConfig conf) throws PortletException {
	        super.init(conf);
	        // A new wrapper with default settings (single-session mode, bean "sessionFactory", no
	        // filter bean) is assigned on every init, replacing any wrapper set earlier through
	        // setHibernateWrapper.
	        hibernateWrapper = new OpenSessionInViewWrapper();
	        
	        applicationContext = (ApplicationContext) portletContext.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);

	    }

	    @Override
	    public void processAction ( ActionRequest req, ActionResponse res ) throws PortletException, IOException {
	        req.setAttribute(REQUEST_TYPE, ACTION_REQUEST);
	        // before sits outside the try, so if it throws, after is not run. after is in finally,
	        // so it runs even when Cocoon fails, unbinding and releasing the session and clearing
	        // the thread-local state so that a pooled thread starts the next request clean.
	        hibernateWrapper.before(applicationContext);
	        try {
	            super.processAction(req, res);
	        } finally {
	            hibernateWrapper.after(applicationContext);
	        }
	    }

	    @Override
	    public void render( RenderRequest req, RenderResponse res ) throws PortletException, IOException {
	        req.setAttribute(REQUEST_TYPE, RENDER_REQUEST);
	        // Same bracketing as processAction; the render phase gets its own session because
	        // after cleared the action phase's thread state.
	        hibernateWrapper.before(applicationContext);
	        try {
	            super.render(req, res);
	        } finally {
	            hibernateWrapper.after(applicationContext);
	        }
	    }

	    public static PortletURL getRenderURL ( RenderResponse renderResponse, String cocoonPath ) {
	        PortletURL url = renderResponse.createRenderURL();
	        addPathToURL(url, cocoonPath);
	        return url;
	    }


	    public static PortletURL getActionURL ( RenderResponse renderResponse, String cocoonPath ) {
	        PortletURL url = renderResponse.createActionURL();
	        addPathToURL(url, cocoonPath);
	        return url;
	    }


	    private static void addPathToURL ( PortletURL url, String cocoonPath ) {
	        // Only one leading slash is removed, e.g. "/docs/view?id=4" becomes "docs/view?id=4".
	        if (cocoonPath.length() > 0 && cocoonPath.charAt(0) == '/')
	            cocoonPath = cocoonPath.substring(1);
	        Map<String,String> parameters = new HashMap(7); 
	        // deparameterize moves the query part into the map and returns the bare path; the
	        // example yields "docs/view" and {id=4}.
	        cocoonPath = NetUtils.deparameterize(cocoonPath, parameters);
	        // An empty path adds no cocoon-portlet-path parameter; a query parameter with that
	        // name is overwritten by the path.
	        if (cocoonPath.length() > 0)
	            parameters.put("cocoon-portlet-path", cocoonPath);
	        for ( Map.Entry entry: parameters.entrySet() ) {
	            String param = (String) entry.getKey();
	            Object values = entry.getValue();
	            // Any value that is not a String is cast to String[] and set as a multi-valued
	            // parameter.
	            if ( values instanceof String)
	                url.setParameter(param, (String)values);
	            else
	                url.setParameter(param, (String[]) values);
	        }
	    }

	    // Intentionally empty; logging goes through the static commons-logging logger.
	    @Override
	    protected void initLogger () {
	    }

	    @Override
	    protected Logger getLogger () {
	        return logger;
	    }

		public OpenSessionInViewWrapper getHibernateWrapper() {
			return hibernateWrapper;
		}

		public void setHibernateWrapper(OpenSessionInViewWrapper hibernateWrapper) {
			this.hibernateWrapper = hibernateWrapper;
		}

		public ApplicationContext getApplicationContext() {
			return applicationContext;
		}

		public void setApplicationContext(ApplicationContext applicationContext) {
			this.applicationContext = applicationContext;
		}
	    

}
