/*
 * Declares one callback, notify_. It carries a trailing underscore because notify is a final
 * method of java.lang.Object and cannot be redeclared.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.util.Guid;

public interface ISpNotifySink extends IUnknown {

	public static final Guid IID = new Guid(0x259684dc, (short) 0x37c3,
			(short) 0x11d2, new char[] {});

	public void notify_() throws ComJniException;

}
