/*
 * Contract to register a key, optionally with a string set, and to unregister it.
 */
package com.mitebex.apex.component.hub.ape2.apjc;

import java.util.Set;

public interface RegistrationHandler
{
	public void register(String s);
	public void register(String s, Set<String> set);
	public void unregister(String s);
}
