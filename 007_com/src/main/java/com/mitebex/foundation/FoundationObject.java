package com.mitebex.foundation;

import com.mitebex.foundation.attribute.Validatable;
import com.mitebex.foundation.exceptions.FoundationBadStateArgumentException;
import com.mitebex.foundation.exceptions.FoundationIncompleteInitializationException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;
import com.mitebex.foundation.exceptions.FoundationSuppressLogStackTraceException;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.LogMessages;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.hibernate.proxy.HibernateProxy;

@SuppressWarnings("unchecked")
public class FoundationObject {
	public static final int NOTEQUAL = 0; // NO MORE, absolutely not equal
	public static final int EQUAL = 1; // YES, substantially equal, good enough
	public static final int UNKNOWNEQUAL = 2; // ok, not sure, ask other object

	private transient Logger logger;

	public boolean equals(Object compareTo) {
		if (this == compareTo) {
			return true;
		} else if (compareTo == null) {
			return false;
		} else if (!compareTo.getClass().equals(getClass())
				&& !(compareTo instanceof HibernateProxy)
				&& !(this instanceof HibernateProxy)) {
			return false;
		}

		FoundationObject compareObject = (FoundationObject) compareTo;

		int localEquals = localEquals(compareObject);

		if (localEquals == NOTEQUAL) {
			return false;
		}

		if (localEquals == EQUAL) {
			return true;
		}

		List<Object> myEquates = registerMyEquates();
		List<Object> theirEquates = compareObject.registerMyEquates();
		if ((myEquates == null) || (theirEquates == null)) {
			return false;
		}
		return myEquates.equals(theirEquates);
	}

	public int hashCode() {
		List<Object> myEquates = registerMyEquates();
		if (myEquates != null) {
			return myEquates.hashCode();
		}
		
		return super.hashCode();
	}

	public List<Object> registerMyEquates() {
		return null;
	}

	protected int localEquals(FoundationObject compareObject) {
		return UNKNOWNEQUAL;
	}

	/**
	 * A class may override the method: <code>registerRequired</code> to 
	 * indicate which objects must be non-null in order for this object to
	 * be considered valid.
	 */
	protected List<Object> registerRequired() {
		return null;
	}

	// parameter validation: the parameter must be non-null and valid
	protected void ensureValidParameter(Object parameter) {
		if (parameter == null) {
			throw createNullParameterException();
		}

		if ((parameter instanceof Validatable) 
				&& !((Validatable) parameter).isValid()) {
			throw createInvalidParameterException();
		}

		if (parameter instanceof FoundationObject) {
			try {
				((FoundationObject) parameter).ensureValid();
			} catch (FoundationRuntimeException frex) {
				// ensure we log the details of the underlying cause here for
				// debugging sake, then wrap
				ExceptionLogging.aspectOf()
						.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(frex, logExceptionJoinPoint);
				
				RuntimeException runtimeException = createInvalidParameterException();
				runtimeException.initCause(frex);
				throw runtimeException;
			}
		}
	}

	// validation for use when an instance is being used and the checked instance
	// is not embedded in a parameter being checked
	protected void ensureValid() {
		// something being used needs to first be checked for itself, or it is 
		// not valid
		if ((this instanceof Validatable) && !((Validatable) this).isValid()) {
			throw createInvalidStateException();
		}

		// next, config registers objects to be required (not null, 
		// potentially valid)
		List<Object> required = registerRequired();
		if (required != null) {
			for (Object object : required) {
				if (object == null) {
					// invalid: null thing required for use is null
					throw createInvalidStateException();
				} 

				// is the required thing a FoundationObject instance?
				if (object instanceof FoundationObject) {
					((FoundationObject) object).ensureValid();
				}
				// is the required thing a validatable instance?
				else if ((object instanceof Validatable) 
						&& !(((Validatable) object).isValid())) {
					throw createInvalidStateException();
				}
			}
		}
	}

	protected FoundationRuntimeException createNullParameterException() {
		return new FoundationNullArgumentException();
	}

	protected FoundationRuntimeException createInvalidParameterException() {
		return new FoundationBadStateArgumentException(strings[0]);
	}

	protected FoundationRuntimeException createInvalidStateException() {
		return new FoundationIncompleteInitializationException();
	}

	protected Logger getLogger() {
		if (logger == null) {
			logger = Logger.getLogger(getClass());
		}

		return logger;
	}

	protected boolean isDebugLoggingEnabled() {
		return getLogger().isDebugEnabled();
	}

	// notice- this method is to cause the logger considered for
	// the object to be otherwise than the object's class. this method
	// should be used carefully.
	protected void setLogger(Logger logger) {
		this.logger = logger;
	}

	public void log(Level level, LogMessages logMessage, Object ...args) {
		getLogger().log(level, logString(logMessage, args));
	}
	
	public void logTrace(LogMessages logMessage, Object ...args) {
		getLogger().trace(logString(logMessage, args));
	}

	public void logDebug(LogMessages logMessage, Object ...args) {
		getLogger().debug(logString(logMessage, args));
	}

	public void logWarn(LogMessages logMessage, Object ...args) {
		getLogger().warn(logString(logMessage, args));
	}

	public void logInfo(LogMessages logMessage, Object ...args) {
		getLogger().info(logString(logMessage, args));
	}

	public void logError(LogMessages logMessage, Object ...args) {
		getLogger().error(logString(logMessage, args));
	}

	// follows the causes as long as they are not suppressed
	public void logThrowable(Throwable throwable, LogMessages logMessage, Object ...args) {
		Throwable exceptionThrowable = throwable;
		for (int limiter = 0; 
				((exceptionThrowable != null) && (limiter < 10));
				limiter++) {
			// if the current throwable is suppressed, do not log it
			if (exceptionThrowable instanceof FoundationSuppressLogStackTraceException) {
				return;
			}

			exceptionThrowable = exceptionThrowable.getCause();
		}

		getLogger().error(logString(logMessage, args), throwable);
	}
	
	// will not log the following exceptions stack traces:
	// * FoundationSuppressLogStackTraceException
	// to limit the number of nested exceptions, change the limiter
	// value defined in the for construct to keep from processing
	// unbelievably long exception chains
	public void logStackTrace(Throwable throwable) {
		if (throwable.getCause() != null && throwable.getCause().getMessage() != null 
				&& !(throwable.getCause().getMessage().equalsIgnoreCase(throwable.getMessage()))){
			getLogger().error(throwable.getMessage());
		}

		Throwable exceptionThrowable = throwable;
		for (int limiter = 0; 
				((exceptionThrowable != null) && (limiter < 10));
				limiter++) {
			// if the current throwable is suppressed, do not log it
			if (exceptionThrowable instanceof FoundationSuppressLogStackTraceException) {
				return;
			}

			exceptionThrowable = exceptionThrowable.getCause();
		}

		// write the full stack trace, including the causes, to the logger
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		throwable.printStackTrace(ps);
		getLogger().error(baos.toString());
	}

	// returns the log message formatted with the given arguments
	public String logString(LogMessages logMessage, Object ...args) {
		return MessageFormat.format(logMessage.getLogMessage(), args);
	}

	protected List<Object> createEquatesList(Object ...args) {
		return createObjectList(args);
	}

	protected List<Object> createRequiredList(Object ...args) {
		return createObjectList(args);
	}

	private List<Object> createObjectList(Object ...args) {
		List<Object> objectList = new ArrayList<Object>();
		objectList.addAll(Arrays.asList(args));

		return objectList;
	}

	static {
        try {
            String[] s = new String[3];
            s[0] = decodeString(decodeChars(""));
            s[1] = decodeString(decodeChars(""));
            s[2] = decodeString(decodeChars(""));
            strings = s;

            // static join point for the exception handler in ensureValidParameter
            Factory factory = new Factory(FoundationObject.strings[2], Class.forName(FoundationObject.strings[1]));
            logExceptionJoinPoint = factory.makeESJP(decodeString(decodeChars("")),
                    factory.makeMethodSig("",
                            decodeString(decodeChars("")), FoundationObject.strings[1],
                            decodeString(decodeChars("")), decodeString(decodeChars("")), "",
                            decodeString(decodeChars(""))), 219);
        } catch (Throwable thrown) {
            throw FoundationObject.<RuntimeException>sneakyThrow(thrown);
        }
    }

    private static final JoinPoint.EnclosingStaticPart logExceptionJoinPoint;

    private static final String[] strings;

	private static char[] decodeChars(String s) {
        char[] ac = s.toCharArray();
        if (ac.length < 2) {
            ac[0] ^= 0x7b;
        }
        return ac;
    }

    private static String decodeString(char[] ac) {
        for (int i = 0; i < ac.length; i++) {
            int key;
            switch (i % 5) {
            case 0: key = 122; break;
            case 1: key = 16; break;
            case 2: key = 70; break;
            case 3: key = 16; break;
            default: key = 123; break;
            }
            ac[i] ^= key;
        }
        return (new String(ac)).intern();
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
