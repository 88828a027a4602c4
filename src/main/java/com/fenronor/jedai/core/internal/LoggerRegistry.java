package com.fenronor.jedai.core.internal;

import com.fenronor.jedai.common.JedAILogLevel;
import com.fenronor.jedai.core.logger.JedAILogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's loggers by name, and the level they print from.
 */
public class LoggerRegistry {

    public static LoggerRegistry instance;

    public final ConcurrentHashMap<String, JedAILogger> loggers = new ConcurrentHashMap<>();

    public volatile JedAILogLevel level = JedAILogLevel.INFO;
}
