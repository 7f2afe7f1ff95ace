// Stand-in for the Variant class of the JacoZoom COM-Java bridge (com.inzoom.comjni), which no
// Maven registry serves. A COM VARIANT is kept here as a plain Java value with its VARTYPE and a
// by-reference flag; arrays and pointer slots are held the same way, so a Variant never touches
// native memory. Calls that would need the native COM runtime are made by the wrappers
// (IUnknownJCW), not here.
package com.inzoom.comjni;

import com.inzoom.util.Guid;

public class Variant
{
	private static final short VT_EMPTY = 0;
	public static final short VT_I4 = 3;
	private static final short VT_R4 = 4;
	public static final short VT_BSTR = 8;
	private static final short VT_DISPATCH = 9;
	private static final short VT_ERROR = 10;
	private static final short VT_BOOL = 11;
	public static final short VT_VARIANT = 12;
	private static final short VT_UNKNOWN = 13;
	private static final short VT_PTR = 26;
	private static final short VT_CARRAY = 28;
	private static final short VT_LPWSTR = 31;
	private static final short VT_CLSID = 72;
	private static final short VT_BYREF = 0x4000;

	/** DISP_E_PARAMNOTFOUND, the error value that marks an omitted optional parameter */
	private static final int DISP_E_PARAMNOTFOUND = 0x80020004;

	private Object value;
	private short vt;
	private boolean byRef;

	public Variant()
	{
		this(null, VT_EMPTY, false);
	}

	private Variant(Object value, short vt, boolean byRef)
	{
		this.value = value;
		this.vt = vt;
		this.byRef = byRef;
	}

	public Variant(int value, short vt, boolean byRef) { this((Object) Integer.valueOf(value), vt, byRef); }
	public Variant(byte value, short vt, boolean byRef) { this((Object) Byte.valueOf(value), vt, byRef); }
	public Variant(short value, short vt, boolean byRef) { this((Object) Short.valueOf(value), vt, byRef); }
	public Variant(long value, short vt, boolean byRef) { this((Object) Long.valueOf(value), vt, byRef); }
	public Variant(float value, boolean byRef) { this((Object) Float.valueOf(value), VT_R4, byRef); }
	public Variant(String value, short vt, boolean byRef) { this((Object) value, vt, byRef); }

	public Variant(boolean value, boolean byRef) { this((Object) Boolean.valueOf(value), VT_BOOL, byRef); }
	public Variant(IUnknown value, boolean byRef) { this((Object) value, value instanceof IDispatch ? VT_DISPATCH : VT_UNKNOWN, byRef); }
	public Variant(Variant value, boolean byRef) { this((Object) value, VT_VARIANT, byRef); }
	public Variant(Guid value, boolean byRef) { this((Object) value, VT_CLSID, byRef); }
	/** a pointer slot of the given type; a null memory block is a NULL pointer */
	public Variant(NativeMemory value, short vt) { this((Object) value, vt, false); }
	/** an out-slot for a pointer to memory the callee fills */
	public Variant(NativeMemory value) { this((Object) value, VT_PTR, true); }
	/** an out-slot for wide strings the callee fills */
	public Variant(NativeStringsW value) { this((Object) value, VT_LPWSTR, true); }


	// ---- factories ----

	/** a by-reference slot pointing at the given address (a structure buffer or 0) */
	public static Variant createByRefWrapper(int pointer)
	{
		return new Variant((Object) Integer.valueOf(pointer), VT_PTR, true);
	}

	/** a void** out-slot whose pointer value is written back into holder */
	public static Variant createPPVoidWrapper(Object holder)
	{
		return new Variant(holder, VT_PTR, true);
	}

	/** the value COM expects for an omitted optional parameter */
	public static Variant createNoParam()
	{
		return new Variant((Object) Integer.valueOf(DISP_E_PARAMNOTFOUND), VT_ERROR, false);
	}

	/** wraps a Java array as a C-style array */
	public static Variant wrapCStyleArray(Object array)
	{
		return new Variant(array, (short) (VT_CARRAY | VT_BYREF), true);
	}

	/** wraps a Java array as a C-style array of the given element type */
	public static Variant wrapCStyleArray(Object array, short elementType)
	{
		return wrapCStyleArray(array);
	}

	// ---- setters ----

	public void setInt(int v) { value = Integer.valueOf(v); vt = VT_I4; }
	public void setString(String v) { value = v; vt = VT_BSTR; }
	public void setBoolean(boolean v) { value = Boolean.valueOf(v); vt = VT_BOOL; }

	// ---- getters ----

	private Number number()
	{
		if (value instanceof Number)
			return (Number) value;
		if (value instanceof Boolean)
			return Integer.valueOf(((Boolean) value).booleanValue() ? -1 : 0);
		if (value instanceof Variant)
			return ((Variant) value).number();
		if (value instanceof String)
		{
			try
			{
				return Double.valueOf(((String) value).trim());
			}
			catch (NumberFormatException e)
			{
				return Integer.valueOf(0);
			}
		}
		return Integer.valueOf(0);
	}

	public int getInt() { return number().intValue(); }
	public short getShort() { return number().shortValue(); }
	public byte getByte() { return number().byteValue(); }
	public long getLong() { return number().longValue(); }
	public float getFloat() { return number().floatValue(); }

	public boolean getBoolean()
	{
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		if (value instanceof Variant)
			return ((Variant) value).getBoolean();
		return number().intValue() != 0;
	}

	public String getString()
	{
		if (value instanceof Variant)
			return ((Variant) value).getString();
		return value == null ? null : value.toString();
	}

	/** the value converted to an int, as VariantChangeType to VT_I4 would */
	public int toInt()
	{
		// Truncates toward zero and turns a non-numeric string into 0, by way of getInt; COM's
		// VariantChangeType to VT_I4 rounds a fraction instead (2.7 gives 3, not 2) and fails with
		// DISP_E_TYPEMISMATCH on a non-numeric string.
		return getInt();
	}

	public Variant getVariant()
	{
		if (value instanceof Variant)
			return (Variant) value;
		return this;
	}

	public IUnknown getUnknown()
	{
		if (value instanceof Variant)
			return ((Variant) value).getUnknown();
		return value instanceof IUnknown ? (IUnknown) value : null;
	}

	public Guid getGuid()
	{
		if (value instanceof Variant)
			return ((Variant) value).getGuid();
		return value instanceof Guid ? (Guid) value : null;
	}

	/**
	 * Takes the interface pointer out of this slot; the slot no longer owns it. Without the native
	 * runtime no slot ever receives a COM pointer, so this is 0 unless a pointer value was stored.
	 */
	public int detachUnknownPtr()
	{
		int ptr = (value instanceof Integer && (vt == VT_UNKNOWN || vt == VT_DISPATCH || vt == VT_PTR)) ? ((Integer) value).intValue() : 0;
		value = null;
		vt = VT_EMPTY;
		return ptr;
	}

	/** copies the wrapped C-style array back into the given Java array */
	public void getCStyleArrayValues(Object target)
	{
		if (value != null && value != target && value.getClass().isArray() && target != null)
			System.arraycopy(value, 0, target, 0, Math.min(java.lang.reflect.Array.getLength(value), java.lang.reflect.Array.getLength(target)));
	}

	/** the interface pointers held by a wrapped array of interfaces */
	public int[] getCStyleUnknownArrayValues(int count)
	{
		int[] out = new int[count];
		if (value instanceof int[])
			System.arraycopy(value, 0, out, 0, Math.min(count, ((int[]) value).length));
		return out;
	}

	/** copies the pointer of a void** out-slot into holder */
	public void getPPVoidReturnValue(Object holder)
	{
		if (holder instanceof int[] && value instanceof int[] && holder != value)
			((int[]) holder)[0] = ((int[]) value)[0];
	}

	/** frees what the slot holds */
	public void release()
	{
		value = null;
		vt = VT_EMPTY;
	}
}
