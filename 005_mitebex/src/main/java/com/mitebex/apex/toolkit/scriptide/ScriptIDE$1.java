/*
 * An EventQueue whose dispatchEvent runs the normal AWT dispatch and, if that throws an Exception,
 * first passes the exception to the ExceptionLogging before-advice and then to ErrorHandler.fatal.
 * The static initializer has to build the string table before the AspectJ Factory, because the
 * Factory and the method signature take their class name and other parts from it.
 */
package com.mitebex.apex.toolkit.scriptide;

import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.ErrorHandler;

import java.awt.AWTEvent;
import java.awt.EventQueue;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

final class ScriptIDE$1 extends EventQueue {
  private static final String[] strings;
  private static final JoinPoint.EnclosingStaticPart joinPoint;

  static {
    try {
      strings = new String[] {
        unmask(unmaskShort("")),
        unmask(unmaskShort(""))
      };
      // Class.forName fails if strings[1] names no loadable class; that failure reaches the catch
      // below.
      Factory factory = new Factory(strings[0], Class.forName(strings[1]));
      joinPoint = factory.makeESJP(unmask(unmaskShort("")),
          factory.makeMethodSig("", unmask(unmaskShort("")),
              strings[1], unmask(unmaskShort("")),
              unmask(unmaskShort("")), "", unmask(unmaskShort(""))), 50);
    } catch (Throwable thrown) {
      // The throwable leaves the initializer unchanged.
      throw rethrow(thrown);
    }
  }

  @Override
  protected void dispatchEvent(AWTEvent awtEvent) {
    try {
      super.dispatchEvent(awtEvent);
    } catch (Exception e) {
      // The advice is called directly, so the log entry comes before fatal runs.
      ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, joinPoint);
      // Only Exception subclasses are caught here; an Error from dispatch propagates unchanged.
      ErrorHandler.fatal(null, e);
    }
  }

  /** Single-character strings get their only character masked with a fixed key. */
  private static char[] unmaskShort(String s) {
    char[] chars = s.toCharArray();
    if (chars.length == 1) {
      // A one-character input is XORed here and again at index 0 in unmask, so its char ends up as
      // c ^ 0x4e ^ 48. Other lengths pass through unchanged.
      chars[0] ^= 0x4e;
    }
    return chars;
  }

  /** Reverses the five-byte rolling XOR mask applied to string literals. */
  private static String unmask(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key is chosen by position modulo 5. For example, index 6 gives 6 % 5 = 1, so the key
      // is 79.
      switch (i % 5) {
        case 0:
          key = 48;
          break;
        case 1:
          key = 79;
          break;
        case 2:
          key = 103;
          break;
        case 3:
          key = 83;
          break;
        default:
          key = 78;
          break;
      }
      chars[i] ^= key;
    }
    return new String(chars).intern();
  }

  /** Throws the given throwable without declaring it, even if it is checked. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked throwable escape without a throws clause. The
    // RuntimeException return type only lets callers write throw rethrow(x).
    throw (T) thrown;
  }
}
