/*
 * Declares an empty final class with no members beyond the default constructor.
 */
package fenronor.mobility.internal;

public final class EmptyHolder {}
