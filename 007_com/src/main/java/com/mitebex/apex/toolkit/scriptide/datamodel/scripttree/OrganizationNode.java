/*
 * Stores an organization's id and name as string properties of the tree node, under XML tag names
 * that Localization supplies for the keys orgId and name. The id is converted to text on every
 * write and parsed back on every read.
 */
package com.mitebex.apex.toolkit.scriptide.datamodel.scripttree;

import com.mitebex.apex.toolkit.scriptide.util.Localization;
import com.mitebex.apex.toolkit.scriptide.util.Validator;

import org.w3c.dom.Element;

/**
 * An organization node of a script tree; its children are script package nodes.
 */
public class OrganizationNode extends Node implements Organization {
	private static final long serialVersionUID = 1L;

	private static final String KEY_ORGID = "orgId";
	private static final String KEY_NAME = "name";

	/**
	 * Creates an organization node.
	 * @param orgId the id of the organization
	 * @param name the name of the organization
	 */
	public OrganizationNode(int orgId, String name) {
		super(true);
		setOrgId(orgId);
		setName(name);
	}

	/**
	 * Creates an organization node from its stored properties.
	 */
	public OrganizationNode(Element element) {
		// Nothing is validated here, so the properties are taken as stored; a missing or
		// non-numeric id fails only when getOrgId parses it.
		super(element, true);
	}

	public int getOrgId() {
		// Parses on each call, e.g. a stored "42" gives 42, and anything non-numeric throws
		// NumberFormatException.
		return Integer.parseInt(getProperty(Localization.getXMLTag(KEY_ORGID)));
	}

	public void setOrgId(int orgId) {
		setProperty(Localization.getXMLTag(KEY_ORGID), Integer.toString(orgId));
	}

	public String getName() {
		return getProperty(Localization.getXMLTag(KEY_NAME));
	}

	public void setName(String name) {
		Validator.nonnull(name);
		setProperty(Localization.getXMLTag(KEY_NAME), name);
	}
}
