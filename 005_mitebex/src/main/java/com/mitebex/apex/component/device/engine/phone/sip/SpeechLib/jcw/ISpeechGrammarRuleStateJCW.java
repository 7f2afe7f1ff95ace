/*
 * Wraps a native grammar-rule-state interface pointer behind ISpeechGrammarRuleState, sending
 * every call through vtblCall under ISpeechGrammarRuleState.IID. Its factories and constructors
 * follow those of ISpeechGrammarRuleJCW, so a zero pointer or a null object gives null. The
 * getters detach a returned pointer and wrap it as a rule or as a transitions object. Word, rule
 * and special transitions each go to one slot, and their overloads differ only in how many
 * trailing arguments the caller supplies. Missing arguments are filled with fixed defaults, so
 * every call to a given slot sends the same count of Variants, and all Variants are released
 * afterwards.
 */
package com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.jcw;

import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechGrammarRule;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechGrammarRuleState;
import com.mitebex.apex.component.device.engine.phone.sip.SpeechLib.ISpeechGrammarRuleStateTransitions;
import com.inzoom.comjni.ComJniException;
import com.inzoom.comjni.IDispatch;
import com.inzoom.comjni.IUnknown;
import com.inzoom.comjni.NativeMemory;
import com.inzoom.comjni.Variant;
import com.inzoom.comjni.jcw.IDispatchJCW;
import com.inzoom.util.Guid;

public class ISpeechGrammarRuleStateJCW extends IDispatchJCW
		implements ISpeechGrammarRuleState, IDispatch
{

        /**
         * A zero pointer gives null. The flag goes to the two-argument constructor, which gives
         * the base no interface ID.
         */
        public static ISpeechGrammarRuleState getISpeechGrammarRuleStateFromComPtr(
                int pComPtr, boolean bAddRef)
                        throws ComJniException
        {
                if (pComPtr == 0)
                        return null;
                else
                        return new ISpeechGrammarRuleStateJCW(pComPtr, bAddRef);
        }

        /**
         * Goes through the constructor that ties the wrapper to ISpeechGrammarRuleState.IID.
         */
        public static ISpeechGrammarRuleState getISpeechGrammarRuleStateFromComPtr(
                int pComPtr)
                        throws ComJniException
        {
                if (pComPtr == 0)
                        return null;
                else
                        return new ISpeechGrammarRuleStateJCW(pComPtr);
        }

        /**
         * A null IUnknown gives null. Any other object is wrapped under
         * ISpeechGrammarRuleState.IID.
         */
        public static ISpeechGrammarRuleState getISpeechGrammarRuleStateFromUnknown(
                IUnknown iUnknown)
                        throws ComJniException
        {
                if (iUnknown == null)
                        return null;
                else
                        return new ISpeechGrammarRuleStateJCW(iUnknown);
        }

        /**
         * The literal true lands in the constructor's bAddRef slot, so the caller's bAddRef is
         * received as bTakeRef.
         */
        public static ISpeechGrammarRuleState convertComPtrToISpeechGrammarRuleState(
                int pComPtr, boolean bAddRef)
                        throws ComJniException
        {
                if (pComPtr == 0)
                        return null;
                else
                        return new ISpeechGrammarRuleStateJCW(pComPtr, true, bAddRef);
        }

        protected ISpeechGrammarRuleStateJCW(int pComPtr, boolean bAddRef)
                        throws ComJniException
        {
                super(pComPtr, bAddRef);
        }

        protected ISpeechGrammarRuleStateJCW(int pComPtr)
                        throws ComJniException
        {
                super(pComPtr, ISpeechGrammarRuleState.IID);
        }

        protected ISpeechGrammarRuleStateJCW(int pComPtr, Guid interfaceID)
                        throws ComJniException
        {
                super(pComPtr, interfaceID);
        }

        protected ISpeechGrammarRuleStateJCW(IUnknown iUnknown)
                        throws ComJniException
        {
                super(iUnknown, ISpeechGrammarRuleState.IID);
        }

        protected ISpeechGrammarRuleStateJCW(IUnknown iUnknown, Guid interfaceID)
                        throws ComJniException
        {
                super(iUnknown, interfaceID);
        }

        /**
         * bAddRef is not passed on. The base receives the fixed IID and bTakeRef.
         */
        protected ISpeechGrammarRuleStateJCW(int pComPtr, boolean bAddRef, boolean bTakeRef)
                        throws ComJniException
        {
                super(pComPtr, ISpeechGrammarRuleState.IID, bTakeRef);
        }

        protected ISpeechGrammarRuleStateJCW(int pComPtr, Guid interfaceID, boolean bTakeRef)
                        throws ComJniException
        {
                super(pComPtr, interfaceID, bTakeRef);
        }


        /**
         * The result Variant starts empty with flag true. After slot 28 returns, its pointer is
         * detached and wrapped by ISpeechGrammarRuleJCW with bAddRef false, so a zero pointer
         * yields null.
         */
        public ISpeechGrammarRule getRule()
                        throws ComJniException
        {
                ISpeechGrammarRule value = (ISpeechGrammarRule)null;
                Variant __variants[] = new Variant[1];
                __variants[0] = new Variant(value, true);

                vtblCall(28, __variants, ISpeechGrammarRuleState.IID);

                value = ISpeechGrammarRuleJCW.
                        getISpeechGrammarRuleFromComPtr(__variants[0].detachUnknownPtr(), false);
                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

                return value;
        }


        /**
         * Uses the same result handling as getRule, on slot 32. The detached pointer becomes an
         * ISpeechGrammarRuleStateTransitions wrapper, or null when it is zero.
         */
        public ISpeechGrammarRuleStateTransitions getTransitions()
                        throws ComJniException
        {
                ISpeechGrammarRuleStateTransitions value = (ISpeechGrammarRuleStateTransitions)null;
                Variant __variants[] = new Variant[1];
                __variants[0] = new Variant(value, true);

                vtblCall(32, __variants, ISpeechGrammarRuleState.IID);

                value = ISpeechGrammarRuleStateTransitionsJCW.
                        getISpeechGrammarRuleStateTransitionsFromComPtr(__variants[0].detachUnknownPtr(), false);
                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

                return value;
        }


        /**
         * Every word-transition overload sends exactly eight Variants to slot 36, in a fixed
         * order: destination, words, separators, type, property name, property value, an extra
         * slot, and weight. This shortest form fills the rest with defaults. For example,
         * addWordTransition(s, "yes no") sends s, "yes no", a single space, 1, an empty name, 0, a
         * no-param placeholder and 1.0f.
         */
        public void addWordTransition(ISpeechGrammarRuleState destinationState, String words)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[8];
                __variants[0] = new Variant(destinationState, false);
                __variants[1] = new Variant(words, (short) 8, false);
                __variants[2] = new Variant(" ", (short) 8, false);
                __variants[3] = new Variant(1, (short) 3, false);
                __variants[4] = new Variant("", (short) 8, false);
                __variants[5] = new Variant(0, (short) 3, false);
                // The no-param placeholder is the only default built with flag true. It sits in
                // the position that the output overloads read back after the call.
                __variants[6] = new Variant(Variant.createNoParam(), true);
                __variants[7] = new Variant(1.0f, false);

                vtblCall(36, __variants, ISpeechGrammarRuleState.IID);

                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        /**
         * Matches the two-argument form, except that the caller's separators replace the
         * single-space default. Type stays 1, the name stays empty, the value stays 0 and the
         * weight stays 1.0f.
         */
        public void addWordTransition(ISpeechGrammarRuleState destinationState, String words, String separators)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[8];
                __variants[0] = new Variant(destinationState, false);
                __variants[1] = new Variant(words, (short) 8, false);
                __variants[2] = new Variant(separators, (short) 8, false);
                __variants[3] = new Variant(1, (short) 3, false);
                __variants[4] = new Variant("", (short) 8, false);
                __variants[5] = new Variant(0, (short) 3, false);
                __variants[6] = new Variant(Variant.createNoParam(), true);
                __variants[7] = new Variant(1.0f, false);

                vtblCall(36, __variants, ISpeechGrammarRuleState.IID);

                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        /**
         * The caller now supplies the type as well, sent with int type code 3. The property name,
         * value, placeholder and weight keep their defaults.
         */
        public void addWordTransition(ISpeechGrammarRuleState destinationState, String words, String separators,
                int type)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[8];
                __variants[0] = new Variant(destinationState, false);
                __variants[1] = new Variant(words, (short) 8, false);
                __variants[2] = new Variant(separators, (short) 8, false);
                __variants[3] = new Variant(type, (short) 3, false);
                __variants[4] = new Variant("", (short) 8, false);
                __variants[5] = new Variant(0, (short) 3, false);
                __variants[6] = new Variant(Variant.createNoParam(), true);
                __variants[7] = new Variant(1.0f, false);

                vtblCall(36, __variants, ISpeechGrammarRuleState.IID);

                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        /**
         * Adds the caller's property name in position 4. The property value stays 0, and the
         * placeholder and the 1.0f weight are unchanged.
         */
        public void addWordTransition(ISpeechGrammarRuleState destinationState, String words, String separators,
                int type, String propertyName)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[8];
                __variants[0] = new Variant(destinationState, false);
                __variants[1] = new Variant(words, (short) 8, false);
                __variants[2] = new Variant(separators, (short) 8, false);
                __variants[3] = new Variant(type, (short) 3, false);
                __variants[4] = new Variant(propertyName, (short) 8, false);
                __variants[5] = new Variant(0, (short) 3, false);
                __variants[6] = new Variant(Variant.createNoParam(), true);
                __variants[7] = new Variant(1.0f, false);

                vtblCall(36, __variants, ISpeechGrammarRuleState.IID);

                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        /**
         * Sends every argument except the extra slot and the weight. Those stay as the no-param
         * placeholder and 1.0f.
         */
        public void addWordTransition(ISpeechGrammarRuleState destinationState, String words, String separators,
                int type, String propertyName, int propertyValue)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[8];
                __variants[0] = new Variant(destinationState, false);
                __variants[1] = new Variant(words, (short) 8, false);
                __variants[2] = new Variant(separators, (short) 8, false);
                __variants[3] = new Variant(type, (short) 3, false);
                __variants[4] = new Variant(propertyName, (short) 8, false);
                __variants[5] = new Variant(propertyValue, (short) 3, false);
                __variants[6] = new Variant(Variant.createNoParam(), true);
                __variants[7] = new Variant(1.0f, false);

                vtblCall(36, __variants, ISpeechGrammarRuleState.IID);

                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        /**
         * If __out_0 is not null it must have at least one element. Its first entry is sent in
         * position 6 and replaced by the value read back after the call. A null array instead
         * sends a Variant with null NativeMemory and type code 12, and nothing is read back.
         */
        public void addWordTransition(ISpeechGrammarRuleState destinationState, String words, String separators,
                int type, String propertyName, int propertyValue, Variant[] __out_0)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[8];
                __variants[0] = new Variant(destinationState, false);
                __variants[1] = new Variant(words, (short) 8, false);
                __variants[2] = new Variant(separators, (short) 8, false);
                __variants[3] = new Variant(type, (short) 3, false);
                __variants[4] = new Variant(propertyName, (short) 8, false);
                __variants[5] = new Variant(propertyValue, (short) 3, false);
                __variants[6] = (__out_0 == null)
                        ? new Variant((NativeMemory)null, (short) 12)
                        : new Variant(__out_0[0], true);
                __variants[7] = new Variant(1.0f, false);

                vtblCall(36, __variants, ISpeechGrammarRuleState.IID);

                // This read must come before the release loop, because the loop also releases the
                // Variant being read.
                if (__out_0 != null)
                        __out_0[0] = __variants[6].getVariant();
                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        /**
         * This is the complete form, with every position taken from the caller, including the
         * weight in position 7. The handling of __out_0 is the same as in the overload above.
         */
        public void addWordTransition(ISpeechGrammarRuleState destinationState, String words, String separators,
                int type, String propertyName, int propertyValue, Variant[] __out_0, float weight)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[8];
                __variants[0] = new Variant(destinationState, false);
                __variants[1] = new Variant(words, (short) 8, false);
                __variants[2] = new Variant(separators, (short) 8, false);
                __variants[3] = new Variant(type, (short) 3, false);
                __variants[4] = new Variant(propertyName, (short) 8, false);
                __variants[5] = new Variant(propertyValue, (short) 3, false);
                __variants[6] = (__out_0 == null)
                        ? new Variant((NativeMemory)null, (short) 12)
                        : new Variant(__out_0[0], true);
                __variants[7] = new Variant(weight, false);

                vtblCall(36, __variants, ISpeechGrammarRuleState.IID);

                if (__out_0 != null)
                        __out_0[0] = __variants[6].getVariant();
                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        /**
         * Every rule-transition overload sends exactly six Variants to slot 40: destination, rule,
         * property name, property value, an extra slot and weight. For example,
         * addRuleTransition(s, r) sends s, r, an empty name, 0, a no-param placeholder and 1.0f.
         * Both state and rule go in with flag false as inputs.
         */
        public void addRuleTransition(ISpeechGrammarRuleState destinationState, ISpeechGrammarRule rule)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[6];
                __variants[0] = new Variant(destinationState, false);
                __variants[1] = new Variant(rule, false);
                __variants[2] = new Variant("", (short) 8, false);
                __variants[3] = new Variant(0, (short) 3, false);
                __variants[4] = new Variant(Variant.createNoParam(), true);
                __variants[5] = new Variant(1.0f, false);

                vtblCall(40, __variants, ISpeechGrammarRuleState.IID);

                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        /**
         * The caller's property name replaces the empty default. The value stays 0 and the weight
         * 1.0f.
         */
        public void addRuleTransition(ISpeechGrammarRuleState destinationState, ISpeechGrammarRule rule, String propertyName)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[6];
                __variants[0] = new Variant(destinationState, false);
                __variants[1] = new Variant(rule, false);
                __variants[2] = new Variant(propertyName, (short) 8, false);
                __variants[3] = new Variant(0, (short) 3, false);
                __variants[4] = new Variant(Variant.createNoParam(), true);
                __variants[5] = new Variant(1.0f, false);

                vtblCall(40, __variants, ISpeechGrammarRuleState.IID);

                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        /**
         * The caller supplies both property name and value. The placeholder and the 1.0f weight
         * remain.
         */
        public void addRuleTransition(ISpeechGrammarRuleState destinationState, ISpeechGrammarRule rule, String propertyName,
                int propertyValue)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[6];
                __variants[0] = new Variant(destinationState, false);
                __variants[1] = new Variant(rule, false);
                __variants[2] = new Variant(propertyName, (short) 8, false);
                __variants[3] = new Variant(propertyValue, (short) 3, false);
                __variants[4] = new Variant(Variant.createNoParam(), true);
                __variants[5] = new Variant(1.0f, false);

                vtblCall(40, __variants, ISpeechGrammarRuleState.IID);

                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        /**
         * __out_0 works as in the word-transition overloads, but in position 4. A non-null array
         * needs at least one element, and its first entry is overwritten after the call. A null
         * array sends a type-code-12 Variant with null NativeMemory.
         */
        public void addRuleTransition(ISpeechGrammarRuleState destinationState, ISpeechGrammarRule rule, String propertyName,
                int propertyValue, Variant[] __out_0)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[6];
                __variants[0] = new Variant(destinationState, false);
                __variants[1] = new Variant(rule, false);
                __variants[2] = new Variant(propertyName, (short) 8, false);
                __variants[3] = new Variant(propertyValue, (short) 3, false);
                __variants[4] = (__out_0 == null)
                        ? new Variant((NativeMemory)null, (short) 12)
                        : new Variant(__out_0[0], true);
                __variants[5] = new Variant(1.0f, false);

                vtblCall(40, __variants, ISpeechGrammarRuleState.IID);

                // The read-back happens before the release loop frees this Variant along with the
                // others.
                if (__out_0 != null)
                        __out_0[0] = __variants[4].getVariant();
                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        /**
         * Every position comes from the caller, including the weight in position 5.
         */
        public void addRuleTransition(ISpeechGrammarRuleState destinationState, ISpeechGrammarRule rule, String propertyName,
                int propertyValue, Variant[] __out_0, float weight)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[6];
                __variants[0] = new Variant(destinationState, false);
                __variants[1] = new Variant(rule, false);
                __variants[2] = new Variant(propertyName, (short) 8, false);
                __variants[3] = new Variant(propertyValue, (short) 3, false);
                __variants[4] = (__out_0 == null)
                        ? new Variant((NativeMemory)null, (short) 12)
                        : new Variant(__out_0[0], true);
                __variants[5] = new Variant(weight, false);

                vtblCall(40, __variants, ISpeechGrammarRuleState.IID);

                if (__out_0 != null)
                        __out_0[0] = __variants[4].getVariant();
                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        /**
         * Special transitions use the same six-Variant layout as rule transitions, on slot 44,
         * with the int type in position 1 where a rule would go. For example,
         * addSpecialTransition(s, t) sends s, t, an empty name, 0, a no-param placeholder and
         * 1.0f.
         */
        public void addSpecialTransition(ISpeechGrammarRuleState destinationState, int type)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[6];
                __variants[0] = new Variant(destinationState, false);
                __variants[1] = new Variant(type, (short) 3, false);
                __variants[2] = new Variant("", (short) 8, false);
                __variants[3] = new Variant(0, (short) 3, false);
                __variants[4] = new Variant(Variant.createNoParam(), true);
                __variants[5] = new Variant(1.0f, false);

                vtblCall(44, __variants, ISpeechGrammarRuleState.IID);

                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        /**
         * The caller's property name replaces the empty default. The value stays 0 and the weight
         * 1.0f.
         */
        public void addSpecialTransition(ISpeechGrammarRuleState destinationState, int type, String propertyName)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[6];
                __variants[0] = new Variant(destinationState, false);
                __variants[1] = new Variant(type, (short) 3, false);
                __variants[2] = new Variant(propertyName, (short) 8, false);
                __variants[3] = new Variant(0, (short) 3, false);
                __variants[4] = new Variant(Variant.createNoParam(), true);
                __variants[5] = new Variant(1.0f, false);

                vtblCall(44, __variants, ISpeechGrammarRuleState.IID);

                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        /**
         * The caller supplies both property name and value. The placeholder and the weight keep
         * their defaults.
         */
        public void addSpecialTransition(ISpeechGrammarRuleState destinationState, int type, String propertyName,
                int propertyValue)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[6];
                __variants[0] = new Variant(destinationState, false);
                __variants[1] = new Variant(type, (short) 3, false);
                __variants[2] = new Variant(propertyName, (short) 8, false);
                __variants[3] = new Variant(propertyValue, (short) 3, false);
                __variants[4] = new Variant(Variant.createNoParam(), true);
                __variants[5] = new Variant(1.0f, false);

                vtblCall(44, __variants, ISpeechGrammarRuleState.IID);

                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        /**
         * __out_0 goes in position 4. A non-null array must hold at least one element and receives
         * the read-back value. A null array sends a type-code-12 Variant with null NativeMemory
         * and reads nothing.
         */
        public void addSpecialTransition(ISpeechGrammarRuleState destinationState, int type, String propertyName,
                int propertyValue, Variant[] __out_0)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[6];
                __variants[0] = new Variant(destinationState, false);
                __variants[1] = new Variant(type, (short) 3, false);
                __variants[2] = new Variant(propertyName, (short) 8, false);
                __variants[3] = new Variant(propertyValue, (short) 3, false);
                __variants[4] = (__out_0 == null)
                        ? new Variant((NativeMemory)null, (short) 12)
                        : new Variant(__out_0[0], true);
                __variants[5] = new Variant(1.0f, false);

                vtblCall(44, __variants, ISpeechGrammarRuleState.IID);

                // This read-back must run before the release loop, which also releases position 4.
                if (__out_0 != null)
                        __out_0[0] = __variants[4].getVariant();
                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


        /**
         * Every position comes from the caller, including the weight in position 5. The handling
         * of __out_0 is the same as in the overload above.
         */
        public void addSpecialTransition(ISpeechGrammarRuleState destinationState, int type, String propertyName,
                int propertyValue, Variant[] __out_0, float weight)
                        throws ComJniException
        {
                Variant __variants[] = new Variant[6];
                __variants[0] = new Variant(destinationState, false);
                __variants[1] = new Variant(type, (short) 3, false);
                __variants[2] = new Variant(propertyName, (short) 8, false);
                __variants[3] = new Variant(propertyValue, (short) 3, false);
                __variants[4] = (__out_0 == null)
                        ? new Variant((NativeMemory)null, (short) 12)
                        : new Variant(__out_0[0], true);
                __variants[5] = new Variant(weight, false);

                vtblCall(44, __variants, ISpeechGrammarRuleState.IID);

                if (__out_0 != null)
                        __out_0[0] = __variants[4].getVariant();
                for (int __i = 0; __i < __variants.length; __i++)
                        __variants[__i].release();

        }


}
