// Stand-in for UninstallerProxy of the InstallAnywhere custom-code API (com.zerog.ia.api.pub):
// what an uninstall step sees. It shares the variables of the installer session.
package com.zerog.ia.api.pub;

public class UninstallerProxy implements VariableAccess
{
	private final InstallerProxy session;

	public UninstallerProxy()
	{
		this.session = InstallerProxy.session();
	}

	public Object getVariable(String name)
	{
		return session.getVariable(name);
	}

	public Object setVariable(String name, Object value)
	{
		return session.setVariable(name, value);
	}

	public String substitute(String text)
	{
		return session.substitute(text);
	}
}
