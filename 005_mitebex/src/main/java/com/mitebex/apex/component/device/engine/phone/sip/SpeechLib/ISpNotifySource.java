/*
 * Lets a caller choose how notifications are delivered: to an ISpNotifySink, a window message, a
 * callback function, a callback interface or a Win32 event. The wParam and lParam values are
 * passed alongside the window and callback targets. waitForNotifyEvent takes a timeout in
 * milliseconds, and getNotifyEventHandle returns void like the other methods.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.util.Guid;

public interface ISpNotifySource extends IUnknown {

	public static final Guid IID = new Guid(0x5eff4aef, (short) 0x8487,
			(short) 0x11d2, new char[] {});

	public void setNotifySink(ISpNotifySink pNotifySink) throws ComJniException;

	public void setNotifyWindowMessage(_RemotableHandle hWnd, int Msg, int wParam, int lParam)
	throws ComJniException;

	public void setNotifyCallbackFunction(NativeMemory pfnCallback, int wParam,
			int lParam) throws ComJniException;

	public void setNotifyCallbackInterface(NativeMemory pSpCallback
	, int wParam, int lParam) throws ComJniException;

	public void setNotifyWin32Event() throws ComJniException;

	public void waitForNotifyEvent(int dwMilliseconds) throws ComJniException;

	public void getNotifyEventHandle() throws ComJniException;

}
