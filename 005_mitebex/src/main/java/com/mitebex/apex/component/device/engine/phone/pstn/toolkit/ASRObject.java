/*
 * Wraps one ADXASR speech-recognition control bound to a single phone line. initialize stores the
 * line number, engine settings and profile, then builds the control, applies any registry entries,
 * picks a recognizer from the profile, assigns a resource and attaches the control to the line.
 * Any failure on that path clears the supported flag and the control reference together, and later
 * recognize calls are then refused. recognize runs one play-and-recognize session per call and
 * returns the top hypothesis; release stops and unassigns the control. setAsrEntries must be
 * called before initialize for its entries to be applied.
 */
package com.mitebex.apex.component.device.engine.phone.pstn.toolkit;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.LogMessages;
import com.mitebex.apex.component.device.engine.phone.exceptions.PhoneHalException;
import com.mitebex.apex.component.device.engine.phone.pstn.RegistryEntry;
import com.mitebex.apex.component.device.engine.phone.pstn.TopazASRRecognizer;
import com.mitebex.apex.component.device.engine.phone.pstn.TopazProfile;
import com.mitebex.apex.model.engines.settings.PhoneEngineSetting;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.Variant;

import jacozoom.ADXASRLib.ADXASR;

import java.io.File;
import java.util.List;

/**
 * Encapsulates an instance of an ASR engine.
 *
 */
public class ASRObject extends TelviRoObject {

	/**
	 * The fields below are marked transient, so default Java serialization skips them; asrEntries
	 * is not transient.
	 */
	private transient ADXASR asrCtl = null;
	private transient PhoneEngineSetting phoneSetting = null;
	private transient TopazProfile topazProfile = null;
	private transient boolean asrSupported = false;
	/**
	 * One-based line index: the resource ID and the listenTo call both subtract 1 from it.
	 */
	private transient int lineNumber = 0;
	private List<RegistryEntry> asrEntries;

	// encoded string table, decoded once when the class is loaded
	private static final String[] STRINGS = {
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
		decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))
	};

    /**
     * Must run before recognize, which rejects the call unless this path leaves the object
     * supported.
     */
    public void initialize(int lineNumber, PhoneEngineSetting phoneSetting, TopazProfile topazProfile) throws PhoneHalException {
        
    	// setup local vars
    	setLineNumber(lineNumber);
    	setPhoneSetting(phoneSetting);
    	setTopazProfile(topazProfile);

    	// Start as being supported then let initialize fail
    	setASRSupported(true);
    	initializeASRCtl(getLineNumber());
    }

    /**
     * Failures in creating the control, counting it or assigning a resource only mark ASR
     * unsupported. ComJniExceptions from the registry setup, listenTo, setInts or disableAsync are
     * rethrown as PhoneHalException.
     */
    private void initializeASRCtl(int lineNumber) throws PhoneHalException {
    	
        // create a new ASR object
        try {
			setASRCtl(new ADXASR());
			// setASRSupported(false) also nulls the control, so the isASRSupported check below
			// skips all remaining setup.
			if (getASRCtl().getCount() == 0) {
				setASRSupported(false);
			}
		} catch (ComJniException e) {
			setASRSupported(false);
		}

		if (isASRSupported()) {
			
			//   Setup the ASR controller with our registry
	        try {
	        	getASRCtl().setLogLevel(0);
	        	// Entries are applied only if setAsrEntries ran before initialize; a null list
	        	// skips this step.
	        	if (getAsrEntries() != null) {
	        		setAsrRegistry();		
	        	}
			} catch (ComJniException e) {
				throw new PhoneHalException(e.toString());
			}

			//Look up device name
			//Look to see if device name is found in Topaz ASR engine profile (support multiple ASR devices per board)
			//If found, then we set asr ctl object with the name.
			//If not found then get the default ASR device.

			TopazASRRecognizer ar = null;
			// Logs every recognizer in the profile before one is chosen, whichever is selected.
			for (int i = 0, count = getTopazProfile().getAsrRecognizerCount(); i < count; i++) {
				ar = getTopazProfile().getAsrRecognizer(i);
				logInfo(LogMessages.PHONE_ASR_ENGINE_FOUND, new Object[] { ar.getName() + 
						STRINGS[33] + ar.getDescription() + "" });
			}
			ar = null;
			// Both an empty name and an unknown name fall back to recognizer 0, each with its own
			// warning.
			String asrEngineName = getPhoneSetting().getAsrEngineName();
			if (asrEngineName.length() == 0) {
				//No name passed, get the default ASR engine
				ar = getTopazProfile().getAsrRecognizer(0);
				logWarn(LogMessages.PHONE_ASR_NO_ENGINE_REQUESTED, new Object[0]);
			} else {
				ar = getTopazProfile().getAsrRecognizer(asrEngineName);
				if (ar == null) {
					//Engine name not found, get default ASR engine
					ar = getTopazProfile().getAsrRecognizer(0);
					logWarn(LogMessages.PHONE_ASR_ENGINE_NOT_FOUND, new Object[0]);
				}
			}
			logInfo(LogMessages.PHONE_ASR_ENGINE_SELECTED, new Object[] { ar.getName() });

			//Determine the port number based on the tech type get resource index
			//For ASR we want REFID plus callstream id
			int resourceID = (getTopazProfile().getResourceIndexOffset(ar.getTechType())) + lineNumber - 1;
			setASRSupported( assignASR(resourceID) );
			if (isASRSupported()) {
				try {
					getASRCtl().listenTo(1, (lineNumber - 1));
					
					// Checked again after listenTo; a zero count disables the object and logs an
					// error, and the branch below is then skipped.
					if (getASRCtl().getCount() == 0) {
						setASRSupported(false);
						logError(LogMessages.PHONE_ASR_FAILED, new Object[] { STRINGS[31] });
					}
					// set the ASR device for each media stream
					else if (ar.getTechType().equals(STRINGS[32]))
					{
						// Only for the tech type matched above, the chosen recognizer's index in
						// the profile is written to the controller under key 3719.
						int iTemp = getTopazProfile().getAsrRecognizerIndex(ar.getName());
						getASRCtl().setInts(3719, iTemp);
					}
				} catch (ComJniException e) {
					throw new PhoneHalException(e.toString());
				}
			}
			if (isASRSupported()) {
				try {
					// Runs last and only while the object is still supported; recognize reads the
					// hypothesis count right after each playAndRecog call returns.
					getASRCtl().disableAsync();
				} catch (ComJniException e) {
					throw new PhoneHalException(e.toString());
				}
			}
		}	
    }
    
	/**
	 * Returns true when assign succeeds and false after logging the ComJniException, so the caller
	 * can feed the result straight into setASRSupported.
	 */
	@SuppressExceptionLogging
    private boolean assignASR(int resourceID) {
    	
        try {
            getASRCtl().assign(resourceID);  
            return true;
        } catch (ComJniException e) {
            logError(LogMessages.PHONE_ASR_FAILED, new Object[] { STRINGS[0] + e.toString()});                	
        }

        return false;
    }
    
    /**
     * Does nothing when the control is already null, for example after a failed initialize or an
     * earlier release.
     */
    public void release(){
        if (getASRCtl() != null) {
			try {
				// make sure the object isn't active
				if (getASRCtl().getState() != 3) {
					// abort is skipped only when getState() returns 3; in every other state the
					// control is aborted before unassign.
					getASRCtl().abort();
				}

				// Any ComJniException from getState, abort or unassign is swallowed, and the
				// supported flag is still cleared afterwards, which also drops the control
				// reference.
				getASRCtl().unassign();
			} catch (ComJniException e) {
				// don't throw an error on release
			}

			// Make sure we can't use this ASR object again!
			setASRSupported(false);
        }
    }

    /**
     * Plays the prompt and runs the recognition of the given type, returning
     * the best hypothesis or an empty string if nothing was recognized.
     */
    public String recognize(String recogType, String recogTitle, String playPrompt, File recogFile) throws PhoneHalException {

    	// Throws before any session starts if the control is null or the object is not supported.
    	validateASR();
    	String result = "";

        try {
            //start ASR session
            getASRCtl().startSession();

            //Set noInputTimeout parameter of playAndRecog methods
            Variant timeoutVariant = new Variant();
            // The same timeout Variant is passed to whichever playAndRecog method is chosen below.
            timeoutVariant.setInt(3); //3 seconds for timeout.

            //Now see what type of recognition the user is calling for.
            if (recogType.equalsIgnoreCase(STRINGS[2])) {

                getASRCtl().playAndRecogAlpha(playPrompt, 1, 1000, timeoutVariant);
            } else if (recogType.equalsIgnoreCase(STRINGS[28])) {

                getASRCtl().playAndRecogAlphaNum(playPrompt, 1, 1000, timeoutVariant);
            } else if (recogType.equalsIgnoreCase(STRINGS[19])) {

                getASRCtl().playAndRecogDate(playPrompt, timeoutVariant);
            } else if (recogType.equalsIgnoreCase(STRINGS[7])) {

                getASRCtl().playAndRecogDigit(playPrompt, timeoutVariant);
            } else if (recogType.equalsIgnoreCase(STRINGS[6])) {

                getASRCtl().playAndRecogDigits(playPrompt, 1, 1000, timeoutVariant);
            } else if (recogType.equalsIgnoreCase(STRINGS[21])) {

                getASRCtl().playAndRecogInt(playPrompt, timeoutVariant);
            } else if (recogType.equalsIgnoreCase(STRINGS[20])) {

                getASRCtl().playAndRecogMoney(playPrompt, timeoutVariant);
            } else if (recogType.equalsIgnoreCase(STRINGS[23])) {

                getASRCtl().playAndRecogPhoneNumber(playPrompt, timeoutVariant);
            } else if (recogType.equalsIgnoreCase(STRINGS[15])) {

                getASRCtl().playAndRecogTime(playPrompt, timeoutVariant);
            } else if (recogType.equalsIgnoreCase(STRINGS[11])) {

                // This type is rejected with an exception, not run.
                throw new PhoneHalException(STRINGS[26]);
            } else if (recogType.equalsIgnoreCase(STRINGS[27])) {

                getASRCtl().playAndRecogYesNo(playPrompt, timeoutVariant);
            } else if (recogType.equalsIgnoreCase(STRINGS[9])) {
            	// The grammar type needs an existing file; its absolute path goes both to the
            	// control and to the error message.
            	if (recogFile.exists()) {
                    getASRCtl().playAndRecogGrammar(playPrompt, recogFile.getAbsolutePath(), timeoutVariant);
            	} else {
            		throw new PhoneHalException(STRINGS[18] + recogFile.getAbsolutePath() + STRINGS[4]);
            	}
            } else {
            	throw new PhoneHalException(STRINGS[12] + recogType + STRINGS[4]);
            }

            // With no hypotheses the session is ended and the initial empty result is returned.
            int hypoCount = getASRCtl().getHypoCount();
            if (hypoCount < 1) {
                showDebug(STRINGS[30]+hypoCount+STRINGS[25]);
                getASRCtl().endSession();
                return result;
            }

            // Hypotheses are indexed from 1 to hypoCount inclusive; each one is only logged here.
            for (int i = 1; i <= hypoCount; i++) {
                showDebug(STRINGS[5] + i + STRINGS[10] + getASRCtl().getHypoStr(i) + STRINGS[8] + getASRCtl().getHypoScore(i) + STRINGS[22]);
            }

            // The result is always hypothesis 1, whatever its score; the score only chooses the
            // debug message below.
            result = getASRCtl().getHypoStr(1);
            int score = getASRCtl().getHypoScore(1);
            // 75 or more logs a great match, below 50 a bad one, and 50 to 74 a medium one; for
            // example, 50 is medium and 49 is bad.
            if (score >= 75) {
                //great match
                showDebug(STRINGS[3] + result + STRINGS[16] + score + STRINGS[22]);
            } else if (score < 50) {
                //bad match
                showDebug(STRINGS[17] + score + STRINGS[29]+result + STRINGS[4]);
            } else {
                //medium match
                showDebug(STRINGS[17] + score + STRINGS[1]+result + STRINGS[4]);
            }

            // Ends the session on the path that returns a recognized result.
            getASRCtl().endSession();
            
            return result;

        } catch (ComJniException e) {
            // The thrown message includes the recognition type, the title and the underlying
            // exception text.
            throw new PhoneHalException(STRINGS[13] + recogType + STRINGS[14]
                    + recogTitle + STRINGS[24] + e.toString());
        }
    }

    /**
     * Writes each entry to the controller through the setter that matches its type; the checks run
     * in a fixed order, so the first one that matches decides the setter. An entry that matches
     * none of the checks is skipped without a log.
     */
    private void setAsrRegistry() throws ComJniException {

    	List<RegistryEntry> entries = getAsrEntries();
    	PhoneEngineSetting phoneSetting = getPhoneSetting();

		for ( RegistryEntry entry : entries ) {
			if (entry.isInt()) {
				// Plain int, bool, string and binary entries pass only the key and the value read
				// from the engine settings.
				getASRCtl().setInts(entry.getKey(), entry.getIntValue(phoneSetting, null));
			}
			else if (entry.isBool()) {
				getASRCtl().setBool(entry.getKey(), entry.getBoolValue(phoneSetting, null));
			}
			else if (entry.isStr()) {
				getASRCtl().setString(entry.getKey(), entry.getStrValue(phoneSetting, null));
			}
			else if (entry.isBin()) {
				getASRCtl().setBinaryString(entry.getKey(), entry.getStrValue(phoneSetting, null));
			}

			else if (entry.isInt1() || entry.isIntN()) {
				// For the indexed int kinds, each value in getParameters goes into its own int
				// Variant and is passed in order, for one to five values. For example, parameters
				// {2, 7} call setIntEx(key, val, 2, 7).
				Integer val = entry.getIntValueN(phoneSetting, null);
				Integer[] parms = entry.getParameters();

				// Get the parameters
				if (parms.length == 1) {
					Variant variant1 = new Variant();
					variant1.setInt(parms[0]);
					getASRCtl().setIntEx(entry.getKey(), val, variant1);
				}
				else
					if (parms.length == 2) {
						Variant variant1 = new Variant();
						Variant variant2 = new Variant();
						variant1.setInt(parms[0]);
						variant2.setInt(parms[1]);
						getASRCtl().setIntEx(entry.getKey(), val, variant1, variant2);
					}
					else if (parms.length == 3) {
						Variant variant1 = new Variant();
						Variant variant2 = new Variant();
						Variant variant3 = new Variant();
						variant1.setInt(parms[0]);
						variant2.setInt(parms[1]);
						variant3.setInt(parms[2]);
						getASRCtl().setIntEx(entry.getKey(), val, variant1, variant2,	variant3);
					}
					else if (parms.length == 4) {
						Variant variant1 = new Variant();
						Variant variant2 = new Variant();
						Variant variant3 = new Variant();
						Variant variant4 = new Variant();
						variant1.setInt(parms[0]);
						variant2.setInt(parms[1]);
						variant3.setInt(parms[2]);
						variant4.setInt(parms[3]);
						getASRCtl().setIntEx(entry.getKey(), val, variant1, variant2, variant3, variant4);
					}
					else if (parms.length == 5) {
						Variant variant1 = new Variant();
						Variant variant2 = new Variant();
						Variant variant3 = new Variant();
						Variant variant4 = new Variant();
						Variant variant5 = new Variant();
						variant1.setInt(parms[0]);
						variant2.setInt(parms[1]);
						variant3.setInt(parms[2]);
						variant4.setInt(parms[3]);
						variant5.setInt(parms[4]);
						getASRCtl().setIntEx(entry.getKey(), val, variant1, variant2, variant3, variant4, variant5);
					}
					else {
						// Any other array length, including zero, logs this error and skips only
						// this entry; the loop goes on.
						logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, new Object[] { parms.length });
					}
			}

			else if (entry.isBool1() || entry.isBoolN()) {
				// Same parameter handling as the int branch, using the nullable Boolean value and
				// setBoolEx.
				Boolean val = entry.getBoolValueN(phoneSetting, null);
				Integer[] parms = entry.getParameters();

				// Get the parameters
				if (parms.length == 1) {
					Variant variant1 = new Variant();
					variant1.setInt(parms[0]);
					getASRCtl().setBoolEx(entry.getKey(), val, variant1);
				}
				else
					if (parms.length == 2) {
						Variant variant1 = new Variant();
						Variant variant2 = new Variant();
						variant1.setInt(parms[0]);
						variant2.setInt(parms[1]);
						getASRCtl().setBoolEx(entry.getKey(), val, variant1, variant2);
					}
					else if (parms.length == 3) {
						Variant variant1 = new Variant();
						Variant variant2 = new Variant();
						Variant variant3 = new Variant();
						variant1.setInt(parms[0]);
						variant2.setInt(parms[1]);
						variant3.setInt(parms[2]);
						getASRCtl().setBoolEx(entry.getKey(), val, variant1, variant2,	variant3);
					}
					else if (parms.length == 4) {
						Variant variant1 = new Variant();
						Variant variant2 = new Variant();
						Variant variant3 = new Variant();
						Variant variant4 = new Variant();
						variant1.setInt(parms[0]);
						variant2.setInt(parms[1]);
						variant3.setInt(parms[2]);
						variant4.setInt(parms[3]);
						getASRCtl().setBoolEx(entry.getKey(), val, variant1, variant2, variant3, variant4);
					}
					else if (parms.length == 5) {
						Variant variant1 = new Variant();
						Variant variant2 = new Variant();
						Variant variant3 = new Variant();
						Variant variant4 = new Variant();
						Variant variant5 = new Variant();
						variant1.setInt(parms[0]);
						variant2.setInt(parms[1]);
						variant3.setInt(parms[2]);
						variant4.setInt(parms[3]);
						variant5.setInt(parms[4]);
						getASRCtl().setBoolEx(entry.getKey(), val, variant1, variant2, variant3, variant4, variant5);
					}
					else {
						logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, new Object[] { parms.length });
					}
			}

			else if (entry.isStr1() || entry.isStrN()) {
				// Same parameter handling again, using the string value and setStringEx.
				String val = entry.getStrValueN(phoneSetting, null);
				Integer[] parms = entry.getParameters();

				// Get the parameters
				if (parms.length == 1) {
					Variant variant1 = new Variant();
					variant1.setInt(parms[0]);
					getASRCtl().setStringEx(entry.getKey(), val, variant1);
				}
				else
					if (parms.length == 2) {
						Variant variant1 = new Variant();
						Variant variant2 = new Variant();
						variant1.setInt(parms[0]);
						variant2.setInt(parms[1]);
						getASRCtl().setStringEx(entry.getKey(), val, variant1, variant2);
					}
					else if (parms.length == 3) {
						Variant variant1 = new Variant();
						Variant variant2 = new Variant();
						Variant variant3 = new Variant();
						variant1.setInt(parms[0]);
						variant2.setInt(parms[1]);
						variant3.setInt(parms[2]);
						getASRCtl().setStringEx(entry.getKey(), val, variant1, variant2,	variant3);
					}
					else if (parms.length == 4) {
						Variant variant1 = new Variant();
						Variant variant2 = new Variant();
						Variant variant3 = new Variant();
						Variant variant4 = new Variant();
						variant1.setInt(parms[0]);
						variant2.setInt(parms[1]);
						variant3.setInt(parms[2]);
						variant4.setInt(parms[3]);
						getASRCtl().setStringEx(entry.getKey(), val, variant1, variant2, variant3, variant4);
					}
					else if (parms.length == 5) {
						Variant variant1 = new Variant();
						Variant variant2 = new Variant();
						Variant variant3 = new Variant();
						Variant variant4 = new Variant();
						Variant variant5 = new Variant();
						variant1.setInt(parms[0]);
						variant2.setInt(parms[1]);
						variant3.setInt(parms[2]);
						variant4.setInt(parms[3]);
						variant5.setInt(parms[4]);
						getASRCtl().setStringEx(entry.getKey(), val, variant1, variant2, variant3, variant4, variant5);
					}
					else {
						logError(LogMessages.PHONE_REGISTRY_ENTRY_TOO_MANY_PARAM, new Object[] { parms.length });
					}
			}
		}
    }

    /**
     * Separate messages let a caller tell a missing control from one marked unsupported, even
     * though setting unsupported also nulls the control.
     */
    private void validateASR() throws PhoneHalException {
    	if (getASRCtl() == null) {
    		throw new PhoneHalException(STRINGS[34]);
    	}

    	if (!isASRSupported()) {
    		throw new PhoneHalException(STRINGS[35]);
    	}	
    }

    /**
     * Every debug message carries the line number, so output from several lines can be told apart.
     */
    private void showDebug(String msg) {
        logDebug(LogMessages.PHONE_HAL, new Object[] { getLineNumber(), msg });
    }

    //*************************************************************************
    //* Getters/Setters
    //*************************************************************************
    
	private PhoneEngineSetting getPhoneSetting() {
		// Every read of the setting in this class goes through the inherited ensureValidParameter
		// call.
		ensureValidParameter(phoneSetting);
		return phoneSetting;
	}

	private void setPhoneSetting(PhoneEngineSetting phoneSetting) {
		this.phoneSetting = phoneSetting;
	}

	/**
	 * Same inherited ensureValidParameter call as getPhoneSetting, applied to the profile.
	 */
	private TopazProfile getTopazProfile() {
		ensureValidParameter(topazProfile);
		return topazProfile;
	}

	private void setTopazProfile(TopazProfile topazProfile) {
		this.topazProfile = topazProfile;
	}

	private ADXASR getASRCtl() {
		return asrCtl;
	}

	private void setASRCtl(ADXASR asrCtl) {
		this.asrCtl = asrCtl;
	}

	/**
	 * Needs both a non-null control and a true flag, so true is returned only while the control
	 * still exists.
	 */
	public boolean isASRSupported() {
		if( getASRCtl() != null && this.asrSupported ) {
			return true;
		}
		return false;
	}

	private void setASRSupported(boolean asrSupported) {
		this.asrSupported = asrSupported;
		// Clearing the flag always drops the control as well, so a disabled object cannot be used
		// again without a new initialize.
		if( !asrSupported ) {
			setASRCtl(null);
		}
	}

	private int getLineNumber() {
		return lineNumber;
	}

	private void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	private List<RegistryEntry> getAsrEntries() {
		return asrEntries;
	}

	public void setAsrEntries(List<RegistryEntry> asrEntries) {
		this.asrEntries = asrEntries;
	}

	/**
	 * A one-character input is XORed once more here, before decode applies its per-position key.
	 */
	private static char[] toChars(String encoded) {
		char[] chars = encoded.toCharArray();
		// a single character gets an extra key
		if (chars.length == 1) {
			chars[0] ^= 0x64;
		}
		return chars;
	}

	/**
	 * XORs each character in place with a key chosen by its position modulo 5, so the keys repeat
	 * every five characters.
	 */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 59;
				break;
			case 1:
				key = 80;
				break;
			case 2:
				key = 69;
				break;
			case 3:
				key = 71;
				break;
			default:
				key = 100;
				break;
			}
			chars[i] ^= key;
		}
		// The decoded text is interned, so equal table entries share a single String instance.
		return new String(chars).intern();
	}

}
