// Stand-in for InstallException of the InstallAnywhere custom-code API (com.zerog.ia.api.pub): a
// custom action throws it to report a failed install or uninstall step.
package com.zerog.ia.api.pub;

public class InstallException extends Exception
{
	private static final long serialVersionUID = 1L;

	public InstallException()
	{
	}

	public InstallException(String message)
	{
		super(message);
	}
}
