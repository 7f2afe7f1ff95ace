// Stand-in for ManagedCocoonPortlet of the Cocoon 2.1 portlet block (org.apache.cocoon.portlet),
// which no registry serves (only the Cocoon core jar is published and Cocoon 2.2 dropped the
// class). The real class runs a Cocoon engine inside a JSR-168 portal and passes each portlet
// request to its sitemap. That engine is absent here: the portlet initializes (configuration,
// portlet context, logger), but an action or render request fails with UnavailableException.
package org.apache.cocoon.portlet;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletContext;
import javax.portlet.PortletException;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.UnavailableException;

import org.apache.avalon.framework.logger.ConsoleLogger;
import org.apache.avalon.framework.logger.Logger;

/**
 * Unlike the real portlet, init builds no Cocoon engine and only keeps the portlet context and a
 * warn-level console logger, so processAction and render log a warning naming the portlet and then
 * throw UnavailableException.
 */
public class ManagedCocoonPortlet extends GenericPortlet
{
	/** the context of the portlet application, set by init */
	protected PortletContext portletContext;

	private Logger logger;

	public ManagedCocoonPortlet()
	{
	}

	public void init(PortletConfig config) throws PortletException
	{
		super.init(config);
		this.portletContext = config.getPortletContext();
		initLogger();
	}

	/** sets up the logger of the portlet */
	protected void initLogger()
	{
		this.logger = new ConsoleLogger(ConsoleLogger.LEVEL_WARN);
	}

	protected Logger getLogger()
	{
		return logger;
	}

	public void processAction(ActionRequest request, ActionResponse response) throws PortletException, IOException
	{
		throw unavailable();
	}

	public void render(RenderRequest request, RenderResponse response) throws PortletException, IOException
	{
		throw unavailable();
	}

	private UnavailableException unavailable()
	{
		if (getLogger() != null)
			getLogger().warn("Cocoon portlet engine not available; request of portlet " + getPortletName() + " refused");
		return new UnavailableException("Cocoon portlet engine not available");
	}
}
