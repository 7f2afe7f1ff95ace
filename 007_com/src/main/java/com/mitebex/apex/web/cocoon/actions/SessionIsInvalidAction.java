/*
 * Reports through its return value whether the current request lacks a usable session. It returns
 * an empty map when there is no session or the requested session id is not valid, and null
 * otherwise. In a Cocoon sitemap only a non-null map lets the action's nested steps run.
 */
package com.mitebex.apex.web.cocoon.actions;

import java.util.Map;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.thread.ThreadSafe;
import org.apache.cocoon.acting.AbstractAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

/**
 * Returns an empty map if the session is missing or its requested id is invalid,
 * otherwise null.
 */
public class SessionIsInvalidAction extends AbstractAction implements ThreadSafe {

	/**
	 * @see org.apache.cocoon.acting.Action#act(Redirector, SourceResolver, Map, String, Parameters)
	 */
	public Map act(
		Redirector redirector,
		SourceResolver resolver,
		Map objectModel,
		String src,
		Parameters parameters)
		throws Exception {

		Request req = ObjectModelHelper.getRequest(objectModel);

		// getSession(false) only looks a session up and never creates one.
		if (req.getSession(false) == null) {
			if (getLogger().isDebugEnabled()) {
				getLogger().debug("No session object");
			}
			return EMPTY_MAP;
		}

		else if (!req.isRequestedSessionIdValid()) {
			if (getLogger().isDebugEnabled()) {
				getLogger().debug("Requested session id is invalid");
			}
			return EMPTY_MAP;
		}
		return null;
	}
}
