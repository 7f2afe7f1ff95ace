// Stand-in for ComJniException of the JacoZoom COM-Java bridge (com.inzoom.comjni): the checked
// exception every COM call declares. The stand-ins throw it wherever a call would need the native
// COM runtime, which is absent here.
package com.inzoom.comjni;

public class ComJniException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ComJniException(String message)
	{
		super(message);
	}
}
