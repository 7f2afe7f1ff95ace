/*
 * Wraps a native wave-format object behind ISpeechWaveFormatEx and exposes each format field as a
 * getter and setter pair. The factories and constructors mirror the voice-status wrapper: a zero
 * pointer or a null IUnknown yields null, and otherwise the pointer, interface id and increment
 * flag go to IDispatchJCW. Getters seed a Variant with the flag true, call vtblCall, read the
 * value back and release it. Setters wrap the argument with the flag false and read nothing back.
 * The call numbers pair up, a getter using one and its setter the next; getFormatTag uses 28 and
 * setFormatTag uses 32.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechWaveFormatEx;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

public class ISpeechWaveFormatExJCW extends IDispatchJCW implements ISpeechWaveFormatEx,IDispatch
{
	/* static methods to get corresponding JCW Interface */
	public static ISpeechWaveFormatEx getISpeechWaveFormatExFromComPtr(int iUnknownComPtr,boolean save) throws ComJniException
	{
		if (iUnknownComPtr == 0)
			return null; 

		return new ISpeechWaveFormatExJCW(iUnknownComPtr,save); 
	}
	
	/**
	 * Goes through the one-argument constructor, which passes ISpeechWaveFormatEx.IID to the base
	 * class.
	 */
	public static ISpeechWaveFormatEx getISpeechWaveFormatExFromComPtr(int iDispatchComPtr) throws ComJniException
	{
		if (iDispatchComPtr == 0)
			return null; 

		return new ISpeechWaveFormatExJCW(iDispatchComPtr); 
	}
	
	public static ISpeechWaveFormatEx getISpeechWaveFormatExFromUnknown(IUnknown obj) throws ComJniException
	{
		if (obj == null)
			return null; 
		return new ISpeechWaveFormatExJCW(obj);
	}
	
	/**
	 * Uses the three-argument constructor, so the wrapper gets ISpeechWaveFormatEx.IID and the
	 * caller's increment flag as given.
	 */
	public static ISpeechWaveFormatEx convertComPtrToISpeechWaveFormatEx(int iUnknownComPtr,boolean increment) throws ComJniException
	{
		if (iUnknownComPtr == 0)
			return null; 
		return new ISpeechWaveFormatExJCW(iUnknownComPtr,true,increment);		
	}

	protected ISpeechWaveFormatExJCW(int iUnknownComPtr,boolean increment) throws ComJniException
	{
		super(iUnknownComPtr,increment);
	}

	protected ISpeechWaveFormatExJCW(int iUnknownComPtr) throws ComJniException
	{
		super(iUnknownComPtr,ISpeechWaveFormatEx.IID);
	}

	/**
	 * Accepts a caller-chosen interface id in place of ISpeechWaveFormatEx.IID.
	 */
	protected ISpeechWaveFormatExJCW(int iUnknownComPtr,Guid iid) throws ComJniException
	{
		super(iUnknownComPtr,iid);
	}

	protected ISpeechWaveFormatExJCW(IUnknown obj) throws ComJniException
	{
		super(obj,ISpeechWaveFormatEx.IID);		
	}

	protected ISpeechWaveFormatExJCW(IUnknown obj,Guid iid) throws ComJniException
	{
		super(obj,iid);
	}

	protected ISpeechWaveFormatExJCW(int iUnknownComPtr,boolean oldObj,boolean increment) throws ComJniException
	{
		super(iUnknownComPtr,ISpeechWaveFormatEx.IID,increment);
	}

	protected ISpeechWaveFormatExJCW(int iUnknownComPtr,Guid iid,boolean increment) throws ComJniException
	{
		super(iUnknownComPtr,iid,increment);
	}


	/**
	 * The short fields (format tag, channels, block align, bits per sample) use a short 0 seed and
	 * getShort; the int fields use an int seed and getInt.
	 */
	public short getFormatTag()  throws ComJniException
	{
		Variant $94DebugArray[] = new Variant[]
		{
			new Variant((short)0,(short)2,true)
		};

		vtblCall(28,$94DebugArray,ISpeechWaveFormatEx.IID);
		short ret = $94DebugArray[0].getShort();
		for(int i=0; i < $94DebugArray.length; i++)
		{
			$94DebugArray[i].release();
		}
		return ret;
	}

	public void setFormatTag(short FormatTag)  throws ComJniException
	{
		// The caller's value goes into the Variant with the flag false; nothing is read back after
		// vtblCall, and the Variant is released before returning.
		Variant $95DebugArray[] = new Variant[]
		{
			new Variant(FormatTag,(short)2,false)
		};

		// 32 is one step of 4 past getFormatTag's 28; every getter and setter pair keeps this
		// spacing up to setBitsPerSample at 72.
		vtblCall(32,$95DebugArray,ISpeechWaveFormatEx.IID);
		for(int i=0; i < $95DebugArray.length; i++)
		{
			$95DebugArray[i].release();
		}
	}

	public short getChannels()  throws ComJniException
	{
		Variant $96DebugArray[] = new Variant[]
		{
			new Variant((short)0,(short)2,true)
		};

		vtblCall(36,$96DebugArray,ISpeechWaveFormatEx.IID);
		short ret = $96DebugArray[0].getShort();
		for(int i=0; i < $96DebugArray.length; i++)
		{
			$96DebugArray[i].release();
		}
		return ret;
	}

	public void setChannels(short Channels)  throws ComJniException
	{
		Variant $97DebugArray[] = new Variant[]
		{
			new Variant(Channels,(short)2,false)
		};

		vtblCall(40,$97DebugArray,ISpeechWaveFormatEx.IID);
		for(int i=0; i < $97DebugArray.length; i++)
		{
			$97DebugArray[i].release();
		}
	}

	/**
	 * The sample rate is a full int. A rate such as 44100 fits here but would not fit in a short,
	 * whose maximum is 32767.
	 */
	public int getSamplesPerSec()  throws ComJniException
	{
		Variant $98DebugArray[] = new Variant[]
		{
			new Variant(0,(short)3,true)
		};

		vtblCall(44,$98DebugArray,ISpeechWaveFormatEx.IID);
		int ret = $98DebugArray[0].getInt();
		for(int i=0; i < $98DebugArray.length; i++)
		{
			$98DebugArray[i].release();
		}
		return ret;
	}

	public void setSamplesPerSec(int SamplesPerSec)  throws ComJniException
	{
		Variant $99DebugArray[] = new Variant[]
		{
			new Variant(SamplesPerSec,(short)3,false)
		};

		vtblCall(48,$99DebugArray,ISpeechWaveFormatEx.IID);
		for(int i=0; i < $99DebugArray.length; i++)
		{
			$99DebugArray[i].release();
		}
	}

	/**
	 * Read and written as int, like the sample rate, with 52 for the getter and 56 for the setter.
	 */
	public int getAvgBytesPerSec()  throws ComJniException
	{
		Variant $100DebugArray[] = new Variant[]
		{
			new Variant(0,(short)3,true)
		};

		vtblCall(52,$100DebugArray,ISpeechWaveFormatEx.IID);
		int ret = $100DebugArray[0].getInt();
		for(int i=0; i < $100DebugArray.length; i++)
		{
			$100DebugArray[i].release();
		}
		return ret;
	}

	public void setAvgBytesPerSec(int AvgBytesPerSec)  throws ComJniException
	{
		Variant $101DebugArray[] = new Variant[]
		{
			new Variant(AvgBytesPerSec,(short)3,false)
		};

		vtblCall(56,$101DebugArray,ISpeechWaveFormatEx.IID);
		for(int i=0; i < $101DebugArray.length; i++)
		{
			$101DebugArray[i].release();
		}
	}

	public short getBlockAlign()  throws ComJniException
	{
		Variant $102DebugArray[] = new Variant[]
		{
			new Variant((short)0,(short)2,true)
		};

		vtblCall(60,$102DebugArray,ISpeechWaveFormatEx.IID);
		short ret = $102DebugArray[0].getShort();
		for(int i=0; i < $102DebugArray.length; i++)
		{
			$102DebugArray[i].release();
		}
		return ret;
	}

	public void setBlockAlign(short BlockAlign)  throws ComJniException
	{
		Variant $103DebugArray[] = new Variant[]
		{
			new Variant(BlockAlign,(short)2,false)
		};

		vtblCall(64,$103DebugArray,ISpeechWaveFormatEx.IID);
		for(int i=0; i < $103DebugArray.length; i++)
		{
			$103DebugArray[i].release();
		}
	}

	public short getBitsPerSample()  throws ComJniException
	{
		Variant $104DebugArray[] = new Variant[]
		{
			new Variant((short)0,(short)2,true)
		};

		vtblCall(68,$104DebugArray,ISpeechWaveFormatEx.IID);
		short ret = $104DebugArray[0].getShort();
		for(int i=0; i < $104DebugArray.length; i++)
		{
			$104DebugArray[i].release();
		}
		return ret;
	}

	public void setBitsPerSample(short BitsPerSample)  throws ComJniException
	{
		Variant $105DebugArray[] = new Variant[]
		{
			new Variant(BitsPerSample,(short)2,false)
		};

		vtblCall(72,$105DebugArray,ISpeechWaveFormatEx.IID);
		for(int i=0; i < $105DebugArray.length; i++)
		{
			$105DebugArray[i].release();
		}
	}

	public Variant getExtraData()  throws ComJniException
	{
		// Unlike the other getters, the seed is an empty Variant wrapped in another Variant, and
		// the result is unwrapped with getVariant rather than a typed getter, so the caller
		// receives a Variant.
		Variant $106sTmpFor;
		$106sTmpFor = new Variant();
		Variant $106DebugArray[] = new Variant[]
		{
			new Variant($106sTmpFor,true)
		};

		vtblCall(76,$106DebugArray,ISpeechWaveFormatEx.IID);
		// ret is taken out before the loop releases the outer Variant in the array.
		Variant ret = $106DebugArray[0].getVariant();
		for(int i=0; i < $106DebugArray.length; i++)
		{
			$106DebugArray[i].release();
		}
		return ret;
	}

	public void setExtraData(Variant ExtraData)  throws ComJniException
	{
		// The argument is built with createVTblVArg rather than the typed constructor and flag
		// that the other setters use.
		Variant $107DebugArray[] = new Variant[]
		{
			createVTblVArg(ExtraData)
		};

		// 80 is the highest call number in this class, one step past getExtraData's 76.
		vtblCall(80,$107DebugArray,ISpeechWaveFormatEx.IID);
		for(int i=0; i < $107DebugArray.length; i++)
		{
			$107DebugArray[i].release();
		}
	}


}
