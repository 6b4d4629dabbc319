package kd.data.idi.util;

/**
 * An immutable key/value pair. The getters make it serialize to JSON as {"key":..,"value":..}.
 */
public class Pair<K, V> {

    /**
     * There is no equals or hashCode, so two pairs with the same contents are still different
     * objects.
     */
    private final K key;

    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
