/*
 * Adds to ISpeechBaseStream a pair of calls that put and take the stream contents as a single
 * Variant.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechMemoryStream extends ISpeechBaseStream
{
	public static final Guid IID = new Guid(0xEEB14B68, (short)0x808B, (short)0x4ABE, new char[] { });

	public void setData(Variant Data) throws ComJniException;
	public Variant getData() throws ComJniException;
}
