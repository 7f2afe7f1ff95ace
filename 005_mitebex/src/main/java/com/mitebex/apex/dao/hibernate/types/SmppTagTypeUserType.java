/*
 * Same pattern for the TagType enum: the no-argument constructor hands TagType.class to
 * EnumUserType.
 */
package com.mitebex.apex.dao.hibernate.types;

import com.mitebex.apex.model.engines.providers.SmppSMSCParameter.TagType;

public class SmppTagTypeUserType extends EnumUserType<TagType>
{
	public SmppTagTypeUserType()
	{
		super(TagType.class);
	}
}
