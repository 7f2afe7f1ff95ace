/*
 * Only two int constants, 0 and 1, with no state or methods of its own.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.TelviRoObject;

/**
 * The alphanumeric entry options.
 * 
 */
public class AlphaEntryOption extends TelviRoObject {
    public static final int ALPHA_ENTRY_OPTION_ZERO = 0;

    public static final int ALPHA_ENTRY_OPTION_ONE = 1;

}
