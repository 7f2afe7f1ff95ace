/*
 * Manages the PSTN phone-line resources of a device engine. On start it checks the operating
 * system, loads a native library, clears leftover resources, initializes the resource manager and
 * builds one resource per configured line. When the settings change while running, it pauses every
 * live resource and then reconciles them. Paused resources whose line number is still configured
 * are updated and resumed, new line numbers get fresh LineWrapper-backed resources, and the paused
 * resources left over are released. The pausedResources map, keyed by line number, carries state
 * from pausing to reconciling, and failures go both to the log and out as misconfiguration health
 * messages.
 */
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

public class PstnConfigurationAgent extends AbstractConfigurationAgent  {


    /**
     * Name of the native library that start loads; it is decoded when the class loads, like the
     * TEXTS entries.
     */
    private static final String LIBRARY_WINDOWN_DETECT = decode(prepareChars(""));

    // Encoded texts, decoded once when the class is loaded
    private static final String[] TEXTS = {
        decode(prepareChars("")),
        decode(prepareChars("")),
        decode(prepareChars("")),
        decode(prepareChars("")),
        decode(prepareChars("")),
        decode(prepareChars("")),
        decode(prepareChars("")),
        decode(prepareChars("")),
        decode(prepareChars("")),
        decode(prepareChars("")),
        decode(prepareChars("")),
        decode(prepareChars("")),
        decode(prepareChars("")),
        decode(prepareChars("")),
        decode(prepareChars("")),
        decode(prepareChars("")),
        decode(prepareChars("")),
        decode(prepareChars("")),
        decode(prepareChars(""))
    };
    
    /**
     * Resource count taken from the resource manager after the last reload. pauseAllResources
     * compares the paused count against it, and releaseAllResources resets it to zero.
     */
    private int numAvailableResources = 0;
    
    /**
     * Set while updateEngineSettings pauses and reloads, so a call arriving during that reload
     * skips a second one.
     */
    private boolean isUpdating = false;

    @Override
    public synchronized void start()  {
        super.start();
        // The name of the system property comes from TEXTS. Only when its lowercased value has the
        // expected prefix is the native library loaded; on any other value start throws before any
        // resource is touched.
        String osName = System.getProperty(TEXTS[5]);
        if (osName.toLowerCase().startsWith(TEXTS[6])) {
            System.loadLibrary(LIBRARY_WINDOWN_DETECT);
        } else {
            throw new TelviRoInvalidDataException(logString(LogMessages.PHONE_INVALID_OS));
        }
        //clean up before we start
        releaseAllResources();
        ((PstnResourceManager)getResourceManager()).initialize();
        // releaseAllResources has just emptied pausedResources, so every configured line gets a
        // new resource through makeResource here.
        updateOrLoadAllResources();
    }

    @Override
    public synchronized void stop() {
        super.stop();
        logInfo(LogMessages.PHONE_PAUSE_RESOURCE);
        // Pausing moves each live resource out of the manager into pausedResources.
        // releaseAllResources then releases both groups and sets the count to zero before the
        // manager itself is stopped.
        pauseAllResources();
        logInfo(LogMessages.PHONE_PAUSE_RESOURCE);
        releaseAllResources();
        logInfo(LogMessages.PHONE_STOP_RESOURCE_MANAGER);
        ((PstnResourceManager)getResourceManager()).stop();
    }


    @Override
    public void updateEngineSettings(Configuration config) {
        ensureValidParameter(config);
        // The registry sync runs on every call, before the change check, so it happens even when
        // no reload follows.
        updateThirdpartyConfigurations();
        PhoneEngineSetting currentSettings = (PhoneEngineSetting) getCurrentSettings();
        //if phone engine setting is changed and not stopped and we are not updating currently
        if (currentSettings.isPhoneEngineSettingChanged(config) && !isStopped() && !isUpdating) {
            // A reload needs a relevant setting change, a running agent and no reload already in
            // progress. Pausing first puts the live resources into pausedResources, which
            // updateOrLoadAllResources then reuses by line number.
            isUpdating = true;
            pauseAllResources();
            updateOrLoadAllResources();
            isUpdating = false;
        }
    }

    @Override
    public PhoneEngineSetting createEngineSettings(Configuration config) {
        // Validates the configuration before wrapping it; no state of the agent changes here.
        ensureValidParameter(config);
        return new PhoneEngineSetting(config);
    }

    private void updateOrLoadAllResources() {
        PhoneEngineSetting currentSettings = (PhoneEngineSetting) getCurrentSettings();
        if (currentSettings != null) {
            // check and update max lines
            int numberOfLines = currentSettings.getNumberOfLines();
            int phoneSettingsArrayLength = currentSettings.getPhoneLineSettingsArray().length; 
            // The line count is capped by the number of line settings. For example, 8 requested
            // lines with 4 settings gives 4 lines and a warning. With no settings the count drops
            // to 0 without a warning, and the check below then throws.
            if (phoneSettingsArrayLength < numberOfLines) {
                if (phoneSettingsArrayLength > 0) {
                    logWarn(LogMessages.PHONE_CONFIGURATION_ERROR, new StringBuilder(TEXTS[10]).append(numberOfLines).
                            append(TEXTS[9]).append(phoneSettingsArrayLength).append(TEXTS[8]).toString());
                }
                numberOfLines = phoneSettingsArrayLength;
            }
            // Virtual phone line has a limit of one.
            if (currentSettings.getUseVirtualPhone()	&& numberOfLines > 1) {		
                    // A virtual phone is limited to a single line, whatever was requested.
                    numberOfLines = 1;		
            }
            Integer licenseMaxLines = getLicenseService().getLicenseComponentRegistry().getIntegerValue(LicensedComponent.NUMBER_OF_THREADS_PER_VOICE_ENGINE);
            if(licenseMaxLines == null) {
            	throw new TelviRoInvalidDataException(TEXTS[11]);
            }
            // A licensed value of -1 means no cap. Otherwise, for example, 4 lines with a licence
            // of 2 gives 2 lines and a warning.
            if (licenseMaxLines.intValue() != -1 && numberOfLines > licenseMaxLines.intValue()) {
                logWarn(LogMessages.PHONE_CONFIGURATION_ERROR, new StringBuilder(TEXTS[10]).append(numberOfLines).
                        append(TEXTS[9]).append(licenseMaxLines).append(TEXTS[7]).toString());
                numberOfLines = licenseMaxLines.intValue();
            }
            if (numberOfLines <= 0) {
            	throw new TelviRoInvalidDataException(TEXTS[12]);
            }
            // The loop visits every distinct line number in the settings, in ascending order.
            // numberOfLines takes effect only through resetEngineWorkPool.
            HashMap<Integer, Integer> lineNumberIndexMap = getLineNumberIndexMap(currentSettings.getPhoneLineSettingsArray());
            List<Integer> lineNumberList = new ArrayList<Integer>(lineNumberIndexMap.keySet());
            Collections.sort(lineNumberList);
            Resource resource = null;
            for (Iterator<Integer> it = lineNumberList.iterator(); it.hasNext();) {
                Integer lineNumber = it.next();
                int phoneSettingsIndex = lineNumberIndexMap.get(lineNumber);
                //check if current phone resource is one of the paused resources
                resource = getPausedResources().get(lineNumber);
                // A paused resource for the same line is reused: it takes the new setting, is
                // resumed and leaves the paused map, so it is not released below.
                if (resource != null) {
                    updateResource(resource, currentSettings, phoneSettingsIndex);
                    pauseOrResumeResource(resource, false);
                    getPausedResources().remove(lineNumber);
                } else {
                    // makeResource returns null when building the line fails, and that line is
                    // then not added to the manager.
                    resource = makeResource(currentSettings, phoneSettingsIndex);
                }
                if (resource != null) {
                    getResourceManager().addResource(resource);
                }
            }
            // The paused resources still here have no line in the new settings, so they are
            // released before the map is cleared.
            Set<Integer> keySet = getPausedResources().keySet();

            if (keySet != null) {
                for (Iterator<Integer> it = keySet.iterator(); it.hasNext();) {
                    Integer key = it.next();
                    resource = getPausedResources().get(key);
                    releaseResource(resource);
                }
                getPausedResources().clear();
            }

            resetEngineWorkPool(numberOfLines);

            // The count comes from the manager, so it includes only resources built or reused
            // successfully. If it is zero, the agent logs, sends a health message and throws.
            setNumAvailableResources(getResourceManager().getTotalResources());
            if(getNumAvailableResources() == 0) {
            	logError(LogMessages.RESOURCE_UNAVAILABLE);
            	sendHealthMessage(LogMessages.RESOURCE_UNAVAILABLE.getLogMessage());
            	throw new TelviRoInvalidDataException(LogMessages.RESOURCE_UNAVAILABLE.getLogMessage());
            }

        }
    }

    /**
     * Maps each line number to its index in the array. A repeated line number keeps its last
     * index: lines [3, 1, 3] give {3→2, 1→1}.
     */
    private HashMap<Integer, Integer> getLineNumberIndexMap(PhoneLineSetting[] phoneLineSettingsArray) {
        HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();
        for (int i = 0; i < phoneLineSettingsArray.length; i++) {
            result.put(phoneLineSettingsArray[i].getLineNumber(), i);
        }
        return result;
    }

    /**
     * Drains the manager in rounds, pausing each resource and storing it under its line number. It
     * finishes once every expected resource is stored and reports paused, or once the time budget
     * runs out.
     */
    private void pauseAllResources() {
        if (getNumAvailableResources() > 0) {
            Resource resource = null;
            boolean allResourcesPaused = false;
            // The timeout is in seconds. The default of 360 gives 360000 ms, which allows at most
            // 72 rounds of 5 s.
            long remainingTimeoutMilliSeconds = getPhonePauseWaitTimeout() * 1000;
            while (!allResourcesPaused && remainingTimeoutMilliSeconds > 0) {
                // The manager size is read once per round. Resources already drained in earlier
                // rounds are no longer returned, so later rounds mostly only recheck the paused
                // state.
                for (int i = 0, iMax = getResourceManager().getTotalResources(); i < iMax; i++) {
                    resource = ((PstnResourceManager)getResourceManager()).getAndRemoveResource();
                    if (resource != null) {
                        pauseOrResumeResource(resource, true);
                        Integer phoneId = (Integer) resource.getSetting(PstnResourceKey.PHONE_LINE_WRAPPER_ID.toString());
                        addPausedResource(phoneId, resource);
                    }
                }
                // The paused state is checked only after the paused map has as many entries as the
                // count from the last reload.
                if (getPausedResources().size() == getNumAvailableResources()) {
                    int numPaused = 0;
                    for (Iterator<Integer> it = getPausedResources().keySet().iterator(); it.hasNext();) {
                        resource = getPausedResources().get(it.next());
                        if (isResourcePaused(resource)) {
                            numPaused++;
                        }
                    }
                    if (numPaused == getNumAvailableResources()) {
                        allResourcesPaused = true;
                    }
                }
                if (!allResourcesPaused) {
                    //retry
                    sleep(5000);
                    // The budget drops by 5000 even when the sleep was cut short by an interrupt.
                    remainingTimeoutMilliSeconds = remainingTimeoutMilliSeconds - 5000;
                }
            }
            // A timeout is only logged; callers go on to reload or release the resources anyway.
            if (!allResourcesPaused) {
                logError(LogMessages.PHONE_PAUSE_TIMEOUT);
            }
        }
    }

    /**
     * Releases the resources still in the manager, then the paused ones, then zeroes the count and
     * empties the manager, so the agent holds nothing afterwards.
     */
    private void releaseAllResources() {
        List<Resource> resourcesList = getResourceManager().getSnapShootOfResources();
        if (resourcesList != null) {
            for (Iterator<Resource> it = resourcesList.iterator(); it.hasNext();) {
                releaseResource(it.next());
            }
        }
        Set<Integer> keySet = getPausedResources().keySet();
        if (keySet != null) {
            for (Iterator<Integer> it = keySet.iterator(); it.hasNext();) {
                Integer key = it.next();
                Resource res = getPausedResources().get(key);
                releaseResource(res);
            }
            getPausedResources().clear();
        }
        setNumAvailableResources(0);
        getResourceManager().deleteAllResources();
    }     

    private void updateThirdpartyConfigurations() {
        PhoneEngineSetting currentSettings = (PhoneEngineSetting) getCurrentSettings();
        if (currentSettings != null) {
            String globalCallProtocol = currentSettings.getGlobalCallProtocol();
            // A missing protocol counts as an empty string, so the registry value is compared with
            // and written as empty.
            if (globalCallProtocol == null) {
                globalCallProtocol = "";
            }
            try {
                WindowsRegistry win = new WindowsRegistry();
                String dataValue = win.readGlobalCallProtocol();
                // The registry is written only when the stored value differs from the setting,
                // ignoring case.
                if (!dataValue.equalsIgnoreCase(globalCallProtocol)) {
                    logInfo(LogMessages.PHONE_UPDATE_CONFIGURATION,TEXTS[14],ConfigurationParameterKey.PHONE_GLOBAL_CALL_PROTOCOL,globalCallProtocol);
                    win.writeGlobalCallProtocol(globalCallProtocol);
                }
            } catch (UnsatisfiedLinkError ex) {
                // UnsatisfiedLinkError means the native registry access is not available. It
                // becomes TelviRoInvalidDataException so that callers see a configuration failure.
                logError(LogMessages.VOICE_UTILIT_NOT_INSTALLED);
                throw new TelviRoInvalidDataException(logString(LogMessages.VOICE_UTILIT_NOT_INSTALLED));
            }
        }
    }

    /**
     * Used to sleep within loops
     */
    @SuppressExceptionLogging
    private void sleep(int milliSeconds) {
        try {
            // An interrupt only ends the wait early; the caller's loop carries on.
            Thread.sleep(milliSeconds);
        } catch (InterruptedException ie) {
            // an interrupt just ends the wait early
        }
    }    


    public LicenseService getLicenseService() {
		return licenseService;
	}

	public void setLicenseService(LicenseService licenseService) {
		this.licenseService = licenseService;
	}

    /**
     * Builds a resource that holds the line setting, the line number as wrapper id and the
     * LineWrapper, plus a flag for callout lines. Any Throwable yields null after an error log and
     * a health message.
     */
    private Resource makeResource(PhoneEngineSetting phoneSetting, int phoneSettingIndex) {
        ensureValidParameter(phoneSetting);
        Resource resource = null;
        PhoneLineSetting lineSetting = phoneSetting.getPhoneLineSettingsArray()[phoneSettingIndex];
        try {
            resource = new Resource();
            resource.addSetting(PstnResourceKey.PHONE_LINE_SETTING.toString(), lineSetting);
            LineWrapper phoneLine = new LineWrapper(getInboundFacilitator(), getInboundFactory());
            phoneLine.setDeviceEngine(getDeviceEngine());
            phoneLine.setPhoneSetting(phoneSetting);
            // The wrapper is initialized before the id and object are stored. When initialization
            // throws, the partly filled resource is discarded.
            phoneLine.initialize(lineSetting.getLineNumber());
            resource.addSetting(PstnResourceKey.PHONE_LINE_WRAPPER_ID.toString(), lineSetting.getLineNumber());
            resource.addSetting(PstnResourceKey.PHONE_LINE_WRAPPER_OBJ.toString(), phoneLine);
            if (lineSetting.isCalloutLine()) {
                resource.addSetting(TEXTS[2], true);
            }
        } catch (Throwable e) {
            resource = null;
            logError(LogMessages.PHONE_HAL, lineSetting.getLineNumber() , TEXTS[3] + e.toString());
            sendHealthMessage(formatHealthMessage(TEXTS[4] + lineSetting.getLineNumber() + "", e.getMessage()));
        }
        return resource;
    }

    private Resource updateResource(Resource resource, PhoneEngineSetting phoneSetting, int phoneSettingIndex) {
        ensureValidParameter(phoneSetting);
        PhoneLineSetting newLineSetting = phoneSetting.getPhoneLineSettingsArray()[phoneSettingIndex];
        try {
            resource.addSetting(PstnResourceKey.PHONE_LINE_SETTING.toString(), newLineSetting);
            // The callout flag is added or removed, so a reused resource matches the new line
            // setting.
            if (newLineSetting.isCalloutLine()) {
                resource.addSetting(TEXTS[2], true);
            } else {
                resource.removeSetting(TEXTS[2]);
            }
            LineWrapper phoneLine = (LineWrapper) resource.getSetting(PstnResourceKey.PHONE_LINE_WRAPPER_OBJ.toString());
            phoneLine.setPhoneSetting(phoneSetting);
            phoneLine.updateConfiguration();

        } catch (Exception e) {
            // On failure the method returns null after logging and sending a health message.
            resource = null;
            logError(LogMessages.PHONE_HAL,newLineSetting.getLineNumber(), TEXTS[1] + e.toString());
            sendHealthMessage(formatHealthMessage(TEXTS[0] + newLineSetting.getLineNumber() + "", e.getMessage()));
        }
        return resource;
    }

    /**
     * A resource without a wrapper is left alone. Any failure from pause or resume is rethrown as
     * PhoneApiException.
     */
    private void pauseOrResumeResource(Resource resource, boolean isPause) {
        ensureValidParameter(resource);
        try {
            LineWrapper phoneLine = getLineWrapper(resource);
            if (phoneLine != null) {
                if (isPause) {
                    phoneLine.pause();
                } else {
                    phoneLine.resume();
                }
            }
        } catch (Exception e) {
            throw new PhoneApiException(TEXTS[18] + e.toString());
        }
    }

    /**
     * Without a wrapper the result is false, so such a resource keeps pauseAllResources waiting
     * until its timeout.
     */
    private boolean isResourcePaused(Resource resource) {
        ensureValidParameter(resource);
        boolean pausedState = false;
        try {
            LineWrapper phoneLine = getLineWrapper(resource);
            if (phoneLine != null) {
                pausedState = phoneLine.isPaused();
            }
        } catch (Exception e) {
            throw new PhoneApiException(TEXTS[15] + e.toString());
        }
        return pausedState;
    }

    /**
     * Removing the id and wrapper keys means a second release of the same resource finds no
     * wrapper and does nothing.
     */
    private void releaseResource(Resource resource) {
        ensureValidParameter(resource);
        try {
            LineWrapper phoneLine = getLineWrapper(resource);
            if (phoneLine != null) {
                phoneLine.release();
                resource.removeSetting(PstnResourceKey.PHONE_LINE_WRAPPER_ID.toString());
                resource.removeSetting(PstnResourceKey.PHONE_LINE_WRAPPER_OBJ.toString());
                phoneLine = null;
            }
        } catch (Exception e) {
            throw new PhoneApiException(TEXTS[13] + e.toString());
        }
    }

    private LineWrapper getLineWrapper(Resource resource) {
        ensureValidParameter(resource);
        LineWrapper phoneLine = null;
        if (resource != null) {
            phoneLine = (LineWrapper) resource.getSetting(PstnResourceKey.PHONE_LINE_WRAPPER_OBJ
                    .toString());
        }
        return phoneLine;
    }

    private int getNumAvailableResources() {
        return numAvailableResources;
    }

    private void setNumAvailableResources(int numAvailableResources) {
        this.numAvailableResources = numAvailableResources;
    }

    /**
     * @return Returns the phonePauseWaitTimeout.
     */
    public long getPhonePauseWaitTimeout() {
        return phonePauseWaitTimeout;
    }

    /**
     * @param phonePauseWaitTimeout
     *            The phonePauseWaitTimeout to set.
     */
    public void setPhonePauseWaitTimeout(long phonePauseWaitTimeout) {
        this.phonePauseWaitTimeout = phonePauseWaitTimeout;
    }

    /**
     * Seconds; pauseAllResources multiplies it by 1000.
     */
    private long phonePauseWaitTimeout = 360;

    /**
     * Paused resources keyed by line number. It is filled by pauseAllResources and emptied by the
     * reload or by releaseAllResources.
     */
    private Map<Integer, Resource> pausedResources = new HashMap<Integer, Resource>();

    private InboundTaskFacilitator inboundFacilitator;

    private PstnInboundTaskFactory inboundFactory;

    private LicenseService licenseService;

    private Map<Integer, Resource> getPausedResources() {
        return pausedResources;
    }

    private void addPausedResource(Integer lineNumber, Resource resource) {
        pausedResources.put(lineNumber, resource);
    }

    /**
     * A message already wrapped in the start and end tags gets the context inserted after the
     * start tag and keeps its original end tag. Any other message is wrapped whole, with the
     * context in front.
     */
    private String formatHealthMessage(String context,String message){
	    	String startTag=TEXTS[16];
	    	String endTag=TEXTS[17];
	    	StringBuffer buff = new StringBuffer();
	    	if(message.startsWith(startTag) && message.endsWith(endTag)){
				buff.append(startTag);
				buff.append(context);
				buff.append(" ");
				 buff.append(message.substring(startTag.length()));
				 return buff.toString();
	    	}
	    	buff.append(startTag);
			 buff.append(context);
			 buff.append(" ");
			 buff.append(message);
			 buff.append(endTag);
	        return buff.toString();
	    }

		private void sendHealthMessage(String message) {
	    	// Posts to the engine's node context, so deviceEngine must be set before any failure
	    	// can be reported.
	    	getDeviceEngine().getNodeComponentContext().post(new ComponentMisconfigurationMessage(message,ComponentType.PHONE_DEVICE_ENGINE));
	    }

	  
	    public PstnDeviceEngine getDeviceEngine() {
		return deviceEngine;
	    }

	    public void setDeviceEngine(PstnDeviceEngine deviceEngine) {
		this.deviceEngine = deviceEngine;
	    }
	    private PstnDeviceEngine deviceEngine;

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

    // First step of decoding a stored text: a single character gets an extra mask
    private static char[] prepareChars(String encoded) {
        char[] chars = encoded.toCharArray();
        // A one-character text gets 0x13 on top of the position-0 mask of 94, which is a combined
        // XOR of 77.
        if (chars.length == 1) {
            chars[0] ^= 0x13;
        }
        return chars;
    }

    // Second step of decoding a stored text: each character is unmasked by its position
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The masks repeat every five positions. Position 7, for example, gives 7 % 5 = 2 and
            // so the mask 87.
            switch (i % 5) {
                case 0:
                    mask = 94;
                    break;
                case 1:
                    mask = 43;
                    break;
                case 2:
                    mask = 87;
                    break;
                case 3:
                    mask = 34;
                    break;
                default:
                    mask = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning lets equal decoded texts share one String instance.
        return new String(chars).intern();
    }

}
