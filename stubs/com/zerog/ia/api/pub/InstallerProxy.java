// Stand-in for InstallerProxy of the InstallAnywhere custom-code API (com.zerog.ia.api.pub), which
// no registry serves. The installer host is absent here: the proxy keeps the installer variables
// in a map, expands $NAME$ references against it, reads localized texts from the same variables,
// finds installer resources on the class path, and offers a registry service that cannot write
// (there is no Windows registry to change).
package com.zerog.ia.api.pub;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class InstallerProxy implements VariableAccess, I18NAccess
{
	/** one installer session per process, shared by every custom action and rule */
	private static final InstallerProxy SESSION = new InstallerProxy();

	private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.\\-]*");

	private final Map<String, Object> variables = new HashMap<String, Object>();

	protected InstallerProxy()
	{
	}

	static InstallerProxy session()
	{
		return SESSION;
	}

	/** "$NAME$" and "NAME" name the same variable */
	private static String key(String name)
	{
		if (name != null && name.length() > 1 && name.startsWith("$") && name.endsWith("$"))
			return name.substring(1, name.length() - 1);
		return name;
	}

	public synchronized Object getVariable(String name)
	{
		return variables.get(key(name));
	}

	public synchronized Object setVariable(String name, Object value)
	{
		return variables.put(key(name), value);
	}

	/**
	 * Expands every $NAME$ in text: "$/$" is the file separator, "$;$" the path separator, a set
	 * variable gives its value, an unset one the empty string. Text that is no reference stays.
	 */
	public synchronized String substitute(String text)
	{
		if (text == null)
			return null;
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < text.length())
		{
			int start = text.indexOf('$', i);
			int end = start < 0 ? -1 : text.indexOf('$', start + 1);
			if (end < 0)
			{
				out.append(text, i, text.length());
				break;
			}
			out.append(text, i, start);
			String name = text.substring(start + 1, end);
			if (name.equals("/"))
				out.append(File.separator);
			else if (name.equals(";"))
				out.append(File.pathSeparator);
			else if (NAME.matcher(name).matches())
			{
				Object value = variables.get(name);
				out.append(value == null ? "" : value.toString());
			}
			else
			{
				// no reference: keep the first '$' and look again from the second
				out.append('$');
				i = start + 1;
				continue;
			}
			i = end + 1;
		}
		return out.toString();
	}

	/** the localized text for key: here the variable of that name, else null */
	public synchronized String getValue(String key)
	{
		Object value = variables.get(key(key));
		return value == null ? null : value.toString();
	}

	/** a resource of the installer archive, looked up on the class path */
	public URL getResource(String path)
	{
		if (path == null)
			return null;
		String p = path.replace(File.separatorChar, '/');
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null)
			loader = InstallerProxy.class.getClassLoader();
		return loader.getResource(p.startsWith("/") ? p.substring(1) : p);
	}

	/** a service of the installer; only the registry service exists, and it cannot write */
	public Object getService(Class<?> service)
	{
		if (service == SimpleRegistryManager.class)
		{
			// Both methods return false without changing anything, whereas the installer's own
			// registry service writes and deletes values in the Windows registry.
			return new SimpleRegistryManager()
			{
				public boolean setRegistryKeyValue(String key, String valueName, Object value)
				{
					return false;
				}

				public boolean deleteRegistryKeyValue(String key, String valueName)
				{
					return false;
				}
			};
		}
		return null;
	}
}
