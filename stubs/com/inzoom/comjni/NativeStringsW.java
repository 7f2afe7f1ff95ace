// Stand-in for the NativeStringsW class of the JacoZoom COM-Java bridge (com.inzoom.comjni): an
// out-slot for wide (UTF-16) strings a COM method returns. The project only passes it through to
// calls that cannot be made without the native bridge, so it holds nothing here.
package com.inzoom.comjni;

public class NativeStringsW
{
}
