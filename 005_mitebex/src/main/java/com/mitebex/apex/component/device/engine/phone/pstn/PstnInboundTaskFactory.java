/*
 * Builds engine tasks for incoming PSTN calls. createInboundTask makes a ContactJob whose session
 * is marked inbound and copies the engine's phone setting into the line wrapper stored on the
 * resource. It then packs a new phone service provider and the job into a Properties environment
 * and passes it to createTask, which checks its arguments and returns a PstnInboundTask wired to
 * the engine, resource and environment. The device engine must be set before createInboundTask is
 * called, since its settings are read straight away.
 */
package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.ContactJob;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.EngineTask;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.TaskFactory;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.engines.providers.PhoneServiceProvider;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.mitebex.apex.model.notifications.ContactSession;
import com.mitebex.apex.model.notifications.SessionType;

import java.util.Properties;

/**
 * TaskFactory for Phone Inbound call.
 *
 */
public class PstnInboundTaskFactory extends TelviRoObject implements
                                                             TaskFactory
{
    private PstnDeviceEngine deviceEngine;

    private PstnResourceManager resourceManager;

    /**
     * Environment keys, decoded once when the class loads.
     */
    private static final String[] STRINGS = {
        unscrambleString(""),
        unscrambleString(""),
        unscrambleString("")
    };

    @Override
    public EngineTask createTask(DeviceEngine engine, Resource resource,
                                 Properties env)
    {
        // Each argument goes through the inherited ensureValidParameter before any task is built.
        ensureValidParameter(engine);
        ensureValidParameter(resource);
        ensureValidParameter(env);

        PstnInboundTask task = new PstnInboundTask();
        task.setDeviceEngine(engine);
        task.setEnvironment(env);
        task.setResource(resource);

        return task;
    }

    public EngineTask createInboundTask(Resource resource, int callIndex) throws
                                                                         TelviRoNotFoundException
    {
        ContactJob job = makeInboundJob();
        updateEngineSetting(resource);

        Properties env = new Properties();
        // The same job object is stored under two different keys.
        env.put(STRINGS[2], new PhoneServiceProvider());
        env.put(STRINGS[0], job);
        env.put(STRINGS[1], job);

        // Create a Task. 
        return createTask(getDeviceEngine(), resource, env);
    }

    /**
     * Set the engine setting in line wrapperobject.
     * @param resource
     */
    private void updateEngineSetting(Resource resource)
    {
        PstnDeviceEngine engine = getDeviceEngine();
        PhoneEngineSetting setting = (PhoneEngineSetting)
                                     engine.getEngineSettings();

        // The resource must hold a LineWrapper under PHONE_LINE_WRAPPER_OBJ, and the cast fails
        // for any other type.
        LineWrapper wrapperObject = (LineWrapper)resource.getSetting(PstnResourceKey.PHONE_LINE_WRAPPER_OBJ.toString());
        wrapperObject.setPhoneSetting(setting);
    }

    /**
     * Create an inbound ContactJob, and set the ContactSession to "Inbound".
     * @return
     */
    private ContactJob makeInboundJob()
    {
        ContactJob job = new ContactJob();

        ContactSession session = new ContactSession();
        // The session type is the only thing set on the new job and session.
        session.setSessionType(SessionType.INBOUND);
        job.setContactSession(session);

        return job;
    }

    public PstnDeviceEngine getDeviceEngine()
    {
        return deviceEngine;
    }

    public void setDeviceEngine(PstnDeviceEngine deviceEngine)
    {
        this.deviceEngine = deviceEngine;
    }

    public PstnResourceManager getResourceManager()
    {
        return resourceManager;
    }

    public void setResourceManager(PstnResourceManager resourceManager)
    {
        this.resourceManager = resourceManager;
    }

    /**
     * Decodes an encoded string.
     * @param text
     * @return
     */
    private static String unscrambleString(String text)
    {
        // Uses the same XOR cycle over positions mod 5 as GlobalCallProfile but with its own five
        // keys, and interns the result.
        char[] chars = text.toCharArray();
        int index = 0;
        do
        {
            int key;
            switch (index % 5)
            {
                case 0: key = 0x2e; break;
                case 1: key = 0x45; break;
                case 2: key = 0x01; break;
                case 3: key = 0x2c; break;
                default: key = 0x41; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        while (index < chars.length);

        return new String(chars).intern();
    }

}
