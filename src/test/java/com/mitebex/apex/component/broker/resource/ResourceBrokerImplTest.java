package com.mitebex.apex.component.broker.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.RecordingMessageBus;
import com.mitebex.apex.component.communication.messages.ResourceBroadcastMessage;
import com.mitebex.apex.component.communication.messages.ResourceChangedMessage;
import com.mitebex.apex.component.communication.messages.ResourceRegistrationMessage;
import com.mitebex.apex.component.thread.InternalEventTimer;
import com.mitebex.apex.model.NodeComponentModelImpl;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.resource.ResourceCategoryImpl;
import com.mitebex.apex.model.resource.ResourceCategoryType;
import com.mitebex.apex.model.resource.ResourceItem;
import com.mitebex.apex.model.resource.ResourceItemDetail;
import com.mitebex.apex.model.resource.ResourceSetImpl;
import com.mitebex.apex.model.resource.ResourceSetType;
import com.mitebex.apex.services.node.ResourceService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Resource broker (job 10): a component reports a changed resource (e.g. a new voice
 * recording); the broker stores it through the resource service and broadcasts the change; the
 * broker of every node takes the broadcast, reads the item back and updates or removes its
 * local copy. Components register the resource types they use; registrations wait until the
 * phone engine directory is configured. The resource service (database), the local datastore
 * (LocalDatastoreImpl) and the resource items (ResourceItemImpl, ResourceItemDetailImpl) answer
 * from the test: these classes cannot load, their static initialisers stop at hidden strings, so
 * the job stops there.
 */
public class ResourceBrokerImplTest
{
    private final List<Object[]> serviceCalls = new ArrayList<Object[]>();
    private final List<Object[]> datastoreCalls = new ArrayList<Object[]>();
    private ResourceItem storedItem;
    private ResourceBrokerImpl broker;
    private RecordingMessageBus bus;

    private ResourceBrokerImpl broker()
    {
        ResourceBrokerImpl broker = new ResourceBrokerImpl();
        bus = RecordingMessageBus.attachTo(broker);
        NodeComponentModelImpl model = new NodeComponentModelImpl();
        model.setType(ComponentType.RESOURCE_BROKER);
        broker.setNodeComponentModel(model);
        broker.setResourceService((ResourceService) recorder(ResourceService.class, serviceCalls));
        broker.setLocalDatastore((LocalDatastore) recorder(LocalDatastore.class, datastoreCalls));
        broker.setEventTimer(new InternalEventTimer("ResourceBrokerImplTest"));
        return broker;
    }

    private Object recorder(Class<?> type, final List<Object[]> calls)
    {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args)
            {
                List<Object> call = new ArrayList<Object>();
                call.add(method.getName());
                if (args != null)
                {
                    call.addAll(Arrays.asList(args));
                }
                calls.add(call.toArray());
                String name = method.getName();
                if (name.equals("getResourceItemByItemIdentifier") || name.equals("getResourceItemByIdentifier")) return storedItem;
                if (name.equals("countResourceCategoriesByType")) return 1;
                if (name.equals("updateCachedDatastore")) return 1L;
                return null;
            }
        });
    }

    @Before
    public void createBroker()
    {
        broker = broker();
    }

    /** A resource item (ResourceItemImpl cannot load: its static initialiser stops at hidden strings). */
    private static ResourceItem item(String identifier, String domain, final Long version)
    {
        ResourceCategoryImpl category = new ResourceCategoryImpl();
        category.setType(ResourceCategoryType.VOICE_RECORDINGS.name());
        final ResourceSetImpl set = new ResourceSetImpl();
        set.setType(ResourceSetType.ENGLISH.name());
        set.setResourceCategory(category);
        final ResourceItemDetail detail = detail(identifier, domain);
        return (ResourceItem) Proxy.newProxyInstance(ResourceItem.class.getClassLoader(),
            new Class<?>[] { ResourceItem.class }, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    if (method.getName().equals("getResourceSet")) return set;
                    if (method.getName().equals("getDetail")) return detail;
                    if (method.getName().equals("getVersion")) return version;
                    throw new UnsupportedOperationException(method.getName());
                }
            });
    }

    /** The item detail (ResourceItemDetailImpl cannot load: its static initialiser stops at hidden strings). */
    private static ResourceItemDetail detail(final String identifier, final String domain)
    {
        return (ResourceItemDetail) Proxy.newProxyInstance(ResourceItemDetail.class.getClassLoader(),
            new Class<?>[] { ResourceItemDetail.class }, new InvocationHandler()
            {
                public Object invoke(Object proxy, Method method, Object[] args)
                {
                    if (method.getName().equals("getResourceIdentifier")) return identifier;
                    if (method.getName().equals("getEventDomain")) return domain;
                    throw new UnsupportedOperationException(method.getName());
                }
            });
    }

    private List<Object[]> calls(List<Object[]> calls, String name)
    {
        List<Object[]> found = new ArrayList<Object[]>();
        for (Object[] call : calls)
        {
            if (call[0].equals(name))
            {
                found.add(call);
            }
        }
        return found;
    }

    @Test
    public void changedResourceIsStoredBroadcastAndCopiedByTheBrokers()
    {
        storedItem = item("welcome", "alerts", 3L);
        ResourceIdentifier identifier = new ResourceIdentifier(storedItem);
        ResourceChangedMessage changed = new ResourceChangedMessage();
        changed.setComponentType(ComponentType.PHONE_DEVICE_ENGINE);
        changed.setResourceIdentifier(identifier);
        changed.setResourceValue(new byte[] { 1, 2, 3 });

        broker.onResourceChanged(changed);

        Object[] saved = calls(serviceCalls, "saveOrUpdateResourceItem").get(0);
        assertSame(identifier, saved[1]);
        assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) saved[2]);
        List<ResourceBroadcastMessage> broadcasts = bus.posted(ResourceBroadcastMessage.class);
        assertEquals(1, broadcasts.size());

        ResourceBrokerImpl otherNode = broker();
        otherNode.onBroadcastRequest(broadcasts.get(0));

        assertEquals(Arrays.asList("getResourceItemByItemIdentifier", "welcome", "alerts", ResourceSetType.ENGLISH),
            Arrays.asList(calls(serviceCalls, "getResourceItemByItemIdentifier").get(0)));
        ResourceIdentifier copied = (ResourceIdentifier) calls(datastoreCalls, "saveOrUpdateResource").get(0)[1];
        assertEquals("welcome", copied.getItemIdentifier());
        assertEquals(ResourceCategoryType.VOICE_RECORDINGS, copied.getCategoryType());
    }

    @Test
    public void broadcastOfADeletedItemRemovesTheLocalCopy()
    {
        storedItem = item("welcome", "alerts", ResourceItem.VERSION_ITEM_DELETED);
        ResourceBroadcastMessage broadcast = new ResourceBroadcastMessage();
        broadcast.setItemIdentifer("welcome");
        broadcast.setDomain("alerts");
        broadcast.setSetType(ResourceSetType.ENGLISH);

        broker.onBroadcastRequest(broadcast);

        assertTrue(calls(datastoreCalls, "saveOrUpdateResource").isEmpty());
        Object[] removed = calls(datastoreCalls, "removeResource").get(0);
        assertEquals(ResourceCategoryType.VOICE_RECORDINGS, removed[1]);
        assertSame(storedItem, removed[2]);
    }

    @Test
    public void removingAnUnknownResourceBroadcastsNothing()
    {
        ResourceChangedMessage removed = new ResourceChangedMessage();
        removed.setResourceIdentifier(new ResourceIdentifier());

        broker.onResourceChanged(removed);

        assertTrue(calls(serviceCalls, "deleteResourceItem").isEmpty());
        assertTrue(bus.posted.isEmpty());
    }

    @Test
    public void registrationWaitsUntilThePhoneEngineDirectoryIsConfigured()
    {
        ResourceRegistrationMessage registration = new ResourceRegistrationMessage();
        registration.setComponentType(ComponentType.PHONE_DEVICE_ENGINE);
        registration.setCategoryTypes(Arrays.asList(ResourceCategoryType.VOICE_RECORDINGS));

        broker.onRegistrationRequest(registration);
        broker.onCheckResourceActivityEvent();
        assertTrue(datastoreCalls.isEmpty());

        broker.getNodeComponentContext().getConfiguration().put(ConfigurationParameterKey.PHONE_ENGINE_DIRECTORY,
            new ConfigurationParameter(ConfigurationParameterKey.PHONE_ENGINE_DIRECTORY, "phone"));
        broker.onCheckResourceActivityEvent();

        assertEquals(ResourceCategoryType.VOICE_RECORDINGS, calls(datastoreCalls, "updateCachedDatastore").get(0)[1]);
        assertEquals(ResourceCategoryType.VOICE_RECORDINGS, calls(datastoreCalls, "scanLocalDatastore").get(0)[1]);
    }
}
