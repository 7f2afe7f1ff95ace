/*
 * Finds persisted script objects by running a Hibernate query. The static initializer builds the
 * query text and its parameter names from decoded constants and the ScriptObjectProxy class name.
 * queryScriptObject then binds an object id's key and name into that query and returns the raw
 * result list.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectId;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class ScriptDAO extends HibernateDaoSupport
{
	protected static String SCRIPT_VAR_CLASS;
	protected static String SCRIPT_OBJ_CLASS;
	protected static String HSQL_GET_OBJECT_BY_NAME;
	
	private static final String[] parts;
	static{
		parts = new String[3];
		parts[0] = decode("");
		parts[1] = decode("");
		parts[2] = decode("");
		SCRIPT_VAR_CLASS = ScriptVariable.class.getName();
		SCRIPT_OBJ_CLASS = ScriptObjectProxy.class.getName();
		HSQL_GET_OBJECT_BY_NAME = parts[2] + SCRIPT_OBJ_CLASS + decode("");

	}
	/**
	 * Returns every matching row, untyped and unfiltered; callers cast the elements and must
	 * handle an empty list.
	 */
	protected List queryScriptObject(ScriptObjectId objectId)
	{
		Session session = getSession();
		Query query = session.createQuery(HSQL_GET_OBJECT_BY_NAME);
		// setString binds named parameters, so parts[0] and parts[1] are parameter names, not
		// values.
		query.setString(parts[0], objectId.getObjectKey());
		query.setString(parts[1], objectId.getName());
		return query.list();
	}

	// Decodes an obfuscated string constant.
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		// A one-character input gets an extra XOR with 0x70 here, so that character is XORed twice
		// in total.
		if (chars.length == 1) {
			chars[0] ^= 0x70;
		}
		// The key cycles through five values by index mod 5; for example, index 7 gives 7 % 5 = 2
		// and uses key 84.
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 116;
				break;
			case 1:
				key = 77;
				break;
			case 2:
				key = 84;
				break;
			case 3:
				key = 77;
				break;
			default:
				key = 112;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
