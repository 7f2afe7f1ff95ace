// Stand-in for ComJniException of the JacoZoom COM-Java bridge (com.inzoom.comjni): the checked
// exception every COM call declares. The stand-ins throw it wherever a call would need the native
// COM runtime, which is absent here.
package com.inzoom.comjni;

public class ComJniException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** the COM HRESULT of the failure; E_FAIL when none applies */
	private final int hresult;

	public ComJniException(String message)
	{
		this(message, 0x80004005);
	}

	public ComJniException(String message, int hresult)
	{
		super(message);
		this.hresult = hresult;
	}

	public int getHResult()
	{
		return hresult;
	}
}
