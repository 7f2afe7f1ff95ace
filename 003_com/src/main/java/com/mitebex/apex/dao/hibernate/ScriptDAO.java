/*
 * Looks up persisted script objects through a Hibernate session by a two-part key. The query text
 * and its two parameter names are built in static initializers at class load, each by passing a
 * char array through prepareChars and then unmask; queryScriptObject binds the key's object key
 * and name to those parameters and returns the raw result list.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectId;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;

import java.util.List;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class ScriptDAO extends HibernateDaoSupport {
	protected  static String SCRIPT_VAR_CLASS = ScriptVariable.class.getName();
	protected static String SCRIPT_OBJ_CLASS = ScriptObjectProxy.class.getName();

	/**
	 * The proxy class's fully qualified name is placed between two decoded fragments, so the query
	 * follows that class's name.
	 */
	protected static String HSQL_GET_OBJECT_BY_NAME = 
		unmask(prepareChars("")) + SCRIPT_OBJ_CLASS + unmask(prepareChars(""));

	 /**
	  * Order matters: queryScriptObject binds the object key to index 0 and the name to index 1.
	  */
	 private static final String[] PARAM_NAMES = new String[]{unmask(prepareChars("")), unmask(prepareChars(""))};

	protected List queryScriptObject(ScriptObjectId key)
	{
		Query query = getSession().createQuery(HSQL_GET_OBJECT_BY_NAME);
		query.setString(PARAM_NAMES[0], key.getObjectKey());
		query.setString(PARAM_NAMES[1], key.getName());
		return query.list();
	}

	// First step of decoding a masked string literal: single-char strings get their char flipped
	private static char[] prepareChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x69;
		}
		return chars;
	}

	// Second step of decoding a masked string literal: xor each char with a rotating key
	private static String unmask(char[] chars)
	{
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key repeats every five positions; for example index 7 gives 7 % 5 = 2, so key
			// 108.
			switch (i % 5) {
				case 0:
					key = 10;
					break;
				case 1:
					key = 50;
					break;
				case 2:
					key = 108;
					break;
				case 3:
					key = 92;
					break;
				default:
					key = 105;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the pooled instance, so equal decoded strings share one object.
		return new String(chars).intern();
	}
}
