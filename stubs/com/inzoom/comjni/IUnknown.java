// Stand-in for the IUnknown interface of the JacoZoom COM-Java bridge (com.inzoom.comjni).
package com.inzoom.comjni;

public interface IUnknown
{
	/** drops this wrapper's reference to the COM object */
	void release() throws ComJniException;
}
