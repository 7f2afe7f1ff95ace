/*
 * Two-way conversion contract: toModelObject feeds the model property, and toStringValue feeds the
 * staging column. getModelClass names the type both directions agree on.
 */
package com.mitebex.apex.datasynchronizer.processor.field;

/**
 * Converts between the string form of a staging value and the model property type.
 */
public interface ModelTypeMapper {

	/**
	 * @return the type of the model property
	 */
	public Class getModelClass();

	/**
	 * Mappers whose conversion depends on the organization use this; the Boolean and String
	 * mappers ignore it.
	 */
	public void setOrgId(long orgId);

	/**
	 * @return the model value for the staging string
	 */
	public Object toModelObject(String value);

	/**
	 * @return the staging string for the model value
	 */
	public String toStringValue(Object modelObject);
}
