/*
 * Declares a small COM automation interface, reached through getTimes on ISpeechRecoResult, with
 * four getters and no setters; all except getTickCount return a Variant.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechRecoResultTimes extends IDispatch
{
    public static final Guid IID = new Guid(0x62b3b8fb, (short) 0xf6e7, (short) 0x41be, new char[]{});

    public Variant getStreamTime() throws ComJniException;

    public Variant getLength() throws ComJniException;

    public int getTickCount() throws ComJniException;

    public Variant getOffsetFromStart() throws ComJniException;
    
}
