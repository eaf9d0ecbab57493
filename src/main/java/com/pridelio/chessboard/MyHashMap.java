package com.pridelio.chessboard;

import java.util.HashMap;
import java.util.Objects;

/**
 * A {@link HashMap} extension that has a method {@link #getOrThrow(Object)} to retrieve a value that must be non-null.
 *
 * @param <K> type of keys
 * @param <V> type of values
 */
public class MyHashMap<K, V> extends HashMap<K, V> {

    /**
     * Throws NullPointerException when the key is absent or maps to null.
     */
    public V getOrThrow(K key) {
        return Objects.requireNonNull(get(key));
    }

}
