/*
 * Declares a COM automation interface of four int properties, each with a getter and a setter.
 * ISpeechRecoGrammar takes it as an argument in both setWordSequenceData and setTextSelection.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.util.Guid;

public interface ISpeechTextSelectionInformation extends IDispatch
{
    public static final Guid IID = new Guid(0x3b9c7e7a, (short) 0x6eee, (short) 0x4ded, new char[]{});

    public void setActiveOffset(int ActiveOffset) throws ComJniException;

    public int getActiveOffset() throws ComJniException;

    public void setActiveLength(int ActiveLength) throws ComJniException;

    public int getActiveLength() throws ComJniException;

    public void setSelectionOffset(int SelectionOffset) throws ComJniException;

    public int getSelectionOffset() throws ComJniException;

    public void setSelectionLength(int SelectionLength) throws ComJniException;

    public int getSelectionLength() throws ComJniException;
    
}
