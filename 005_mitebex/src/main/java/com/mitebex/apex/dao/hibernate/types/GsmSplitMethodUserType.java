/*
 * Specializes EnumUserType for the SplitMethod enum by passing its class token to the superclass
 * constructor.
 */
package com.mitebex.apex.dao.hibernate.types;

import com.mitebex.apex.model.engines.providers.GsmServiceProvider.SplitMethod;

public class GsmSplitMethodUserType extends EnumUserType<SplitMethod>
{
	public GsmSplitMethodUserType()
	{
		super(SplitMethod.class);
	}
}
