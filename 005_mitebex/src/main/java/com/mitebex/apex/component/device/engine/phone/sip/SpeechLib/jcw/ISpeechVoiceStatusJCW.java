/*
 * Wraps a native speech voice-status object behind the ISpeechVoiceStatus interface so Java
 * callers can read its fields. The static factories turn a raw pointer or an IUnknown into a
 * wrapper and return null for a zero pointer or a null object. The protected constructors hand the
 * pointer, an interface id and a count flag to IDispatchJCW. Each getter follows one pattern:
 * build a one-element Variant array, call vtblCall with a fixed number and the interface id, read
 * the result from the first element, release every element, and return the value.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechVoiceStatus;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

/**
 * Declares no fields of its own; every constructor passes the pointer or object on to
 * IDispatchJCW, which keeps it.
 */
public class ISpeechVoiceStatusJCW extends IDispatchJCW implements ISpeechVoiceStatus,IDispatch
{
	/* static methods to get corresponding JCW Interface */
	public static ISpeechVoiceStatus getISpeechVoiceStatusFromComPtr(int iUnknownComPtr,boolean save) throws ComJniException
	{
		if (iUnknownComPtr == 0)
			return null; 

		return new ISpeechVoiceStatusJCW(iUnknownComPtr,save); 
	}
	
	/**
	 * Unlike the overload above, this one goes through the one-argument constructor, which ties
	 * the wrapper to ISpeechVoiceStatus.IID.
	 */
	public static ISpeechVoiceStatus getISpeechVoiceStatusFromComPtr(int iDispatchComPtr) throws ComJniException
	{
		if (iDispatchComPtr == 0)
			return null; 

		return new ISpeechVoiceStatusJCW(iDispatchComPtr); 
	}
	
	public static ISpeechVoiceStatus getISpeechVoiceStatusFromUnknown(IUnknown obj) throws ComJniException
	{
		if (obj == null)
			return null; 
		return new ISpeechVoiceStatusJCW(obj);
	}
	
	/**
	 * Goes through the three-argument constructor, so the wrapper is tied to
	 * ISpeechVoiceStatus.IID and the caller's increment flag reaches super unchanged.
	 */
	public static ISpeechVoiceStatus convertComPtrToISpeechVoiceStatus(int iUnknownComPtr,boolean increment) throws ComJniException
	{
		if (iUnknownComPtr == 0)
			return null; 
		return new ISpeechVoiceStatusJCW(iUnknownComPtr,true,increment);		
	}

	protected ISpeechVoiceStatusJCW(int iUnknownComPtr,boolean increment) throws ComJniException
	{
		super(iUnknownComPtr,increment);
	}

	protected ISpeechVoiceStatusJCW(int iUnknownComPtr) throws ComJniException
	{
		super(iUnknownComPtr,ISpeechVoiceStatus.IID);
	}

	/**
	 * Lets a caller name an interface id other than ISpeechVoiceStatus.IID.
	 */
	protected ISpeechVoiceStatusJCW(int iUnknownComPtr,Guid iid) throws ComJniException
	{
		super(iUnknownComPtr,iid);
	}

	protected ISpeechVoiceStatusJCW(IUnknown obj) throws ComJniException
	{
		super(obj,ISpeechVoiceStatus.IID);		
	}

	protected ISpeechVoiceStatusJCW(IUnknown obj,Guid iid) throws ComJniException
	{
		super(obj,iid);
	}

	protected ISpeechVoiceStatusJCW(int iUnknownComPtr,boolean oldObj,boolean increment) throws ComJniException
	{
		super(iUnknownComPtr,ISpeechVoiceStatus.IID,increment);
	}

	protected ISpeechVoiceStatusJCW(int iUnknownComPtr,Guid iid,boolean increment) throws ComJniException
	{
		super(iUnknownComPtr,iid,increment);
	}


	public int getCurrentStreamNumber()  throws ComJniException
	{
		// The Variant is seeded with 0 and the flag true so vtblCall can fill it; its value is
		// read before the release loop runs.
		Variant $73DebugArray[] = new Variant[]
		{
			new Variant(0,(short)3,true)
		};

		// The number passed to vtblCall selects which native member runs. Across the getters it
		// rises by 4, from 28 here to 72 in getVisemeId, in the same order as the methods appear.
		vtblCall(28,$73DebugArray,ISpeechVoiceStatus.IID);
		int ret = $73DebugArray[0].getInt();
		// Releases each Variant in the array once the result has been taken out; with one element
		// the loop runs once.
		for(int i=0; i < $73DebugArray.length; i++)
		{
			$73DebugArray[i].release();
		}
		return ret;
	}

	public int getLastStreamNumberQueued()  throws ComJniException
	{
		Variant $74DebugArray[] = new Variant[]
		{
			new Variant(0,(short)3,true)
		};

		vtblCall(32,$74DebugArray,ISpeechVoiceStatus.IID);
		int ret = $74DebugArray[0].getInt();
		for(int i=0; i < $74DebugArray.length; i++)
		{
			$74DebugArray[i].release();
		}
		return ret;
	}

	public int getLastHResult()  throws ComJniException
	{
		Variant $75DebugArray[] = new Variant[]
		{
			new Variant(0,(short)3,true)
		};

		vtblCall(36,$75DebugArray,ISpeechVoiceStatus.IID);
		int ret = $75DebugArray[0].getInt();
		for(int i=0; i < $75DebugArray.length; i++)
		{
			$75DebugArray[i].release();
		}
		return ret;
	}

	public int getRunningState()  throws ComJniException
	{
		Variant $76DebugArray[] = new Variant[]
		{
			new Variant(0,(short)3,true)
		};

		vtblCall(40,$76DebugArray,ISpeechVoiceStatus.IID);
		// Reads with toInt where every other getter in this class uses getInt.
		int ret = $76DebugArray[0].toInt();
		for(int i=0; i < $76DebugArray.length; i++)
		{
			$76DebugArray[i].release();
		}
		return ret;
	}

	/**
	 * The four input word and sentence getters differ only in their call number, 44 through 56 in
	 * steps of 4.
	 */
	public int getInputWordPosition()  throws ComJniException
	{
		Variant $77DebugArray[] = new Variant[]
		{
			new Variant(0,(short)3,true)
		};

		vtblCall(44,$77DebugArray,ISpeechVoiceStatus.IID);
		int ret = $77DebugArray[0].getInt();
		for(int i=0; i < $77DebugArray.length; i++)
		{
			$77DebugArray[i].release();
		}
		return ret;
	}

	public int getInputWordLength()  throws ComJniException
	{
		Variant $78DebugArray[] = new Variant[]
		{
			new Variant(0,(short)3,true)
		};

		vtblCall(48,$78DebugArray,ISpeechVoiceStatus.IID);
		int ret = $78DebugArray[0].getInt();
		for(int i=0; i < $78DebugArray.length; i++)
		{
			$78DebugArray[i].release();
		}
		return ret;
	}

	public int getInputSentencePosition()  throws ComJniException
	{
		Variant $79DebugArray[] = new Variant[]
		{
			new Variant(0,(short)3,true)
		};

		vtblCall(52,$79DebugArray,ISpeechVoiceStatus.IID);
		int ret = $79DebugArray[0].getInt();
		for(int i=0; i < $79DebugArray.length; i++)
		{
			$79DebugArray[i].release();
		}
		return ret;
	}

	public int getInputSentenceLength()  throws ComJniException
	{
		Variant $80DebugArray[] = new Variant[]
		{
			new Variant(0,(short)3,true)
		};

		vtblCall(56,$80DebugArray,ISpeechVoiceStatus.IID);
		int ret = $80DebugArray[0].getInt();
		for(int i=0; i < $80DebugArray.length; i++)
		{
			$80DebugArray[i].release();
		}
		return ret;
	}

	public String getLastBookmark()  throws ComJniException
	{
		// A null String seeds the Variant so it starts empty and is filled by the call; the text
		// is read back with getString.
		String $81sTmpFor;
		$81sTmpFor = (String)null;
		Variant $81DebugArray[] = new Variant[]
		{
			new Variant($81sTmpFor,(short)8,true)
		};

		vtblCall(60,$81DebugArray,ISpeechVoiceStatus.IID);
		String ret = $81DebugArray[0].getString();
		for(int i=0; i < $81DebugArray.length; i++)
		{
			$81DebugArray[i].release();
		}
		return ret;
	}

	public int getLastBookmarkId()  throws ComJniException
	{
		Variant $82DebugArray[] = new Variant[]
		{
			new Variant(0,(short)3,true)
		};

		vtblCall(64,$82DebugArray,ISpeechVoiceStatus.IID);
		int ret = $82DebugArray[0].getInt();
		for(int i=0; i < $82DebugArray.length; i++)
		{
			$82DebugArray[i].release();
		}
		return ret;
	}

	/**
	 * Phoneme and viseme ids come back as short, so the seed Variant is built from a short 0 and
	 * read with getShort.
	 */
	public short getPhonemeId()  throws ComJniException
	{
		Variant $83DebugArray[] = new Variant[]
		{
			new Variant((short)0,(short)2,true)
		};

		vtblCall(68,$83DebugArray,ISpeechVoiceStatus.IID);
		short ret = $83DebugArray[0].getShort();
		for(int i=0; i < $83DebugArray.length; i++)
		{
			$83DebugArray[i].release();
		}
		return ret;
	}

	public short getVisemeId()  throws ComJniException
	{
		Variant $84DebugArray[] = new Variant[]
		{
			new Variant((short)0,(short)2,true)
		};

		vtblCall(72,$84DebugArray,ISpeechVoiceStatus.IID);
		short ret = $84DebugArray[0].getShort();
		for(int i=0; i < $84DebugArray.length; i++)
		{
			$84DebugArray[i].release();
		}
		return ret;
	}


}
