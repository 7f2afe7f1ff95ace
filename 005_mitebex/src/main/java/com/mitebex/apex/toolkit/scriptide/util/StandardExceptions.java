package com.mitebex.apex.toolkit.scriptide.util;

import com.mitebex.foundation.log.ExceptionLogging;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import org.aspectj.lang.JoinPoint.EnclosingStaticPart;
import org.aspectj.runtime.reflect.Factory;

/**
 * This class is used to instantiate generic exceptions.
 * 
 * 
 */
public class StandardExceptions
{
   /**
    * This methods creates a new instance of a class whose Object type was specified.
    * <p>
    * If message is passed in, the constructor must take a String.
    * <p>
    * Any error that occurs during the creation is logged and reported as an
    * IllegalArgumentException.
    * 
    * @param <T>
    *           The return Object type. This should be the same as the Object Class passed in.
    * @param ObjectClass
    *           The Object Class you want instantiated.
    * @param message
    *           The message (if any)
    * @param args
    *           The variable list of args to substitute into the message.
    * @return An instance of the Object Class requested with the message
    * @see MessageFormat
    */
   @SuppressWarnings("unchecked")
   public static <T> T newInstance(Class<T> ObjectClass, String message, Object... args)
   {
      try
      {
         Constructor<T> constructor;

         if (message == null)
         {
            return ObjectClass.newInstance();
         }
         constructor = ObjectClass.getConstructor(new Class[]
         { String.class });

         return constructor.newInstance(MessageFormat.format(Localization.getErrorMessage(message),
               args));
      }
      catch (InstantiationException exception)
      {
         ExceptionLogging.aspectOf()
               .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(exception, joinPoint);
         throw new IllegalArgumentException(MessageFormat.format(
               Localization.getErrorMessage(strings[0]), exception.getMessage()));
      }
      catch (NoSuchMethodException exception)
      {
         ExceptionLogging.aspectOf()
               .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(exception, joinPoint);
         throw new IllegalArgumentException(MessageFormat.format(
               Localization.getErrorMessage(strings[0]), exception.getMessage()));
      }
      catch (IllegalAccessException exception)
      {
         ExceptionLogging.aspectOf()
               .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(exception, joinPoint);
         throw new IllegalArgumentException(MessageFormat.format(
               Localization.getErrorMessage(strings[0]), exception.getMessage()));
      }
      catch (InvocationTargetException exception)
      {
         ExceptionLogging.aspectOf()
               .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(exception, joinPoint);
         throw new IllegalArgumentException(MessageFormat.format(
               Localization.getErrorMessage(strings[0]), exception.getMessage()));
      }
   }

   private final static EnclosingStaticPart joinPoint;

   private final static String[] strings;

   static {
      try {
         String[] values = new String[3];
         String[] target = values;
         String s = "";
         int state = -1;
         decoding:
         while (true) {
            String s2 = decode(prepare(s));
            switch (state) {
            case 0:
               target[1] = s2;
               target = values;
               state = 1;
               s = "";
               break;
            case 1:
               target[2] = s2;
               strings = values;
               Factory factory = new Factory(strings[2], Class.forName(strings[1]));
               joinPoint = factory.makeESJP(
                     decode(prepare(""))
                     , factory.makeMethodSig(
                           decode(prepare(""))
                           , decode(prepare(""))
                           , strings[1]
                           , decode(prepare(""))
                           , decode(prepare(""))
                           , ""
                           , decode(prepare(""))
                           ), 56);
               break decoding;
            default:
               target[0] = s2;
               target = values;
               state = 0;
               s = "";
            }
         }
      }
      catch(Throwable e)
      {
         throw rethrow(e);
      }
   }

@SuppressWarnings("all")
private static char[] prepare(String input) {
    char[] data = input.toCharArray();
    int length = data.length;
    if (length < 2) {
        if (length == 0) {
            return data;
        }
        data[0] ^= 'f';
        return data;
    }
    return data;
}

@SuppressWarnings("all")
private static String decode(char[] input) {
    char[] data = input;
    int length = data.length;
    for (int i = 0; length > i; i++) {
        data[i] = (char) (data[i] ^ (
                (i % 5 == 0) ? 90 : (i % 5 == 1) ? 45 : (i % 5 == 2) ? 109 : (i % 5 == 3) ? 127 : 102));
    }
    return new String(data).intern();
}

private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T{
    throw (T)e;
}

}
