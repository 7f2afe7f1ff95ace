// Stand-in for IASys of the InstallAnywhere custom-code API (com.zerog.ia.api.pub): the installer's
// console stream. Without the installer host it is the process's standard output.
package com.zerog.ia.api.pub;

import java.io.PrintStream;

public final class IASys
{
	public static final PrintStream out = System.out;

	private IASys()
	{
	}
}
