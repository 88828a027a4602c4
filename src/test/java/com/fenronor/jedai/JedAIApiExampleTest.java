package com.fenronor.jedai;

import com.fenronor.jedai.core.api.JedAIApiWrapperThreadSafe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The public calls through JedAIApiWrapperThreadSafe, as JedAIExample makes them: the first call
 * loads the wrapper, whose static setup decodes its logger name from an emptied hidden string.
 */
@RunWith(RobolectricTestRunner.class)
public class JedAIApiExampleTest {

    @Test
    public void exampleStopsAtTheWrappersHiddenLoggerName() {
        JedAIHiddenStrings.assertStopsAt("JedAIApiWrapperThreadSafe", "decodeString",
                () -> new JedAIExample().run(RuntimeEnvironment.getApplication(), "key"));
    }
}
