/*
 * An AspectJ aspect that, before any catch block for a Throwable runs outside ActiveMQ packages,
 * logs the caught exception at ERROR with its stack trace. It skips the exception when the method
 * holding the handler carries SuppressExceptionLogging. This is what the empty catch blocks in
 * APRollingFileAppender rely on.
 */
package com.mitebex.foundation.log;

import org.apache.log4j.Logger;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * Logs every exception that reaches a handler, unless the enclosing method is annotated with
 * SuppressExceptionLogging.
 */
@Aspect
public class ExceptionLogging
{
    private Logger exceptionLogger = Logger.getLogger(ExceptionLogging.class);

    @Pointcut(value = "(handler(java.lang.Throwable+) && (args(t) && !within(org.apache.activemq..*)))", argNames = "t")
    void exceptionHandlers(Throwable t)
    {
    }

    @Before(value = "exceptionHandlers(t)", argNames = "t")
    public void logThrowableAround(Throwable t, JoinPoint.EnclosingStaticPart enclosingStaticPart)
    {
        Signature signature = enclosingStaticPart.getSignature();
        // Constructor and initializer signatures are not MethodSignature, so handlers there are
        // always logged.
        if (signature instanceof MethodSignature && ((MethodSignature) signature).getMethod().isAnnotationPresent(SuppressExceptionLogging.class))
        {
            return;
        }
        exceptionLogger.error(t.toString(), t);
    }
}
