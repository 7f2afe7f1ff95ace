/*
 * Pairs a category name with an array of SoapAttributes. The setter stores the array reference and
 * the getter returns that same reference, so a change made to the array through either side is
 * seen by both.
 */
package com.mitebex.apex.web.soap;

/**
 * A custom attribute category with the attributes to add to it.
 */
public class SoapCategory {
	String categoryName;
	SoapAttributes[] attributes;

	public SoapCategory() {
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public SoapAttributes[] getAttributes() {
		return attributes;
	}

	public void setAttributes(SoapAttributes[] attributes) {
		this.attributes = attributes;
	}
}
