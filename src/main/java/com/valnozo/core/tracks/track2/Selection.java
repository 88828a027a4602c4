/*
 * A concurrent map that tells registered listeners whenever a mutating call is made on it, so
 * observers can react to selection changes. Each overridden write method performs the superclass
 * operation first and then calls onSelectionChanged on every listener. Listeners are notified even
 * when nothing changed, such as removing an absent key or a replace that fails.
 */
package com.valnozo.core.tracks.track2;

import androidx.annotation.NonNull;

import com.valnozo.toolcore.events2.ListenerList;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Selection<K, V> extends ConcurrentHashMap<K, V> {

    public interface SelectionChangeListener {
        void onSelectionChanged();
    }

    private ListenerList<SelectionChangeListener> changeListenerList = new ListenerList<>();

    /**
     * Listeners run on the calling thread after the map update has finished, so a listener reading
     * the map sees the new contents.
     */
    private void onChange() {
        changeListenerList.forEach(new ListenerList.Visitor<SelectionChangeListener>() {
            @Override
            public void accept(SelectionChangeListener listener) {
                listener.onSelectionChanged();
            }
        });
    }

    public void addListener(SelectionChangeListener listener) {
        changeListenerList.add(listener);
    }

    public void removeListener(SelectionChangeListener listener) {
        changeListenerList.remove(listener);
    }
    @Override
    public void clear() {
        super.clear();
        onChange();
    }

    @Override
    public V put(@NonNull K key, @NonNull V value) {
        V result = super.put(key, value);
        onChange();
        return result;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        // Fires once after all entries are copied, not once per entry.
        super.putAll(m);
        onChange();
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        boolean result = super.replace(key, oldValue, newValue);
        onChange();
        return result;
    }

    @Override
    public V putIfAbsent(K key, V value) {
        V result = super.putIfAbsent(key, value);
        onChange();
        return result;
    }

    @Override
    public boolean remove(Object key, Object value) {
        boolean result = super.remove(key, value);
        onChange();
        return result;
    }

    @Override
    public V remove(@NonNull Object key) {
        V result = super.remove(key);
        onChange();
        return result;
    }

    @Override
    public V replace(K key, V value) {
        V result = super.replace(key, value);
        onChange();
        return result;
    }
}
