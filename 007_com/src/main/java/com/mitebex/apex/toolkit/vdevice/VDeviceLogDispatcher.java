/*
 * Holds one lazily created instance, built under the class lock so every caller shares it.
 */
package com.mitebex.apex.toolkit.vdevice;

import com.mitebex.apex.TelviRoObject;

public class VDeviceLogDispatcher extends TelviRoObject {
	static VDeviceLogDispatcher instance;


	public static synchronized VDeviceLogDispatcher getInstance() {
		if (instance == null)
			instance = new VDeviceLogDispatcher();

		return instance;
	}


}
