/*
 * Checks that a persistent object is present and makes Hibernate load its lazy state. A
 * HibernateException is passed to ExceptionLogging along with a static join point, then rethrown
 * wrapped in a TelviRoIncompleteInitializationException. The static initializer builds that join
 * point once, when the class loads, from strings produced by prepare and then decode. All later
 * calls share the join point. Any failure during class loading is rethrown unchecked, so the class
 * does not load.
 */
package com.mitebex.apex.services.orm;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.ExceptionLogging;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;

/**
 * Hibernate-backed {@link ORMUtility}. Provides methods for handling Hibernate-related tasks,
 * chiefly initializing lazily loaded persistent objects.
 */
public class HibernateORMUtilityImpl extends TelviRoObject implements ORMUtility {
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    public static boolean flag;
    private static final String[] strings;

    static {
        try {
            strings = new String[] { decode(prepare("")), decode(prepare("")) };
            // The Factory takes the first decoded string and the class whose name is the second
            // decoded string, so a failed Class.forName lands in the catch below.
            final Factory factory = new Factory(HibernateORMUtilityImpl.strings[0], Class.forName(HibernateORMUtilityImpl.strings[1]));
            ajc$tjp_0 = factory.makeESJP(decode(prepare("")), factory.makeMethodSig("", decode(prepare("")), HibernateORMUtilityImpl.strings[1], decode(prepare("")), decode(prepare("")), "", decode(prepare(""))), 38);
        }
        catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public void initialize(final Object persistentObject) {
        // The static flag is read once on entry, so the check at the end uses the value seen when
        // the call started.
        final boolean flag = HibernateORMUtilityImpl.flag;
        // parameter validation
        if (persistentObject == null) {
            final TelviRoInvalidDataException invalidDataException = new TelviRoInvalidDataException(this.logString(LogMessages.INVALID_INI_OBJ, new Object[0]));
            throw invalidDataException;
        }
        try {
            Hibernate.initialize(persistentObject);
        }
        catch (HibernateException exception) {
            // The exception is logged before it is wrapped, and the wrapper keeps it as the cause
            // for callers.
            ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(exception, HibernateORMUtilityImpl.ajc$tjp_0);
            final TelviRoIncompleteInitializationException initializationException = new TelviRoIncompleteInitializationException(this.logString(LogMessages.INVALID_COMP_INI, new Object[0]), exception);
            throw initializationException;
        }
        if (flag) {
            TelviRoObject.z = !TelviRoObject.z;
        }
    }

    /**
     * Reverses the build-time string obfuscation: XORs each character with a five-byte rolling key.
     */
    private static String decode(final char[] cipherText) {
        // A do-while loop handles the first character before the length is checked. The key
        // repeats every five characters, so index 0 and index 5 use the same key.
        int index = 0;
        do {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 82;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 92;
                    break;
            }
            cipherText[index] ^= key;
            index++;
        } while (index < cipherText.length);
        // Interning makes equal decoded strings share a single instance.
        return new String(cipherText).intern();
    }

    /**
     * First step of the string de-obfuscation; single-character strings get an extra XOR.
     */
    private static char[] prepare(final String encryptedString) {
        final char[] data;
        // An array shorter than two gets its one element XORed here first, and decode then applies
        // its own key on top of that.
        if ((data = encryptedString.toCharArray()).length < 2) {
            data[0] ^= '\\';
        }
        return data;
    }

    public HibernateORMUtilityImpl() {
        super();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
