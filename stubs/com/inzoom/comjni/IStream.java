// Stand-in for the IStream interface of the JacoZoom COM-Java bridge (com.inzoom.comjni).
package com.inzoom.comjni;

public interface IStream extends IUnknown
{
}
