package com.mitebex.apex.component.device.engine.phone.sip.service.call;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipParticipant;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;
import com.mitebex.foundation.log.ExceptionLogging;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import javax.sip.Dialog;
import javax.sip.SipProvider;
import javax.sip.Transaction;
import javax.sip.address.Address;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

/**
 * Represents some SIP device involved in a <tt>Sipcall</tt>. The
 * <tt>SipParticipantImpl</tt> encapsulates information and functionality
 * destined to represent the call.
 *
 */
public class SipParticipantImpl extends TelviRoObject implements SipParticipant {

    /**
     * The unique ID of this <CODE>SipParticipantImpl</CODE>
     */
    private String Id = UUID.randomUUID().toString();

    /**
     * Last known address of this participant.
     */
    private Address from;

    /**
     * The current state of this participant.
     */
    protected SipParticipantState state = SipParticipantState.CREATED;

    /**
     * The SIP dialog object.
     */
    private Dialog sipDialog;
    /**
     * The session description retained when we're established.
     */
    private String sdpDescription;
    /**
     * The initial transaction for this participant.
     */
    private Transaction initialTransaction;
    /**
     * The SipProvider who sent the request of this participant
     */
    private SipProvider sipProvider;
    /**
     * Lock for buffer and state.
     */
    private ReentrantLock stateChangeLock = new ReentrantLock();

    /**
     * State change will update to this list first,
     * until it's true state is changed..
     */
    private List<SipParticipantState> stateBuffer = new ArrayList<SipParticipantState>();
    
    private boolean referFailed;

    /**
     * Creates a participant with the given address and adds it to the call.
     *
     * @param from
     *            the address of the participant.
     * @param call
     *            the call this participant participates in.
     */
    public SipParticipantImpl(Address from, SipCallImpl call) {
        this.from = from;
        this.call = call;
        this.call.addParticipant(this);
    }

    /**
     * Returns a String locator for this participant.
     * @return the address (mostly a phone number) of this participant.
     */
    @Override
    public String getAddress() {
        return from.toString();
    }

    /**
     * Returns the current state of this participant.
     * Uses a lock;
     * @return one of the <code>SipParticipantState</code> values representing the
     *         state of this participant
     */
    @Override
    public SipParticipantState getState() {

        getStateChangeLock().lock();

        try {

            return this.getStateWithoutLock();

        } finally {

            getStateChangeLock().unlock();

        }

    }
    
    /**
     * Appends the new state to the state buffer.
     * appendStateToBuffer would not change "state" field directly.
     * @param state the state to append
     */
    public void appendStateToBuffer(SipParticipantState state)
    {
        if (this.getState() == state) {
            return;
        }
        this.getStateChangeLock().lock();
        try
        {
            this.getStateBuffer().add(state);
        }
        finally
        {
            this.getStateChangeLock().unlock();
        }
        logDebug(LogMessages.PARTICIPANT_STATE_APPENDED, this.getAddress(), state);
    }

    /**
     * Sets the state of this participant
     * ensures that the state cannot be concurrently changed.
     * @param state The state to set this to use
     * @param context The session context used to notify the state change
     */
    public void setState(SipParticipantState state, SipSessionContext context) {
        SipParticipantState oldState;
        this.getStateChangeLock().lock();
        try
        {
            oldState = this.getStateWithoutLock();
            if (oldState != state)
            {
                this.getStateBuffer().clear();
                this.state = state;
                logDebug(LogMessages.PARTICIPANT_STATE_CHANGED, this.getAddress(), oldState, state);
            }
        }
        finally
        {
            this.getStateChangeLock().unlock();
        }
        // The notifier is informed even when the state did not change
        context.getStateChangeNotifier().stateChange(this, state);

        if ((oldState != state) && (this.getCall() != null))
        {
                this.getCall().participantStateChanged(this, state, context);
        }

    }

    /**
     * Returns the display name of this participant.
     *
     * @return the display name of this participant
     */
    @Override
    public String getDisplayName() {
        String displayName = this.getFrom().getDisplayName();
        if (displayName == null) {
            return strings[0];
        } else
            return displayName;
    }

    /**
     * Sets the display name of this participant.
     *
     * @param displayName the new display name of this participant
     */
    public void setDisplayName(String displayName) {
        try {
            this.getFrom().setDisplayName(displayName);
        } catch (ParseException e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            logError(LogMessages.SIP_SET_DISPLAY_NAME_FAILED, e.getMessage());
        }
    }

    @Override
    public String getId() {
        return Id;
    }

    /**
     * Get the session description w/o establishing the call.
     *
     * @return Session Description.
     */
    public String getSdpDescription() {
        return sdpDescription;
    }

    /**
     * Set the Session Description before we establish the call.
     *
     * @param description
     *            Session Description to set
     */
    public void setSdpDescription(String description) {
        this.sdpDescription = description;
    }

    /**
     * The call this participant participates in.
     */
    private SipCallImpl call;

    /**
     * Returns the call associated to this <code>SipParticipantImpl</code>
     *
     * @return the call this participant participates in.
     */
    @Override
    public SipCallImpl getCall() {
        return call;
    }

    /**
     * Sets the call associated to this <code>SipParticipantImpl</code>
     *
     * @param call
     *            the call this participant participates in.
     */
    void setCall(SipCallImpl call) {
        this.call = call;
    }

    /**
     * Returns the display name followed by the address of this participant.
     *
     * @return the display name and the address of this participant
     */
    @Override
    public String getCanonicalName() {
        return new StringBuilder("").append(this.getDisplayName()).append(strings[1]).append(this.getAddress()).append("").toString();
    }

    public Address getFrom() {
        return from;
    }

    public void setDialog(Dialog sipDialog) {
        this.sipDialog = sipDialog;
    }

    public Dialog getDialog() {
        return sipDialog;
    }

    public void setInitialTransaction(Transaction initialTransaction) {
        this.initialTransaction = initialTransaction;
    }

    public Transaction getInitialTransaction() {
        return initialTransaction;
    }

    public void setSipProvider(SipProvider sipProvider) {
        this.sipProvider = sipProvider;
    }

    public SipProvider getSipProvider() {
        return sipProvider;
    }

    private ReentrantLock getStateChangeLock() {
        return stateChangeLock;
    }

    /**
     * Get a cloned state buffer.
     * Uses a lock.
     * Does not modify state buffer contents.
     * Returns a new list instance.
     * @return A clone of the current {@link SipParticipantState} list.
     */
    public List<SipParticipantState> getClonedStateBuffer()
    {

        List<SipParticipantState> clonedList = new ArrayList<SipParticipantState>();
        this.getStateChangeLock().lock();
        try
        {
            clonedList.addAll(this.getStateBuffer());
        }
        finally
        {
            this.getStateChangeLock().unlock();
        }
        return clonedList;
    }

    private List<SipParticipantState> getStateBuffer()
    {
        return stateBuffer;
    }

    private SipParticipantState getStateWithoutLock()
    {
        return state;
    }
    
    /**
     * Return boolean if transferFailed set
     * @return true if referFailed, otherwise return false
     */
    @Override
    public boolean isReferFailed() {
		return referFailed;
	}
    
    /**
     * set refer failed is true, if refer failed
     * by default, false
     * @param transferFailed
     */
	public void setReferFailed(boolean transferFailed) {
		this.referFailed = transferFailed;
	}

	private static final String[] strings = new String[4];
	private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
	    // Decodes the obfuscated string constants
	    static
	    {
	        byte byte0 = -1;
	        loop:
	        do
	        {
	            String s;
	            switch(byte0)
	            {
	            default:
	                s = "";
	                byte0 = 0;
	                break;

	            case 0: // '\0'
	                s = "";
	                byte0 = 1;
	                break;

	            case 1: // '\001'
	                s = "";
	                byte0 = 2;
	                break;

	            case 2: // '\002'
	                s = "";
	                byte0 = 3;
	                break;
	            }
	            String s1 = unscramble(xorChars(s));
	            switch(byte0)
	            {
	            default:
	                strings[byte0] = s1;
	                break;

	            case 0: // '\0'
	                strings[byte0] = s1;
	                break;

	            case 1: // '\001'
	                strings[byte0] = s1;
	                break;

	            case 2: // '\002'
	                strings[byte0] = s1;
	                break;

	            case 3: // '\003'
	                strings[byte0] = s1;
	                break loop;
	            }
	        } while(true);
	    }

	    // Join point used by the exception logging aspect
	    static
	    {
	        try {
	            Factory factory = new Factory(strings[3], Class.forName(strings[2]));
	            ajc$tjp_0 = factory.makeESJP(unscramble(xorChars("")),
	                    factory.makeMethodSig("", unscramble(xorChars("")),
	                    strings[2],
	                    unscramble(xorChars("")),
	                    unscramble(xorChars("")), "", unscramble(xorChars(""))), 206);
	        } catch (ClassNotFoundException e) {
	            throw new ExceptionInInitializerError(e);
	        }
	    }

	    private static char[] xorChars(String s) {
	        char ac[] = s.toCharArray();
	        char ac1[] = ac;
	        int j = ac1.length;
	        do {
	            if(j >= 2)
	                return ac1;
	            ac = ac1;
	            ac1 = ac;
	            j = ac1.length;
	        } while(j == 0);
	        ac = ac1;
	        ac1[0] = (char) (ac1[0] ^ 60);
	        return ac;
	    }

	    private static String unscramble(char ac[])
	    {
	        int j = ac.length;
	        for(int k = 0; j > 1;)
	        {
	            if(j <= k)
	                return (new String(ac)).intern();
	            char c = ac[k];
	            char c3;
	            switch(k % 5)
	            {
	            case 0: // '\0'
	                c3 = 'l';
	                break;

	            case 1: // '\001'
	                c3 = '\026';
	                break;

	            case 2: // '\002'
	                c3 = 'u';
	                break;

	            case 3: // '\003'
	                c3 = '@';
	                break;

	            default:
	                c3 = '<';
	                break;
	            }
	            ac[k] = (char)(c ^ c3);
	            k++;
	        }

	        int k = 0;
	        do
	        {
	            if((j = ac.length) <= k)
	                return (new String(ac)).intern();
	            char c1 = ac[k];
	            char c4;
	            switch(k % 5)
	            {
	            case 0: // '\0'
	                c4 = 'l';
	                break;

	            case 1: // '\001'
	                c4 = '\026';
	                break;

	            case 2: // '\002'
	                c4 = 'u';
	                break;

	            case 3: // '\003'
	                c4 = '@';
	                break;

	            default:
	                c4 = '<';
	                break;
	            }
	            ac[k] = (char)(c1 ^ c4);
	            k++;
	        } while(true);
	    }
	}
