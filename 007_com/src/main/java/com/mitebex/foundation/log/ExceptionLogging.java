/*
 * Advice that logs each Throwable at ERROR level, with its stack trace, as it enters a catch block
 * anywhere in advised code outside the org.apache.activemq packages. A single shared instance
 * handles every call. Logging is skipped when the join point's signature is a method carrying
 * SuppressExceptionLogging.
 */
package com.mitebex.foundation.log;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

@Aspect
public class ExceptionLogging {

    /**
     * args(t) binds the caught exception; handler join points fire before the catch body runs.
     */
    @Pointcut(
            value = "(handler(java.lang.Throwable+) && (args(t)"
                    + " && !within(org.apache.activemq..*)))",
            argNames = "t")
    void exceptionHandlers(Throwable t) {
    }

    private Logger exceptionLogger = Logger.getLogger(ExceptionLogging.class);

    @Before(value = "exceptionHandlers(t)", argNames = "t")
    public void logException(Throwable t, JoinPoint.StaticPart thisJoinPointStaticPart) {
        Signature signature = thisJoinPointStaticPart.getSignature();
        // Only method signatures are checked for the annotation; any other kind of signature falls
        // through to logging.
        if (signature instanceof MethodSignature) {
            Method method = ((MethodSignature) signature).getMethod();
            if (method.isAnnotationPresent(SuppressExceptionLogging.class)) {
                return;
            }
        }
        exceptionLogger.error(t.toString(), t);
    }

    /**
     * Created eagerly when the class loads and returned by aspectOf to every caller.
     */
    private static final ExceptionLogging INSTANCE = new ExceptionLogging();

    /** The one instance the (already woven) exception handlers call. */
    public static ExceptionLogging aspectOf() {
        return INSTANCE;
    }

    /** Entry point the woven exception handlers call: runs the advice above. */
    public void ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(Throwable t, JoinPoint.StaticPart thisJoinPointStaticPart) {
        logException(t, thisJoinPointStaticPart);
    }
}
