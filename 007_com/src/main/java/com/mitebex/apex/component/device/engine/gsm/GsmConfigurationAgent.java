package com.mitebex.apex.component.device.engine.gsm;

import com.mitebex.apex.component.device.engine.AbstractSerialPortConfigurationAgent;
import com.mitebex.apex.component.device.engine.DeviceEngine;
import com.mitebex.apex.component.device.engine.QueryTaskFacilitator;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.GsmEngineSetting;
import com.mitebex.apex.model.engines.settings.GsmModemSetting;

import java.util.Iterator;
import java.util.Properties;

final class GsmConfigurationAgent extends AbstractSerialPortConfigurationAgent
{
    private GsmInboundTaskFactory factory;

    private DeviceEngine deviceEngine;

    private QueryTaskFacilitator queryFacilitator;

    @Override
    public synchronized void updateEngineSettings(Configuration configuration)
    {
        ensureValidParameter(configuration);
        GsmEngineSetting currentSetting = (GsmEngineSetting) getCurrentSettings();

        // no need to update resource if engine is already stopped
        if(!isStopped() && currentSetting.isElementChanged(configuration))
        {
            resetResources();
        }
    }

    @Override
    public synchronized void start()
    {
        super.start();

        if(((GsmEngineSetting)getCurrentSettings()) != null)
        {
            resetResources();
        }
    }

    @Override
    public synchronized void stop()
    {
        super.stop();
        getQueryFacilitator().stopAllTimerWork();
        removeAllResources();
    }

    private void resetResources()
    {
        /* Sync all queued background operation
         * as all existing resources are obsolete now.
         */
        getQueryFacilitator().stopAllTimerWork();
        removeAllResources();

        GsmEngineSetting eSetting = (GsmEngineSetting) getCurrentSettings();

        // create serial port resources, each carrying its session timeout in seconds
        GsmModemSetting[] settings = eSetting.getSettingsArray();
        for(int i = 0; i < settings.length; i++)
        {
            addSerialPort(settings[i], new Integer(settings[i].getSessionTimeout() * 60));
        }

        /* Recreate query jobs only if there are modem settings.
         */
        if(settings.length > 0)
        {
            recreateQueryTasks();
        }
        else
        {
        	// if there is no serial port configured, just stop all the timer work
        	getQueryFacilitator().stopAllTimerWork();
        }

        /* Reinitialize the thread pool of the engine.
         */
        resetEngineWorkPool(eSetting.getMaxNumOutboundJob());
    }

    @Override
    protected void onResourceCreated(Resource resource, Object attachment)
    {
        // obtain session timeout in seconds from attachment
        Integer timeout = (Integer) attachment;

        /* Apply the timeout as setting for the resource itself,
         * the GSM driver is set as a further setting of the resource.
         */
        resource.addSetting(strings[0], timeout.intValue());
        resource.addSetting(strings[1], new GsmSerialPortDriver());
    }

    @Override
    protected void onResourceRemoved(Resource resource)
    {
        // close the driver object held by the removed resource
        GsmSerialPortDriver driver = (GsmSerialPortDriver) resource.getSetting(strings[1]);
        if(null != driver)
        {
            driver.close();
        }
    }

    @Override
    public EngineSetting createEngineSettings(Configuration configuration)
    {
        return new GsmEngineSetting(configuration);
    }

    /*
     * This method creates a query task for each modem setting after the serial
     * ports are initiated.
     */
    private void recreateQueryTasks()
    {
        // clear all existing work
        getQueryFacilitator().recreateTimer();

        GsmEngineSetting gSetting = (GsmEngineSetting) getCurrentSettings();
        for(Iterator<?> modemSetting = gSetting.getElementSettings().iterator(); modemSetting.hasNext();)
        {
            GsmModemSetting setting = (GsmModemSetting) modemSetting.next();

            Properties props = new Properties();
            props.put(strings[2], setting);

            GsmInboundTask queryTask = (GsmInboundTask) getQueryFactory().createTask(getDeviceEngine(), null, props);

            // start the timer task immediately
            getQueryFacilitator().addTimer(queryTask, 0L, setting.getPollInterval(), false);
        }
    }

    private QueryTaskFacilitator getQueryFacilitator()
    {
        if(queryFacilitator == null) throw new TelviRoUninitializedException();
        return queryFacilitator;
    }

    public void setQueryFacilitator(QueryTaskFacilitator queryFacilitator)
    {
        this.queryFacilitator = queryFacilitator;
    }

    private GsmInboundTaskFactory getQueryFactory()
    {
        if(factory == null) throw new TelviRoUninitializedException();
        return factory;
    }

    public void setQueryFactory(GsmInboundTaskFactory factory)
    {
        this.factory = factory;
    }

    public void setDeviceEngine(DeviceEngine deviceEngine)
    {
        this.deviceEngine = deviceEngine;
    }

    public DeviceEngine getDeviceEngine()
    {
        if(deviceEngine == null) throw new TelviRoUninitializedException();
        return deviceEngine;
    }

    /* Setting and property keys, stored XOR-encoded */
    private static final String[] strings;
    static
    {
        String[] encoded = { "", "", "" };
        String[] strings_tmp = new String[3];
        for(int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            int i = 0;
            // the first character is always decoded
            do
            {
                int mask;
                switch(i % 5)
                {
                    case 0:
                        mask = 99;
                        break;
                    case 1:
                        mask = 14;
                        break;
                    case 2:
                        mask = 100;
                        break;
                    case 3:
                        mask = 34;
                        break;
                    default:
                        mask = 2;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
                i++;
            }
            while(i < chars.length);
            strings_tmp[n] = new String(chars).intern();
        }
        strings = strings_tmp;
    }
}
