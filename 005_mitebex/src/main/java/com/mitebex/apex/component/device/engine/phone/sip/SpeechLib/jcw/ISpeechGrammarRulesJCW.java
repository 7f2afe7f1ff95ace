/*
 * Wraps a COM grammar rule collection. Callers can read its count and dynamic flag, look rules up
 * by name-or-id or by index, add rules, and commit changes, optionally getting back a save stream
 * and error text. Static factories build the wrapper from a raw pointer or an IUnknown, and return
 * null for zero or null input. Each method makes one vtblCall with a Variant array ordered like
 * the COM parameters, with [in] values first and the out slot last, reads results, then releases
 * every Variant. Rules returned from findRule, item and add are wrapped by ISpeechGrammarRuleJCW,
 * so a zero pointer from COM becomes null.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechGrammarRule;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechGrammarRules;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.comjni.jcw.IUnknownJCW;
import com.inzoom.util.Guid;

public class ISpeechGrammarRulesJCW
    extends IDispatchJCW
    implements ISpeechGrammarRules, IDispatch
{
    public static ISpeechGrammarRules getISpeechGrammarRulesFromComPtr(
        int ptr, boolean bTakeOwnership) 
        throws ComJniException
    {
        return ptr == 0 ? null : new ISpeechGrammarRulesJCW(ptr, bTakeOwnership);
    }

    public static ISpeechGrammarRules getISpeechGrammarRulesFromComPtr(int ptr) 
        throws ComJniException
    {
        return ptr == 0 ? null : new ISpeechGrammarRulesJCW(ptr);
    }

    public static ISpeechGrammarRules getISpeechGrammarRulesFromUnknown(IUnknown pUnk) 
        throws ComJniException
    {
        return pUnk == null ? null : new ISpeechGrammarRulesJCW(pUnk);
    }

    public static ISpeechGrammarRules convertComPtrToISpeechGrammarRules(
        int ptr, boolean bTakeOwnership) 
        throws ComJniException
    {
        // A fixed true fills the bTakeOwnership position, and the caller's bTakeOwnership is
        // passed on as bAddRef.
        return ptr == 0 ? null : new ISpeechGrammarRulesJCW(ptr, true, bTakeOwnership);
    }

    protected ISpeechGrammarRulesJCW(int ptr, boolean bTakeOwnership) 
        throws ComJniException
    {
        super(ptr, bTakeOwnership);
    }

    protected ISpeechGrammarRulesJCW(int ptr) 
        throws ComJniException
    {
        super(ptr, ISpeechGrammarRules.IID);
    }
    
    protected ISpeechGrammarRulesJCW(int ptr, Guid g) 
        throws ComJniException
    {
        super(ptr, g);
    }

    protected ISpeechGrammarRulesJCW(IUnknown pUnk) 
        throws ComJniException
    {
        super(pUnk, ISpeechGrammarRules.IID);
    }
    
    protected ISpeechGrammarRulesJCW(IUnknown pUnk, Guid g)
        throws ComJniException
    {
        super(pUnk, g);
    }

    // This constructor is needed for conversion among interfaces
    protected ISpeechGrammarRulesJCW(int ptr, boolean bTakeOwnership, boolean bAddRef)
        throws ComJniException
    {
        // Only bAddRef and this interface's IID reach the base constructor.
        super(ptr, ISpeechGrammarRules.IID, bAddRef);
    }

    protected ISpeechGrammarRulesJCW(int ptr, Guid g, boolean bAddRef)
        throws ComJniException
    {
        super(ptr, g, bAddRef);
    }
    
    // Member methods
    public int getCount() 
        throws ComJniException
    {
        Variant pVA[] = new Variant[] {
            new Variant((int) 0, (short) 3, true) // [out, retval] LONG* Count:
        };
        vtblCall(28, pVA, ISpeechGrammarRules.IID);

        // The count is read before the release loop frees its slot.
        int rc = pVA[0].getInt();
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

    public ISpeechGrammarRule findRule(Variant varRuleNameOrId) 
        throws ComJniException
    {
        ISpeechGrammarRule rc = null;
        Variant pVA[] = new Variant[] {
            createVTblVArg(varRuleNameOrId), // [in] VARIANT RuleNameOrId:
            new Variant(rc, true) // [retval, out] ISpeechGrammarRule** ppRule:
        };
        vtblCall(32, pVA, ISpeechGrammarRules.IID);

        // The rule pointer sits in pVA[1] because the [in] argument occupies index 0.
        rc = ISpeechGrammarRuleJCW.getISpeechGrammarRuleFromComPtr(pVA[1].detachUnknownPtr(), false);
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

    public ISpeechGrammarRule item(int index) 
        throws ComJniException
    {
        ISpeechGrammarRule rc = null;
        Variant pVA[] = new Variant[] {
            new Variant(index, (short) 3, false), // [in] LONG Index:
            new Variant(rc, true) // [retval, out] ISpeechGrammarRule** ppRule:
        };
        // item uses its own offset, 36, distinct from findRule's 32, though both return one rule
        // from pVA[1].
        vtblCall(36, pVA, ISpeechGrammarRules.IID);

        rc = ISpeechGrammarRuleJCW.getISpeechGrammarRuleFromComPtr(pVA[1].detachUnknownPtr(), false);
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
            new Variant(rc, true) // [out, retval] IUnknown** ppUnk:
        };
        vtblCall(40, pVA, ISpeechGrammarRules.IID);

        // As in the transitions collection, the enumerator is returned only as an IUnknown
        // wrapper.
        rc = IUnknownJCW.getIUnknownFromComPtr(pVA[0].detachUnknownPtr(), false);
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

    public boolean getDynamic() 
        throws ComJniException
    {
        // The out slot is a boolean Variant, and getBoolean turns the VARIANT_BOOL result into a
        // Java boolean.
        Variant pVA[] = new Variant[] {
            new Variant(false, true) // [out, retval] VARIANT_BOOL* pbDynamic:
        };
        vtblCall(44, pVA, ISpeechGrammarRules.IID);

        boolean rc = pVA[0].getBoolean();
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

    public ISpeechGrammarRule add(String bstrRuleName, int dwAttributes) 
        throws ComJniException
    {
        ISpeechGrammarRule rc = null;
        // Both add overloads call offset 48, the same COM method. This one fills InitialStateId
        // with 0, so add(name, attrs) makes the same call as add(name, attrs, 0).
        Variant pVA[] = new Variant[] {
            new Variant(bstrRuleName, (short) 8, false), // [in] BSTR RuleName:
            new Variant(dwAttributes, (short) 3, false), // [in] Attributes:
            new Variant(0, (short) 3, false), // [in] LONG InitialStateId:
            new Variant(rc, true) // [retval, out] ISpeechGrammarRule** ppRule:
        };
        vtblCall(48, pVA, ISpeechGrammarRules.IID);

        // The new rule is at index 3, after the three [in] arguments.
        rc = ISpeechGrammarRuleJCW.getISpeechGrammarRuleFromComPtr(pVA[3].detachUnknownPtr(), false);
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

    public ISpeechGrammarRule add(String bstrRuleName, int dwAttributes, int initialStateId) 
        throws ComJniException
    {
        ISpeechGrammarRule rc = null;
        // Here the caller's initialStateId is passed through unchanged in the third position.
        Variant pVA[] = new Variant[] {
            new Variant(bstrRuleName, (short) 8, false), // [in] BSTR RuleName:
            new Variant(dwAttributes, (short) 3, false), // [in] Attributes:
            new Variant(initialStateId, (short) 3, false), // [in] LONG InitialStateId:
            new Variant(rc, true) // [retval, out] ISpeechGrammarRule** ppRule:
        };
        vtblCall(48, pVA, ISpeechGrammarRules.IID);

        rc = ISpeechGrammarRuleJCW.getISpeechGrammarRuleFromComPtr(pVA[3].detachUnknownPtr(), false);
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

    public void commit() 
        throws ComJniException
    {
        // commit has no arguments or result, so the array is empty and the release loop after the
        // call does nothing.
        Variant pVA[] = new Variant[] {
        };
        vtblCall(52, pVA, ISpeechGrammarRules.IID);

        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
    }

    public Variant commitAndSave(String[] errorText) 
        throws ComJniException
    {
        Variant rc = new Variant();
        // With exactly one element, errorText is passed as a single by-reference BSTR; any other
        // length goes through wrapCStyleArray as a type-8 array.
        Variant pVA[] = new Variant[] {
            errorText != null && errorText.length == 1 ? 
                new Variant(errorText[0], (short) 8, true)
                    : Variant.wrapCStyleArray(errorText, (short) 8), // [out] BSTR* ErrorText:
            new Variant(rc, true) // [retval, out] VARIANT* SaveStream:
        };
        vtblCall(56, pVA, ISpeechGrammarRules.IID);

        // The read-back takes the same branch as the setup above. For example, new String[1] gets
        // the error text written into element 0, while other arrays are refilled by
        // getCStyleArrayValues.
        if (errorText != null && errorText.length == 1)
        {
            errorText[0] = pVA[0].getString();
        }
        else
        {
            pVA[0].getCStyleArrayValues(errorText);
        }
        // The save stream comes back in pVA[1] as a Variant and is read before the release loop.
        rc = pVA[1].getVariant();
        for(int i = 0; i < pVA.length; i++)
        {
            pVA[i].release();
        }
        return rc;
    }

}
