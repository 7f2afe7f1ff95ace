package com.mitebex.apex.component.device.engine.phone.pstn.toolkit;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.exceptions.InvalidEngineSettingsException;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.mitebex.apex.component.device.engine.phone.pstn.RegistryEntry;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.mitebex.apex.model.engines.settings.PhoneLineSetting;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.Variant;

import java.util.List;

public class VoiceObject extends TelviRoObject
{
	/**
	 * These defaults stay in force until setTrunkRegistry reads a matching cause entry. In
	 * rejectCall, a value of zero or less turns off writing that cause.
	 */
	private int normalDropCause = 16; // default normal drop cause
	private int rejectDropCause = 17; // default reject drop cause
	
	private void setTrunkRegistry(List<RegistryEntry> registryList) throws ComJniException
	{
		PhoneEngineSetting setting = getPhoneSetting();
		PhoneLineSetting lineSetting = getLineSetting();
		
		for (RegistryEntry registry: registryList)
		{
			
			// Int entries with key -1 only update the two cause fields and are never sent to the
			// trunk. If such an entry's description matches neither name, it is skipped.
			if (registry.getKey() == -1 
					&& registry.isInt())
			{
				// check for cause values; these entries are not sent to the trunk
				if (NORMAL_DROP_DESCRIPTION.equalsIgnoreCase(registry.getDescription()))
				{
					// set the cause value 
					normalDropCause = registry.getIntValue(setting, lineSetting);
				}
				else if (REJECT_DROP_DESCRIPTION.equalsIgnoreCase(registry.getDescription()))
				{
					rejectDropCause = registry.getIntValue(setting, lineSetting);
				}
				continue;
			}
			
			// process the registry items
			if (registry.isInt())
			{				
				getVoiceCtl().setTrunkInt(registry.getKey(),
						registry.getIntValue(setting, lineSetting));
			}
			else if (registry.isBool())
			{
				getVoiceCtl().setTrunkBool(registry.getKey(),
						registry.getBoolValue(setting, lineSetting));
			}
			else if (registry.isStr())
			{
				getVoiceCtl().setTrunkString(registry.getKey(),
						registry.getStrValue(setting, lineSetting));
			}
			else if (registry.isBin())
			{
				getVoiceCtl().setTrunkBinaryString(registry.getKey(),
					registry.getStrValue(setting, lineSetting));
			}
			else if (registry.isInt1() || registry.isIntN())
			{
				// The Ex setters take one to five extra Variant arguments. Any other count,
				// including zero, is logged and the entry is not sent.
				Integer value = registry.getIntValueN(setting, lineSetting);
				Variant[] values = getParameters(registry);
				
				switch(values.length)
				{
					case 1:
						getVoiceCtl().setTrunkIntEx(registry.getKey(), value, values[0]);
						break;
					case 2:
						getVoiceCtl().setTrunkIntEx(registry.getKey(), value, values[0], values[1]);
						break;
					case 3:
						getVoiceCtl().setTrunkIntEx(registry.getKey(), value, values[0], values[1], values[2]);
						break;
					case 4:
						getVoiceCtl().setTrunkIntEx(registry.getKey(), value, values[0], values[1], values[2], values[3]);
						break;
					case 5:
						getVoiceCtl().setTrunkIntEx(registry.getKey(), value, values[0], values[1], values[2], values[3], values[4]);
						break;
					default:
						logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, 
								new Object[]{values.length});
				}
			}
			else if (registry.isBool1() || registry.isBoolN())
			{
				Boolean value = registry.getBoolValueN(setting, lineSetting);
				Variant[] values = getParameters(registry);
				
				switch(values.length)
				{
					case 1:
						getVoiceCtl().setTrunkBoolEx(registry.getKey(), value, values[0]);
						break;
					case 2:
						getVoiceCtl().setTrunkBoolEx(registry.getKey(), value, values[0], values[1]);
						break;
					case 3:
						getVoiceCtl().setTrunkBoolEx(registry.getKey(), value, values[0], values[1], values[2]);
						break;
					case 4:
						getVoiceCtl().setTrunkBoolEx(registry.getKey(), value, values[0], values[1], values[2], values[3]);
						break;
					case 5:
						getVoiceCtl().setTrunkBoolEx(registry.getKey(), value, values[0], values[1], values[2], values[3], values[4]);
						break;
					default:
						logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, 
								new Object[]{values.length});
				}
			}
			else if (registry.isStr1() || registry.isStrN())
			{
				String value = registry.getStrValueN(setting, lineSetting);
				Variant[] values = getParameters(registry);
				
				switch(values.length)
				{
					case 1:
						getVoiceCtl().setTrunkStringEx(registry.getKey(), value, values[0]);
						break;
					case 2:
						getVoiceCtl().setTrunkStringEx(registry.getKey(), value, values[0], values[1]);
						break;
					case 3:
						getVoiceCtl().setTrunkStringEx(registry.getKey(), value, values[0], values[1], values[2]);
						break;
					case 4:
						getVoiceCtl().setTrunkStringEx(registry.getKey(), value, values[0], values[1], values[2], values[3]);
						break;
					case 5:
						getVoiceCtl().setTrunkStringEx(registry.getKey(), value, values[0], values[1], values[2], values[3], values[4]);
						break;
					default:
						logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, 
								new Object[]{values.length});
				}
			}
		}
	}
	
	/**
	 * Wraps each integer parameter in a Variant, keeping the order. An empty parameter array gives
	 * an empty result.
	 */
	private Variant[] getParameters(RegistryEntry registry) throws ComJniException
	{
		Integer[] intParams = registry.getParameters();
		Variant[] values = new Variant[intParams.length];
		
		for (int i=0;i<intParams.length;i++)
		{
			values[i] = new Variant();
			values[i].setInt(intParams[i]);
		}
		return values;
	}
	
	/**
	 * The settings are stored before configure(config) runs.
	 */
	public void updateConfiguration(PhoneEngineSetting pSetting,
			PhoneLineSetting lSetting, String config) throws InvalidEngineSettingsException
	{
		setPhoneSetting(pSetting);
		setLineSetting(lSetting);
		
		configure(config);
	}
	
	/**
	 * Answers a call from the PSTN.
	 */
	public void answerCall() throws PhoneHalException
	{
		validateVoice();
		try
		{
			getVoiceCtl().answerCall();
		}
		catch (final ComJniException ex)
		{
			throw new PhoneHalException(strings[77] + ex.toString());
		}
	}
	
	/**
	 * Rejects an incoming call.
	 */
	public void rejectCall() throws PhoneHalException
	{
		validateVoice();
		boolean rejectSucceeded = true;
		// Starts at 1003 so the value is defined if reading the tech type throws. In that case
		// rejectSucceeded is false, so the restore step is skipped.
		int protocol = 1003;
		try
		{
			try
			{
				protocol = getVoiceCtl().getTrunkTechType();
				// The reject cause must be written to 3667 before rejectCall, and is written only
				// when the trunk reports 1003.
				if (protocol == 1003 && rejectDropCause > 0)
				{
					getVoiceCtl().setTrunkInt(3667, rejectDropCause);
				}
			}
			catch (final ComJniException ex)
			{
				showDebug(strings[81] + ex.toString());
				rejectSucceeded = false;
			}

			// The reject is still attempted when setting the reject cause failed.
			getVoiceCtl().rejectCall();

			// as soon as the call is rejected we need to reset the trunk int registry.
			if (rejectSucceeded && protocol == 1003 && normalDropCause > 0)
			{
				getVoiceCtl().setTrunkInt(3667, normalDropCause);
			}
		}
		catch (final ComJniException ex)
		{
			throw new PhoneHalException(strings[82] + ex.toString());
		}
	}
	
	public void callTransferTarget(String dialString, int timeout) throws PhoneHalException
	{
		validateVoice();
		
		// A null dialString throws NullPointerException here. An empty one is rejected before any
		// trunk call.
		if (dialString.length() == 0)
		{
			throw new PhoneHalException(strings[55]);
		}
		setCallTimeout(timeout);
		try
		{
			Variant b50hz = new Variant();
			// This path passes false for the 50 Hz flag, while call() passes true.
			boolean is50Hz = false;
			b50hz.setBoolean(is50Hz);

			setAsyncInProgress(true);
			getVoiceCtl().makeCall(dialString, b50hz);
			awaitAsyncComplete();
		}
		catch (final ComJniException ex)
		{
			throw new PhoneHalException(strings[52] + ex.toString());
		}
	}
	
	/**
	 * Places a call.
	 * 
	 * @param dialString - Phone number to dial
	 * @param timeout - operation timeout
	 * @throws PhoneHalException - Dialing or asynchronous operation wait error conditions
	 */
	public void call(String dialString, int timeout) throws PhoneHalException
	{
		validateVoice();
		
		if (dialString.length() == 0)
		{
			throw new PhoneHalException(strings[55]);
		}
		
		setCallTimeout(timeout);
		try
		{			
			Variant b50hz = new Variant();
			boolean is50Hz = true;
			b50hz.setBoolean(is50Hz);

			setAsyncInProgress(true);
			getVoiceCtl().makeCall(dialString, b50hz);
			awaitAsyncComplete();
		}
		catch (final ComJniException ex)
		{
			throw new PhoneHalException(strings[52] + ex.toString());
		}
		
		try
		{
			// check the trunk state after dialing
			if (getVoiceCtl().getTrunkState() == 107)
			{
				// test for "glare"
				if (getVoiceCtl().getGlareDetected())
				{
					throw new PhoneHalException(strings[54]);
				}
			}
			else if (getVoiceCtl().getTrunkState() == 104)
			{
				throw new PhoneHalException(strings[53]);
			}
		}
		catch (final ComJniException ex)
		{
			throw new PhoneHalException(strings[56] + ex.toString());
		}
	}
	
	/**
	 * Places a call to an extension.
	 * 
	 * @param extension - Extension to call
	 * @param timeout - operation timeout
	 * @throws PhoneHalException - Dialing or asynchronous operation wait error conditions
	 */
	public void callExtension(String extension, int timeout) throws PhoneHalException
	{
		validateVoice();
		setCallTimeout(timeout);

		try
		{
			// The media tech type is checked first. The trunk tech type is read only when the
			// media type is not 2002.
			if (getVoiceCtl().getMediaTechType() == 2002)
			{
				showDebug(strings[38] + extension + strings[37]);
				
				getVoiceCtl().setMediaBoolEx(285, true);
				
				// A non-empty extension is sent with a comma on each side. An empty one clears
				// option 284.
				if (extension.length() > 0)
				{
					getVoiceCtl().setMediaStringEx(284,
							"," + extension + ",");
				}
				else
				{
					getVoiceCtl().setMediaStringEx(284, "");
				}
			}
			else if (getVoiceCtl().getTrunkTechType() == 1003)
			{
				showDebug(strings[38] + extension + strings[37]);

				setAsyncInProgress(true);
				// The extension is sent with one trailing comma and the call blocks until the
				// async transfer finishes.
				getVoiceCtl().trunkTransfer(extension + ",");
				awaitAsyncComplete();
			}
			else
			{
				// For any other tech type, nothing is sent and only a debug message is written.
				showDebug(strings[39] + extension + strings[37]);
			}
		}
		catch (final ComJniException ex)
		{
			throw new PhoneHalException(strings[40] + ex.toString());
		}
	}
	
    private static final String NORMAL_DROP_DESCRIPTION;
    private static final String REJECT_DROP_DESCRIPTION;
    private static final String[] strings;
}
