/*
 * Mutable bundle of three SLF4J loggers and a Graph SDK level, matching the arguments of
 * DefaultLogger's four-argument constructor.
 */
package com.company.product.libs.office365.services.graph.service;

import com.microsoft.graph.logger.LoggerLevel;

import org.slf4j.Logger;

public class LoggerInfo {
    private Logger logger;
    private Logger dumpLogger;
    private Logger exceptionLogger;
    private LoggerLevel loggerLevel;

    public LoggerInfo(Logger logger, Logger dumpLogger, Logger exceptionLogger, boolean debugMode) {
        this.logger = logger;
        this.dumpLogger = dumpLogger;
        this.exceptionLogger = exceptionLogger;
        // true gives DEBUG, under which DefaultLogger passes logDebug output; false gives ERROR,
        // under which only logError writes.
        this.loggerLevel = debugMode ? LoggerLevel.DEBUG : LoggerLevel.ERROR;
    }

    public Logger getLogger() {
        return logger;
    }

    public Logger getDumpLogger() {
        return dumpLogger;
    }

    public Logger getExceptionLogger() {
        return exceptionLogger;
    }

    public LoggerLevel getLoggerLevel() {
        return loggerLevel;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setDumpLogger(Logger dumpLogger) {
        this.dumpLogger = dumpLogger;
    }

    public void setExceptionLogger(Logger exceptionLogger) {
        this.exceptionLogger = exceptionLogger;
    }

    /**
     * Can set any LoggerLevel, not only the two the constructor chooses from.
     */
    public void setLoggerLevel(LoggerLevel loggerLevel) {
        this.loggerLevel = loggerLevel;
    }
}
