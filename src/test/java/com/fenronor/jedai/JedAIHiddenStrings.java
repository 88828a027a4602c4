package com.fenronor.jedai;

import static org.junit.Assert.fail;

/**
 * Checks that a run stops where the named decoder reads an emptied hidden-string table.
 */
final class JedAIHiddenStrings {

    static void assertStopsAt(String className, String method, Runnable run) {
        try {
            run.run();
        } catch (Throwable thrown) {
            for (Throwable t = thrown; t != null; t = t.getCause()) {
                StackTraceElement[] frames = t.getStackTrace();
                // A class whose static setup failed before is reported as NoClassDefFoundError,
                // caused by the first failure.
                boolean emptyTable = t instanceof ArrayIndexOutOfBoundsException || t instanceof ExceptionInInitializerError
                        && String.valueOf(t.getMessage()).contains(ArrayIndexOutOfBoundsException.class.getName());
                if (emptyTable && frames.length > 0
                        && frames[0].getClassName().endsWith("." + className)
                        && frames[0].getMethodName().equals(method)) {
                    return;
                }
            }
            throw new AssertionError("stopped elsewhere", thrown);
        }
        fail("ran past " + className + "." + method);
    }
}
