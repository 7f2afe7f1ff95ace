/*
 * Declares one COM lookup, remoteQueryService. The guid and riid arrays select the service, and
 * the ppvObject array receives the resulting IUnknown.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public interface IServiceProvider extends IUnknown {

	public Guid IID = new Guid(0x6d5140c1, (short) 0x7436, (short) 0x11ce,
			new char[] {});

	public void remoteQueryService(Guid[] guidWorkaround1,
			Guid[] riid, IUnknown[] ppvObject) throws ComJniException;

}
