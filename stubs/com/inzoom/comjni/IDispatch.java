// Stand-in for the IDispatch interface of the JacoZoom COM-Java bridge (com.inzoom.comjni).
package com.inzoom.comjni;

public interface IDispatch extends IUnknown
{
}
