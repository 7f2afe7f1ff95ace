/*
 * Extends ISpNotifySink with init methods that pick where a notification is forwarded: a window
 * message, a callback function, a callback interface or a Win32 event handle. wParam and lParam
 * accompany the message and callback targets, and fCloseHandleOnRelease is passed as an int flag
 * with the event handle.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.util.Guid;

public interface ISpNotifyTranslator extends ISpNotifySink {

	public static final Guid IID = new Guid(0xaca16614, (short) 0x5d3d,
			(short) 0x11d2, new char[] {});

	public void initWindowMessage(_RemotableHandle hWnd, int Msg, int wParam, int lParam)
	throws ComJniException;

	public void initCallback(NativeMemory pfnCallback, int wParam,
			int lParam) throws ComJniException;

	public void initSpNotifyCallback(NativeMemory pSpCallback,
			int wParam, int lParam) throws ComJniException;

	public void initWin32Event(NativeMemory hEvent, int fCloseHandleOnRelease) throws ComJniException;

	public void wait_(int dwMilliseconds) throws ComJniException;

	public void getEventHandle() throws ComJniException;

}
