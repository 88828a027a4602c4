// Stand-in for androidx.annotation.NonNull (not served by Maven Central): a marker annotation, nothing more.
package androidx.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface NonNull {
}
