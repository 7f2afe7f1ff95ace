/*
 * Holds two named int option values, 0 and 1, for alpha entry.
 */
package com.mitebex.apex.component.device.engine.phone;

import com.mitebex.apex.TelviRoObject;

public class AlphaEntryOption extends TelviRoObject
{
   public static final int ALPHA_ENTRY_OPTION_ZERO = 0;
   public static final int ALPHA_ENTRY_OPTION_ONE = 1;
}
