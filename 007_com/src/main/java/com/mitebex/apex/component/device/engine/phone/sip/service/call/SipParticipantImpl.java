package com.mitebex.apex.component.device.engine.phone.sip.service.call;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.device.engine.phone.sip.LogMessages;
import com.mitebex.apex.component.device.engine.phone.sip.service.SipParticipant;
import com.mitebex.apex.component.device.engine.phone.sip.service.registration.SipSessionContext;
import com.mitebex.apex.component.device.engine.phone.sip.service.state.SipParticipantState;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import javax.sip.Dialog;
import javax.sip.SipProvider;
import javax.sip.Transaction;
import javax.sip.address.Address;

/**    
 * This class is a Sip protocol implementation of ParticipantImpl. A participant represents one side of a call.
 * Besides its state, the participant holds its SIP address, dialog, initial transaction and SIP provider.
 */
public class SipParticipantImpl extends TelviRoObject implements SipParticipant   
{
    // XOR-encoded string constants, decoded once when the class is loaded
    private static final String[] STRINGS = { decode(""), decode("") };

    private String                id = UUID.randomUUID().toString();
    private Address               from;
    protected   SipParticipantState       state = SipParticipantState.CREATED;
    private boolean               referFailed;
    private SipCallImpl  call;
    private Dialog                sipDialog;
    private String                sdpDescription;
    private Transaction           initialTransaction;
    private SipProvider           sipProvider;
    private ReentrantLock         stateChangeLock = new ReentrantLock();
    private List<SipParticipantState>      stateBuffer = new ArrayList<SipParticipantState>();

    
    /**
     * Creates a new SipParticipantImpl with a specified JAIN SIP address.
     * @param from JAIN SIP address
     * @param call call SipCallImpl
     */
    public SipParticipantImpl(Address from, SipCallImpl call)
    {
           this.from = from;
           this.call = call;
           this.call.addParticipant(this);  
    }
    
    /**
     * Returns this <tt>SipParticipantImpl</tt>'s address SIP URI.
     * @return a String containing the address of the <tt>SipParticipantImpl</tt>.
     */
    @Override
    public String getAddress()
    {
        return from.toString();
    }
    
    /**
     * Obtains the current state of this participant.
     * @return SipParticipantState the state of the <tt>SipParticipantImpl</tt>.
     */
    @Override
    public SipParticipantState getState() 
    {
        getStateChangeLock().lock();
        try 
        {
            return getStateWithoutLock();    
        }finally 
        {
           getStateChangeLock().unlock();
        }
    }
    
    /**
     * Appends a state to the state buffer if it differs from the current state.
     * @param state participant's state enumeration
     */
    public void appendStateToBuffer(SipParticipantState state) 
    {
        if( getState() != state ) 
        {
            getStateChangeLock().lock();
            try 
            {   
                getStateBuffer().add(state);
            }finally 
            {
                getStateChangeLock().unlock();
            }
            logDebug(LogMessages.PARTICIPANT_STATE_APPENDED,new Object[]{getAddress(), state});
        }
    }
    
    /**
     * Sets the state of this participant.
     * @param state participant's state enumeration
     */
    public void setState(SipParticipantState state, SipSessionContext context) 
    {               
        SipParticipantState oldState;
        
        getStateChangeLock().lock();
        try 
        {
            oldState = getStateWithoutLock();
            if( oldState != state ) 
            {
                getStateBuffer().clear();
                this.state = state;
                logDebug(LogMessages.PARTICIPANT_STATE_CHANGED,new Object[]{getAddress(), oldState, state});
            }
        }finally 
        {
            getStateChangeLock().unlock();
        }
        
        context.getStateChangeNotifier().stateChange(this, state);
        
        if( oldState != state ) 
        {
            if( getCall() != null ) 
            {
                getCall().participantStateChanged(this, state,context);
            }
        }
    }
    
    /**
     * Returns the display name of this participant.
     * @return the display name String of this <tt>SipParticipantImpl</tt>
     */
    @Override
    public String getDisplayName()
    {
        String ret = getFrom().getDisplayName();
        return (ret  == null) ? STRINGS[1] : ret;
    }
    
    
    /**
     * Sets the display name of this participant.
     * @param displayName display name of this participant
     */
    public void setDisplayName(String displayName) 
    {
        try 
        {
            getFrom().setDisplayName(displayName);
        }catch (ParseException  e) 
        {
            logError(LogMessages.SIP_SET_DISPLAY_NAME_FAILED,new Object[]{e.getMessage()});
        }
    }
    
    /**
     * Returns <tt>SipParticipantImpl</tt> unique identifier.
     * @return the <tt>SipParticipantImpl</tt> unique identifier
     */
    @Override
    public String getId() 
    {
        return id;
    }
    
    /**
     * Gets the Session Description Protocol (SDP) description for this participant.
     * @return a String containing the SDP description
     */
    public String getSdpDescription() 
    {  
        return sdpDescription; 
    }
    
    /**
     * Sets the Session Description Protocol (SDP) description for this participant's SDP.
     * @param  sdpDescription a String containing the SDP description
     */
    public void setSdpDescription (String sdpDescription) 
    { 
        this.sdpDescription = sdpDescription;            
    }
    
    /**
     * Gets the call SipCallImpl that this participant belongs to.
     * @return a SipCallImpl to which the participant belongs
     */
    @Override
    public SipCallImpl getCall() 
    { 
        return call; 
    }
    
    /**
     * Sets the call SipCallImpl that this participant belongs to.
     * @param call a SipCallImpl to which the participant belongs
     */
    void setCall(SipCallImpl call) 
    { 
        this.call = call; 
    }
    
    
    /**
     * Provides a String that can be used to refer to this participant to a human.
     * @return A human readable String representing this participant.
     */
    @Override
    public String getCanonicalName()
    {
        return new StringBuilder("").append(getDisplayName()).append(STRINGS[0]).append(getAddress()).append("").toString();
    }
    
    /**
     * Returns the Address of the participant.
     * @return the Address of this participant
     */
    public Address getFrom()
    { 
        return from; 
    }
    
    /**
     * Sets the dialog of this participant.
     * @param sipDialog the dialog of this participant
     */
    public void setDialog(Dialog sipDialog)
    { 
        this.sipDialog = sipDialog; 
    }
    
    /**
     * Returns the dialog of this participant.
     * @return the dialog of this participant
     */
    public Dialog getDialog()
    { 
        return sipDialog; 
    }
    
    /**
     * Sets the initial transaction
     * @param transaction the initial transaction for this participant
     */
    public void setInitialTransaction(Transaction transaction)
    { 
            this.initialTransaction = transaction; 
    }
    
    /**
     * Returns the initial transaction of this participant.
     * @return the initial transaction of this participant
     */
    public Transaction getInitialTransaction()
    {   
            return initialTransaction; 
    }
    
    /**
     * Sets the sipProvider for this participant.
     * @param sipProvider the SipProvider for this participant
     */
    public void setSipProvider(SipProvider sipProvider)
    { 
            this.sipProvider = sipProvider; 
    }
    
    /**
     * Returns the sipProvider of this participant.
     * @return the sipProvider of this participant
     */
    public SipProvider getSipProvider()
    { 
            return sipProvider; 
    }

    private ReentrantLock getStateChangeLock() 
    {
        return stateChangeLock;
    }

    public List<SipParticipantState> getClonedStateBuffer()
    {
        List<SipParticipantState> stateBufferClone = new ArrayList<>();
        getStateChangeLock().lock();
        try
        {
            stateBufferClone.addAll(this.getStateBuffer());
        }finally
        {
            getStateChangeLock().unlock();
        }
        return stateBufferClone;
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
     * Signals if this participant failed to connect (to the other party)
     * via the refer method.
     * @return true when the refer failed, false otherwise.
     */
    @Override
    public boolean isReferFailed() 
    {
        return referFailed;
    }
    
    /**
     * Marks whether this participant failed to connect (to the other
     * party) via the refer method.
     * @param referFailed true when the refer failed.
     */
    public void setReferFailed(boolean referFailed) 
    {
        this.referFailed = referFailed;
    }

    /**
     * Reverses the XOR encoding of a string constant.
     * @param encoded the encoded text
     * @return the decoded text
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x1c;
        }
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 28;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
