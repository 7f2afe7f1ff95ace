// Stand-in for CustomCodeRule of the InstallAnywhere custom-code API (com.zerog.ia.api.pub), the
// base class of an installer condition written in Java. The installer host is absent; each rule
// gets the proxy of the process's installer session.
package com.zerog.ia.api.pub;

public abstract class CustomCodeRule
{
	/** the installer session this rule is evaluated in */
	protected InstallerProxy ruleProxy;

	protected CustomCodeRule()
	{
		this.ruleProxy = InstallerProxy.session();
	}

	/** true when the condition holds */
	public abstract boolean evaluateRule();
}
