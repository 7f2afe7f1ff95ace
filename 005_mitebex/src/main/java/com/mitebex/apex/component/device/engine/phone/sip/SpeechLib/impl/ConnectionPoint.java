/*
 * Connects event sinks to a COM object. find asks the object for its connection point container,
 * looks up the point for one dispinterface and wraps the returned pointer. advise and unadvise
 * then attach and detach a sink through that point. Every call goes through a raw vtable offset:
 * each slot is 4 bytes, and the first three slots hold the IUnknown methods.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.impl;

import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

/**
 * The connection point (IConnectionPoint) through which a COM object fires the events of one
 * dispinterface; found through the object's IConnectionPointContainer.
 */
class ConnectionPoint extends IUnknownJCW
{
	// IID of IConnectionPointContainer ----------------
	static final Guid IID_IConnectionPointContainer = new Guid(0xb196b284, (short)0xbab4, (short)0x101a, new char[] {0xb6, 0x9c, 0x00, 0xaa, 0x00, 0x34, 0x1d, 0x07});

	// IID of IConnectionPoint ----------------
	static final Guid IID_IConnectionPoint = new Guid(0xb196b286, (short)0xbab4, (short)0x101a, new char[] {0xb6, 0x9c, 0x00, 0xaa, 0x00, 0x34, 0x1d, 0x07});

	private ConnectionPoint(int comPtr) throws ComJniException
	{
		super(comPtr, IID_IConnectionPoint);
	}

	/**
	 * IConnectionPointContainer::FindConnectionPoint (VTable offset: 16) on the source.
	 */
	static ConnectionPoint find(IUnknown source, Guid diid) throws ComJniException
	{
		// Offset 16 is the fifth slot: three IUnknown slots (0, 4, 8), then EnumConnectionPoints
		// at 12 and FindConnectionPoint at 16.
		Container container = new Container(source);
		try
		{
			// The second Variant is the out slot that the call fills with the found connection
			// point.
			Variant[] vargs = new Variant[] {new Variant(diid, true), new Variant((IUnknown) null, true)};
			container.vtblCall(16, vargs);
			// The pointer is detached before the Variants are released, so the ConnectionPoint
			// built below keeps it.
			int comPtr = vargs[1].detachUnknownPtr();
			for (int i=0; i<vargs.length; i++) vargs[i].release();
			// A zero pointer means no point came back; the finally block still releases the
			// container.
			if (comPtr == 0) throw new ComJniException("no connection point for " + diid);
			return new ConnectionPoint(comPtr);
		}
		finally
		{
			// The container serves only the lookup and is released on every path, whether the
			// lookup succeeds or throws.
			container.release();
		}
	}

	/**
	 * Advise (VTable offset: 20): connects the sink.
	 *
	 * @return the cookie that identifies the connection
	 */
	int advise(IUnknown sink) throws ComJniException
	{
		// The second Variant is an out slot that receives the cookie. Offset 20 is Advise, which
		// follows GetConnectionInterface at 12 and GetConnectionPointContainer at 16.
		Variant[] vargs = new Variant[] {new Variant(sink, false), new Variant(0, Variant.VT_I4, true)};
		vtblCall(20, vargs, IID_IConnectionPoint);
		int cookie = vargs[1].getInt();
		for (int i=0; i<vargs.length; i++) vargs[i].release();
		return cookie;
	}

	/**
	 * Unadvise (VTable offset: 24): disconnects the sink of the cookie.
	 */
	void unadvise(int cookie) throws ComJniException
	{
		// The cookie must be the value advise returned for this sink; offset 24 is Unadvise.
		Variant[] vargs = new Variant[] {new Variant(cookie, Variant.VT_I4, false)};
		vtblCall(24, vargs, IID_IConnectionPoint);
		for (int i=0; i<vargs.length; i++) vargs[i].release();
	}

	/** The IConnectionPointContainer of the event source (QueryInterface). */
	private static class Container extends IUnknownJCW
	{
		Container(IUnknown source) throws ComJniException
		{
			super(source, IID_IConnectionPointContainer);
		}

		/**
		 * Fixes the interface id, so find can call the container with only an offset.
		 */
		void vtblCall(int offset, Variant[] vargs) throws ComJniException
		{
			super.vtblCall(offset, vargs, IID_IConnectionPointContainer);
		}
	}
}
