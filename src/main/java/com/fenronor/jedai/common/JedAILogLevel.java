package com.fenronor.jedai.common;

/**
 * How much the SDK logs, from the most to the least.
 */
public enum JedAILogLevel {
    DEBUG,
    INFO,
    WARNING,
    ERROR
}
