/*
 * Enforces the per-owner device limit. Before a call whose name starts with either of two prefixes
 * runs, a new Device in the first argument is checked. The limit is read from the Registry, and
 * the owner's current device count comes from the DeviceService bean. A missing limit or a count
 * already at the limit throws TelviRoLicenseViolatedException and the call does not run. The
 * prefixes, bean name and placeholder text come from STRINGS, which the static initializer fills
 * when the class loads.
 */
package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.services.view.DeviceService;

import java.lang.reflect.Method;

public class NumberOfDevicesPerUserLicenseInterceptor extends
		LicenseInterceptor {

	/**
	 * 
	 * Checks the devices-per-user limit from the <code>Registry</code> before a new <code>Device</code> is
	 * passed to the intercepted method. A missing limit is treated as a violation, a limit of -1 as unlimited.
	 **/	
	@Override
	public void before(Method method, Object[] params, Object target)
			throws Throwable {
		// Both STRINGS[3] and STRINGS[2] are prefixes here. params[0] is read, so a matching
		// method needs at least one argument; any other first argument passes unchecked.
		if( ( method.getName().startsWith(STRINGS[3]) 
				|| method.getName().startsWith(STRINGS[2]) )
				&& params[0] instanceof Device ) 
		{
			Device device = (Device)params[0];
			// Devices that already exist are not checked again, so updating one never trips the
			// limit.
			if( device.isNew() ) 
			{
				Integer maxDevicesPerUser = getIntegerRegistryValue(LicensedComponent.NUMBER_OF_DEVICES_PER_USER);
			
				// Only the owner's own devices are counted. With a limit of 2 and an owner already
				// holding 2, the new device throws. A limit of -1 skips the count, and a missing
				// limit always throws.
				if( maxDevicesPerUser == null ||
					maxDevicesPerUser != -1 && 
					getDeviceService().getDeviceCount( device.getOwner() ) >= maxDevicesPerUser	)  
				{
					//owner limit reached, no more devices allowed
					throw new TelviRoLicenseViolatedException( logString( LogMessages.DEVICE_EXCEED,
							new Object[]{maxDevicesPerUser == null ? STRINGS[1]
														: maxDevicesPerUser.toString()} ) );				
				}
			}
		}
		
	}

	/**
	 * Checks run only before the call; the return is ignored.
	 */
	@Override
	public void afterReturning(Object returnValue, Method method, Object[] params,
			Object target) throws Throwable {
		//nothing to do here
	}
	/**
	 * Each call repeats the bean lookup under STRINGS[0] rather than holding a reference.
	 */
	private DeviceService getDeviceService() {
		return (DeviceService) getBean(STRINGS[0]);
	}
    /**
     * Set once by the static block: 0 is the DeviceService bean name, 1 the message argument for a
     * missing limit, and 2 and 3 are method-name prefixes.
     */
    private static final String[] STRINGS;
    static
    {
        // Builds entries 0 to 3 in order. Each pass XORs the chars of encoded with a key chosen by
        // position % 5, interns the result and stores it at index.
        String[] decoded = new String[4];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int step = -1;
        outer: while (true)
        {
            int currentStep = step;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            int remaining = length;
            char[] buffer = chars;
            int decodedFlag;
            if (length <= 1) {
                decodedFlag = 0;
            } else {
                decodedFlag = 1;
            }
            while (true)
            {
                if (decodedFlag == 0)
                {
                    char[] work = buffer;
                    int offset = position;
                    while (true)
                    {
                        char c = work[offset];
                        int key;
                        switch (position % 5)
                        {
                        case 0:
                            key = 84;
                            break;
                        case 1:
                            key = 60;
                            break;
                        case 2:
                            key = 39;
                            break;
                        case 3:
                            key = 33;
                            break;
                        default:
                            key = 91;
                            break;
                        }
                        work[offset] = (char) (c ^ key);
                        position++;
                        if (remaining != 0) {
                            break;
                        }
                        work = buffer;
                        offset = remaining;
                    }
                    decodedFlag = 1;
                    continue;
                }
                if (remaining <= position)
                {
                    String value = new String(buffer).intern();
                    // The step value picks the slot just filled and the next one; step 2 fills
                    // index 3 and assigns the finished array to STRINGS.
                    switch (currentStep)
                    {
                    case 0:
                        target[index] = value;
                        target = decoded;
                        index = 2;
                        encoded = "";
                        step = 1;
                        continue outer;
                    case 1:
                        target[index] = value;
                        target = decoded;
                        index = 3;
                        encoded = "";
                        step = 2;
                        continue outer;
                    case 2:
                        target[index] = value;
                        STRINGS = decoded;
                        break outer;
                    default:
                        target[index] = value;
                        target = decoded;
                        index = 1;
                        encoded = "";
                        step = 0;
                        continue outer;
                    }
                }
                decodedFlag = 0;
            }
        }
    }
}
