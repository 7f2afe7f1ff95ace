package com.mitebex.apex;

import com.mitebex.apex.exceptions.TelviRoBadStateArgumentException;
import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;

/**
 * All objects in Apex application code inherit directly or indirectly from this class which in turns
 * derives from Foundation's FoundationObject. The sole difference for objects coming out of this
 * class is which special exceptions each raises for the checkParameter() and checkInitialized()
 * methods.
 */
public class TelviRoObject extends FoundationObject
{
    /** Left false; tested and flipped by obfuscated branches of the subclasses. */
    public static boolean z;

    /** Left false, like z; tested (and flipped only when already set) by obfuscated branches. */
    public static boolean toggle;

    /** Left false, like z. */
    public static boolean flag;

    @Override
    public FoundationRuntimeException createNullParameterException()
    {
        return new TelviRoNullArgumentException();
    }

    @Override
    public FoundationRuntimeException createInvalidParameterException()
    {
        return new TelviRoBadStateArgumentException();
    }

    @Override
    public FoundationRuntimeException createInvalidStateException()
    {
        return new TelviRoIncompleteInitializationException();
    }

}
