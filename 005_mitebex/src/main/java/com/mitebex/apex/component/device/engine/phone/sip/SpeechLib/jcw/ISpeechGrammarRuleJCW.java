/*
 * Wraps a native grammar-rule interface pointer behind the ISpeechGrammarRule Java interface,
 * sending each call through vtblCall on the IDispatchJCW base. The static factories turn a raw int
 * pointer or an IUnknown into a wrapper, and return null for a zero pointer or a null object, so
 * callers never hold a wrapper around nothing. Each method packs its arguments into a Variant
 * array and calls a fixed slot under ISpeechGrammarRule.IID. It then reads any result back out of
 * the same array and releases every Variant. The two state-returning methods pass the detached
 * pointer to ISpeechGrammarRuleStateJCW, whose getRule wraps rules with this class again, so the
 * two wrappers lead from one to the other.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechGrammarRule;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechGrammarRuleState;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

public class ISpeechGrammarRuleJCW extends IDispatchJCW
		implements ISpeechGrammarRule, IDispatch
{

        /**
         * A zero pointer gives null. Otherwise the caller's flag goes straight to the two-argument
         * constructor, which hands the base only the pointer and the flag, with no interface ID.
         */
        public static ISpeechGrammarRule getISpeechGrammarRuleFromComPtr(
                int pComPtr, boolean bAddRef)
                        throws ComJniException
        {
                if (pComPtr == 0)
                        return null;
                else
                        return new ISpeechGrammarRuleJCW(pComPtr, bAddRef);
        }

        /**
         * Unlike the overload above, this path goes through the constructor that passes
         * ISpeechGrammarRule.IID to the base.
         */
        public static ISpeechGrammarRule getISpeechGrammarRuleFromComPtr(
                int pComPtr)
                        throws ComJniException
        {
                if (pComPtr == 0)
                        return null;
                else
                        return new ISpeechGrammarRuleJCW(pComPtr);
        }

        /**
         * A null IUnknown gives null rather than a wrapper. Any other object is wrapped under
         * ISpeechGrammarRule.IID.
         */
        public static ISpeechGrammarRule getISpeechGrammarRuleFromUnknown(
                IUnknown iUnknown)
                        throws ComJniException
        {
                if (iUnknown == null)
                        return null;
                else
                        return new ISpeechGrammarRuleJCW(iUnknown);
        }

        /**
         * The literal true fills the three-argument constructor's bAddRef slot, so the caller's
         * bAddRef arrives there as bTakeRef.
         */
        public static ISpeechGrammarRule convertComPtrToISpeechGrammarRule(
                int pComPtr, boolean bAddRef)
                        throws ComJniException
        {
                if (pComPtr == 0)
                        return null;
                else
                        return new ISpeechGrammarRuleJCW(pComPtr, true, bAddRef);
        }

        protected ISpeechGrammarRuleJCW(int pComPtr, boolean bAddRef)
                        throws ComJniException
        {
                super(pComPtr, bAddRef);
        }

        protected ISpeechGrammarRuleJCW(int pComPtr)
                        throws ComJniException
        {
                super(pComPtr, ISpeechGrammarRule.IID);
        }

        protected ISpeechGrammarRuleJCW(int pComPtr, Guid interfaceID)
                        throws ComJniException
        {
                super(pComPtr, interfaceID);
        }

        protected ISpeechGrammarRuleJCW(IUnknown iUnknown)
                        throws ComJniException
        {
                super(iUnknown, ISpeechGrammarRule.IID);
        }

        protected ISpeechGrammarRuleJCW(IUnknown iUnknown, Guid interfaceID)
                        throws ComJniException
        {
                super(iUnknown, interfaceID);
        }

        /**
         * bAddRef is not passed on. Only the fixed IID and bTakeRef reach the base.
         */
        protected ISpeechGrammarRuleJCW(int pComPtr, boolean bAddRef, boolean bTakeRef)
                        throws ComJniException
        {
                super(pComPtr, ISpeechGrammarRule.IID, bTakeRef);
        }

        protected ISpeechGrammarRuleJCW(int pComPtr, Guid interfaceID, boolean bTakeRef)
                        throws ComJniException
        {
                super(pComPtr, interfaceID, bTakeRef);
        }


        /**
         * Each method calls its own slot number, and that number must match the native interface
         * layout, since a different number calls a different method. The single Variant starts as
         * 0 with type code 3 and flag true, and it holds the returned int after the call.
         */
        public int getAttributes()
                        throws ComJniException
        {
                Variant __variants[] = new Variant[1];
                __variants[0] = new Variant(0, (short) 3, true);

                vtblCall(28, __variants, ISpeechGrammarRule.IID);

                int value = __variants[0].toInt();
                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

                return value;
        }


        /**
         * The result Variant starts empty. After the call its pointer is detached and wrapped with
         * bAddRef false. A zero pointer comes back as null through the factory.
         */
        public ISpeechGrammarRuleState getInitialState()
                        throws ComJniException
        {
                ISpeechGrammarRuleState value = (ISpeechGrammarRuleState)null;
                Variant __variants[] = new Variant[1];
                __variants[0] = new Variant(value, true);

                vtblCall(32, __variants, ISpeechGrammarRule.IID);

                value = ISpeechGrammarRuleStateJCW.
                        getISpeechGrammarRuleStateFromComPtr(__variants[0].detachUnknownPtr(), false);
                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

                return value;
        }


        /**
         * The one result Variant starts as a null string with type code 8. The text it holds after
         * the call is the return value.
         */
        public String getName()
                        throws ComJniException
        {
                String value = (String)null;
                Variant __variants[] = new Variant[1];
                __variants[0] = new Variant(value, (short) 8, true);

                vtblCall(36, __variants, ISpeechGrammarRule.IID);

                value = __variants[0].getString();
                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

                return value;
        }


        /**
         * Uses the same pattern as getAttributes on slot 40, but reads the result with getInt
         * rather than toInt.
         */
        public int getId()
                        throws ComJniException
        {
                Variant __variants[] = new Variant[1];
                __variants[0] = new Variant(0, (short) 3, true);

                vtblCall(40, __variants, ISpeechGrammarRule.IID);

                int value = __variants[0].getInt();
                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

                return value;
        }


        public void clear()
                        throws ComJniException
        {
                // No arguments are sent, so the array is empty and the release loop below does
                // nothing.
                Variant __variants[] = new Variant[0];

                vtblCall(44, __variants, ISpeechGrammarRule.IID);

                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        public void addResource(String bstrResourceName, String bstrResourceValue)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[2];
                // Both strings are inputs with flag false. Nothing is read back after the call.
                __variants[0] = new Variant(bstrResourceName, (short) 8, false);
                __variants[1] = new Variant(bstrResourceValue, (short) 8, false);

                vtblCall(48, __variants, ISpeechGrammarRule.IID);

                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        /**
         * Handles the result the same way as getInitialState, but on slot 52. A zero pointer
         * yields null.
         */
        public ISpeechGrammarRuleState addState()
                        throws ComJniException
        {
                ISpeechGrammarRuleState value = (ISpeechGrammarRuleState)null;
                Variant __variants[] = new Variant[1];
                __variants[0] = new Variant(value, true);

                vtblCall(52, __variants, ISpeechGrammarRule.IID);

                value = ISpeechGrammarRuleStateJCW.
                        getISpeechGrammarRuleStateFromComPtr(__variants[0].detachUnknownPtr(), false);
                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

                return value;
        }


}
