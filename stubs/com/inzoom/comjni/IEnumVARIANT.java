// Stand-in for the IEnumVARIANT interface of the JacoZoom COM-Java bridge (com.inzoom.comjni).
package com.inzoom.comjni;

public interface IEnumVARIANT extends IUnknown
{
	/** fetches up to celt items into rgVar; pceltFetched[0] receives the number fetched */
	void next(int celt, Variant[] rgVar, int[] pceltFetched) throws ComJniException;
}
