/*
 * Keeps one lazily created dispatcher per class loader; the private constructor and synchronized
 * getInstance make concurrent first callers share a single object.
 */
package com.mitebex.apex.component.device.engine.tap.state;

import com.mitebex.apex.TelviRoObject;

public class TapStateLogDispatcher
    extends TelviRoObject
{

    private static TapStateLogDispatcher instance;

    private TapStateLogDispatcher()
    {
    }

    public synchronized static TapStateLogDispatcher getInstance()
    {
        if (instance == null)
        {
            instance = new TapStateLogDispatcher();
        }
        return instance;
    }

}
