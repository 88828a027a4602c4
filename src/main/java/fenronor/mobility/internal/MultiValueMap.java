/*
 * Maps each key to a list of values in a public HashMap.
 */
package fenronor.mobility.internal;

import java.util.HashMap;
import java.util.List;

public final class MultiValueMap<K, V> {

    public HashMap<K, List<V>> entries = new HashMap<K, List<V>>();
}
