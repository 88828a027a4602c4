package com.fenronor.jedai.core.logger;

import com.fenronor.jedai.core.internal.LoggerRegistry;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Simple wrapper for {@link Logger} class
 */
public class JedAILogger {
    private Logger logger;

    public final String tag;

    public final LoggerRegistry config;


    /**
     * Get the logger for the given class
     *
     * @param clazz class whose name is used as the logger tag
     * @return logger instance
     */
    public static JedAILogger getLogger(Class clazz) {
        return getLogger(clazz.getName());
    }

    /**
     * Get logger by name, creating and registering it on first use
     *
     * @param loggerName logger tag
     * @return logger instance
     */
    public static JedAILogger getLogger(String loggerName) {
        if (LoggerRegistry.instance == null) {
            LoggerRegistry.instance = new LoggerRegistry();
        }
        LoggerRegistry registry = LoggerRegistry.instance;
        JedAILogger existing = registry.loggers.get(loggerName);
        if (existing != null) {
            return existing;
        }
        JedAILogger created = new JedAILogger(loggerName);
        JedAILogger previous = registry.loggers.putIfAbsent(loggerName, created);
        if (previous == null) {
            return created;
        }
        return previous;
    }

    /**
     * Construct logger
     *
     * @param loggerName logger tag
     */
    private JedAILogger(String loggerName) {
        logger = Logger.getLogger(loggerName);
        tag = loggerName;
        config = LoggerRegistry.instance;

    }

    /**
     * Log error
     *
     * @param msg  error message
     * @param args the arguments passed to the formatter, can be null
     */
    public void error(String msg, Object... args) {
        logger.log(Level.SEVERE, msg, args);
    }

    /**
     * Log error
     *
     * @param ex   the exception
     * @param msg  message
     * @param args the arguments passed to the formatter, can be null
     */
    public void error(final Throwable ex, String msg, Object... args) {
        if (logger.isLoggable(Level.SEVERE)) {
            LogRecord record = new LogRecord(Level.SEVERE, msg);
            record.setThrown(ex);
            record.setParameters(args);
            record.setLoggerName(logger.getName());

            logger.log(record);
        }

    }

    public void fine(String msg) {
        logger.log(Level.FINE, msg);
    }

    public void fine(String msg, Object... args) {
        logger.log(Level.FINE, msg, args);
    }

    public void finer(String msg) {
        logger.log(Level.FINER, msg);
    }

    public void finer(String msg, Object... args) {
        logger.log(Level.FINER, msg, args);
    }

    public void finest(String msg) {
        logger.log(Level.FINEST, msg);
    }

    public void finest(String msg, Object... args) {
        logger.log(Level.FINEST, msg, args);
    }

    public void info(String msg) {
        logger.log(Level.INFO, msg);
    }

    public void info(String msg, Object... args) {
        logger.log(Level.INFO, msg, args);

    }

    public void warning(String msg) {
        logger.log(Level.WARNING, msg);
    }

    public void warning(String msg, Object... args) {
        logger.log(Level.WARNING, msg, args);
    }

}
