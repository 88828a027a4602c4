package com.soltara.sdk;

/**
 * Outer class of {@link TimestampComparator}; the first commit holds nothing else of it.
 */
public class SoltaRa {
}
