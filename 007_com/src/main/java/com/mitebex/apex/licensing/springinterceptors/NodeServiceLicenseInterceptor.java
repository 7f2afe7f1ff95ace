/*
 * Guards node creation against licensed node counts. Before a call whose name matches one of two
 * patterns runs, a new NodeImpl in the first argument is checked against the Registry limit for
 * its role. A TelviRoLicenseViolatedException stops the call when that limit is missing or already
 * reached. Limits come from getIntegerRegistryValue, and live counts come from the NodeService
 * bean that getNodeService looks up by name. Method names, the bean name and the placeholder text
 * all come from STRINGS, which the static initializer fills once when the class loads.
 */
package com.mitebex.apex.licensing.springinterceptors;

import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.licensing.LogMessages;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.NodeImpl;
import com.mitebex.apex.services.view.NodeService;

import java.lang.reflect.Method;

public class NodeServiceLicenseInterceptor extends LicenseInterceptor {

	public NodeService getNodeService() {
		// No reference is kept, so every check repeats the lookup under the name held in
		// STRINGS[0].
		return (NodeService) getBean(STRINGS[0]);
	}
	/**
	 * 
	 * Checks the node license limits before a new <code>Node</code> is passed to the intercepted method.
	 * Notification server and application server nodes have separate limits in the <code>Registry</code>.
	 * A missing limit is treated as a violation, a limit of -1 as unlimited.
	 **/
	@Override
	public void before(Method method, Object[] arguments, Object target)
			throws Throwable 
	{
		// Matches the exact name in STRINGS[3] or any name starting with STRINGS[2]. A matching
		// method must take at least one argument, because arguments[0] is read next. Other calls,
		// and first arguments that are not NodeImpl, pass without a check.
		if( ( method.getName().equals(STRINGS[3]) 
				|| method.getName().startsWith(STRINGS[2]) )
				&& arguments[0] instanceof NodeImpl ) 
		{	
			Node node = (Node)arguments[0];	
			
			if( node != null && node.isNew() ) 
			{
				// A node flagged with both roles is checked only against the notification server
				// limit, and a node with neither role passes unchecked.
				if( node.isNotificationServer() ) 
				{
					Integer maxNSNodes = getIntegerRegistryValue(LicensedComponent.NUMBER_OF_NS_NODES);
					// && binds tighter than ||, so a missing limit throws at once, -1 skips the
					// count, and otherwise the call fails when the active count already equals the
					// limit. With a limit of 3, 3 active nodes throw and 2 pass. The new node is
					// not yet counted, hence >=.
					if( maxNSNodes == null || maxNSNodes != -1 && getNodeService().getSystemActiveNSNodeCount() >= maxNSNodes) 
					{												
							//node limit reached, adding a node is not permitted
							throw new TelviRoLicenseViolatedException(logString(LogMessages.NODES_EXCEED,
									new Object[]{maxNSNodes == null ? STRINGS[1]
														: maxNSNodes.toString()}));				
					}
				} 
				else if( node.isApplicationServer() ) 
				{
					Integer maxASNodes = getIntegerRegistryValue(LicensedComponent.NUMBER_OF_AS_NODES);
					// Same rule as the notification server branch, but using the application
					// server limit and the active application server count.
					if( maxASNodes == null || maxASNodes != -1 && getNodeService().getSystemActiveASNodeCount() >= maxASNodes) 
					{												
						//node limit reached, adding a node is not permitted
						throw new TelviRoLicenseViolatedException(logString(LogMessages.NODEA_EXCEED,
								new Object[]{maxASNodes == null ? STRINGS[1]
													: maxASNodes.toString()}));				
					}				
				}
			}
		}
	}

	/**
	 * All checking happens in before; nothing runs once the intercepted method has returned.
	 */
	@Override
	public void afterReturning(Object returnValue, Method method, Object[] arguments,
			Object target) throws Throwable {
		//Nothing to do here
	}
    /**
     * Four entries set once by the static block: 0 is the NodeService bean name, 1 the message
     * argument for a missing limit, 2 a method-name prefix and 3 an exact method name.
     */
    private static final String[] STRINGS;
    static
    {
        // Fills the entries in the order 0, 1, 2, 3. step starts at -1, and each pass XORs every
        // char of encoded, interns the result, stores it at index, then moves index and step on.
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
            // A buffer longer than one char first reaches the length test below; a shorter one
            // goes straight into the XOR loop.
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
                        // The key cycles through five fixed values by position. For example,
                        // position 7 gives 7 % 5 = 2, so key 59.
                        switch (position % 5)
                        {
                        case 0:
                            key = 82;
                            break;
                        case 1:
                            key = 96;
                            break;
                        case 2:
                            key = 59;
                            break;
                        case 3:
                            key = 5;
                            break;
                        default:
                            key = 36;
                            break;
                        }
                        work[offset] = (char) (c ^ key);
                        position++;
                        // remaining holds the buffer length, so for a non-empty buffer each pass
                        // XORs one char and returns to the length test.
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
                    // step -1 stores index 0, step 0 stores index 1, step 1 stores index 2, and
                    // step 2 stores index 3 and publishes the array.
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
