package com.mitebex.apex.component.device.engine.phone.sip.service.registration;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.exceptions.TelviroMediaException;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.SipAudioLogSettings;
import com.mitebex.apex.component.device.engine.phone.sip.SipPlayFileCache;
import com.mitebex.apex.component.device.engine.phone.sip.SipPlayTtsCache;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipAccount;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipRegistrationService;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipActiveCallsRepository;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipCallSession;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.SipParticipantImpl;
import com.mitebex.apex.component.device.engine.phone.sip.service.call.handler.SipTTSWrapperPool;
import com.mitebex.apex.component.device.engine.phone.sip.service.processor.SipProcessorDispatcher;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.InboundDataListener;
import com.mitebex.apex.component.device.engine.phone.sip.service.rtp.inbound.InboundDataTransferHandler;
import com.mitebex.apex.component.device.engine.phone.sip.service.security.SipSecurityManager;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipRegistrationState;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipStateChangeNotifier;
import com.mitebex.foundation.utility.StringUtility;

import gov.nist.javax.sip.SipStackImpl;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Random;
import java.util.TooManyListenersException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.sip.Dialog;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.Transaction;
import javax.sip.TransportNotSupportedException;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

/**
 * The sip session contains common information for registrations and actives
 * calls
 */
public class SipSessionContext extends TelviRoObject {
	// Encoded string literals, decoded at class load.
	private static final String[] STRINGS = {
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode("") };

	private static final String DNS_SIP_NAPTR_SERVICE = decode("");
	private static final String DNS_SIP_SRV_PREFIX = decode("");

	private static final int MAX_FORWARDS = 70;

	private SipRegistrationState state = SipRegistrationState.UNREGISTERED;

	private InetSocketAddress outboundProxySocketAddress;
	private String outboundProxyTransport;
	private UserAgentHeader userAgentHeader;
	private ContactHeader genericContactHeader;

	// SIP stack components
	private SipFactory sipFactory;
	private SipStack jainSipStack;
	private ListeningPoint udpListeningPoint;
	private ListeningPoint tcpListeningPoint;
	private ListeningPoint tlsListeningPoint;
	private SipProvider udpJainSipProvider;
	private SipProvider tcpJainSipProvider;
	private SipProvider tlsJainSipProvider;

	private static Random localTagGenerator = new Random();

	private MaxForwardsHeader maxForwardsHeader;
	/**
	 * Addresses used in outgoing SIP requests.
	 */
	private Address localSipAddress;
	private Address serverSipAddress;
	private SipURI serverSipURI;

	private static final String JSPNAME_STACK_NAME = decode("");
	private static final String JSPNAME_STACK_NAME_VALUE = decode("");

	private static final String NSPNAME_CACHE_CLIENT_CONNECTIONS = decode("");
	private static final String NSPVALUE_CACHE_CLIENT_CONNECTIONS = decode("");
	private static final String LIB_TRACE_LEVEL = decode("");
	private static final String LIB_TRACE_LEVEL_VALUE = decode("");

	private static final String SIP_USER_AGENT = decode("");
	private static final String SIP_DEFAULT_USER_AGENT_VERSION = decode("");
	private SipSecurityManager sipSecurityManager;

	private SipAccount account;

	private static Random cseqValueGenerator = new Random();
	// Min and max values for CSeq value;
	private static int MIN_CSEQ_VALUE = 4096;
	private static int MAX_CSEQ_VALUE = 524280;
	private long nextCSeqValue = 0;

	private SipActiveCallsRepository activeCallsRepository = new SipActiveCallsRepository();

	/**
	 * The value for the Expires of our REGISTER requests.
	 */
	private int registrationsExpiration = 3600;

	private SipStateChangeNotifier sipStateChangeNotifier;
	private SipDtmfEventNotifier sipDtmfEventNotifier;
	private SipIncomingCallEventNotifier sipIncomingCallEventNotifier;
	private SipProcessorDispatcher dispatcher;

	private SipRegistrationService registrationService;

	private SipRtpPortsManager protsManager;

	private List<InboundDataListener> inboundDataListeners;
	private Lock stateLock = new ReentrantLock();
	private Lock receiveDataEventLock = new ReentrantLock();

	private SipPlayFileCache sipFilePlayCache;

	private SipPlayTtsCache sipTtsPlayCache;
	private SipTTSWrapperPool sipTtsWrapperPool;
	private SipAudioLogSettings sipAudioLogSettings;

	private String alarmpoinVersion;

	/**
	 * Creates session context taking the caches from the registration service.
	 *
	 * @param registrationService - registration service.
	 */
	public SipSessionContext(SipRegistrationService registrationService) {
		super();
		// Generate the initial cseq value.
		nextCSeqValue = cseqValueGenerator.nextInt(MAX_CSEQ_VALUE - MIN_CSEQ_VALUE) + MIN_CSEQ_VALUE;
		sipStateChangeNotifier = new SipStateChangeNotifier();
		sipDtmfEventNotifier = new SipDtmfEventNotifier();
		sipIncomingCallEventNotifier = new SipIncomingCallEventNotifier();
		this.registrationService = registrationService;
		inboundDataListeners = new ArrayList<InboundDataListener>();
		sipFilePlayCache = registrationService.getSipFilePlayCache();
		sipTtsPlayCache = registrationService.getSipTtsPlayCache();
		sipTtsWrapperPool = registrationService.getSipTtsWrapperPool();
		sipAudioLogSettings = registrationService.getSipAudioLogSettings();
	}

	public void initialize(SipAccount account,
			SipRegistrationHandler handler) throws ParseException, UnknownHostException, PeerUnavailableException,
			TooManyListenersException, TransportNotSupportedException, ObjectInUseException, InvalidArgumentException {
		setAccount(account);

		String telviRoVersion = account.getTelviRoVersion();

		if (StringUtility.isEmptyString(telviRoVersion)) {
			telviRoVersion = SIP_DEFAULT_USER_AGENT_VERSION;
		}

		setAlarmpoinVersion(telviRoVersion);

		// Initialize the JAIN-SIP factory and create the stack.
		Properties properties = new Properties();

		/**
		 * Figure out outbound proxy address this can be null if the user did
		 * not specify an IP in proxy properties
		 */
		initOutboundProxy(account, properties);
		initOutboundDomain(account, properties);

		// Following is needed for JAIN-SIP
		properties.setProperty(JSPNAME_STACK_NAME, SIP_USER_AGENT + getAccount().getSipUri());
		properties.setProperty(NSPNAME_CACHE_CLIENT_CONNECTIONS, NSPVALUE_CACHE_CLIENT_CONNECTIONS);

		properties.setProperty(LIB_TRACE_LEVEL, LIB_TRACE_LEVEL_VALUE);

		setJainSipStack(new SipStackImpl(properties));

		String localSipAddress = account.getLocalSipAddress();
		int localSipPort = account.getLocalSipPort();
		initListeningPoints(handler);

		/*
		 * Create the default SIP and SERVER addresses, user@host.
		 */
		String username = getAccount().getUserId();
		SipURI sipURI = getAddressFactory().createSipURI(username, localSipAddress + "" + Integer.toString(localSipPort));
		setLocalSipAddress(getAddressFactory().createAddress(getAccount().getDisplayName(), sipURI));
		serverSipURI = getAddressFactory().createSipURI(username, account.getServerAddress());
		setServerSipAddress(getAddressFactory().createAddress(getAccount().getDisplayName(), serverSipURI));
		InetAddress inetAddress = InetAddress.getByName(account.getLocalSipAddress());
		setProtsManager(
				new SipRtpPortsManager(inetAddress, account.getMinRtpPort(),
						account.getMaxRtpPort()));
		setSipSecurityManager(new SipSecurityManager(getAccount()));
		getSipSecurityManager().setHeaderFactory(getHeaderFactory());
	}

	void shutdown() {
		try {
			if (getUdpJainSipProvider() != null) {
				getUdpJainSipProvider().removeListeningPoint(getUdpListeningPoint());
			}
		} catch (ObjectInUseException ex) {
			logWarn(LogMessages.SIP_SHUTDOWN_EXE, ex.getMessage());
		}

		try {
			if (getTcpJainSipProvider() != null) {
				getTcpJainSipProvider().removeListeningPoint(getTcpListeningPoint());
			}
		} catch (ObjectInUseException ex) {
			logWarn(LogMessages.SIP_SHUTDOWN_EXE, ex.getMessage());
		}

		try {
			if (getTlsJainSipProvider() != null) {
				getTlsJainSipProvider().removeListeningPoint(getTlsListeningPoint());
			}
		} catch (ObjectInUseException ex) {
			logWarn(LogMessages.SIP_SHUTDOWN_EXE, ex.getMessage());
		}

		try {
			getJainSipStack().stop();
		} catch (Exception e) {
			logWarn(LogMessages.SIP_STOP_STACK_EXE, e.getMessage());
		}

		setUdpListeningPoint(null);
		setTcpListeningPoint(null);
		setTlsListeningPoint(null);
		setUdpJainSipProvider(null);
		setTcpJainSipProvider(null);
		setTlsJainSipProvider(null);
		sipFactory = null;
		setSipSecurityManager(null);
	}

	// CHECKSTYLE:OFF
	public SipParticipantImpl createParticipant(Transaction initialTransaction, SipProvider jainSipProvider) {
		// CHECKSTYLE:ON
		SipCallImpl call = new SipCallImpl(getStateChangeNotifier());
		call.setSipFilePlayCache(getSipFilePlayCache());
		call.setSipTtsPlayCache(getSipTtsPlayCache());
		call.setSipTtsWrapperPool(getSipTtsWrapperPool());
		call.setAudioLogSettings(getSipAudioLogSettings());
		SipParticipantImpl sipParticipant = new SipParticipantImpl(initialTransaction.getDialog().getRemoteParty(),
				call);
		if (initialTransaction instanceof ServerTransaction) {
			// An incoming call.
			sipParticipant.setState(SipParticipantState.INITIAL_INBOUND_CALL, this);
		} else {
			// An outgoing call.
			sipParticipant.setState(SipParticipantState.INITIAL_OUTBOUND_CALL, this);
		}

		sipParticipant.setDialog(initialTransaction.getDialog());
		sipParticipant.setInitialTransaction(initialTransaction);
		sipParticipant.setSipProvider(jainSipProvider);

		getActiveCallsRepository().addCall(call);

		return sipParticipant;
	}

	/**
	 * Creates and open SIP call session based on call session descriptor.
	 *
	 * @return created call session.
	 */
	public SipCallSession createCallSession(SipCallImpl call) throws TelviroMediaException, IOException,
			UnknownHostException {
		InboundDataTransferHandler inboundDataTransferHandler = new InboundDataTransferHandler(call);
		inboundDataTransferHandler.addListeners(getInboundDataListeners());
		SipCallSession callSession = new SipCallSession(call, getAccount(), getSipDtmfEventNotifier(), inboundDataTransferHandler);
		callSession.open(getProtsManager());
		getActiveCallsRepository().addCall(call);
		return callSession;
	}

	/**
	 * Discover if this account is configured for a domain. If so then we need
	 * to lookup the DNS SRV record.
	 *
	 * @param account see {@link SipAccount}
	 * @param properties see {@link Properties}
	 * @throws UnknownHostException thrown if we cannot resolve a host
	 */
	private void initOutboundDomain(SipAccount account, Properties properties) throws UnknownHostException {
		String adomain = account.getDomain();

		if (StringUtility.isEmptyString(adomain) || account.isProxyPresented()) {
			return;
		}
		String target;
		InetAddress targetInetAddress;
		int port;
		String serviceTransport;
		try {
			/* Try to resolve an SRV record for this domain */
			target = DNS_SIP_SRV_PREFIX + adomain;
			port = 5060;
			serviceTransport = STRINGS[0];

			/* Look up NAPTR records to pick the name used for the SRV lookup. */
			Lookup naptrLookup = new Lookup(adomain, Type.NAPTR);
			Record[] naptrRecords = naptrLookup.run();

			boolean found = (naptrRecords == null) || (naptrRecords.length <= 0);
			for (int i = 0; !found && (i < naptrRecords.length); ++i) {

				NAPTRRecord cur = (NAPTRRecord) naptrRecords[i];
				logDebug(LogMessages.DNS_NAPTR_RECORD, cur.getService(), cur.getName().toString());
				if (cur.getService().equalsIgnoreCase(DNS_SIP_NAPTR_SERVICE)) {
					target = cur.getName().toString();
					logDebug(LogMessages.DNS_USE_NAPTR_RECORD, cur.getService(), target);
				}
			}

			if (naptrRecords == null || naptrRecords.length <= 0) {
				logWarn(LogMessages.DNS_NO_NAPTR_RECORD, adomain, target);
			}

			Lookup srvLookup = new Lookup(target, Type.SRV);
			Record[] srvRecords = srvLookup.run();

			boolean foundSrv = (srvRecords == null) || (srvRecords.length <= 0);
			if (!foundSrv) {

				for (int i = 0; i < srvRecords.length; i++) {
					SRVRecord cur = (SRVRecord) srvRecords[i];
					logDebug(LogMessages.DNS_SRV_RECORD, cur.getTarget().toString(), cur.getPort());
				}
				SRVRecord curRecord = (SRVRecord) srvRecords[0];
				logDebug(LogMessages.DNS_USE_SRV_RECORD, curRecord.getTarget().toString(), curRecord.getPort());
				target = curRecord.getTarget().toString();
				port = curRecord.getPort();
			} else {
				String serverAddress = account.getRawServerAddress();
				port = account.getServerPort();
				serviceTransport = account.getServerTransport();
				logWarn(LogMessages.DNS_NO_SRV_RECORD, target, serverAddress, port);
				target = serverAddress;
			}

			targetInetAddress = InetAddress.getByName(target);
			setProxy(targetInetAddress, port, serviceTransport, properties);
		} catch (Exception e) {
			logError(LogMessages.SIP_EXCEPTION, e.getMessage());
		}
	}

	/**
	 * Discover if we have user specified outbound proxy
	 *
	 * @param account see {@link SipAccount}
	 * @param properties see {@link Properties}
	 * @throws UnknownHostException thrown if we cannot resolve a host
	 */
	private void initOutboundProxy(SipAccount account, Properties properties) throws UnknownHostException {
		if (!account.isProxyPresented()) {
			return;
		}
		InetAddress address = InetAddress.getByName(account.getProxyAddress());
		int port = account.getProxyPort();

		setProxy(address, port, account.getProxyTransport(), properties);
	}

	/**
	 * Informs the locals JAIN stack about the appropriate default Outbound
	 * Proxy: host:port/transport
	 *
	 * @param address - address of proxy
	 * @param port - port of proxy
	 * @param transport - transport in lower case
	 * @param properties - list of properties for jain-sip stack
	 */
	private void setProxy(InetAddress address, int port, String transport, Properties properties) {

		StringBuffer proxyParam = new StringBuffer(address.getHostAddress());

		if (address instanceof Inet6Address) {
			proxyParam.insert(0, '[');
			proxyParam.append(']');
		}

		proxyParam.append(':');
		proxyParam.append(Integer.toString(port));
		proxyParam.append('/');
		proxyParam.append(transport);

		properties.put(STRINGS[1], proxyParam.toString());

		setOutboundProxySocketAddress(new InetSocketAddress(address, port));
		setOutboundProxyTransport(transport);
	}

	protected void initListeningPoints(SipRegistrationHandler handler) throws ObjectInUseException,
			TransportNotSupportedException, TooManyListenersException, InvalidArgumentException, UnknownHostException {
		ListeningPoint point = createListeningPoint(getAccount().getLocalSipPort(), STRINGS[0]);
		setUdpListeningPoint(point);
		SipProvider provider = getJainSipStack().createSipProvider(point);
		setUdpJainSipProvider(provider);
		setDispatcher(new SipProcessorDispatcher(this));
		// register our processor
		getUdpJainSipProvider().addSipListener(getDispatcher());
	}

	/**
	 * Creates the {@link ListeningPoint} for a specified port. The created
	 * listening point will not be added to any provider.
	 *
	 * @param port - port number
	 * @param transport - transport in lower case
	 * @throws InvalidArgumentException - if port is negative
	 * @throws TransportNotSupportedException - if host doesn't support
	 *             specified <tt>transport</tt>
	 * @throws UnknownHostException - unknown local address
	 */
	private ListeningPoint createListeningPoint(int port, String transport) throws InvalidArgumentException,
			TransportNotSupportedException, UnknownHostException {
		String sipAddressStr = getAccount().getLocalSipAddress();
		ListeningPoint point = getJainSipStack().createListeningPoint(sipAddressStr, port, transport);

		try {
			point.setSentBy(STRINGS[9]);
		} catch (ParseException e) {
			logWarn(LogMessages.SIP_EXCEPTION, e.getMessage());
		}
		return point;
	}

	/**
	 * Creates ContactHeader based on first REGISTER request. This contact
	 * header can be different than generic one.
	 *
	 * @return contact header.
	 * @throws ParseException if parsing error was occurred.
	 * @throws PeerUnavailableException if instance of SIP address on factory
	 *             can't be created.
	 */
	ContactHeader createRegistrationContactHeader() throws ParseException, PeerUnavailableException,
			UnknownHostException {
		InetAddress address = InetAddress.getByName(getAccount().getLocalSipAddress());
		InetSocketAddress addr = new InetSocketAddress(address, getAccount().getLocalSipPort());

		// We exactly forward what was requested server.
		SipURI sipURI = getAddressFactory().createSipURI(
				((SipURI) getServerSipAddress().getURI()).getUser(), addr.getAddress().getHostAddress());
		sipURI.setTransportParam(getListeningPoint(getAccount().getServerTransport()).getTransport());
		sipURI.setPort(addr.getPort());

		Address contactAddress = getAddressFactory().createAddress(sipURI);
		if (getDisplayName() != null) {
			contactAddress.setDisplayName(getDisplayName());
		}
		return getHeaderFactory().createContactHeader(contactAddress);
	}

	/**
	 * Gets a CONTACT header to be placed in all REGISTER and SUBSCRIBE.
	 *
	 * @return A CONTACT header to be placed in all REGISTER and SUBSCRIBE.
	 * @throws PeerUnavailableException - if instance of SIP address on factory
	 *             can't be created.
	 */
	public ContactHeader getContactHeader() throws PeerUnavailableException {

		if (getGenericContactHeader() == null) {

			setGenericContactHeader(getHeaderFactory().createContactHeader(this.getLocalSipAddress()));

			try {
				getGenericContactHeader().getAddress().setDisplayName(getDisplayName());
			} catch (ParseException e) {
				logWarn(LogMessages.SIP_INVALID_NAME_CHEADER, e.getMessage());
			}

			logDebug(LogMessages.SIP_CRE_CHEADER, getGenericContactHeader());
		}

		return getGenericContactHeader();
	}

	/**
	 * Returns the local address list to be used in outgoing SIP messages.
	 *
	 * @param listeningPoint - listening point giving port and transport
	 * @return a list with one {@link ViaHeader} for the account's local
	 *         address.
	 * @throws ParseException - Failed to parse <tt>CSeqNumber</tt> from
	 *             {@link String}
	 * @throws InvalidArgumentException - if parameter value not accepted.
	 * @throws UnknownHostException - Host is not known
	 * @throws PeerUnavailableException - Failed to create {@link HeaderFactory}
	 *             by {@link SipFactory}
	 */
	public List<ViaHeader> getLocalViaHeaders(ListeningPoint listeningPoint) throws ParseException,
			InvalidArgumentException, UnknownHostException, PeerUnavailableException {

		List<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
		InetAddress localHost = InetAddress.getByName(getAccount().getLocalSipAddress());

		/**
		 * the branch Id will be added by every corresponding transaction so we
		 * leave it null.
		 */

		ViaHeader viaHeader = getHeaderFactory().createViaHeader(localHost.getHostAddress(), listeningPoint.getPort(),
				listeningPoint.getTransport(), null);
		viaHeader.setRPort();
		viaHeaders.add(viaHeader);
		return viaHeaders;
	}

	public MaxForwardsHeader getMaxForwardsHeader() throws InvalidArgumentException, PeerUnavailableException {
		if (maxForwardsHeader == null) {
			this.maxForwardsHeader = getHeaderFactory().createMaxForwardsHeader(MAX_FORWARDS);
		}
		return maxForwardsHeader;
	}

	public UserAgentHeader getSipCommUserAgentHeader() throws ParseException, PeerUnavailableException {

		if (getUserAgentHeader() == null) {
			List<String> userAgents = new LinkedList<String>();
			userAgents.add(SIP_USER_AGENT);
			userAgents.add(getAlarmpoinVersion());
			setUserAgentHeader(getHeaderFactory().createUserAgentHeader(userAgents));
		}
		return getUserAgentHeader();
	}

	/**
	 * Returns the {@link SipProvider} corresponding to the given transport.
	 *
	 * @param transport - transport in lower case
	 * @return jain-sip provider associate with the given transport or null if
	 *         such jain-sip provider does not exist
	 */
	public SipProvider getJainSipProvider(String transport) {
		if (transport.equalsIgnoreCase(STRINGS[0])) {
			return getUdpJainSipProvider();
		} else if (transport.equalsIgnoreCase(STRINGS[6])) {
			return getTcpJainSipProvider();
		} else if (transport.equalsIgnoreCase(STRINGS[5])) {
			return getTlsJainSipProvider();
		} else {
			return null;
		}
	}

	public ListeningPoint getDefaultListeningPoint() {
		return getListeningPoint(getDefaultTransport());
	}

	public ListeningPoint getListeningPoint(String transport) {

		ListeningPoint point = null;

		if (transport.equalsIgnoreCase(STRINGS[0])) {
			point = getUdpListeningPoint();
		} else if (transport.equalsIgnoreCase(STRINGS[6])) {
			point = getTcpListeningPoint();
		} else if (transport.equalsIgnoreCase(STRINGS[5])) {
			point = getTlsListeningPoint();
		}

		return point;
	}

	/**
	 * Adds a generated tag to the to-header of the specified
	 * <tt>response</tt> when the dialog has no local tag and the header has
	 * no tag yet.
	 *
	 * @param response object represents response.
	 * @param dialog object represents active dialog.
	 * @throws ParseException if the <tt>tag</tt> contains illegal characters
	 */
	public void attachToTag(Response response, Dialog dialog) throws ParseException {

		ToHeader toHeader = (ToHeader) response.getHeader(STRINGS[7]);

		if (toHeader == null) {
			logWarn(LogMessages.SIP_INVALID_TAG_1, response);
			return;
		}

		// dialog attached to another state.
		if (dialog.getLocalTag() != null) {
			logInfo(LogMessages.SIP_INVALID_TAG_2);
			return;
		}

		if (StringUtility.isEmptyString(toHeader.getTag())) {

			// Generate a tag for this host.
			String tag = generateLocalTag();
			logDebug(LogMessages.SIP_CRE_THEADER, tag);
			toHeader.setTag(tag);
		}
	}

	/**
	 * Returns AOR's registration state.
	 *
	 * @return registration state.
	 */
	public SipRegistrationState getState() {
		getStateLock().lock();
		try {
			return this.state;
		} finally {
			getStateLock().unlock();
		}
	}

	public void setState(SipRegistrationState state) {
		getStateLock().lock();
		try {
			if (this.state == state) {
				return;
			}
			this.state = state;
		} finally {
			getStateLock().unlock();
		}
		getStateChangeNotifier().stateChange(getRegistrationService(), state);
	}

	/**
	 * Removes a fixed set of headers from the <tt>request</tt>.
	 *
	 * @param request request for filtering.
	 */
	public void filterHeader(Request request) {
		ListIterator<?> headers = request.getHeaderNames();

		while (headers.hasNext()) {

			Object elem = headers.next();

			if (!(elem instanceof String)) {
				continue;
			}

			String headerStr = (String) elem;
			if (headerStr.equalsIgnoreCase(STRINGS[4])
					|| headerStr.equalsIgnoreCase(STRINGS[3])

					|| headerStr.equalsIgnoreCase(STRINGS[2])) {
				request.removeHeader(headerStr);
				continue;
			}
		}
	}
	
	/**
	 * Register current listener as the listener which will be notified each time then any data has been received
	 * @param dataListener - data listener
	 * @return true if the data listener was added
	 */
	public boolean registerReceiveDataEvent(InboundDataListener dataListener) {
		getReceiveDataEventLock().lock();
		try {
			return getInboundDataListeners().add(dataListener);
		} finally {
			getReceiveDataEventLock().unlock();
		}	
	}

	/**
	 * Unregisters a listener previously registered for received data
	 * @param dataListener - data listener
	 * @return true if the data listener was registered
	 */
	public boolean unregisterReceiveDataEvent(InboundDataListener dataListener) {
		getReceiveDataEventLock().lock();
		try {
			return getInboundDataListeners().remove(dataListener);
		} finally {
			getReceiveDataEventLock().unlock();
		}
	}
	
	/**
	 * Returns the <tt>AddressFactory</tt> instance of the underlying jain
	 * layer that we have been initialized with.
	 *
	 * @return the <tt>AddressFactory</tt> instance of the underlying jain
	 *         layer that we have been initialized with.
	 * @throws PeerUnavailableException - if the address factory could not be
	 *             inited.
	 */
	public AddressFactory getAddressFactory() throws PeerUnavailableException {
		return getSipFactory().createAddressFactory();
	}

	/**
	 * Returns the <tt>HeaderFactory</tt> instance of the underlying jain
	 * layer that we have been initialized with.
	 *
	 * @return the <tt>HeaderFactory</tt> instance of the underlying jain
	 *         layer that we have been initialized with.
	 * @throws PeerUnavailableException - if the header factory could not be
	 *             inited.
	 */
	public HeaderFactory getHeaderFactory() throws PeerUnavailableException {
		return getSipFactory().createHeaderFactory();
	}

	/**
	 * Returns the <tt>MessageFactory</tt> instance of the underlying jain
	 * layer that we have been initialized with.
	 *
	 * @return the <tt>MessageFactory</tt> instance of the underlying jain
	 *         layer that we have been initialized with.
	 * @throws PeerUnavailableException - if the message factory could not be
	 *             inited.
	 */
	public MessageFactory getMessageFactory() throws PeerUnavailableException {
		return getSipFactory().createMessageFactory();
	}

	/**
	 * Returns the <tt>SipFactory</tt> instance of the underlying jain layer
	 * that we have been initialized with.
	 *
	 * @return the <tt>SipFactory</tt> instance of the underlying jain layer
	 *         that we have been initialized with.
	 */
	public SipFactory getSipFactory() {
		if (sipFactory == null) {
			sipFactory = SipFactory.getInstance();
			sipFactory.setPathName(STRINGS[8]);
		}
		return sipFactory;
	}

	/**
	 * Returns a clone of the local sip address that this stack uses when
	 * sending messages to other clients.
	 *
	 * @return a clone of the local sip address that this stack uses when
	 *         sending messages to other clients.
	 */
	public Address getLocalSipAddress() {
		return (Address) this.localSipAddress.clone();
	}

	/**
	 * Set the <tt>localSipAddress</tt> property.
	 *
	 * @param localSipAddress the new local sip address.
	 */
	private void setLocalSipAddress(Address localSipAddress) {
		this.localSipAddress = localSipAddress;
	}

	/**
	 * Returns a clone of the server sip address.
	 *
	 * @return a clone of the server sip address.
	 */
	public Address getServerSipAddress() {
		return (Address) serverSipAddress.clone();
	}

	/**
	 * Set the <tt>serverSipAddress</tt> property.
	 *
	 * @param serverSipAddress to use.
	 */
	private void setServerSipAddress(Address serverSipAddress) {
		this.serverSipAddress = serverSipAddress;
	}

	/**
	 * Returns a newly generated tag that can be used as from or to tag in
	 * headers.
	 *
	 * @return a newly generated tag that can be use as from or to tag in
	 *         headers.
	 */
	public static String generateLocalTag() {

		return Integer.toHexString(localTagGenerator.nextInt());
	}

	/**
	 * Returns a reference to the top level {@link SipStack} implementation of
	 * JAIN SIP.
	 *
	 * @return a reference to the {@link SipStack} implementation above us.
	 */
	public SipStack getJainSipStack() {
		return jainSipStack;
	}

	/**
	 * Gets the <tt>SecurityManager</tt> which represents SIP security stuff
	 * associated with Alarmpoin.
	 *
	 * @return <tt>SecurityManager</tt>
	 */
	public SipSecurityManager getSipSecurityManager() {
		return sipSecurityManager;
	}

	/**
	 * Extracts and display name (only).
	 *
	 * @return a String containing only the display name of the sip address that
	 *         we're using as a default.
	 */
	public String getDisplayName() {
		return serverSipAddress.getDisplayName();
	}

	/**
	 * Returns the cached user agent header.
	 *
	 * @return <tt>UserAgentHeader</tt>
	 */
	private UserAgentHeader getUserAgentHeader() {
		return this.userAgentHeader;
	}

	/**
	 * Set the userAgentHeader.
	 *
	 * @param userAgentHeader the new user agent header.
	 */
	private void setUserAgentHeader(UserAgentHeader userAgentHeader) {
		this.userAgentHeader = userAgentHeader;
	}

	/**
	 * Returns current cseq value and increments it.
	 *
	 * @return current cseq value.
	 */
	public long getNextCSeqValue() {
		return nextCSeqValue++;
	}

	/**
	 * Get a transport in use, based on availability of outbound proxy in
	 * configuration. It should be used without checking of transport
	 *
	 * @return the outbound proxy transport if configured, otherwise the
	 *         default one.
	 */
	public String getDefaultTransport() {
		if (outboundProxySocketAddress != null && outboundProxyTransport != null) {
			return outboundProxyTransport;
		}
		return STRINGS[0];
	}

	/**
	 * Gets a host SIP provider for a transport in use.
	 *
	 * @return a host sip provider for a transport in use.
	 */
	public SipProvider getDefaultJainSipProvider() {
		return getJainSipProvider(getDefaultTransport());
	}

	public SipAccount getAccount() {
		return account;
	}

	private void setAccount(SipAccount account) {
		this.account = account;
	}

	public SipProvider getTcpJainSipProvider() {
		return tcpJainSipProvider;
	}

	protected void setTcpJainSipProvider(SipProvider tcpJainSipProvider) {
		this.tcpJainSipProvider = tcpJainSipProvider;
	}

	public ListeningPoint getTcpListeningPoint() {
		return tcpListeningPoint;
	}

	protected void setTcpListeningPoint(ListeningPoint tcpListeningPoint) {
		this.tcpListeningPoint = tcpListeningPoint;
	}

	public SipProvider getTlsJainSipProvider() {
		return tlsJainSipProvider;
	}

	protected void setTlsJainSipProvider(SipProvider tlsJainSipProvider) {
		this.tlsJainSipProvider = tlsJainSipProvider;
	}

	public ListeningPoint getTlsListeningPoint() {
		return tlsListeningPoint;
	}

	protected void setTlsListeningPoint(ListeningPoint tlsListeningPoint) {
		this.tlsListeningPoint = tlsListeningPoint;
	}

	public SipProvider getUdpJainSipProvider() {
		return udpJainSipProvider;
	}

	protected void setUdpJainSipProvider(SipProvider udpJainSipProvider) {
		this.udpJainSipProvider = udpJainSipProvider;
	}

	public ListeningPoint getUdpListeningPoint() {
		return udpListeningPoint;
	}

	protected void setUdpListeningPoint(ListeningPoint udpListeningPoint) {
		this.udpListeningPoint = udpListeningPoint;
	}

	/**
	 * Sets the <tt>SecurityManager</tt> which represents SIP security stuff
	 * associated with Alarmpoin.
	 *
	 * @param sipSecurityManager <tt>SecurityManager</tt>
	 */
	private void setSipSecurityManager(SipSecurityManager sipSecurityManager) {
		this.sipSecurityManager = sipSecurityManager;
	}

	protected void setJainSipStack(SipStack jainSipStack) {
		this.jainSipStack = jainSipStack;
	}

	public ContactHeader getGenericContactHeader() {
		return genericContactHeader;
	}

	private void setGenericContactHeader(ContactHeader genericContactHeader) {
		this.genericContactHeader = genericContactHeader;
	}

	public InetSocketAddress getOutboundProxySocketAddress() {
		return outboundProxySocketAddress;
	}

	private void setOutboundProxySocketAddress(InetSocketAddress outboundProxySocketAddress) {
		this.outboundProxySocketAddress = outboundProxySocketAddress;
	}

	public String getOutboundProxyTransport() {
		return outboundProxyTransport;
	}

	private void setOutboundProxyTransport(String outboundProxyTransport) {
		this.outboundProxyTransport = outboundProxyTransport;
	}

	public int getRegistrationsExpiration() {
		return registrationsExpiration;
	}

	public void setRegistrationsExpiration(int registrationsExpiration) {
		this.registrationsExpiration = registrationsExpiration;
	}

	public SipActiveCallsRepository getActiveCallsRepository() {
		return activeCallsRepository;
	}

	public SipStateChangeNotifier getStateChangeNotifier() {
		return sipStateChangeNotifier;
	}

	public SipDtmfEventNotifier getSipDtmfEventNotifier() {
		return sipDtmfEventNotifier;
	}

	public SipIncomingCallEventNotifier getSipIncomingCallEventNotifier() {
		return sipIncomingCallEventNotifier;
	}

	private SipRegistrationService getRegistrationService() {
		return registrationService;
	}

	public SipRtpPortsManager getProtsManager() {
		return protsManager;
	}

	private void setProtsManager(SipRtpPortsManager protsManager) {
		this.protsManager = protsManager;
	}

	public SipPlayFileCache getSipFilePlayCache() {
		return sipFilePlayCache;
	}
	
	public SipPlayTtsCache getSipTtsPlayCache() {
		return sipTtsPlayCache;
	}

	private List<InboundDataListener> getInboundDataListeners() {
		return inboundDataListeners;
	}

	protected SipProcessorDispatcher getDispatcher() {
		return dispatcher;
	}

	protected void setDispatcher(SipProcessorDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	private Lock getStateLock() {
		return stateLock;
	}

	private Lock getReceiveDataEventLock() {
		return receiveDataEventLock;
	}

	public SipTTSWrapperPool getSipTtsWrapperPool() {
		return sipTtsWrapperPool;
	}

	public void setSipTtsWrapperPool(SipTTSWrapperPool sipTtsWrapperPool) {
		this.sipTtsWrapperPool = sipTtsWrapperPool;
	}

	public SipAudioLogSettings getSipAudioLogSettings() {
		return sipAudioLogSettings;
	}
	
	public SipURI getServerSipURI() {
		return (SipURI) serverSipURI.clone();
	}

	private String getAlarmpoinVersion() {
		return alarmpoinVersion;
	}

	private void setAlarmpoinVersion(String alarmpoinVersion) {
		this.alarmpoinVersion = alarmpoinVersion;
	}

	/**
	 * Decodes an encoded string literal.
	 *
	 * @param encoded - encoded literal
	 * @return decoded, interned string
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x17;
		}
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 101;
				break;
			case 1:
				key = 51;
				break;
			case 2:
				key = 110;
				break;
			case 3:
				key = 111;
				break;
			default:
				key = 23;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
