/*
 * Turns engine start, stop and settings-update requests for the SIP device engine into commands on
 * a queue, which one background worker thread runs in order. start loads native speech libraries
 * chosen by a system property, initializes the registration agent and queues START. stop and
 * updateEngineSettings first signal the registration agent through stopNow, then queue STOP or
 * UPDATE. The worker waits until settings exist or the engine reports stopped, then registers SIP
 * accounts, sizes the outbound resource pool and sets the inbound call reservation. The command
 * queue, the worker reference and the registration agent are shared between calling threads and
 * the worker.
 */
package com.mitebex.apex.component.device.engine.phone.sip;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.communication.messages.ProtocolProviderDownMessage;
import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipRegistrationService;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipAttTTSWrapper;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipSapiASRWrapper;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipSapiTTSWrapper;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.engines.settings.EngineSetting;
import com.mitebex.apex.model.engines.settings.SipEngineSetting;
import com.mitebex.apex.model.engines.settings.SipRegistrationSetting;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SipConfigurationAgent extends AbstractConfigurationAgent
{

	/**
	 * Shared by all agents, so each worker thread name gets a distinct increasing suffix starting
	 * at 1.
	 */
	private static AtomicInteger WORKER_ID = new AtomicInteger(0);
	private static String WORK_THREAD_PREFIX = unscramble(scrambledChars(""));
	/**
	 * Milliseconds the worker sleeps between checks while a command waits for settings.
	 */
	private static int WAIT_READY_TIMEOUT = 2000;

	// Scrambled text table, unscrambled once when the class loads
	private static final String[] TEXT = {
		unscramble(scrambledChars("")),
		unscramble(scrambledChars("")),
		unscramble(scrambledChars("")),
		unscramble(scrambledChars(""))
	};

	/**
	 * Worker thread object to handle updating of current configuration.
	 */
	static class CommandWorker extends Thread {
		final SipConfigurationAgent agent;

		CommandWorker(SipConfigurationAgent agent)
		{
			super();
			this.agent = agent;
		}

		@SuppressExceptionLogging
		@Override
		public void run()
		{
			// The third worker started in the process, for example, gets the suffix 3.
			Thread.currentThread().setName(WORK_THREAD_PREFIX + WORKER_ID.addAndGet(1));

			// The only exits are the two return statements: a failed TTS server check, or a STOP
			// that leaves the queue empty.
			for (CommandData command; true;)
			{
				try {
					// The two-second timeout wakes the loop regularly; a null result just starts
					// the next poll.
					command = agent.getCommands().poll(2, TimeUnit.SECONDS);
					if (command != null)
					{
						try {
							while (true)
							{
								// The polled command is held here and rechecked every
								// WAIT_READY_TIMEOUT until settings exist or the engine is
								// stopped; the break after handling ends the wait.
								if (agent.getSipSettings() != null || agent.isStopped())
								{
									// check for tts server
									if (!System.getProperty(TEXT[1]).toLowerCase().startsWith(TEXT[0])
											&& StringUtility.isEmptyString(agent.getSipSettings().getTtsEngineServer()))
									{
										// Outside the TEXT[0] backend, the ATT TTS wrapper needs a
										// server host, so with none configured the worker logs and
										// ends its thread.
										agent.logError(LogMessages.TTS_ATT_NO_SERVER);
										agent.logWarn(LogMessages.COMMAND_STOP);
										return;
									}

									if (command.getCommand() == EngineCommand.START)
									{
										// START re-registers the accounts first, then builds the
										// outbound pool, then applies the inbound reservation from
										// the same settings.
										agent.resetRegistrationService();
										final SipEngineSetting setting = agent.getSipSettings();
										// start workers in job facilitator
										agent.startOutboundTaskFacilitator();
										agent.getRegistrationAgent().setMaxReservedInboundCall(setting.getMaxInboundCall());
									}
									else if (command.getCommand() == EngineCommand.STOP)
									{
										// clean up resources
										agent.getRegistrationAgent().shutdownAllService();
										agent.getRegistrationAgent().clear();

										try {
											// A failure here is only logged, so the worker still
											// reaches the check on whether to exit.
											agent.getRegistrationAgent().unInitialize();
										}
										catch (IOException e) {
											agent.logWarn(LogMessages.FAIL_STOP_SIP_ENGINE);
										}

										// The worker exits only if nothing was queued meanwhile;
										// clearing the field lets a later start create a new
										// thread, while a queued START keeps this one running.
										if (agent.getCommands().peek() == null)
										{
											agent.setWorker(null);
											agent.logWarn(LogMessages.COMMAND_STOP);
											return;
										}
									}
									else if (command.getCommand() == EngineCommand.UPDATE && !agent.isStopped())
									{
										// Clears the stop request set by updateEngineSettings, so
										// resetRegistrationService does not skip every account.
										agent.getRegistrationAgent().stopNow(false);
										Configuration newSetting = (Configuration) command.getConfiguration();
										final SipEngineSetting currentSetting = agent.getSipSettings();
										// A change to engine element settings forces full
										// re-registration; otherwise only account properties are
										// pushed to the existing services.
										if (currentSetting.isEngineElementSettingChanged(newSetting))
										{
											agent.resetRegistrationService();
										}
										else {
											agent.getRegistrationAgent().changeAccountProperties(currentSetting);
										}
										// The outbound pool is rebuilt only when the outbound job
										// count changed.
										if (currentSetting.isMaxNumOutboundJobChanged(newSetting))
										{
											agent.startOutboundTaskFacilitator();
										}
										agent.getRegistrationAgent().setMaxReservedInboundCall(currentSetting.getMaxInboundCall());
									}

									break;
								}

								Thread.sleep(WAIT_READY_TIMEOUT);
							}
						}
						catch (Throwable e) {
							// A failing command is logged and dropped; the loop then polls for the
							// next one.
							agent.logError(LogMessages.SIP_EXCEPTION, e.getMessage());
							agent.logStackTrace(e);
						}
					}
				}
				catch (Throwable e) {
					// Keeps the thread looping after anything thrown by poll or sleep, including
					// an interrupt.
					agent.logError(LogMessages.SIP_EXCEPTION, e.getMessage());
					agent.logStackTrace(e);
				}
			}
		}
	}

	/**
	 * Unbounded FIFO queue filled by caller threads and drained only by the worker, so commands
	 * run in the order they were added.
	 */
	private LinkedBlockingQueue<CommandData> commands = new LinkedBlockingQueue<CommandData>();
	private CommandWorker worker;
	private SipRegistrationAgent registrationAgent;

	public SipRegistrationAgent getRegistrationAgent()
	{
		return registrationAgent;
	}

	public void setRegistrationAgent(SipRegistrationAgent registrationAgent)
	{
		this.registrationAgent = registrationAgent;
	}

	@Override
	public void start()
	{
		super.start();

		try {
			// The prefix of the system property named by TEXT[1] picks the speech backend: TEXT[0]
			// loads the SAPI TTS and ASR wrappers, TEXT[3] loads only the ATT TTS wrapper, and any
			// other value is rejected.
			String propertyValue = System.getProperty(TEXT[1]).toLowerCase();
			if (propertyValue.startsWith(TEXT[0]))
			{
				SipSapiTTSWrapper.loadLibrary();
				SipSapiASRWrapper.loadLibrary();

				String[] ttsNames = SipSapiTTSWrapper.getAllTtsEngineName();
				if (ttsNames == null || ttsNames.length <= 0)
				{
					throw new TelviRoUninitializedException(logString(LogMessages.TTS_NOT_DETECTED));
				}

				for (String ttsName : ttsNames)
				{
					logInfo(LogMessages.TTS_VALID_NAME, ttsName);
				}

				String[] asrNames = SipSapiASRWrapper.getAllAsrEngineName();
				for (String asrName : asrNames)
				{
					logInfo(LogMessages.ASR_VALID_NAME, asrName);
				}
			}
			else if (propertyValue.startsWith(TEXT[3]))
			{
				SipAttTTSWrapper.loadLibrary();
			}
			else {
				throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_OS));
			}

			getRegistrationAgent().initialize();
		}
		catch (Exception e) {

			// Every failure above, including the two thrown here, reaches the caller as
			// TelviRoUninitializedException, and START is not queued.
			throw new TelviRoUninitializedException(e);
		}

		// Clears any earlier stop request before START is queued, so registration can proceed.
		getRegistrationAgent().stopNow(false);

		CommandData commandData = new CommandData(this, EngineCommand.START);
		getCommands().add(commandData);

		// A worker that is still running is reused and handles this START after the commands
		// already queued.
		if (getWorker() == null)
		{
			setWorker(new CommandWorker(this));
			getWorker().start();
		}
	}

	@Override
	public void stop()
	{
		// Setting the flag before queuing STOP makes a registration loop that is already running
		// skip its remaining accounts.
		getRegistrationAgent().stopNow(true);

		CommandData commandData = new CommandData(this, EngineCommand.STOP);
		getCommands().add(commandData);

		super.stop();
	}

	@SuppressExceptionLogging
	private void resetRegistrationService()
	{
		getRegistrationAgent().shutdownAllService();
		getRegistrationAgent().clear();

		final SipEngineSetting currentSetting = getSipSettings();
		if (!System.getProperty(TEXT[1]).toLowerCase().startsWith(TEXT[0]))
		{
			String[] ttsWaveNames = SipAttTTSWrapper.getAllTtsEngineName(currentSetting.getTtsEngineServer(), currentSetting.getTtsEnginePort());
			if (ttsWaveNames != null && ttsWaveNames.length > 0)
			{
				for (String ttsName : ttsWaveNames)
				{
					logInfo(LogMessages.TTS_VALID_NAME, ttsName);
				}
			}
			else {
				throw new TelviRoUninitializedException(logString(LogMessages.TTS_NOT_DETECTED));
			}
		}

		// Counts only the accounts actually tried, so if a stop request skips every account, the
		// warning below is not logged.
		int nbRegistrationAttempt = 0;
		for (SipRegistrationSetting regSetting : currentSetting.getRegistationSettings())
		{
			// continue rather than break: later accounts are skipped as well, but the loop still
			// finishes normally.
			if (getRegistrationAgent().isStopNow()) {
				continue;
			}

			try {
				nbRegistrationAttempt++;
				SipRegistrationService registrationService = getRegistrationAgent().register(currentSetting, regSetting);
				// A null service or a state other than REGISTERED posts a provider-down message
				// naming the server address and port; an exception is only logged.
				if (registrationService == null || registrationService.getRegistrationState() != SipRegistrationState.REGISTERED)
				{
					getRegistrationAgent().getDeviceEngine().getNodeComponentContext().post(
							new ProtocolProviderDownMessage(ComponentType.SIP_DEVICE_ENGINE, TEXT[2] + regSetting.getServerAddress()
									+ "" + regSetting.getServerPort() + ""));
				}
			}
			catch (Exception e) {
				logWarn(LogMessages.REGISTRATION_FAILED, e.getMessage());
			}
		}

		if (getRegistrationAgent().getNumRegisteredSipService() == 0 && nbRegistrationAttempt > 0) {
			logWarn(LogMessages.NO_REGISTERED_INBOUND_SERVICE);
		}
	}

	private void startOutboundTaskFacilitator()
	{
		SipEngineSetting currentSetting = getSipSettings();
		final int maxOutboundTask = currentSetting.getMaxNumOutboundJob();
		// Outbound workers are the jobs left after reserving inbound calls: 10 outbound jobs with
		// 4 inbound calls gives 6 resources, each holding the registration agent.
		int nbWorker = maxOutboundTask - currentSetting.getMaxInboundCall();
		if (nbWorker <= 0)
		{
			getResourceManager().removeAllResource();
		}
		else {
			// Existing resources are kept when the count is unchanged.
			if (getResourceManager().getTotalResources() != nbWorker)
			{
				getResourceManager().removeAllResource();

				for (int i = 0; i < nbWorker; i++)
				{
					Resource resource = new Resource();

					resource.addSetting(SipResourceKey.SIP_REG_AGENT, getRegistrationAgent());
					getResourceManager().addResource(resource);
				}
			}
		}

		// The work pool is sized by the full outbound job count, not by nbWorker.
		resetEngineWorkPool(maxOutboundTask);
	}

	@Override
	public void updateEngineSettings(Configuration configuration)
	{
		ensureValidParameter(configuration);


		final SipEngineSetting currentSetting = getSipSettings();
		// Updates after stop are ignored with a warning and nothing is queued.
		if (isStopped())
		{
			logWarn(LogMessages.ENGINE_STOPPED_INVALID_UPDATE);
			return;
		}

		if (currentSetting.isEngineElementSettingChanged(configuration))
		{
			// Stops any registration in progress early, because the worker will re-register with
			// the new settings.
			getRegistrationAgent().stopNow(true);
		}

		CommandData commandData = new CommandData(this, EngineCommand.UPDATE, configuration);
		getCommands().add(commandData);
	}

	private LinkedBlockingQueue<CommandData> getCommands()
	{
		return commands;
	}

	/**
	 * Synchronized so the caller and worker threads see the latest settings reference.
	 */
	private synchronized SipEngineSetting getSipSettings()
	{
		return (SipEngineSetting) getCurrentSettings();
	}

	@Override
	public EngineSetting createEngineSettings(Configuration config)
	{
		return new SipEngineSetting(config);
	}

	private synchronized CommandWorker getWorker()
	{
		return worker;
	}

	private synchronized void setWorker(CommandWorker worker)
	{
		this.worker = worker;
	}

	// Single-character text has its only character masked separately
	private static char[] scrambledChars(String text)
	{
		char[] chars = text.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 0x52;
		}
		return chars;
	}

	// Reverses the rolling mask applied to the text table
	private static String unscramble(char[] chars)
	{
		// The mask repeats every five positions, so index 7 uses 26; the XOR changes the given
		// array in place.
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
				case 0:
					mask = 41;
					break;
				case 1:
					mask = 43;
					break;
				case 2:
					mask = 26;
					break;
				case 3:
					mask = 7;
					break;
				default:
					mask = 82;
					break;
			}
			chars[i] ^= mask;
		}
		// intern returns the shared canonical instance of the decoded text.
		return new String(chars).intern();
	}
}
