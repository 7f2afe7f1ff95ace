package com.mitebex.apex.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Component types: the screens list node components in the order of the default comparator
 * (display names, case ignored).
 */
public class ComponentTypeTest
{
    @Test
    public void defaultComparatorOrdersByDisplayNameIgnoringCase()
    {
        List<ComponentType> types = new ArrayList<ComponentType>(Arrays.asList(ComponentType.SERVICE_BROKER,
            ComponentType.HTTP_VOICE_DEVICE_ENGINE, ComponentType.HUB, ComponentType.TAPL_DEVICE_ENGINE,
            ComponentType.BES_DEVICE_ENGINE, ComponentType.HTTP_CLIENT_DEVICE_ENGINE, ComponentType.NOTIFICATION_RSP_PROCESSOR));

        Collections.sort(types, ComponentType.getDefaultComparator());

        assertEquals(Arrays.asList(ComponentType.BES_DEVICE_ENGINE, ComponentType.HTTP_CLIENT_DEVICE_ENGINE,
            ComponentType.HTTP_VOICE_DEVICE_ENGINE, ComponentType.HUB, ComponentType.NOTIFICATION_RSP_PROCESSOR,
            ComponentType.SERVICE_BROKER, ComponentType.TAPL_DEVICE_ENGINE), types);
        assertEquals("Notification Rsp Processor", ComponentType.NOTIFICATION_RSP_PROCESSOR.getFormattedName());
    }

    @Test
    public void comparingWithNoTypeIsRefused()
    {
        try
        {
            ComponentType.getDefaultComparator().compare(ComponentType.HUB, null);
            fail("null must be refused");
        }
        catch (ClassCastException expected)
        {
            // the comparator's contract
        }
    }
}
