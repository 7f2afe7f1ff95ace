/*
 * Holds the settings for one SIP provider: server, proxy and local addresses, registration, RTP
 * ports, phone class and speech-analysis timing. The constructor registers it as the SIP protocol
 * with a session limit of one. Most string getters turn a null field into "", so callers get an
 * empty string instead of null. The range and length checks in several setters, and the
 * server-address check in checkProtocolData, run only while useEngineSetting is false. Because
 * that flag starts true, call setUseEngineSetting(false) before those setters, or their values go
 * in unchecked. The phone class is kept both as an object and as a string, and the two are synced
 * only by explicit calls.
 */
package com.mitebex.apex.model.engines.providers;

import com.mitebex.apex.component.MessageProtocol;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.config.PhoneClass;
import com.mitebex.foundation.utility.StringUtility;

public class SipServiceProvider extends ProtocolServiceProviderImpl
{
	/**
	 * Passed to setSessionMaxSize in the constructor, so a new SIP provider starts limited to a
	 * single session.
	 */
	private static final int DEFAULT_MAX_SESSION_SIZE = 1;
	
	private static final int DEFAULT_SEVER_PORT = 5060;

	private static final int DEFAULT_LOCAL_PORT = 5060;

	private static final int DEFAULT_MAX_RTP_PORT = 65535;

	private static final int DEFAULT_MIN_RTP_PORT = 1025;

	/**
	 * Falls inside the range that setSessionTimeout checks, whose floor is 1800.
	 */
	private static final int DEFAULT_SESSION_TIMEOUT = 3600;

	private static final int DEFAULT_REGISTER_TIMEOUT = 60;

	private static final int DEFAULT_REGISTER_ATTEMPTS = 1;

	private static final int DEFAULT_DTMF_PAYLOAD = 101;
	
	/**
	 * This default and the analysis fields it seeds have plain setters with no checks, so any int,
	 * including zero or a negative, is stored as given.
	 */
	private static final int DEFAULT_AFTER_GREETING_SILENCE = 800;

	private static final int DEFAULT_BETWEEN_WORDS_SILENCE = 50;

	private static final int DEFAULT_GREETING = 1500;

	private static final int DEFAULT_INITIAL_SILENCE = 2500;

	private static final int DEFAULT_MAXIMUM_NUMBER_OF_WORDS = 3;

	private static final int DEFAULT_MAXIMUM_WORD_LENGTH = 5000;

	private static final int DEFAULT_MINIMUM_WORD_LENGTH = 100;

	private static final int DEFAULT_SILENCE_THRESHOLD = 256;

	private static final int DEFAULT_TOTAL_ANALYSIS_TIME = 5000;
	
	private String calloutScript;

	private String serverAddress;

	private int serverPort = DEFAULT_SEVER_PORT;

	private String proxyAddress;

	/**
	 * Boxed Integer, unlike serverPort, so setProxyPort accepts null and getProxyPort then returns
	 * null instead of a number.
	 */
	private Integer proxyPort = DEFAULT_SEVER_PORT;

	private int  maxRtpPort = DEFAULT_MAX_RTP_PORT;

	private int minRtpPort = DEFAULT_MIN_RTP_PORT;

	private int registerAttempts = DEFAULT_REGISTER_ATTEMPTS;
	
	private int registerTimeout = DEFAULT_REGISTER_TIMEOUT;

	private int sessionTimeout = DEFAULT_SESSION_TIMEOUT;
	
	private String userAccount;

	private String password;

	private String phoneClassString;

	private String localAddress;

	private int localPort = DEFAULT_LOCAL_PORT;

	private String displayName;
	
	/**
	 * The guarded setters read this at the moment they run, so clearing it later does not re-check
	 * values already stored.
	 */
	private boolean useEngineSetting = true;

	/**
	 * Cached object form of phoneClassString. It stays null until getPhoneClass,
	 * initializePhoneClass or setPhoneClass fills it.
	 */
	private PhoneClass phoneClass;

	private String sipDomain;

	private int dtmfPayloadType = DEFAULT_DTMF_PAYLOAD;
	
	private int afterGreetingSilence = DEFAULT_AFTER_GREETING_SILENCE;

	private int betweenWordsSilence = DEFAULT_BETWEEN_WORDS_SILENCE;

	private int greeting = DEFAULT_GREETING;
	
	private int initialSilence = DEFAULT_INITIAL_SILENCE;
	
	private int maximumNumberOfWords = DEFAULT_MAXIMUM_NUMBER_OF_WORDS;
	
	private int maximumWordLength = DEFAULT_MAXIMUM_WORD_LENGTH;
	
	private int minimumWordLength = DEFAULT_MINIMUM_WORD_LENGTH;
	
	private int silenceThreshold = DEFAULT_SILENCE_THRESHOLD;
	
	private int totalAnalysisTime = DEFAULT_TOTAL_ANALYSIS_TIME;

	public SipServiceProvider()
	{
		setProtocolCategory(MessageProtocol.SIP);
		setSessionMaxSize(DEFAULT_MAX_SESSION_SIZE);
	}

	@Override
	public void checkProtocolData()
	{
		// Only a provider with its own settings needs a server address. Because getServerAddress
		// maps null to "", a null address and an empty one both fail here.
		if (!isUseEngineSetting() && StringUtility.isEmptyString(getServerAddress()))
		{
			throw new TelviRoInvalidDataException(logString(com.mitebex.apex.model.LogMessages.SIP_EMPTY_SERVER_ADDESS));
		}
	}

	public String getCalloutScript()
	{
		if (this.calloutScript == null)
		{
			return "";
		}
		return this.calloutScript;
	}
	
	public void setCalloutScript(String pCalloutScript)
	{
		this.calloutScript = pCalloutScript;
	}

	public int getMaxRtpPort()
	{
		return this.maxRtpPort;
	}

	public void setMaxRtpPort(int pMaxRtpPort)
	{
		if (!isUseEngineSetting())
		{
			// The accepted span runs from 1024 to 65535, and the default minimum of 1025 lies
			// inside it.
			checkRange("max RTP port", pMaxRtpPort, 1024, 65535);
		}
		this.maxRtpPort = pMaxRtpPort;
	}

	public int getMinRtpPort()
	{
		return this.minRtpPort;
	}

	public void setMinRtpPort(int pMinRtpPort)
	{
		if (!isUseEngineSetting())
		{
			checkRange("Min RTP port", pMinRtpPort, 1024, 65535);
		}

		this.minRtpPort = pMinRtpPort;

	}

	public String getPassword()
	{
		if (this.password == null)
		{
			return "";
		}
		return this.password;
	}

	public void setPassword(String pPassword)
	{
		if (!isUseEngineSetting())
		{
			// Minimum length is 0 here, unlike the account and server address, which use 1. So an
			// empty password passes even when checks are active.
			checkLength("sip password", pPassword, 0, 100);
		}
		this.password = pPassword;
	}

	public int getRegisterAttempts()
	{
		return this.registerAttempts;
	}

	public void setRegisterAttempts(int pRegisterAttempts)
	{
		if (!isUseEngineSetting())
		{
			checkRange("register attempts", pRegisterAttempts, 1, 10);
		}
		this.registerAttempts = pRegisterAttempts;
	}

	public int getRegisterTimeout()
	{
		return this.registerTimeout;
	}

	public void setRegisterTimeout(int pRegisterTimeout)
	{
		if (!isUseEngineSetting())
		{
			checkRange("register timeout", pRegisterTimeout, 1, 120);
			
		}
		this.registerTimeout = pRegisterTimeout;
	}

	public String getServerAddress()
	{
		if (this.serverAddress == null)
		{
			return "";
		}
		return this.serverAddress;
	}

	public void setServerAddress(String pServerAddress)
	{
		if (!isUseEngineSetting())
		{
			// The lower bound of 1 matches the non-empty address rule that checkProtocolData
			// applies.
			checkLength("sip server address", pServerAddress, 1, 100);
		}
		this.serverAddress = pServerAddress;
	}

	public int getServerPort()
	{
		return this.serverPort;
	}

	public void setServerPort(int pServerPort)
	{
		this.serverPort = pServerPort;
	}

	public int getSessionTimeout()
	{
		return this.sessionTimeout;
	}

	public void setSessionTimeout(int pSessionTimeout)
	{
		if (!isUseEngineSetting())
		{
			// With Integer.MAX_VALUE as the upper bound, only the 1800 floor can reject a value;
			// the default of 3600 passes.
			checkRange("session timeout", pSessionTimeout, 1800, Integer.MAX_VALUE);
		}

		this.sessionTimeout = pSessionTimeout;
	}

	public String getUserAccount()
	{
		if (this.userAccount == null)
		{
			return "";
		}
		return this.userAccount;
	}

	public void setUserAccount(String pUserAccount)
	{
		if (!isUseEngineSetting())
		{
			checkLength("sip user account", pUserAccount, 1, 100);
		}
		this.userAccount = pUserAccount;
	}

	public String getPhoneClassString()
	{
		if (this.phoneClassString == null)
		{
			return "";
		}
		return this.phoneClassString;
	}

	public void setPhoneClassString(String pPhoneClassName)
	{
		// Replacing the string does not reset the cached phoneClass. getPhoneClass keeps returning
		// the old object until initializePhoneClass or setPhoneClass is called.
		this.phoneClassString = pPhoneClassName;
	}

	public String getLocalAddress()
	{
		if (this.localAddress == null)
		{
			return "";
		}
		return this.localAddress;
	}

	public void setLocalAddress(String pLocalAddress)
	{
		this.localAddress = pLocalAddress;
	}

	public int getLocalPort()
	{
		return this.localPort;
	}

	public void setLocalPort(int pLocalPort)
	{
		this.localPort = pLocalPort;
	}

	public String getDisplayName()
	{
		if (this.displayName == null)
		{
			return "";
		}
		return this.displayName;
	}

	public void setDisplayName(String pDisplayName)
	{
		this.displayName = pDisplayName;
	}

	public boolean isUseEngineSetting()
	{
		return useEngineSetting;
	}

	public void setUseEngineSetting(boolean pUseEngineSetting)
	{
		this.useEngineSetting = pUseEngineSetting;
	}

	public PhoneClass getPhoneClass()
	{
		// Builds and caches the object on first use, but only when nothing is cached and the
		// string is non-empty. With an empty string and no object set, it returns null.
		if ((this.phoneClass == null) && (!StringUtility.isEmptyString(getPhoneClassString())))
		{
			this.phoneClass = new PhoneClass(getPhoneClassString());
		}

		return this.phoneClass;
	}

	public void setPhoneClass(PhoneClass pPhoneClass)
	{
		this.phoneClass = pPhoneClass;
	}

	/**
	 * Rebuilds the object from the current string, falling back to the no-argument PhoneClass when
	 * the string is empty, so the next getPhoneClass call returns an object.
	 */
	public void initializePhoneClass()
	{
		if (StringUtility.isEmptyString(getPhoneClassString()))
		{
			setPhoneClass(new PhoneClass());
		}
		else
		{
			setPhoneClass(new PhoneClass(getPhoneClassString()));
		}
	}

	/**
	 * Writes the object back as XML through getValueXML. It needs a phone class to exist: with an
	 * empty string and nothing set, getPhoneClass returns null here, so call initializePhoneClass
	 * first.
	 */
	public void updatePhoneClassString()
	{
		setPhoneClassString(getPhoneClass().getValueXML());
	}

	public String getSipDomain()
	{
		if (this.sipDomain == null)
		{
			return "";
		}
		return this.sipDomain;
	}

	public void setSipDomain(String pSipDomain)
	{
		this.sipDomain = pSipDomain;
	}

	public int getDtmfPayloadType()
	{
		return this.dtmfPayloadType;
	}

	public void setDtmfPayloadType(int pDtmfPayloadType)
	{
		this.dtmfPayloadType = pDtmfPayloadType;
	}
	
	public String getProxyAddress()
	{
		if (this.proxyAddress == null)
		{
			return "";
		}
		return this.proxyAddress;
	}

	public void setProxyAddress(String pProxyAddress)
	{
		this.proxyAddress = pProxyAddress;
	}

	public Integer getProxyPort()
	{
		return this.proxyPort;
	}

	public void setProxyPort(Integer pProxyPort)
	{
		this.proxyPort = pProxyPort;
	}
	
	public int getAfterGreetingSilence()
	{
		return this.afterGreetingSilence;
	}

	public void setAfterGreetingSilence(int pAfterGreetingSilence)
	{
		this.afterGreetingSilence = pAfterGreetingSilence;
	}
	
	public int getBetweenWordsSilence()
	{
		return this.betweenWordsSilence;
	}

	public void setBetweenWordsSilence(int pBetweenWordsSilence)
	{
		this.betweenWordsSilence = pBetweenWordsSilence;
	}
	
	public int getGreeting()
	{
		return this.greeting;
	}

	public void setGreeting(int pGreeting)
	{
		this.greeting = pGreeting;
	}
	
	public int getInitialSilence()
	{
		return this.initialSilence;
	}

	public void setInitialSilence(int pInitialSilence)
	{
		this.initialSilence = pInitialSilence;
	}
	
	public int getMaximumNumberOfWords()
	{
		return this.maximumNumberOfWords;
	}

	public void setMaximumNumberOfWords(int pMaximumNumberOfWords)
	{
		this.maximumNumberOfWords = pMaximumNumberOfWords;
	}
	
	public int getMaximumWordLength()
	{
		return this.maximumWordLength;
	}

	public void setMaximumWordLength(int pMaximumWordLength)
	{
		this.maximumWordLength = pMaximumWordLength;
	}
	
	public int getMinimumWordLength()
	{
		return this.minimumWordLength;
	}

	public void setMinimumWordLength(int pMinimumWordLength)
	{
		this.minimumWordLength = pMinimumWordLength;
	}
	
	public int getSilenceThreshold()
	{
		return this.silenceThreshold;
	}

	public void setSilenceThreshold(int pSilenceThreshold)
	{
		this.silenceThreshold = pSilenceThreshold;
	}
	
	public int getTotalAnalysisTime()
	{
		return this.totalAnalysisTime;
	}

	public void setTotalAnalysisTime(int pTotalAnalysisTime)
	{
		this.totalAnalysisTime = pTotalAnalysisTime;
	}
}
