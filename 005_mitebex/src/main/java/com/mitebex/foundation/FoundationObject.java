package com.mitebex.foundation;

import com.mitebex.foundation.attribute.Validatable;
import com.mitebex.foundation.exceptions.FoundationBadStateArgumentException;
import com.mitebex.foundation.exceptions.FoundationIncompleteInitializationException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;
import com.mitebex.foundation.exceptions.FoundationSuppressLogStackTraceException;
import com.mitebex.foundation.log.LogMessages;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.proxy.HibernateProxy;

/**
 * {@link FoundationObject} is base object for all derived classes in any project 
 * built on the Foundation framework.
 * <p>
 * It facilities the following core functions: 
 * <ol>
 * <li>Consistent use of java equality methods 
 * ({@code java.lang.Object.equals(java.lang.Object)} and 
 * {@code java.lang.Object.hashCode()}</li> 
 * <li>The concept of a "valid object", which allows centralized "parameter" and 
 * "state" checking functions ({@code ensureValidParameter(T)} and
 *  {@code ensureValid()}).
 * <li>Centralized point for logging configuration.</li>
 * </ol>
 * </p>
 *  
 * <p><h1>Equality Functions</h1>
 * In order to ensure consistent coding practices, FoundationObject provides
 * a base class structure for implementing the {@code java.lang.Object.equals(Object)} and 
 * {@code java.lang.Object.hashCode()} used in collections.  These methods can be overridden
 * in a derived class, if necessary.
 * <p> 
 * Normally, a class should only define what uniquely identifies the instance.  Typically, 
 * the derived class implements {@code registerMyEquates(java.util.List) registering my equates}
 * checks and registers the fields that must be compared when checking for equality (equates).
 * Failing to register a field must be done with a thorough understanding of that field's 
 * role with regard to equality.
 * <p> 
 * The derived class can also implement localEquals to do special case checking.  For example,
 * a stateful derived class may wish to represent that a particular state is never
 * equal to another state.  As another example, a derived class might wish to complete the 
 * checking of the other object even when the fields are not equal, since the fields might 
 * be data but the derived class might be also registering extra columns 
 * in {@code registerMyEquates(java.util.List) registerMyEquates}.
 * <p>   
 * Thus, the default implementation of equals
 * is to check the fields registered by {@code registerMyEquates(java.util.List) registerMyEquates}.
 * <p> 
 * Lastly, implementing {@code registerMyEquates(java.util.List) registerMyEquates} will 
 * automatically implement consist {@code Object.hashCode()} functionality as well.  
 * </p>
 * 
 * <p><h1>Valid State Functions</h1>
 * A second benefit to FoundationObject usage is the ability to treat the concept of a valid object
 * consistently.  An object can be represented as being "still being constructed" or 
 * potentially "in a bad state".  When this state exists, an object is "invalid" in that context.
 * Any meaningful use by another object is impossible.
 * <p>
 * An object is considered valid unless:
 * <ol>
 * <li>It implements the {@link com.mitebex.foundation.attribute.Validatable Validatable} interface
 * and the method isValid() returns false.</li>
 * <li>Any of the objects returned by {@code registerRequired() registerRequired}, 
 * are invalid.  An object can be invalid for the same reasons as above, or if the reference
 * it self is null.</li>
 * </ol>
 * </p>
 * The concept of making an object "valid" is interpreted independently of any particular 
 * domain of knowledge.  This allows the adaptation of such a definition across multiple contexts:
 * <ol>
 * <li>A {@code java.lang.String String} could be chosen by allowing any {@code null} references as
 * being in an "invalid state".</li>
 * <li>A java bean could be checked to ensure that the getters and setters
 * have all been called.</li>
 * <li>A stateful activation could monitor use (the presence, absence or nature of attribute setter method calls)
 * to ensure that calls were valid.</li>
 * <li>A parser could be written to ensure all the invariant contracts were being met.</li>
 * <li>Only valid data should escape, and additional basic financial sanity checks could be 
 * enforced here.</li>
 * </ol> 
 * This class resists introducing additional assertions that would have been require to enforce such a 
 * logical framework.
 * <p>
 * A FoundationObject can also "ensure a valid parameter" if passed as a parameter to class methods.   This functionality adds additional runtime argument checking on FoundationObject derived
 * classes that supercedes matching name and type.  {@code void ensureValidParameter(subParam)} can throw {@link java.lang.RuntimeException exceptions} which 
 * indicate the nature of the incorrect use.  These exceptions are intentionally for expert use
 * only. For more robust options: 
 * {@link com.mitebex.foundation.attribute.Validatable Validatable} and 
 * {@link com.mitebex.foundation.preconditions.Preconditions Preconditions} should 
 * be considered.
 * </p>
 * 
 * <p><h1>Logging Functions</h1>
 * A last benefit of passing through a common base class is the consistent use of logging.
 * <p>
 * It facilities:
 * <ul>
 * <li>Facilities automatic logging setup based on the instantiating class.</li>
 * <li>Efficient logging functionality 
 * (no issues with unused logging slowing down functionality with argument passing/autoboxing)
 * Thus oral tradition of the form:
 * <pre>
 *    if(isDebug(log))
 *    {
 *       log.debug("This was expensive ".concat(myObject.doExpensivePrinting());
 *    }
 * </pre>
 * can be avoided since the automatic use of {@code java.text.MessageFormat MessageFormat}
 * only does the formatting when the logging predicate is true.</li>
 * <li>Ensure the facility for proper localization.  See 
 * {@link com.mitebex.foundation.log.ResourceLogMessages ResourceLogMessages}
 * <li>Wrapper functions that take derived types of Throdwable but can maniuplate the stack
 *     to prevent redudancy in logging.
 * </ul>
 * </p>
 * 
 */
@SuppressWarnings("serial")
public class FoundationObject
{
   private transient Logger logger;

   /** Flag ConfigurableAnnotationSupport's obfuscated branch reads; nothing sets it, it stays false. */
   public static boolean flag;

   /**
    * NOTEQUAL is false in boolean representation, since this represents that
    * two classes are NOT the same.
    * 
    * @see #localEquals(FoundationObject)
    */
   @SuppressWarnings("unused")
   public static final int NOTEQUAL = 0;
   /**
    * EQUAL is true in boolean representation.
    * 
    * @see #localEquals(FoundationObject)
    */
   @SuppressWarnings("unused")
   public static final int EQUAL = 1;
   /**
    * UNKNOWNEQUAL represents that "this" and parameter must be checked by
    * other means.
    * 
    * @see #localEquals(FoundationObject)
    */
   public static final int UNKNOWNEQUAL = 2;

   /**
    * Message passed to the exception created for invalid parameters.
    */
   private static final String INVALID_PARAMETER_MESSAGE = decode("");

   // ************************CONSTRUCTORS************************////
   // none
   // ************************PUBLIC/PROTECTED MEMBERS************************////
   /**
    * FoundationObject will localEquals by calling registerMyEquates() and
    * comparing the returned objects.  Implicitly assumes the classes
    * are equal at compile time.
    *
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(final Object that)
   {
      if (this == that)
      {
         return true;
      }
      if ((that == null) || (
         (that.getClass() != this.getClass())
            && !(that instanceof HibernateProxy))
         && !(this instanceof HibernateProxy))
      {
         return false;
      }

      FoundationObject thatFoundationObject = (FoundationObject)that;

      int retCompare = localEquals(thatFoundationObject);
      if (retCompare == NOTEQUAL)
      {
         return false;
      }
      if (retCompare == EQUAL)
      {
         return true;
      }

      // need to check more since retCompare == UNKNOWNEQUAL
      List<Object> equateList = registerMyEquates();
      List<Object> thatEquateList = thatFoundationObject.registerMyEquates();
      if (equateList != null && thatEquateList != null)
      {
         return equateList.equals(thatEquateList);
      }

      return false;
   }

   /**
    * FoundationObject will hashCode by calling registerMyEquates() and
    * getHashCode on it's returned objects.  If a derived class does not
    * register anything, "super.hashCode()" is returned.
    * <p>
    * Else, foundationObject could use getHashCode from children.</p>
    *
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode()
   {
      final List<Object> equateList = registerMyEquates();
      if (equateList != null)
      {
         return equateList.hashCode();
      }

      // don't know what to use to calculate hash
      return super.hashCode();
   }

   // ************************PROTECTED MEMBERS************************////

   /**
    * Returns {@link #NOTEQUAL}, {@link #EQUAL} or {@link #UNKNOWNEQUAL}
    * to represent either false, true, or unknown.  The current implementation
    * of FoundationObject's equals() claims that the value is "unknown".
    * <p>
    * This function in a derived class may absolutely be implemented.
    * If the derived function claims to know if "this" equals "other",
    * this method should claim that knowledge.</p>
    * <p>
    * This method is used from {@link equals} to optimize whether any
    * checking needs to be done.    </p>
    *
    * @param other
    *           Some foundationObject that we know can be safely cast.
    */
   protected int localEquals(final FoundationObject other)
   {
      return UNKNOWNEQUAL;
   }

   /**
    * This method is provided in FoundationObject, since equate objects
    * are used in both the "usual" and "hibernate wrapped proxy case".
    * Ideally, this method should be implemented in every derived
    * foundationObject, but its value lies in registering
    * variables that are being implemented in hibernate POJO classes
    * and variables that are in the POJOs parent foundation objects.
    *
    * @see java.lang.Object#equals(java.lang.Object)
    * @see {@code localEquals(FoundationObject)}
    */
   public List<Object> registerMyEquates()
   {
      return null;
   }

   /**
    * Invoked in {@code ensureValid()}.
    * <p>
    * This method controls opt-in errors for each {@link Object}.
    * It returns a list of objects that must be valid
    * within its enclosing {@link Object}.   If any of these
    * objects are invalid (either null, or claim they are invalid),
    * the entire object is considered to be invalid and 
    * {@code ensureValid()} throws.   </p>
    * <p>
    * Such objects can be <em>any</em> Object including (or excluding)
    * instances of {@link FoundationObject} and {@link Validatable}</p>
    * <p>
    * See {@code createRequiredList(Object...)}. This function provides
    * a "static wrap" that allows any number of arguments to be added before
    * creating the list. </p>
    */
   protected List<Object> registerRequired()
   {
      return null;
   }

   /**
    * Throw if the provided parameter is not valid <em>anywhere</em>.
    * Recursively descends through to check nested parameters.
    * <p>
    * Derived types of RuntimeException should be thrown. 
    * Can override by passes more specific, and specialized error types.
    * For example, this function should not throw type-specific exceptions
    * such as {@link NumberFormatException}. </p>
    * <p>
    * See {@link com.mitebex.foundation.attribute.Validatable Validatable} and 
    * {@link com.mitebex.foundation.preconditions.Preconditions Preconditions} case for 
    * a more robust case.</p>
    * 
    */
   protected void ensureValidParameter(final Object other)
   {
      if (other == null)
      {
         throw createNullParameterException();
      }
      if (other instanceof Validatable)
      {
         Validatable thatValidatable = (Validatable)other;
         if (!thatValidatable.isValid())
         {
            throw createInvalidParameterException();
         }
      }

      if (other instanceof FoundationObject)
      {
         FoundationObject thatFoundationObject = (FoundationObject)other;
         try
         {
            thatFoundationObject.ensureValid();
         }
         catch (FoundationRuntimeException e)
         {
            RuntimeException wrapped = createInvalidParameterException();
            wrapped.initCause(e);
            throw wrapped;
         }
      }
   }

   /**
    * This should only be invoked internally, TBD isInvalid().
    * <p>
    * This method checks the registered logical columns.  The controls
    * opt-in explicit errors for each {@link Object}.   Such objects
    * must be valid within its enclosing {@link Object}, in the context of
    * an explicitly registered call.   </p>
    * <p>
    * The class checks for itself if it implements
    * {@link Validatable Validatable} and throws if the interface function
    * returns false. </p>
    * <p>
    * This method also checks other error-producing calls that are registered 
    * by {@code registerRequired()}.   Each object is checked:
    * <ul>
    * <li>null: the object reference is considered isInvalid()
    * <li>for {@link FoundationObject} instances, recursive checks are made.
    * <li>for other {@link Validatable} instances, checks are also made.
    * </ul>
    * </p>
    */
   protected void ensureValid()
   {
      // check ourselves
      if (this instanceof Validatable)
      {
         Validatable thisValid = (Validatable)this;
         if (!thisValid.isValid())
         {
            throw createInvalidStateException();
         }
      }

      // and now check the required list to see if we need to go deeper.
      List<Object> requiredObjects = registerRequired();
      if (requiredObjects != null)
      {
         for (Object next : requiredObjects)
         {
            if (next == null)
            {
               throw createInvalidStateException();
            }

            // class check has run..now check for potentially
            // other special interfaces we have run (FoundationObject).

            // If this is a foundationObject, we can descend 
            // into it for a recursive check.
            if (next instanceof FoundationObject)
            {
               FoundationObject nextFoundationObject = (FoundationObject)next;
               // check next (can be any derived type of foundationObject)
               nextFoundationObject.ensureValid();
            }
            else if (next instanceof Validatable)
            {
               // the requiredObjects can be Validatable objects
               Validatable nextValidatable = (Validatable)next;
               if (!nextValidatable.isValid())
               {
                  throw createInvalidStateException();
               }
            }
         }
      }
   }

   //****************BASE CLASS VALIDATION FUNCTIONS*****************//

   protected FoundationRuntimeException createNullParameterException()
   {
      return new FoundationNullArgumentException();
   }

   protected FoundationRuntimeException createInvalidParameterException()
   {
      return new FoundationBadStateArgumentException(
         INVALID_PARAMETER_MESSAGE);
   }

   protected FoundationRuntimeException createInvalidStateException()
   {
      return new FoundationIncompleteInitializationException();
   }

   //****************BASE CLASS LOGGING FUNCTIONS*****************//

   protected Logger getLogger()
   {
      if (logger == null)
      {
         logger = Logger.getLogger(getClass());
      }
      return logger;
   }

   protected boolean isDebugLoggingEnabled()
   {
      return getLogger().isDebugEnabled();
   }

   protected void setLogger(Logger logger)
   {
      this.logger = logger;
   }

   public void log(Level level, LogMessages msg, Object... args)
   {
      getLogger().log(level, logString(msg, args));
   }

   public void logTrace(LogMessages msg, Object... args)
   {
      getLogger().trace(logString(msg, args));
   }

   public void logDebug(LogMessages msg, Object... args)
   {
      getLogger().debug(logString(msg, args));
   }

   public void logWarn(LogMessages msg, Object... args)
   {
      getLogger().warn(logString(msg, args));
   }

   public void logInfo(LogMessages msg, Object... args)
   {
      getLogger().info(logString(msg, args));
   }

   public void logError(LogMessages msg, Object... args)
   {
      getLogger().error(logString(msg, args));
   }

   public void logThrowable(Throwable t, LogMessages msg, Object... args)
   {
      Throwable throwable = t;
      //upto the cause chain level of 10.
      for (int depth = 0; throwable != null && depth < 10; depth++)
      {
         if (throwable instanceof FoundationSuppressLogStackTraceException)
         {
            return;
         }
         else
         {
            throwable = throwable.getCause();
         }
      }
      getLogger().error(logString(msg, args), t);
   }

   public void logStackTrace(Throwable t)
   {
      if (t.getCause() != null && t.getCause().getMessage() != null
         && !t.getCause().getMessage().equalsIgnoreCase(t.getMessage()))
      {
         getLogger().error(t.getMessage());
      }
      Throwable throwable = t;
      //upto the cause chain level of 10.
      for (int depth = 0; throwable != null && depth < 10; depth++)
      {
         if (throwable instanceof FoundationSuppressLogStackTraceException)
         {
            return;
         }
         else
         {
            throwable = throwable.getCause();
         }
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      PrintStream ps = new PrintStream(baos);
      t.printStackTrace(ps);
      getLogger().error(baos.toString());

   }

   public String logString(LogMessages msg, Object... args)
   {
      return MessageFormat.format(msg.getLogMessage(), args);
   }


   /**
    * Static wrap functions wraps {@code createObjectList(Object...)}.
    * 
    */
   protected List<Object> createEquatesList(Object... objectArgs)
   {
      return createObjectList(objectArgs);
   }


   /**
    * Static wrap functions wraps {@code createObjectList(Object...)}.
    * 
    */
   protected List<Object> createRequiredList(Object... objectArgs)
   {
      return createObjectList(objectArgs);
   }

   //****************PRIVATE MEMBERS*****************//

   /**
    * A simple wrapper for populating a List<Object> object.
    * {@code java.util.Arrays.asList(Object...)} is used to
    * copy the references.
    *
    * @param objectArgs
    *           arbitrary number of arguments
    */
   private List<Object> createObjectList(Object... objectArgs)
   {
      List<Object> objList = new ArrayList<Object>();
      objList.addAll(Arrays.asList(objectArgs));
      return objList;
   }

   /**
    * Reverses the encoding of a stored string.
    */
   private static String decode(String encoded)
   {
      char[] chars = encoded.toCharArray();
      if (chars.length == 1)
      {
         chars[0] ^= 0x25;
      }
      for (int i = 0; i < chars.length; i++)
      {
         int key;
         switch (i % 5)
         {
            case 0:
               key = 48;
               break;
            case 1:
               key = 87;
               break;
            case 2:
               key = 68;
               break;
            case 3:
               key = 96;
               break;
            default:
               key = 37;
               break;
         }
         chars[i] = (char)(chars[i] ^ key);
      }
      return new String(chars).intern();
   }


}
