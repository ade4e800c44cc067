/*
 * Adapts the Graph SDK's ILogger to three SLF4J loggers: level changes and errors go to logger,
 * debug text to dumpLogger and stack traces to exceptionLogger. logDebug writes only at DEBUG,
 * while logError writes at every level. Each error line carries a tag naming the calling class,
 * method and line, read from the current stack trace.
 */
package com.company.product.libs.office365.services.graph.service;

import com.microsoft.graph.logger.ILogger;
import com.microsoft.graph.logger.LoggerLevel;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;

/**
 * Logs events from Microsoft Graph SDK through SLF4J loggers.
 */
public class DefaultLogger implements ILogger {
    /**
     * Added to every line sent to logger and dumpLogger; traces sent to exceptionLogger carry
     * none.
     */
    private static final String PREFIX = "lib-office365-java: ";

    private final Logger logger;
    private final Logger dumpLogger;
    private final Logger exceptionLogger;
    private LoggerLevel level;

    // LoggerLevel is set by default to ERROR
    public DefaultLogger(Logger logger, Logger dumpLogger, Logger exceptionLogger) {
        this(logger, dumpLogger, exceptionLogger, LoggerLevel.ERROR);
    }

    public DefaultLogger(Logger logger, Logger dumpLogger, Logger exceptionLogger, LoggerLevel level) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
        this.exceptionLogger = exceptionLogger;
        this.level = level;
    }

    @Override
    public void setLoggingLevel(final LoggerLevel level) {
        logger.info(PREFIX + "setting logging level to " + level);
        this.level = level;
    }

    @Override
    public LoggerLevel getLoggingLevel() {
        return level;
    }

    private String getTag() {
        try {
            StringBuilder sb = new StringBuilder();
            int callerStackDepth = 4;
            String className = Thread.currentThread().getStackTrace()[callerStackDepth].getClassName();
            sb.append(className.substring(className.lastIndexOf('.') + 1));
            sb.append("[");
            sb.append(Thread.currentThread().getStackTrace()[callerStackDepth].getMethodName());
            sb.append("] - ");
            sb.append(Thread.currentThread().getStackTrace()[callerStackDepth].getLineNumber());

            return sb.toString();
        } catch (final Exception ex) {
            logException(ex);
        }

        return "";
    }

    @Override
    public void logDebug(final String message) {
        // Only DEBUG passes, and output goes to dumpLogger at info, so that logger must allow
        // info.
        if (level == LoggerLevel.DEBUG) {
            dumpLogger.info(PREFIX + message);
        }
    }

    @Override
    public void logError(final String message, final Throwable throwable) {
        // The lone default branch runs for every non-null level; a null level throws
        // NullPointerException.
        switch (level) {
            default:
                logger.error(PREFIX + getTag() + message);
                logException(throwable);
        }
    }

    private void logException(final Throwable t) {
        try {
            final StringWriter out = new StringWriter();
            // Renders the whole trace, causes included, into one string for a single error call; a
            // null throwable fails here and ends up logging nothing.
            t.printStackTrace(new PrintWriter(out));
            exceptionLogger.error(out.toString());
        } catch (final Throwable t1) {
            try {
                // Any failure here is swallowed, so logException never throws to its caller.
                System.err.println(t.getMessage());
            } catch (final Throwable ignore) {
            }
        }
    }
}
