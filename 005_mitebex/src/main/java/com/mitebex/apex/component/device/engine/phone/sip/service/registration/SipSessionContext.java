/*
 * Holds the state of one registered SIP account: it builds a JAIN-SIP stack, a UDP listening point
 * and provider, and the local and server addresses from a SipAccount, then hands out factories,
 * cached headers and providers for building and sending requests. The constructor seeds the CSeq
 * counter and takes the shared play caches, TTS pool and audio-log settings from the registration
 * service. initialize must run before the address, header and provider methods, because they read
 * fields it sets; shutdown tears the stack down again. The outbound proxy comes from the account's
 * configured proxy or, failing that, from DNS NAPTR/SRV lookups for the account domain, and it is
 * written into the stack properties before the stack is built. Registration state sits behind a
 * lock, and every change is reported through the state-change notifier after the lock is released.
 */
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
 * Context for one SIP session.
 */
public class SipSessionContext extends TelviRoObject {

    // Strings are stored masked and decoded at class initialization.
    private static final String JSPNAME_STACK_NAME = decode(unmask(""));
    /**
     * Falls back to this value in initialize when the account carries no version; the chosen
     * version ends up as the second product token of the User-Agent header.
     */
    private static final String SIP_DEFAULT_USER_AGENT_VERSION = decode(unmask(""));
    private static final String SIP_USER_AGENT = decode(unmask(""));
    private static final String JSPNAME_STACK_NAME_VALUE = decode(unmask(""));
    private static final String NSPVALUE_CACHE_CLIENT_CONNECTIONS = decode(unmask(""));
    private static final String LIB_TRACE_LEVEL_VALUE = decode(unmask(""));
    private static final String LIB_TRACE_LEVEL = decode(unmask(""));
    private static final String DNS_SIP_NAPTR_SERVICE = decode(unmask(""));
    private static final String NSPNAME_CACHE_CLIENT_CONNECTIONS = decode(unmask(""));
    private static final String DNS_SIP_SRV_PREFIX = decode(unmask(""));
    /**
     * Indexed constants shared by the methods below: entries 3, 4 and 5 are the transport names
     * that select the TCP, UDP and TLS listening points and providers; 7 is the header name read
     * in attachToTag; 8 is the stack property key for the outbound proxy; 6 is the factory path
     * name; 9 is the sent-by value; and 0 to 2 are the header names that filterHeader strips.
     */
    private static final String[] STRINGS = {
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask(""))
    };
    /**
     * Passed to the Max-Forwards header that getMaxForwardsHeader builds once and then reuses for
     * every request.
     */
    private static final int MAX_FORWARDS = 70;
    /**
     * Guarded by stateLock; read and written only through getState and setState, so a state change
     * notifies listeners at most once.
     */
    private SipRegistrationState state = SipRegistrationState.UNREGISTERED;
    private InetSocketAddress outboundProxySocketAddress;
    private String outboundProxyTransport;
    private UserAgentHeader userAgentHeader;
    private ContactHeader genericContactHeader;
    private SipFactory sipFactory;
    private SipStack jainSipStack;
    private ListeningPoint udpListeningPoint;
    private ListeningPoint tcpListeningPoint;
    private ListeningPoint tlsListeningPoint;
    private SipProvider udpJainSipProvider;
    private SipProvider tcpJainSipProvider;
    private SipProvider tlsJainSipProvider;
    /**
     * Static, so every context draws tags from one generator; it is assigned in the static block
     * near the end of the class.
     */
    private static Random localTagGenerator;
    private MaxForwardsHeader maxForwardsHeader;
    private Address localSipAddress;
    private Address serverSipAddress;
    private SipURI serverSipURI;
    private SipSecurityManager sipSecurityManager;
    private SipAccount account;

    //CSeq
    private static Random cseqValueGenerator;
    /**
     * Bounds for the random starting CSeq, set in the static block; the constructor draws a start
     * value in [MIN_CSEQ_VALUE, MAX_CSEQ_VALUE).
     */
    private static int MIN_CSEQ_VALUE;
    private static int MAX_CSEQ_VALUE;
    /**
     * Next CSeq number to hand out; getNextCSeqValue returns it and then increments it, so the
     * values rise by one from the random seed.
     */
    private long nextCSeqValue = 0;
    private SipActiveCallsRepository activeCallsRepository = new SipActiveCallsRepository();
    /**
     * Registration expiry in seconds, defaulting to 3600 until setRegistrationsExpiration changes
     * it.
     */
    private int registrationsExpiration = 3600;
    private SipStateChangeNotifier sipStateChangeNotifier;
    private SipDtmfEventNotifier sipDtmfEventNotifier;
    private SipIncomingCallEventNotifier sipIncomingCallEventNotifier;
    private SipProcessorDispatcher dispatcher;
    private SipRegistrationService registrationService;
    private SipRtpPortsManager protsManager;
    
    /**
     * Listeners that receive inbound media data; createCallSession hands the current list to each
     * new call's inbound handler, and register/unregister change it under receiveDataEventLock.
     */
    private List<InboundDataListener> inboundDataListeners;
    /**
     * Separate locks keep registration-state access and listener-list changes from blocking each
     * other.
     */
    private Lock stateLock = new ReentrantLock();
    private Lock receiveDataEventLock = new ReentrantLock();
    private SipPlayFileCache sipFilePlayCache;
    private SipPlayTtsCache sipTtsPlayCache;
    private SipTTSWrapperPool sipTtsWrapperPool;
    private SipAudioLogSettings sipAudioLogSettings;
    private String alarmpoinVersion;

    /**
     * Needs a registration service that has been set up already, because the play caches, TTS
     * wrapper pool and audio-log settings are copied from it here and later passed into every call
     * that createParticipant builds.
     */
    public SipSessionContext(SipRegistrationService registrationService) {
        // nextInt(524280 - 4096) yields 0..520183, so adding 4096 gives a start CSeq between 4096
        // and 524279. The static block has always set these bounds before any constructor runs.
        nextCSeqValue = cseqValueGenerator.nextInt(MAX_CSEQ_VALUE - MIN_CSEQ_VALUE) + MIN_CSEQ_VALUE;
        sipStateChangeNotifier = new SipStateChangeNotifier();
        sipDtmfEventNotifier = new SipDtmfEventNotifier();
        sipIncomingCallEventNotifier = new SipIncomingCallEventNotifier();
        this.registrationService = registrationService;
        this.inboundDataListeners = new ArrayList<InboundDataListener>();
        this.sipFilePlayCache = registrationService.getSipFilePlayCache();
        this.sipTtsPlayCache = registrationService.getSipTtsPlayCache();
        this.sipTtsWrapperPool = registrationService.getSipTtsWrapperPool();
        this.sipAudioLogSettings = registrationService.getSipAudioLogSettings();

    }

    /**
     * Order matters here: the account is stored first because the helpers read it through
     * getAccount; the proxy properties are filled before the stack is built, since the stack reads
     * its Properties when it is constructed; and the listening points need that stack. Any parse,
     * lookup or stack failure propagates to the caller, which leaves the context only partly set
     * up.
     */
    public void initialize(SipAccount account, SipRegistrationHandler registrationHandler) throws ParseException, UnknownHostException, PeerUnavailableException, TooManyListenersException, TransportNotSupportedException, ObjectInUseException, InvalidArgumentException {
        setAccount(account);

        //Get version
        String telviRoVersion = account.getTelviRoVersion();
        // An empty or missing version from the account is replaced by the default, so the
        // User-Agent header always gets a second product token.
        if (StringUtility.isEmptyString(telviRoVersion)) {
            telviRoVersion = SIP_DEFAULT_USER_AGENT_VERSION;
        }
        setAlarmpoinVersion(telviRoVersion);

        // Create SipStack object
        Properties properties = new Properties();

        // Only one of the two proxy initialisers takes effect: initOutboundProxy acts only when
        // the account has a proxy, and initOutboundDomain returns early in that same case.
        initOutboundProxy(account, properties);

        initOutboundDomain(account, properties);

        // The stack name is formed by joining the user-agent string and the account's SIP URI.
        properties.setProperty(JSPNAME_STACK_NAME, SIP_USER_AGENT + getAccount().getSipUri());

        properties.setProperty(NSPNAME_CACHE_CLIENT_CONNECTIONS, NSPVALUE_CACHE_CLIENT_CONNECTIONS);

        properties.setProperty(LIB_TRACE_LEVEL, LIB_TRACE_LEVEL_VALUE);

        // The stack is a concrete NIST SipStackImpl, not one obtained through the SipFactory, so
        // the properties set above apply directly to it.
        setJainSipStack(new SipStackImpl(properties));

        String localSipAddress = account.getLocalSipAddress();
        int localSipPort = account.getLocalSipPort();

        // Creates the UDP listening point and provider and attaches the dispatcher as their
        // listener, so incoming messages can reach this context as soon as this call returns.
        initListeningPoints(registrationHandler);

        // 5. Create client address.
        //Create SipURI jain-sip API
        SipURI localSipURI;
        localSipURI = getAddressFactory().createSipURI(getAccount().getUserId(), localSipAddress + "" + Integer.toString(localSipPort));
        // 6. Create SipAddress object of the client.
        setLocalSipAddress(getAddressFactory().createAddress(getAccount().getDisplayName(), localSipURI));

        String serverSipUserName = getAccount().getUserId();
        // 7. Create server address.
        //Create server SipUri
        serverSipURI = getAddressFactory().createSipURI(serverSipUserName, account.getServerAddress());
        // 8. Create SipAddress object of server.
        setServerSipAddress(getAddressFactory().createAddress(getAccount().getDisplayName(), serverSipURI));

        // Resolves the same local address that the listening points use, so the RTP ports manager
        // allocates media ports between the account's minimum and maximum RTP ports on that
        // interface.
        InetAddress localAddressForMedia = InetAddress.getByName(account.getLocalSipAddress());
        setProtsManager(new SipRtpPortsManager(localAddressForMedia, account.getMinRtpPort(), account.getMaxRtpPort()));

        // The security manager is built from the account and given a header factory so that it can
        // create headers itself.
        setSipSecurityManager(new SipSecurityManager(getAccount()));
        getSipSecurityManager().setHeaderFactory(getHeaderFactory());
    }

    /**
     * Each provider is detached from its listening point in its own try block, so an
     * ObjectInUseException on one transport is logged and the rest of the teardown still runs.
     */
    void shutdown() {
        //Close sip-providers
        try {
            if (getUdpJainSipProvider() != null) {
                getUdpJainSipProvider().removeListeningPoint(getUdpListeningPoint());
            }
        } catch (ObjectInUseException e) {
            logWarn(LogMessages.SIP_SHUTDOWN_EXE, e.getMessage());
        }
        try {
            if (getTcpJainSipProvider() != null) {
                getTcpJainSipProvider().removeListeningPoint(getTcpListeningPoint());
            }
        } catch (ObjectInUseException e) {
            logWarn(LogMessages.SIP_SHUTDOWN_EXE, e.getMessage());
        }
        try {
            if (getTlsJainSipProvider() != null) {
                getTlsJainSipProvider().removeListeningPoint(getTlsListeningPoint());
            }
        } catch (ObjectInUseException e) {
            logWarn(LogMessages.SIP_SHUTDOWN_EXE, e.getMessage());
        }
        // Any failure to stop the stack is only logged; the fields are cleared in every case.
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
        // Clearing the cached factory makes the next getSipFactory call fetch the instance again
        // and set its path name again.
        sipFactory = null;
        setSipSecurityManager(null);
    }

    /**
     * Builds a call that shares this context's caches, TTS pool and audio-log settings, wraps it
     * in a participant for the transaction's dialog and remote party, and stores the call in the
     * active-calls repository. The transaction must already carry a dialog.
     */
    public SipParticipantImpl createParticipant(Transaction transaction, SipProvider sipProvider) {
        //Create call
        SipCallImpl call = new SipCallImpl(getStateChangeNotifier());
        call.setSipFilePlayCache(this.getSipFilePlayCache());
        call.setSipTtsPlayCache(this.getSipTtsPlayCache());
        call.setSipTtsWrapperPool(this.getSipTtsWrapperPool());
        call.setAudioLogSettings(this.getSipAudioLogSettings());

        SipParticipantImpl dialog = new SipParticipantImpl(transaction.getDialog().getRemoteParty(), call);
        // A ServerTransaction means the request came from the peer, so the participant starts in
        // the inbound state; any other transaction was sent by this side and starts in the
        // outbound state.
        if (transaction instanceof ServerTransaction) {
            dialog.setState(SipParticipantState.INITIAL_INBOUND_CALL, this);
        } else {
            dialog.setState(SipParticipantState.INITIAL_OUTBOUND_CALL, this);
        }
        dialog.setDialog(transaction.getDialog());
        dialog.setInitialTransaction(transaction);
        dialog.setSipProvider(sipProvider);

        getActiveCallsRepository().addCall(call);

        return dialog;
    }

    /**
     * Wires the inbound data handler to the listeners registered so far, then opens the session
     * with this context's RTP ports manager before recording the call; if open throws, the call is
     * not added here.
     */
    public SipCallSession createCallSession(SipCallImpl call) throws TelviroMediaException, IOException, UnknownHostException {
        InboundDataTransferHandler inboundDataTransferHandler = new InboundDataTransferHandler(call);
        inboundDataTransferHandler.addListeners(getInboundDataListeners());
        SipCallSession session = new SipCallSession(call, getAccount(), getSipDtmfEventNotifier(), inboundDataTransferHandler);
        session.open(this.getProtsManager());
        getActiveCallsRepository().addCall(call);
        
        return session;
    }

    /**
     * Resolves the outbound proxy from DNS when the account has a domain and no configured proxy.
     * A NAPTR record whose service matches DNS_SIP_NAPTR_SERVICE replaces the default SRV name of
     * prefix plus domain. The first SRV record then gives the host and port, and if no SRV record
     * exists the account's own server address, port and transport are used instead.
     */
    private void initOutboundDomain(SipAccount account, Properties properties) throws UnknownHostException {
        String outboundDomainName = account.getDomain();
        // Skipping when a proxy is configured keeps initOutboundProxy's setting from being
        // overwritten.
        if (StringUtility.isEmptyString(outboundDomainName) || account.isProxyPresented()) {
            return;
        }
        try {
            String proxySRVPrefix = DNS_SIP_SRV_PREFIX + outboundDomainName;
            String proxyServerAddressValue = null;
            int proxyServerPortValue = 5060;
            String proxyTransportValue = STRINGS[4];

            Record [] naptrRecords = new Lookup(outboundDomainName, Type.NAPTR).run(); 
            if (naptrRecords != null && naptrRecords.length > 0) {
                // Every record is logged; when more than one NAPTR record matches the service, the
                // last one seen decides the SRV name.
                for (int i = 0; i < naptrRecords.length; i++) {
                    NAPTRRecord naptr = (NAPTRRecord)naptrRecords[i];
                    logDebug(LogMessages.DNS_NAPTR_RECORD, naptr.getService(), naptr.getName().toString());
                    if (naptr.getService().equalsIgnoreCase(DNS_SIP_NAPTR_SERVICE)) {
                        proxySRVPrefix = naptr.getName().toString();
                        logDebug(LogMessages.DNS_USE_NAPTR_RECORD, naptr.getService(), proxySRVPrefix);
                    }
                }
            } else {
                logWarn(LogMessages.DNS_NO_NAPTR_RECORD, outboundDomainName, proxySRVPrefix);
            }
            
            // This uses the NAPTR-derived name if one matched, and otherwise the default prefix
            // plus domain.
            Record [] srvRecords = new Lookup(proxySRVPrefix, Type.SRV).run(); 
            if (srvRecords != null && srvRecords.length > 0) {
                for (int i = 0; i < srvRecords.length; i++) {
                    SRVRecord srv = (SRVRecord)srvRecords[i];
                    logDebug(LogMessages.DNS_SRV_RECORD, srv.getTarget().toString(), srv.getPort());
                }
                
                //use first server
                SRVRecord srv = (SRVRecord)srvRecords[0];
                // Takes the record at index 0 in the order the lookup returned them; transport
                // stays at the default STRINGS[4].
                logDebug(LogMessages.DNS_USE_SRV_RECORD, srv.getTarget().toString(), srv.getPort());
                proxyServerAddressValue = srv.getTarget().toString();
                proxyServerPortValue = srv.getPort();
            } else {
                // In this fallback all three values, including the transport, come from the
                // account's raw server settings.
                proxyServerAddressValue = account.getRawServerAddress();
                proxyServerPortValue = account.getServerPort();
                proxyTransportValue = account.getServerTransport();
                logWarn(LogMessages.DNS_NO_SRV_RECORD, proxySRVPrefix, proxyServerAddressValue, proxyServerPortValue);
            }
            
            //use DNS
            InetAddress proxyInetAddress = InetAddress.getByName(proxyServerAddressValue);

            // Reached only when the host resolved, so a set proxy always has an address as well as
            // a transport.
            setProxy(proxyInetAddress, proxyServerPortValue, proxyTransportValue, properties);
        } catch (Exception e) {
            // Any lookup, cast or resolution failure ends here: the error is logged and no proxy
            // is set, so getDefaultTransport falls back to STRINGS[4].
            logError(LogMessages.SIP_EXCEPTION, e.getMessage());
        }
    }

    /**
     * Used only when the account declares a proxy; an address that cannot be resolved throws
     * UnknownHostException out of initialize.
     */
    private void initOutboundProxy(SipAccount account, Properties properties) throws UnknownHostException {
        if (!account.isProxyPresented()) {
            return;
        }
        //use configured proxy
        InetAddress proxyInetAddress = InetAddress.getByName(account.getProxyAddress());
        setProxy(proxyInetAddress, account.getProxyPort(), account.getProxyTransport(), properties);
    }
    
    /**
     * Writes the stack property in the form host:port/transport, for example host:5060/transport,
     * with an IPv6 host wrapped as [host]:5060/transport. It also records the socket address and
     * transport that getDefaultTransport and getOutboundProxySocketAddress report.
     */
    private void setProxy(InetAddress proxyInetAddress, int proxyPortValue, String proxyTransportValue, Properties properties) {
        StringBuffer proxyHostnamePortValue = new StringBuffer();
        proxyHostnamePortValue.append(proxyInetAddress.getHostAddress());
        // An IPv6 literal contains colons, so the brackets are what keep the port separator
        // unambiguous.
        if (proxyInetAddress instanceof Inet6Address) {
            proxyHostnamePortValue.insert(0, '[');
            proxyHostnamePortValue.append(']');
        }
        proxyHostnamePortValue.append(':');
        proxyHostnamePortValue.append(Integer.toString(proxyPortValue));
        proxyHostnamePortValue.append('/');
        proxyHostnamePortValue.append(proxyTransportValue);
        // put is used rather than setProperty; the effect on Properties is the same for String
        // values.
        properties.put(STRINGS[8], proxyHostnamePortValue.toString());
        setOutboundProxySocketAddress(new InetSocketAddress(proxyInetAddress, proxyPortValue));
        setOutboundProxyTransport(proxyTransportValue);
    }

    protected void initListeningPoints(SipRegistrationHandler registrationHandler) throws ObjectInUseException, TransportNotSupportedException, TooManyListenersException, InvalidArgumentException, UnknownHostException {
        // 3. Create SipProvider object.
        setUdpListeningPoint(createListeningPoint(getAccount().getLocalSipPort(), STRINGS[4]));
        // Only the UDP listening point and provider are created here; the TCP and TLS fields stay
        // null unless a subclass fills them through the protected setters.
        setUdpJainSipProvider(getJainSipStack().createSipProvider(getUdpListeningPoint()));

        // 4. Create a dispatcher module. Set it as the SipListener to received
        // incoming messages from the SipProvider.
        setDispatcher(new SipProcessorDispatcher(this));
        // The dispatcher receives this context, so the SIP events it handles can reach the
        // context's state, notifiers and calls.
        getUdpJainSipProvider().addSipListener(getDispatcher());
    }

    /**
     * Binds to the account's local SIP address on the given port and transport. A sent-by value
     * that fails to parse is logged, and the listening point is still returned.
     */
    private ListeningPoint createListeningPoint(int port, String transport) throws InvalidArgumentException, TransportNotSupportedException, UnknownHostException {
        ListeningPoint listeningPoint;
        String clientIP = getAccount().getLocalSipAddress();
        listeningPoint = getJainSipStack().createListeningPoint(clientIP, port, transport);
        try {
            listeningPoint.setSentBy(STRINGS[9]);
        } catch (ParseException e) {
            logWarn(LogMessages.SIP_EXCEPTION, e.getMessage());
        }
        return listeningPoint;
    }

    /**
     * Builds a fresh Contact header on each call, unlike getContactHeader: the user comes from the
     * server URI, the host from the resolved local address, and the transport and port from the
     * listening point for the account's server transport and the local SIP port.
     */
    ContactHeader createRegistrationContactHeader() throws ParseException, PeerUnavailableException, UnknownHostException {
        InetAddress localSipInetAddress = InetAddress.getByName(getAccount().getLocalSipAddress());
        InetSocketAddress localSocketAddress = new InetSocketAddress(localSipInetAddress, getAccount().getLocalSipPort());
        SipURI localSipURI = getAddressFactory().createSipURI(((SipURI) getServerSipAddress().getURI()).getUser(), localSocketAddress.getAddress().getHostAddress());
        localSipURI.setTransportParam(getListeningPoint(getAccount().getServerTransport()).getTransport());
        localSipURI.setPort(localSocketAddress.getPort());
        Address clientContactAddress = getAddressFactory().createAddress(localSipURI);
        // getDisplayName reads the server address, so the contact's display name follows the
        // account's display name set in initialize.
        if (getDisplayName() != null) {
            clientContactAddress.setDisplayName(getDisplayName());
        }
        return getHeaderFactory().createContactHeader(clientContactAddress);
    }

    /**
     * Built from a clone of the local address on first use and cached afterwards, so later changes
     * to the display name do not show in it. A name that fails to parse leaves the header without
     * one.
     */
    public ContactHeader getContactHeader() throws PeerUnavailableException {
        if (getGenericContactHeader() == null) {
            setGenericContactHeader(getHeaderFactory().createContactHeader(getLocalSipAddress()));
            try {
                getGenericContactHeader().getAddress().setDisplayName(getDisplayName());
            } catch (ParseException ex) {
                logWarn(LogMessages.SIP_INVALID_NAME_CHEADER, ex.getMessage());
            }
            logDebug(LogMessages.SIP_CRE_CHEADER, getGenericContactHeader());
        }
        return getGenericContactHeader();
    }

    /**
     * Returns a single-element list, the form that JAIN-SIP request factories take for Via
     * headers. The host is the resolved local address, and the port and transport come from the
     * given listening point; the branch is passed as null.
     */
    public List<ViaHeader> getLocalViaHeaders(ListeningPoint viaListeningPoint) throws ParseException, InvalidArgumentException, UnknownHostException, PeerUnavailableException {
        List<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
        InetAddress localSipInetAddress = InetAddress.getByName(getAccount().getLocalSipAddress());
        ViaHeader viaHeader = getHeaderFactory().createViaHeader(localSipInetAddress.getHostAddress(), viaListeningPoint.getPort(), viaListeningPoint.getTransport(), null);
        // Adds the rport parameter, which asks the receiver to report back the source port it saw.
        viaHeader.setRPort();
        viaHeaders.add(viaHeader);
        return viaHeaders;
    }

    /**
     * Creates the header lazily and then reuses the same instance for every request.
     */
    public MaxForwardsHeader getMaxForwardsHeader() throws InvalidArgumentException, PeerUnavailableException {
        if (maxForwardsHeader == null) {
            maxForwardsHeader = getHeaderFactory().createMaxForwardsHeader(MAX_FORWARDS);
        }
        return maxForwardsHeader;
    }

    /**
     * Builds User-Agent from two product tokens, SIP_USER_AGENT and the version chosen in
     * initialize, then caches the header, so it should first be called after initialize.
     */
    public UserAgentHeader getSipCommUserAgentHeader() throws ParseException, PeerUnavailableException {
        if (getUserAgentHeader() == null) {
            List<String> product = new LinkedList<String>();
            product.add(SipSessionContext.SIP_USER_AGENT);
            product.add(getAlarmpoinVersion());
            setUserAgentHeader(getHeaderFactory().createUserAgentHeader(product));
        }
        return getUserAgentHeader();
    }

    /**
     * Matches case-insensitively against STRINGS[4], [3] and [5]; an unknown transport, or a
     * transport whose provider was never created, yields null.
     */
    public SipProvider getJainSipProvider(String transport) {
        if (transport.equalsIgnoreCase(STRINGS[4])) {
            return getUdpJainSipProvider();
        }
        if (transport.equalsIgnoreCase(STRINGS[3])) {
            return getTcpJainSipProvider();
        }
        if (transport.equalsIgnoreCase(STRINGS[5])) {
            return getTlsJainSipProvider();
        }
        return null;
    }

    /**
     * Follows the outbound proxy's transport when a proxy was set, and otherwise uses STRINGS[4].
     */
    public ListeningPoint getDefaultListeningPoint() {
        return getListeningPoint(getDefaultTransport());
    }

    /**
     * Works the same way as getJainSipProvider but returns listening points;
     * createRegistrationContactHeader depends on it to pick the contact transport.
     */
    public ListeningPoint getListeningPoint(String transport) {
        ListeningPoint listeningPointValue = null;
        if (transport.equalsIgnoreCase(STRINGS[4])) {
            listeningPointValue = getUdpListeningPoint();
        } else if (transport.equalsIgnoreCase(STRINGS[3])) {
            listeningPointValue = getTcpListeningPoint();
        } else if (transport.equalsIgnoreCase(STRINGS[5])) {
            listeningPointValue = getTlsListeningPoint();
        }
        return listeningPointValue;
    }

    /*
     * Sets a newly generated local tag on the To header of the response,
     * unless the header is missing, the dialog already has a local tag or
     * the header already carries a tag.
     */
    public void attachToTag(Response response, Dialog dialog) throws ParseException {
        // The header is looked up by the name in STRINGS[7] and cast to ToHeader.
        ToHeader toHeader = (ToHeader) response.getHeader(STRINGS[7]);
        if (toHeader == null) {
            logWarn(LogMessages.SIP_INVALID_TAG_1, (Object) response);
            return;
        }
        // A dialog that already has a local tag is left alone, so the tag it agreed earlier is
        // never replaced.
        if (dialog.getLocalTag() != null) {
            logInfo(LogMessages.SIP_INVALID_TAG_2);
            return;
        }
        if (StringUtility.isEmptyString(toHeader.getTag())) {
            String localTag = generateLocalTag();
            logDebug(LogMessages.SIP_CRE_THEADER, localTag);
            toHeader.setTag(localTag);
        }
    }

    public SipRegistrationState getState() {
        getStateLock().lock();
        try {
            return state;
        } finally {
            getStateLock().unlock();
        }
    }

    /**
     * The compare and write happen under the lock, but the notifier is called after the unlock, so
     * listener code never runs while the lock is held. Setting the current state again returns
     * early and sends no notification.
     */
    public void setState(SipRegistrationState stateValue) {
        getStateLock().lock();
        try {
            if (this.state == stateValue) {
                return;
            }
            this.state = stateValue;
        } finally {
            getStateLock().unlock();
        }
        getStateChangeNotifier().stateChange(getRegistrationService(), stateValue);
    }

    /**
     * Removes, case-insensitively, every header whose name matches STRINGS[0], [1] or [2]; names
     * that are not Strings are skipped.
     */
    public void filterHeader(Request request) {
        ListIterator headers = request.getHeaderNames();
        while (headers.hasNext()) {
            Object header = headers.next();
            if (header instanceof String) {
                String type = (String) header;
                if (type.equalsIgnoreCase(STRINGS[1]) || type.equalsIgnoreCase(STRINGS[2]) || type.equalsIgnoreCase(STRINGS[0])) {
                    request.removeHeader(type);
                }
            }
        }
    }

    /**
     * Returns the List.add result; because the list is an ArrayList, a duplicate registration is
     * added again and then needs a separate unregister call.
     */
    public boolean registerReceiveDataEvent(InboundDataListener listener) {
        getReceiveDataEventLock().lock();
        try {
            return getInboundDataListeners().add(listener);
        } finally {
            getReceiveDataEventLock().unlock();
        }
    }

    public boolean unregisterReceiveDataEvent(InboundDataListener listener) {
        getReceiveDataEventLock().lock();
        try {
            return getInboundDataListeners().remove(listener);
        } finally {
            getReceiveDataEventLock().unlock();
        }
    }
    
    /**
     * All three factory getters go through getSipFactory, so they work even before initialize,
     * once the path name has been set.
     */
    public AddressFactory getAddressFactory() throws PeerUnavailableException {
        return getSipFactory().createAddressFactory();
    }

    public HeaderFactory getHeaderFactory() throws PeerUnavailableException {
        return getSipFactory().createHeaderFactory();
    }

    public MessageFactory getMessageFactory() throws PeerUnavailableException {
        return getSipFactory().createMessageFactory();
    }

    /**
     * SipFactory.getInstance returns the shared factory, so setting the path name here affects
     * every user of that instance.
     */
    public SipFactory getSipFactory() {
        if (sipFactory == null) {
            sipFactory = SipFactory.getInstance();
            sipFactory.setPathName(STRINGS[6]);
        }
        return sipFactory;
    }

    /**
     * Both address getters return clones, so callers change a copy and the stored address stays as
     * it is. They require initialize to have run first.
     */
    public Address getLocalSipAddress() {
        return (Address) localSipAddress.clone();
    }

    private void setLocalSipAddress(Address localSipAddress) {
        this.localSipAddress = localSipAddress;
    }

    public Address getServerSipAddress() {
        return (Address) serverSipAddress.clone();
    }

    private void setServerSipAddress(Address serverSipAddress) {
        this.serverSipAddress = serverSipAddress;
    }

    /**
     * Hex form of a random int, for example 255 becomes "ff" and -1 becomes "ffffffff", so tags
     * are one to eight hex characters.
     */
    public static String generateLocalTag() {
        return Integer.toHexString(localTagGenerator.nextInt());
    }

    public SipStack getJainSipStack() {
        return jainSipStack;
    }

    public SipSecurityManager getSipSecurityManager() {
        return sipSecurityManager;
    }

    /**
     * Reads the server address directly, so calling it before initialize fails.
     */
    public String getDisplayName() {
        return serverSipAddress.getDisplayName();
    }

    private UserAgentHeader getUserAgentHeader() {
        return userAgentHeader;
    }

    private void setUserAgentHeader(UserAgentHeader userAgentHeader) {
        this.userAgentHeader = userAgentHeader;
    }

    /**
     * Post-increment returns the current value and advances the counter, for example 4096 first
     * and then 4097.
     */
    public long getNextCSeqValue() {
        return nextCSeqValue++;
    }

    /**
     * Both the proxy address and the transport must be set; setProxy always sets both together.
     */
    public String getDefaultTransport() {
        if (outboundProxySocketAddress != null && outboundProxyTransport != null) {
            return outboundProxyTransport;
        }
        return STRINGS[4];
    }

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

    /**
     * Protected setters let subclasses install the TCP and TLS listening points and providers that
     * initListeningPoints does not create.
     */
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

    static {
        // Runs after the string constants above have been set up and before any instance exists,
        // so the constructor's CSeq draw always finds the generator and bounds ready.
        localTagGenerator = new Random();
        cseqValueGenerator = new Random();
        MIN_CSEQ_VALUE = 4096;
        MAX_CSEQ_VALUE = 524280;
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
     * Only a one-character value changes here, with its single character XORed with 0x2d; longer
     * values pass through unchanged before decode.
     */
    private static char[] unmask(String value) {
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x2d;
        }
        return chars;
    }

    /**
     * XORs each character with a key that cycles through 20, 72, 113, 5 and 45 by index mod 5; for
     * example, index 7 uses key 113. The result is interned, so equal constants share one String
     * instance.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
