/*
 * Maps page names to the actions that handle them. setActions replaces the whole map, and
 * getActions hands out the live map, so changes made through either are seen by later lookups.
 */
package com.mitebex.apex.web.cocoon.actions;

import java.util.HashMap;
import java.util.Map;

/**
 * The actions the governing action hands a request to, by the name of the page requested. The
 * map is filled from the Spring configuration ("actionRegistry" bean).
 */
public class ActionRegistry {

	/**
	 * Starts empty, so every lookup returns null until a map is set.
	 */
	private Map<String, ApplicationContextAwareAction> actions = new HashMap<String, ApplicationContextAwareAction>();

	/**
	 * The action registered for the page, or null when the page has none.
	 */
	public ApplicationContextAwareAction getAction(String actionName) {
		// A null name returns null without querying the map.
		return actionName == null ? null : actions.get(actionName);
	}

	public Map<String, ApplicationContextAwareAction> getActions() {
		return actions;
	}

	public void setActions(Map<String, ApplicationContextAwareAction> actions) {
		this.actions = actions;
	}
}
