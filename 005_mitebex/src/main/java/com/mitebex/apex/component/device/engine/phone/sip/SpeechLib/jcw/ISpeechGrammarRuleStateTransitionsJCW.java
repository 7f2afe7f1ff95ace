/*
 * Wraps a COM collection of rule-state transitions, exposing its count, indexed access and an
 * enumerator. Factories return null for a zero pointer or a null IUnknown, and otherwise build a
 * wrapper bound to this interface's IID or to a given one. Each accessor makes one vtblCall with a
 * Variant array whose last entry is the out slot, reads the result, then releases every Variant.
 * Items come back as ISpeechGrammarRuleStateTransitionJCW wrappers, which links this collection to
 * the single-transition wrapper.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechGrammarRuleStateTransition;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechGrammarRuleStateTransitions;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

public class ISpeechGrammarRuleStateTransitionsJCW
    extends IDispatchJCW
    implements ISpeechGrammarRuleStateTransitions, IDispatch
{
    public static ISpeechGrammarRuleStateTransitions getISpeechGrammarRuleStateTransitionsFromComPtr(
        int ptr, boolean bTakeOwnership) 
        throws ComJniException
    {
        // Both arguments pass straight to the base constructor; zero gives null.
        return ptr == 0 ? null : new ISpeechGrammarRuleStateTransitionsJCW(ptr, bTakeOwnership);
    }

    public static ISpeechGrammarRuleStateTransitions getISpeechGrammarRuleStateTransitionsFromComPtr(int ptr) 
        throws ComJniException
    {
        return ptr == 0 ? null : new ISpeechGrammarRuleStateTransitionsJCW(ptr);
    }

    public static ISpeechGrammarRuleStateTransitions getISpeechGrammarRuleStateTransitionsFromUnknown(IUnknown pUnk) 
        throws ComJniException
    {
        return pUnk == null ? null : new ISpeechGrammarRuleStateTransitionsJCW(pUnk);
    }

    public static ISpeechGrammarRuleStateTransitions convertComPtrToISpeechGrammarRuleStateTransitions(
        int ptr, boolean bTakeOwnership) 
        throws ComJniException
    {
        // After a fixed true, the caller's bTakeOwnership is passed in the bAddRef position of the
        // three-argument constructor.
        return ptr == 0 ? null : new ISpeechGrammarRuleStateTransitionsJCW(ptr, true, bTakeOwnership);
    }

    protected ISpeechGrammarRuleStateTransitionsJCW(int ptr, boolean bTakeOwnership) 
        throws ComJniException
    {
        super(ptr, bTakeOwnership);
    }

    protected ISpeechGrammarRuleStateTransitionsJCW(int ptr) 
        throws ComJniException
    {
        super(ptr, ISpeechGrammarRuleStateTransitions.IID);
    }
    
    protected ISpeechGrammarRuleStateTransitionsJCW(int ptr, Guid g) 
        throws ComJniException
    {
        super(ptr, g);
    }

    protected ISpeechGrammarRuleStateTransitionsJCW(IUnknown pUnk) 
        throws ComJniException
    {
        super(pUnk, ISpeechGrammarRuleStateTransitions.IID);
    }
    
    protected ISpeechGrammarRuleStateTransitionsJCW(IUnknown pUnk, Guid g)
        throws ComJniException
    {
        super(pUnk, g);
    }

    // This constructor is needed for conversion among interfaces
    protected ISpeechGrammarRuleStateTransitionsJCW(int ptr, boolean bTakeOwnership, boolean bAddRef)
        throws ComJniException
    {
        // Only bAddRef and this interface's IID reach the base constructor.
        super(ptr, ISpeechGrammarRuleStateTransitions.IID, bAddRef);
    }

    protected ISpeechGrammarRuleStateTransitionsJCW(int ptr, Guid g, boolean bAddRef)
        throws ComJniException
    {
        super(ptr, g, bAddRef);
    }
    
    // Member methods
    public int getCount() 
        throws ComJniException
    {
        Variant pVA[] = new Variant[] {
            new Variant((int) 0, (short) 3, true) // [retval, out] LONG* Count:
        };
        vtblCall(28, pVA, ISpeechGrammarRuleStateTransitions.IID);

        // The count is read from the out slot before the release loop frees it.
        int rc = pVA[0].getInt();
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

    public ISpeechGrammarRuleStateTransition item(int index) 
        throws ComJniException
    {
        ISpeechGrammarRuleStateTransition rc = null;
        // Index is an [in] LONG passed by value (false), so the out slot lands at position 1,
        // which is why the result is read from pVA[1].
        Variant pVA[] = new Variant[] {
            new Variant(index, (short) 3, false), // [in] LONG Index:
            new Variant(rc, true) // [retval, out] ISpeechGrammarRuleStateTransition** ppTransition:
        };
        vtblCall(32, pVA, ISpeechGrammarRuleStateTransitions.IID);

        // The transition is wrapped from the detached pointer, and a zero pointer gives null
        // rather than a wrapper.
        rc = ISpeechGrammarRuleStateTransitionJCW.getISpeechGrammarRuleStateTransitionFromComPtr(pVA[1].detachUnknownPtr(), false);
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

    public IUnknown get_NewEnum() 
        throws ComJniException
    {
        IUnknown rc = null;
        Variant pVA[] = new Variant[] {
            new Variant(rc, true) // [retval, out] IUnknown** ppUnk:
        };
        vtblCall(36, pVA, ISpeechGrammarRuleStateTransitions.IID);

        // The enumerator comes back only as an IUnknown wrapper built by IUnknownJCW, with no
        // narrower interface type attached.
        rc = IUnknownJCW.getIUnknownFromComPtr(pVA[0].detachUnknownPtr(), false);
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

}
