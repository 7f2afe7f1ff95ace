/*
 * Wraps a COM rule-state transition object so Java code can read its properties. Static factories
 * turn a raw interface pointer or an IUnknown into a wrapper, and return null for a zero pointer
 * or a null IUnknown. Each getter makes one vtblCall on the wrapped interface using a Variant
 * array whose entry is the out slot. It reads the result from that slot, then releases every
 * Variant in the array. Rule and next-state results are wrapped again through the matching JCW
 * factories, so a zero pointer from COM becomes null for the caller.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechGrammarRule;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechGrammarRuleState;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechGrammarRuleStateTransition;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

public class ISpeechGrammarRuleStateTransitionJCW
    extends IDispatchJCW
    implements ISpeechGrammarRuleStateTransition, IDispatch
{
    public static ISpeechGrammarRuleStateTransition getISpeechGrammarRuleStateTransitionFromComPtr(
        int ptr, boolean bTakeOwnership) 
        throws ComJniException
    {
        // Both ptr and bTakeOwnership go to the base constructor unchanged, and a zero pointer
        // yields null without creating any wrapper.
        return ptr == 0 ? null : new ISpeechGrammarRuleStateTransitionJCW(ptr, bTakeOwnership);
    }

    public static ISpeechGrammarRuleStateTransition getISpeechGrammarRuleStateTransitionFromComPtr(int ptr) 
        throws ComJniException
    {
        // The one-argument form gives the base constructor this interface's IID instead of an
        // ownership flag.
        return ptr == 0 ? null : new ISpeechGrammarRuleStateTransitionJCW(ptr);
    }

    public static ISpeechGrammarRuleStateTransition getISpeechGrammarRuleStateTransitionFromUnknown(IUnknown pUnk) 
        throws ComJniException
    {
        // The IUnknown is bound to this interface's IID by the base constructor; a null IUnknown
        // short-circuits to null.
        return pUnk == null ? null : new ISpeechGrammarRuleStateTransitionJCW(pUnk);
    }

    public static ISpeechGrammarRuleStateTransition convertComPtrToISpeechGrammarRuleStateTransition(
        int ptr, boolean bTakeOwnership) 
        throws ComJniException
    {
        // This goes through the three-argument constructor with a fixed true in the bTakeOwnership
        // position, so the caller's bTakeOwnership arrives there as bAddRef.
        return ptr == 0 ? null : new ISpeechGrammarRuleStateTransitionJCW(ptr, true, bTakeOwnership);
    }

    protected ISpeechGrammarRuleStateTransitionJCW(int ptr, boolean bTakeOwnership) 
        throws ComJniException
    {
        super(ptr, bTakeOwnership);
    }

    protected ISpeechGrammarRuleStateTransitionJCW(int ptr) 
        throws ComJniException
    {
        super(ptr, ISpeechGrammarRuleStateTransition.IID);
    }
    
    protected ISpeechGrammarRuleStateTransitionJCW(int ptr, Guid g) 
        throws ComJniException
    {
        super(ptr, g);
    }

    protected ISpeechGrammarRuleStateTransitionJCW(IUnknown pUnk) 
        throws ComJniException
    {
        super(pUnk, ISpeechGrammarRuleStateTransition.IID);
    }
    
    protected ISpeechGrammarRuleStateTransitionJCW(IUnknown pUnk, Guid g)
        throws ComJniException
    {
        super(pUnk, g);
    }

    // This constructor is needed for conversion among interfaces
    protected ISpeechGrammarRuleStateTransitionJCW(int ptr, boolean bTakeOwnership, boolean bAddRef)
        throws ComJniException
    {
        // Only bAddRef reaches the base constructor, together with this interface's IID; the
        // bTakeOwnership argument is not forwarded.
        super(ptr, ISpeechGrammarRuleStateTransition.IID, bAddRef);
    }

    protected ISpeechGrammarRuleStateTransitionJCW(int ptr, Guid g, boolean bAddRef)
        throws ComJniException
    {
        super(ptr, g, bAddRef);
    }
    
    // Member methods
    public int getType() 
        throws ComJniException
    {
        // Type 3 is VT_I4 in COM's VARTYPE numbering, matching the LONG out parameter; the
        // trailing true marks a by-reference out slot, where [in] arguments elsewhere pass false.
        Variant pVA[] = new Variant[] {
            new Variant((int) 0, (short) 3, true) // [retval, out] LONG* Type:
        };
        // The offset passed to vtblCall selects the COM method on this interface, and the getters
        // here use 28 through 56 in steps of 4.
        vtblCall(28, pVA, ISpeechGrammarRuleStateTransition.IID);

        // The value must be read before the loop below releases the Variant that holds it.
        int rc = pVA[0].toInt();
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

    public String getText() 
        throws ComJniException
    {
        String rc = null;
        Variant pVA[] = new Variant[] {
            new Variant(rc, (short) 8, true) // [retval, out] BSTR* Text:
        };
        // Type 8 is VT_BSTR, so COM fills the slot with a string that getString returns as a Java
        // String; rc is null here only to seed the Variant.
        vtblCall(32, pVA, ISpeechGrammarRuleStateTransition.IID);

        rc = pVA[0].getString();
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

    public ISpeechGrammarRule getRule() 
        throws ComJniException
    {
        ISpeechGrammarRule rc = null;
        Variant pVA[] = new Variant[] {
            new Variant(rc, true) // [retval, out] ISpeechGrammarRule** Rule:
        };
        vtblCall(36, pVA, ISpeechGrammarRuleStateTransition.IID);

        // detachUnknownPtr takes the interface pointer out of the Variant before the release loop
        // runs, and the factory returns null when COM gave back a zero pointer.
        rc = ISpeechGrammarRuleJCW.getISpeechGrammarRuleFromComPtr(pVA[0].detachUnknownPtr(), false);
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

    public Variant getWeight() 
        throws ComJniException
    {
        // The empty Variant only seeds the out slot; the value returned is whatever getVariant
        // reads from the slot after the call, so its type depends on what COM stores there.
        Variant rc = new Variant();
        Variant pVA[] = new Variant[] {
            new Variant(rc, true) // [retval, out] VARIANT* Weight:
        };
        vtblCall(40, pVA, ISpeechGrammarRuleStateTransition.IID);

        rc = pVA[0].getVariant();
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

    public String getPropertyName() 
        throws ComJniException
    {
        String rc = null;
        Variant pVA[] = new Variant[] {
            new Variant(rc, (short) 8, true) // [retval, out] BSTR* PropertyName:
        };
        vtblCall(44, pVA, ISpeechGrammarRuleStateTransition.IID);

        // Same BSTR pattern as getText, read from this method's own out slot.
        rc = pVA[0].getString();
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

    public int getPropertyId() 
        throws ComJniException
    {
        Variant pVA[] = new Variant[] {
            new Variant((int) 0, (short) 3, true) // [retval, out] LONG* PropertyId:
        };
        vtblCall(48, pVA, ISpeechGrammarRuleStateTransition.IID);

        // Same LONG out slot as getType, read here with getInt.
        int rc = pVA[0].getInt();
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

    public Variant getPropertyValue() 
        throws ComJniException
    {
        Variant rc = new Variant();
        Variant pVA[] = new Variant[] {
            new Variant(rc, true) // [retval, out] VARIANT* PropertyValue:
        };
        vtblCall(52, pVA, ISpeechGrammarRuleStateTransition.IID);

        rc = pVA[0].getVariant();
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

    public ISpeechGrammarRuleState getNextState() 
        throws ComJniException
    {
        ISpeechGrammarRuleState rc = null;
        Variant pVA[] = new Variant[] {
            new Variant(rc, true) // [retval, out] ISpeechGrammarRuleState** NextState:
        };
        vtblCall(56, pVA, ISpeechGrammarRuleStateTransition.IID);

        // The next state is wrapped through ISpeechGrammarRuleStateJCW with the same
        // detach-then-wrap sequence as getRule, giving null for a zero pointer.
        rc = ISpeechGrammarRuleStateJCW.getISpeechGrammarRuleStateFromComPtr(pVA[0].detachUnknownPtr(), false);
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

}
