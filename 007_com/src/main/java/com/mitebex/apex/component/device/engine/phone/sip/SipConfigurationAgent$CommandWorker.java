package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.SipEngineSetting;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * The <tt>CommandWorker</tt> class represents the command worker for the SIP engine. 
 *
 */
class CommandWorker extends Thread
{
    // Masked text constants, decoded once when the class is loaded.
    private static final String[] TEXT = {decode(toChars("")), decode(toChars(""))};

    private final SipConfigurationAgent agent;

    CommandWorker(SipConfigurationAgent agent)
    {
        this.agent = agent;
    }

    @Override
    @SuppressExceptionLogging
    public void run()
    {
        Thread.currentThread().setName(SipConfigurationAgent.WORK_THREAD_PREFIX + SipConfigurationAgent.WORKER_ID.addAndGet(1));
        CommandData command;
        while (true)
        {
            try
            {
                command = agent.getCommands().poll(2, TimeUnit.SECONDS);
                if (command == null)
                {
                    continue;
                }
                boolean isReady = false;
                while (!isReady)
                {
                    if (agent.getSipSettings() == null && !agent.isAgentStopped())
                    {
                        Thread.sleep(SipConfigurationAgent.WAIT_READY_TIMEOUT);
                        continue;
                    }
                    if (!System.getProperty(TEXT[1]).toLowerCase().startsWith(TEXT[0]))
                    {
                        if (StringUtility.isEmptyString(agent.getSipSettings().getTtsEngineServer()))
                        {
                            agent.logError(LogMessages.TTS_ATT_NO_SERVER);
                            // not perform following any further.
                            agent.logWarn(LogMessages.COMMAND_STOP);
                            return;
                        }
                    }
                    isReady = true;
                }
                if (command.getCommand() == EngineCommand.START)
                {
                    agent.resetRegistrationService();
                    SipEngineSetting setting = agent.getSipSettings();
                    agent.startOutboundTaskFacilitator();
                    agent.getRegistrationAgent().setMaxReservedInboundCall(setting.getMaxInboundCall());
                }
                else if (command.getCommand() == EngineCommand.STOP)
                {
                    agent.getRegistrationAgent().shutdownAllService();
                    agent.getRegistrationAgent().clear();
                    try
                    {
                        agent.getRegistrationAgent().unInitialize();
                    }
                    catch (IOException e)
                    {
                        agent.logWarn(LogMessages.FAIL_STOP_SIP_ENGINE);
                    }
                    if (agent.getCommands().peek() != null)
                    {
                        continue;
                    }
                    agent.setWorker(null);
                    agent.logWarn(LogMessages.COMMAND_STOP);// to notify thread ending.
                    return;
                }
                else if (command.getCommand() == EngineCommand.UPDATE && !agent.isAgentStopped())
                {
                    agent.getRegistrationAgent().stopNow(false);
                    Configuration config = (Configuration) command.getExtraData();
                    SipEngineSetting setting = agent.getSipSettings();
                    if (setting.isEngineElementSettingChanged(config))
                    {
                        agent.resetRegistrationService();
                    }
                    else
                    {
                        agent.getRegistrationAgent().changeAccountProperties(setting);
                    }
                    if (setting.isMaxNumOutboundJobChanged(config))
                    {
                        agent.startOutboundTaskFacilitator();
                    }
                    // adjust the inbound call max reserved
                    agent.getRegistrationAgent().setMaxReservedInboundCall(setting.getMaxInboundCall());
                }
            }
            catch (Throwable e)
            {
                agent.logError(LogMessages.SIP_EXCEPTION, e.getMessage());
                agent.logStackTrace(e);
            }
        }
    }

    private static char[] toChars(String value)
    {
        char[] chars = value.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 0xf;
        }
        return chars;
    }

    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
