/*
 * Holds four shared resources for registration services and hands them to each
 * SipRegistrationServiceImpl it creates. The fields start null and are passed as they stand when
 * createService runs, so the setters must be called first.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service;

import com.mitebex.apex.component.device.engine.phone.sip.SipAudioLogSettings;
import com.mitebex.apex.component.device.engine.phone.sip.SipPlayFileCache;
import com.mitebex.apex.component.device.engine.phone.sip.SipPlayTtsCache;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipTTSWrapperPool;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipRegistrationServiceImpl;

/**
 * Factory to create SIP Services.
 *
 */
public class SipServiceFactory{
    private SipPlayFileCache sipFilePlayCache;
    private SipPlayTtsCache sipTtsPlayCache;
    private SipTTSWrapperPool sipTtsWrapperPool;
    private SipAudioLogSettings sipAudioLogSettings;
    

    /**
     * Sets no fields, so all four resources are null until their setters are called.
     */
    public SipServiceFactory() {
        super();
    }

    /**
     * Each call builds a new service with the current references, so several services get the same
     * cache, pool and settings objects. Replacing a field later does not change what earlier
     * services received.
     */
    public SipRegistrationService createService() {
        return new SipRegistrationServiceImpl(getSipFilePlayCache(), getSipTtsPlayCache(), getSipTtsWrapperPool(), getSipAudioLogSettings());
    }

    /**
     * @return the sipFilePlayCache
     */
    public SipPlayFileCache getSipFilePlayCache() {
		return sipFilePlayCache;
	}

    /**
	 * @param sipFilePlayCache the sipFilePlayCache to set
	 */
	public void setSipFilePlayCache(SipPlayFileCache sipFilePlayCache) {
		this.sipFilePlayCache = sipFilePlayCache;
	}

	/**
	 * @return the sipTtsPlayCache
	 */
	public SipPlayTtsCache getSipTtsPlayCache() {
		return sipTtsPlayCache;
	}

	/**
	 * @param sipTtsPlayCache the sipTtsPlayCache to set
	 */
	public void setSipTtsPlayCache(SipPlayTtsCache sipTtsPlayCache) {
		this.sipTtsPlayCache = sipTtsPlayCache;
	}

	/**
	 * @return the sipTtsWrapperPool
	 */
	public SipTTSWrapperPool getSipTtsWrapperPool() {
		return sipTtsWrapperPool;
	}

	/**
	 * @param sipTtsWrapperPool the sipTtsWrapperPool to set
	 */
	public void setSipTtsWrapperPool(SipTTSWrapperPool sipTtsWrapperPool) {
		this.sipTtsWrapperPool = sipTtsWrapperPool;
	}

	/**
	 * @return the sipAudioLogSettings
	 */
	public SipAudioLogSettings getSipAudioLogSettings() {
		return sipAudioLogSettings;
	}

	/**
	 * @param sipAudioLogSettings the sipAudioLogSettings to set
	 */
	public void setSipAudioLogSettings(SipAudioLogSettings sipAudioLogSettings) {
		this.sipAudioLogSettings = sipAudioLogSettings;
	}

}
