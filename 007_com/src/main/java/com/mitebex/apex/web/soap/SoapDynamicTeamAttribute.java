/*
 * Pairs a category with an attribute name for one dynamic team criterion. The two-argument
 * constructor fills both at once, while the empty one leaves both null for setter-based binding.
 */
package com.mitebex.apex.web.soap;

/**
 * One custom attribute criterion of a dynamic team: category and attribute name.
 */
public class SoapDynamicTeamAttribute {
	String category;
	String attribute;

	public SoapDynamicTeamAttribute() {
	}

	public SoapDynamicTeamAttribute(String category, String attribute) {
		this.category = category;
		this.attribute = attribute;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
}
