package com.mitebex.apex.component.device.engine.phone.pstn;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.communication.messages.ComponentMisconfigurationMessage;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.AbstractConfigurationAgent;
import com.mitebex.apex.component.device.engine.InboundTaskFacilitator;
import com.mitebex.apex.component.device.engine.Resource;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneApiException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.mitebex.apex.model.engines.settings.PhoneLineSetting;
import com.mitebex.apex.services.view.LicenseService;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The configuration agent for the device engine.
 *
 */
public class PstnConfigurationAgent extends AbstractConfigurationAgent {

	private static final String LIBRARY_WINDOWN_DETECT = decode("");

	// encoded string table, looked up by position
	private static final String[] STRINGS = {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("") };

	private int numAvailableResources = 0;
	private boolean isUpdating = false;
	private LicenseService licenseService;
	private PstnDeviceEngine deviceEngine;
	private InboundTaskFacilitator inboundFacilitator;
	private PstnInboundTaskFactory inboundFactory;
	private long phonePauseWaitTimeout = 360; // seconds (6 minutes)
	private Map<Integer, Resource> pausedResources = new HashMap<Integer, Resource>();

	@Override
	public synchronized void start() {
		super.start();

		if (System.getProperty(STRINGS[8]).toLowerCase().startsWith(STRINGS[9])) {
			System.loadLibrary(LIBRARY_WINDOWN_DETECT);
			releaseAllResources();
			((PstnResourceManager) getResourceManager()).initialize();
			// make and initialize all resources/lines
			updateOrLoadAllResources();
		} else {
			throw new TelviRoInvalidDataException(logString(
					LogMessages.PHONE_INVALID_OS));
		}
	}

	@Override
	public synchronized void stop() {
		super.stop();

		// pause all running resources
		logInfo(LogMessages.PHONE_PAUSE_RESOURCE);
		pauseAllResources();

		// release all resources regardless of paused or unpaused
		logInfo(LogMessages.PHONE_PAUSE_RESOURCE);
		releaseAllResources();

		// stop the resource manager
		logInfo(LogMessages.PHONE_STOP_RESOURCE_MANAGER);
		((PstnResourceManager) getResourceManager()).stop();
	}

	@Override
	public void updateEngineSettings(Configuration configuration) {
		ensureValidParameter(configuration);

		// update the phone configuration
		updateThirdpartyConfigurations();

		if (((PhoneEngineSetting) getCurrentSettings())
				.isPhoneEngineSettingChanged(configuration)
				&& !isStopped()
				&& !isUpdating) {

			isUpdating = true;

			// pause all running resources
			pauseAllResources();

			// load updated settings
			updateOrLoadAllResources();

			isUpdating = false;
		}
	}

	@Override
	public PhoneEngineSetting createEngineSettings(Configuration configuration) {
		ensureValidParameter(configuration);

		return new PhoneEngineSetting(configuration);
	}

	private void updateOrLoadAllResources() {
		// current line settings
		PhoneEngineSetting settings = (PhoneEngineSetting) getCurrentSettings();

		if (settings != null) {

			int startupLineCount = settings.getNumberOfLines();
			int lineSettingCount = settings.getPhoneLineSettingsArray().length;
			int defaultLineNumber = startupLineCount;

			if (lineSettingCount < startupLineCount) {

				// warn only when some line settings exist
				if (lineSettingCount > 0) {
					logWarn(LogMessages.PHONE_CONFIGURATION_ERROR,
							STRINGS[14] + startupLineCount
									+ STRINGS[18]
									+ lineSettingCount
									+ STRINGS[16]);

				}
				defaultLineNumber = lineSettingCount;
			}

			// limit to one line when the virtual phone is used
			if (settings.getUseVirtualPhone() && defaultLineNumber > 1) {
				defaultLineNumber = 1;
			}

			// look up the allowable line count by license
			Integer maxNumberOfThreads = getLicenseService()
					.getLicenseComponentRegistry().getIntegerValue(
							LicensedComponent.NUMBER_OF_THREADS_PER_VOICE_ENGINE);

			if (maxNumberOfThreads == null) {
				throw new TelviRoInvalidDataException(
						STRINGS[15]);
			} else if (maxNumberOfThreads != -1
					&& defaultLineNumber > maxNumberOfThreads) {
				logWarn(LogMessages.PHONE_CONFIGURATION_ERROR,
						STRINGS[14] + defaultLineNumber
								+ STRINGS[18]
								+ maxNumberOfThreads
								+ STRINGS[13]);
				defaultLineNumber = maxNumberOfThreads;
			}

			// Should not start with less than 1 lines.
			if (defaultLineNumber <= 0) {
				throw new TelviRoInvalidDataException(
						STRINGS[17]);
			}

			// (Line Number, Index)
			HashMap<Integer, Integer> map = getLineNumberIndexMap(settings
					.getPhoneLineSettingsArray());

			// get keys, sort and iterate the hashmap keys...
			List<Integer> keysList = new ArrayList<Integer>(map.keySet());
			Collections.sort(keysList);

			for (Integer id : keysList) {
				int index = map.get(id);
				Resource resource = getPausedResources().get(id);
				if (resource != null) {
					// was previously paused. update then resume
					updateResource(resource, settings, index);
					pauseOrResumeResource(resource, false); // resume using paused
															// false
					// remove the resource in paused resources list
					getPausedResources().remove(id);
				} else {
					// newly insert to the run pool
					resource = makeResource(settings, index);
				}
				if (resource != null) {
					// finally add the resource into running resources
					getResourceManager().addResource(resource);
				}
			}

			// release any remaining paused resources
			Set<Integer> ids = getPausedResources().keySet();
			if (ids != null) {
				for (Integer id : ids) {
					// release any remaining paused resources
					releaseResource(getPausedResources().get(id));
				}
				getPausedResources().clear();
			}

			// set number of available resources based on phone lines
			// configuration
			resetEngineWorkPool(defaultLineNumber);

			// Check and set numAvailableResources variable
			setNumAvailableResources(getResourceManager().getTotalResources());

			if (getNumAvailableResources() == 0) {
				// alarms..
				logError(LogMessages.RESOURCE_UNAVAILABLE);
				sendHealthMessage(LogMessages.RESOURCE_UNAVAILABLE
						.getLogMessage());
				throw new TelviRoInvalidDataException(
						LogMessages.RESOURCE_UNAVAILABLE.getLogMessage());
			}
		}
	}

	private HashMap<Integer, Integer> getLineNumberIndexMap(PhoneLineSetting[] psArray) {
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		for (int i = 0; i < psArray.length; i++) {
			map.put(psArray[i].getLineNumber(), i);
		}
		return map;
	}

	/**
	 * Pauses line resources and keeps track of paused resources
	 */
	private void pauseAllResources() {
		// if number of running and paused resources is 0, return and nothing
		// else to do here.
		if (getNumAvailableResources() <= 0) {
			return;
		}

		boolean allPaused = false;
		long millisecondsLeftBeforeTimeout = getPhonePauseWaitTimeout() * 1000; // convert seconds to milliseconds
		// keep checking status of resources until timeout
		while (!allPaused && millisecondsLeftBeforeTimeout > 0) {
			// take each resource out of the resource manager and pause it
			int totalResources = getResourceManager().getTotalResources();
			for (int pauseCount = 0; pauseCount < totalResources; pauseCount++) {
				// retrieve remove the resources from resourcemanager
				Resource resource = ((PstnResourceManager) getResourceManager())
						.getAndRemoveResource();
				if (resource != null) {
					// pause it
					pauseOrResumeResource(resource, true);

					// add resource to the pauses
					addPausedResource(
							(Integer) resource.getSetting(PstnResourceKey.PHONE_LINE_WRAPPER_ID
									.toString()), resource);
				}
			}

			// check if all resources that were originally available have now
			// been taken into the paused list
			if (getPausedResources().size() == getNumAvailableResources()) {
				// all resources are in the paused list but need to check
				// if they are indeed in paused state
				int runningAndPausedCount = 0;
				// wrapperId is the lineNumber
				Iterator<Integer> wrapperIds = getPausedResources().keySet().iterator();
				while (wrapperIds.hasNext()) {
					// if resource is in paused state, increment count.
					Object wrapperId = wrapperIds.next();
					Resource resource = getPausedResources().get(wrapperId);
					if (isResourcePaused(resource)) {
						++runningAndPausedCount;
					}
				}

				// if number of paused resources match the
				// originally running threads, we know that pause already
				// completed.
				if (runningAndPausedCount == getNumAvailableResources()) {
					allPaused = true;
				}
			}

			// if all resources are not currently in paused, sleep and check
			// again after 5 seconds
			if (!allPaused) {
				sleep(5000);
				millisecondsLeftBeforeTimeout = millisecondsLeftBeforeTimeout - 5000; // deduct the time slept
			}
		}

		// might be a timeout,log an error
		if (millisecondsLeftBeforeTimeout <= 0) {
			// pause timed out, log error
			logError(LogMessages.PHONE_PAUSE_TIMEOUT);
		}
	}

	/**
	 * Reset resource manager and stops resources and line wrapper.
	 */
	private void releaseAllResources() {
		// get resources from resource manager
		List<Resource> resources = getResourceManager().getSnapShootOfResources();

		// release all hardware resources
		if (resources != null) {
			for (Resource resource : resources) {
				releaseResource(resource);
			}
		}

		// clean up from paused resources list
		Set<Integer> wrapperIds = getPausedResources().keySet();
		if (wrapperIds != null) {
			for (Integer wrapperId : wrapperIds) {
				// release any remaining paused resources
				releaseResource(getPausedResources().get(wrapperId));
			}
			getPausedResources().clear();
		}

		// close all resources and clear all resources in resource manager
		setNumAvailableResources(0);
		getResourceManager().deleteAllResources();
	}

	private void updateThirdpartyConfigurations() {
		PhoneEngineSetting engineSettings = (PhoneEngineSetting) getCurrentSettings();
		if (engineSettings != null) {
			// update global call protocol settings
			String newGlobalCallProtocol = engineSettings.getGlobalCallProtocol();
			if (newGlobalCallProtocol == null) {
				newGlobalCallProtocol = ""; // treat a missing value as empty
			}

			WindowsRegistry windowsRegistry = new WindowsRegistry();

			// read existing gcp string from registry
			String existingGlobalCallProtocol = windowsRegistry.readGlobalCallProtocol();

			// determine if needs to overwrite the value or not
			if (!existingGlobalCallProtocol
					.equalsIgnoreCase(newGlobalCallProtocol)) {
				// write the global call protocol to the registry
				logInfo(LogMessages.PHONE_UPDATE_CONFIGURATION,
						STRINGS[0],
						ConfigurationParameterKey.PHONE_GLOBAL_CALL_PROTOCOL,
						newGlobalCallProtocol);
				windowsRegistry.writeGlobalCallProtocol(newGlobalCallProtocol);
			}
			// else no need to write. value is same
		}
	}

	/**
	 * Sleeps for the given time; an interruption is ignored.
	 * 
	 * @param milliSeconds
	 *            the time to sleep in milliseconds
	 */
	@SuppressExceptionLogging
	private void sleep(int milliSeconds) {
		try {
			Thread.sleep(milliSeconds);
		} catch (InterruptedException ex) {
			// interruption ends the sleep early
		}
	}

	// Get and Set methods

	public LicenseService getLicenseService() {
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

	private Resource makeResource(PhoneEngineSetting settings, int index) {
		ensureValidParameter(settings);
		PhoneLineSetting phoneLineSetting = settings.getPhoneLineSettingsArray()[index];
		Resource resource = null;
		try {
			resource = new Resource();
			resource.addSetting(PstnResourceKey.PHONE_LINE_SETTING.toString(),
					phoneLineSetting);
			LineWrapper wrapper = new LineWrapper(getInboundFacilitator(), getInboundFactory());
			wrapper.setDeviceEngine(getDeviceEngine());
			wrapper.setPhoneSetting(settings);
			wrapper.initialize(phoneLineSetting.getLineNumber());
			resource.addSetting(PstnResourceKey.PHONE_LINE_WRAPPER_ID.toString(),
					phoneLineSetting.getLineNumber());
			resource.addSetting(PstnResourceKey.PHONE_LINE_WRAPPER_OBJ.toString(),
					wrapper);
			if (phoneLineSetting.isCalloutLine()) {
				resource.addSetting(STRINGS[2], true);
			}
		} catch (Throwable exception) {
			logError(LogMessages.PHONE_HAL, phoneLineSetting.getLineNumber(),
					STRINGS[11]
							+ exception.toString());

			// reset resource to null on exception
			resource = null;

			// log an alarm when utterly failed
			sendHealthMessage(formatHealthMessage(STRINGS[12]
					+ phoneLineSetting.getLineNumber() + "",
					exception.getMessage()));
		}
		return resource;
	}

	private Resource updateResource(Resource resource, PhoneEngineSetting settings, int index) {
		ensureValidParameter(settings);
		PhoneLineSetting phoneLineSetting = settings.getPhoneLineSettingsArray()[index];
		try {
			resource.addSetting(PstnResourceKey.PHONE_LINE_SETTING.toString(),
					phoneLineSetting);

			if (phoneLineSetting.isCalloutLine()) {
				resource.addSetting(STRINGS[2], true);
			} else {
				resource.removeSetting(STRINGS[2]);
			}

			// update the line wrapper
			LineWrapper wrapper = (LineWrapper) resource
					.getSetting(PstnResourceKey.PHONE_LINE_WRAPPER_OBJ.toString());
			wrapper.setPhoneSetting(settings);
			wrapper.updateConfiguration();
		} catch (Exception exception) {
			logError(LogMessages.PHONE_HAL, phoneLineSetting.getLineNumber(),
					STRINGS[4]
							+ exception.toString());

			// reset resource to null on exception
			resource = null;

			// log an alarm when utterly failed
			sendHealthMessage(formatHealthMessage(STRINGS[3]
					+ phoneLineSetting.getLineNumber() + "",
					exception.getMessage()));

		}
		return resource;
	}

	private void pauseOrResumeResource(Resource resource, boolean pause) {
		ensureValidParameter(resource);
		try {
			LineWrapper wrapper = getLineWrapper(resource);
			if (wrapper != null) {
				if (pause) {
					wrapper.pause();
				} else {
					wrapper.resume();
				}
			}

		} catch (Exception e) {
			throw new PhoneApiException(STRINGS[1]
					+ e.toString());
		}
	}

	private boolean isResourcePaused(Resource resource) {
		ensureValidParameter(resource);
		boolean paused = false;
		try {
			LineWrapper wrapper = getLineWrapper(resource);
			if (wrapper != null) {
				paused = wrapper.isPaused();
			}
		} catch (Exception e) {
			throw new PhoneApiException(STRINGS[5]
					+ e.toString());
		}
		return paused;
	}

	private void releaseResource(Resource resource) {
		ensureValidParameter(resource);
		try {
			LineWrapper wrapper = getLineWrapper(resource);
			if (wrapper != null) {
				wrapper.release();
				resource.removeSetting(PstnResourceKey.PHONE_LINE_WRAPPER_ID.toString());
				resource.removeSetting(PstnResourceKey.PHONE_LINE_WRAPPER_OBJ.toString());
				wrapper = null;
			}
		} catch (Exception e) {
			throw new PhoneApiException(STRINGS[10]
					+ e.toString());
		}
	}

	private LineWrapper getLineWrapper(Resource resource) {
		ensureValidParameter(resource);
		LineWrapper wrapper = null;
		if (resource != null) {
			wrapper = (LineWrapper) resource
					.getSetting(PstnResourceKey.PHONE_LINE_WRAPPER_OBJ.toString());
		}
		return wrapper;
	}

	private int getNumAvailableResources() {
		return numAvailableResources;
	}

	private void setNumAvailableResources(int numAvailableResources) {
		this.numAvailableResources = numAvailableResources;
	}

	public long getPhonePauseWaitTimeout() {
		return phonePauseWaitTimeout;
	}

	/**
	 * @param phonePauseWaitTimeout
	 *            the phonePauseWaitTimeout to set
	 */
	public void setPhonePauseWaitTimeout(long phonePauseWaitTimeout) {
		this.phonePauseWaitTimeout = phonePauseWaitTimeout;
	}

	/**
	 * @return the pausedResources
	 */
	private Map<Integer, Resource> getPausedResources() {
		return pausedResources;
	}

	/**
	 * @param wrapperId
	 *            the line number of the paused resource
	 * @param resource
	 *            the paused resource to keep track of
	 */
	private void addPausedResource(Integer wrapperId, Resource resource) {
		this.pausedResources.put(wrapperId, resource);
	}

	/**
	 * Wraps the summary and details into a single health message.
	 * 
	 * @param summary
	 *            the message summary
	 * @param details
	 *            the message details
	 * @return the formatted message
	 */
	private String formatHealthMessage(String summary, String details) {
		final String START_TAG = STRINGS[7];
		final String END_TAG = STRINGS[6];
		StringBuffer message = new StringBuffer();

		// check if details already carry the start and end tags
		if (details.startsWith(START_TAG) && details.endsWith(END_TAG)) {
			message.append(START_TAG);
			message.append(summary);
			message.append(" ");
			message.append(details.substring(START_TAG.length()));
		} else {
			message.append(START_TAG);
			message.append(summary);
			message.append(" ");
			message.append(details);
			message.append(END_TAG);
		}

		return message.toString();
	}

	/**
	 * @param errorMsg
	 *            the misconfiguration message to post
	 */
	private void sendHealthMessage(String errorMsg) {
		getDeviceEngine().getNodeComponentContext()
				.post(
						new ComponentMisconfigurationMessage(errorMsg,
								ComponentType.PHONE_DEVICE_ENGINE));
	}

	/**
	 * @return the deviceEngine
	 */
	public PstnDeviceEngine getDeviceEngine() {
		return deviceEngine;
	}

	/**
	 * @param deviceEngine
	 *            the deviceEngine to set
	 */
	public void setDeviceEngine(PstnDeviceEngine deviceEngine) {
		this.deviceEngine = deviceEngine;
	}

	public InboundTaskFacilitator getInboundFacilitator() {
		return inboundFacilitator;
	}

	public void setInboundFacilitator(InboundTaskFacilitator inboundFacilitator) {
		this.inboundFacilitator = inboundFacilitator;
	}

	public PstnInboundTaskFactory getInboundFactory() {
		return inboundFactory;
	}

	public void setInboundFactory(PstnInboundTaskFactory inboundFactory) {
		this.inboundFactory = inboundFactory;
	}

	/**
	 * Decodes an entry of the string table.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x4c;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 65;
				break;
			case 1:
				key = 77;
				break;
			case 2:
				key = 38;
				break;
			case 3:
				key = 10;
				break;
			default:
				key = 76;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}
