/*
 * Sets up and runs one SIP registration: initialize builds a session context, a call service and a
 * registration handler bound to that context, then attaches an expiry handler as a
 * registration-state listener. register, unregister and the state queries delegate to the handler,
 * while call counts and listener registration go through the context, so most methods need
 * initialize to have run first. initialize and shutdown run under one lock, and shutdown undoes
 * the setup in reverse: listener, expiry handler, call service, registration, then context.
 */
package com.mitebex.apex.component.device.engine.phone.sip.service.registration;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroSipException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.SipAudioLogSettings;
import com.mitebex.apex.component.device.engine.phone.sip.SipPlayFileCache;
import com.mitebex.apex.component.device.engine.phone.sip.SipPlayTtsCache;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipAccount;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipCallService;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipRegistrationService;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallServiceImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipTTSWrapperPool;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationStateChangeListener;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import javax.sip.PeerUnavailableException;

/**
 * The implementation of the SIP registration service. It controls the
 * underlying SIP session context and manages the SIP call service for this
 * registration.
 * 
 */
public class SipRegistrationServiceImpl extends TelviRoObject implements SipRegistrationService {

	/**
	 * Random UUID string made once per instance in the constructor and read through the
	 * package-private getId.
	 */
	private String id;
	/**
	 * Held for the whole of initialize and shutdown so that setup and teardown never overlap on
	 * one instance.
	 */
	private ReentrantLock lock;
	/**
	 * Read and written only through synchronized accessors; true only after every step of
	 * initialize succeeded, false again at the end of shutdown.
	 */
	private boolean isInitialized;

	/**
	 * Contexts for sessions on this registration
	 */
	private SipSessionContext context;

	/**
	 * Handles registrations and unregistrations of this SIP phone
	 */
	private SipRegistrationHandler registrationHandler;

	/**
	 * Manages call requests and their states
	 */
	private SipCallServiceImpl callService;

	/**
	 * Handles registrations timeouts
	 */
	private SipRegistrationExpiredHandler expiredHandler;

	/**
	 * Cache that contains SIP play file objects.
	 */
	private SipPlayFileCache sipFilePlayCache;
	
	/**
	 * Cache that contains SIP play TTS objects.
	 */
	private SipPlayTtsCache sipTtsPlayCache;
	
	/**
	 * Pool handed in by the constructor and only returned by its getter here.
	 */
	private SipTTSWrapperPool sipTtsWrapperPool;

	/**
	 * Defines if the SIP settings are provided by the service provider.
	 */
	private boolean settingsFromServiceProvider;
	
	/**
	 * Audio log params
	 */
	private SipAudioLogSettings sipAudioLogSettings;
	
	/**
	 * Constructor
	 */
	public SipRegistrationServiceImpl(SipPlayFileCache sipFilePlayCache, SipPlayTtsCache sipTtsPlayCache,
			SipTTSWrapperPool sipTtsWrapperPool, SipAudioLogSettings sipAudioLogSettings) {
		this.id = UUID.randomUUID().toString();
		this.lock = new ReentrantLock();
		this.isInitialized = false;
		this.sipFilePlayCache = sipFilePlayCache;
		this.sipTtsPlayCache = sipTtsPlayCache;
		this.sipTtsWrapperPool = sipTtsWrapperPool;
		this.sipAudioLogSettings = sipAudioLogSettings;
	}

	/**
	 * {@inheritDoc}
	 * @throws TelviroSipException 
	 */
	@SuppressExceptionLogging
	@Override
	public void initialize(SipAccount account) throws TelviroSipException {
		try {
			this.getLock().lock();

			// The context comes first because the call service, the registration handler and the
			// expiry handler are all built on it.
			this.setContext(new SipSessionContext(this));
			this.setCallService(new SipCallServiceImpl(this.getContext()));
			
			// Creates the registration handler, which the next line needs, since
			// context.initialize receives it.
			this.initConnection(account);
			this.getContext().initialize(account, this.getRegistrationHandler());

			this.setExpiredHandler(new SipRegistrationExpiredHandler(this));
			// The expiry handler listens on the context's state notifier; shutdown removes it
			// before closing it.
			this.registerStateChange(this.getExpiredHandler());
			// Set last, so a failure in any earlier step leaves the service uninitialized and
			// register keeps refusing it.
			this.setInitialized(true);
			
		} catch (final UnknownHostException e) {
			// An unknown host is wrapped without logging the stack trace; any other failure is
			// logged in full before being wrapped.
			throw new TelviroSipException(this.logString(LogMessages.SIP_EXCEPTION, e.getMessage()), e);
		} catch (final Exception e) {
			this.logStackTrace(e);
			throw new TelviroSipException(this.logString(LogMessages.SIP_EXCEPTION, e.getMessage()), e);
		} finally {
			this.getLock().unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SipAccount getAccount() {
		return this.getContext().getAccount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SipRegistrationState getRegistrationState() {
		if (this.getRegistrationHandler() == null) {
			// Before initialize there is no handler, so the state reads as UNREGISTERED rather
			// than failing.
			return SipRegistrationState.UNREGISTERED;
		}
		
		return this.getRegistrationHandler().getRegistrationState();
	}

	/**
	 * {@inheritDoc}
	 * @throws TelviroSipException 
	 */
	@Override
	public void register() throws TelviroSipException {
		if (!this.isInitialized()) {
			throw new TelviroSipException(this.logString(LogMessages.SIP_INIT_ERROR));
		}
		// Already registered means nothing is sent again; any other state, including a
		// registration in progress, goes to the handler.
		if (this.isRegistered()) {
			return;
		}

		this.getRegistrationHandler().register();

	}

	/**
	 * {@inheritDoc}
	 * @throws TelviroSipException 
	 */
	@Override
	public void unregister() throws TelviroSipException {
		// No initialized check is needed: before initialize the state is UNREGISTERED and the
		// method returns at once.
		if (this.getRegistrationState().equals(SipRegistrationState.UNREGISTERED)
				|| this.getRegistrationState().equals(SipRegistrationState.UNREGISTERING)) {
			return;
		}
		this.getRegistrationHandler().unregister();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void shutdown() {
		try {
			this.getLock().lock();
			if (!this.isInitialized()) {
				// Calling shutdown twice, or before initialize, returns here; the finally block
				// still releases the lock.
				return;
			}
			
			this.unregisterStateChange(this.getExpiredHandler());
			this.getExpiredHandler().close();
			
			// shut down the call service
			((SipCallServiceImpl) this.getCallService()).shutdown();
	
			// unregister if registered
			if (this.isRegistered()) {
				try {
					this.unregister();
				} catch (TelviroSipException e) {
					// A failed unregister is only logged, so the context shutdown and the reset of
					// the flag below still run.
					this.logWarn(LogMessages.SIP_EXCEPTION, e.getMessage());
				}
			}
	
			// The context is shut down last because the call service and the unregister above both
			// work through it.
			this.getContext().shutdown();
	
			this.setInitialized(false);
		} finally {
			this.getLock().unlock();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRegistered() {
		if (this.getRegistrationHandler() == null) {
			return false;
		}
		
		return this.getRegistrationHandler().getRegistrationState().equals(SipRegistrationState.REGISTERED);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNumberActiveCalls() {
		// Reads from the context's active-calls repository, so the context must exist.
		return this.getContext().getActiveCallsRepository().getNumberActiveCalls();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNumberIncomingCalls() {
		return this.getContext().getActiveCallsRepository().getNumberIncomingActiveCalls();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean registerStateChange(SipRegistrationStateChangeListener listener) {
		// Returns the notifier's result for the listener; needs an initialized context.
		return this.getContext().getStateChangeNotifier().registerRegistrationStateChange(listener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean unregisterStateChange(SipRegistrationStateChangeListener listener) {
		return this.getContext().getStateChangeNotifier().unregisterRegistrationStateChange(listener);
	}

	private void initConnection(SipAccount account) throws UnknownHostException, PeerUnavailableException,
			ParseException {
		String serverAddress = account.getServerAddress();
		int serverPort = account.getServerPort();
		String serverTransport = account.getServerTransport();

		// get timeout from the account
		this.getContext().setRegistrationsExpiration(account.getRegistrationTimeout());
		this.setRegistrationHandler(new SipRegistrationHandler(serverAddress, serverPort, serverTransport,
				this.getContext()));

	}

	/**
	 * Package-private, so other classes in this package can reach the session context.
	 */
	SipSessionContext getContext() {
		return this.context;
	}

	private void setContext(SipSessionContext context) {
		this.context = context;
	}

	private SipRegistrationHandler getRegistrationHandler() {
		return this.registrationHandler;
	}

	private void setRegistrationHandler(SipRegistrationHandler registrationHandler) {
		this.registrationHandler = registrationHandler;
	}
	
	private synchronized boolean isInitialized() {
		return this.isInitialized;
	}
	
	private synchronized void setInitialized(boolean isInitialized) {
		this.isInitialized = isInitialized;
	}
	
	/**
	 * Returns the SipCallServiceImpl built in initialize through its interface type; shutdown
	 * casts it back to call shutdown.
	 */
	@Override
	public SipCallService getCallService() {
		return this.callService;
	}

	private void setCallService(SipCallServiceImpl callService) {
		this.callService = callService;
	}

	private ReentrantLock getLock() {
		return this.lock;
	}

	private SipRegistrationExpiredHandler getExpiredHandler() {
		return this.expiredHandler;
	}

	private void setExpiredHandler(SipRegistrationExpiredHandler expiredHandler) {
		this.expiredHandler = expiredHandler;
	}
	
	/**
	 * A unique id for this service instance
	 */
	String getId() {
		return this.id;
	}

	@Override
	public SipAudioLogSettings getSipAudioLogSettings() {
		return sipAudioLogSettings;
	}

	@Override
	public SipPlayFileCache getSipFilePlayCache() {
		return sipFilePlayCache;
	}

	@Override
	public SipPlayTtsCache getSipTtsPlayCache() {
		return sipTtsPlayCache;
	}

	@Override
	public SipTTSWrapperPool getSipTtsWrapperPool() {
		return sipTtsWrapperPool;
	}

	@Override
	public boolean isSettingsFromServiceProvider() {
		// Not set by the constructor, so it is false until the setter is called.
		return this.settingsFromServiceProvider;
	}

	@Override
	public void setSettingsFromServiceProvider(boolean settingsFromServiceProvider) {
		this.settingsFromServiceProvider = settingsFromServiceProvider;
	}
}
