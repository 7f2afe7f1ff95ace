/*
 * Declares a COM automation interface that describes an audio wave format as getter and setter
 * pairs. The format tag, channels, block alignment and bits per sample are shorts, sample and byte
 * rates are ints, and extra data travels as a Variant.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.Variant;
import com.inzoom.util.Guid;

public interface ISpeechWaveFormatEx extends IDispatch
{
    public static final Guid IID = new Guid(0x7a1ef0d5, (short) 0x1581, (short) 0x4741, new char[]{});

    /**
     * Java short and int are signed, so a short field above 32767 reads back negative; for
     * example, a 16-bit value of 0xFFFF comes back as -1.
     */
    public short getFormatTag() throws ComJniException;

    public void setFormatTag(short FormatTag) throws ComJniException;

    public short getChannels() throws ComJniException;

    public void setChannels(short Channels) throws ComJniException;

    public int getSamplesPerSec() throws ComJniException;

    public void setSamplesPerSec(int SamplesPerSec) throws ComJniException;

    public int getAvgBytesPerSec() throws ComJniException;

    public void setAvgBytesPerSec(int AvgBytesPerSec) throws ComJniException;

    public short getBlockAlign() throws ComJniException;

    public void setBlockAlign(short BlockAlign) throws ComJniException;

    public short getBitsPerSample() throws ComJniException;

    public void setBitsPerSample(short BitsPerSample) throws ComJniException;

    public Variant getExtraData() throws ComJniException;

    public void setExtraData(Variant ExtraData) throws ComJniException;
    
}
