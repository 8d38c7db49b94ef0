/*
 * Keeps at most a fixed number of key/value pairs and evicts the earliest-added key first. Lookups
 * do not change that order.
 */
package com.selriro.sfchurchapp_0874140506816e41.adapters;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class LimitedMapCache<K, V> {

    private int mMax;
    private Queue<K> queue;
    private HashMap<K, V> map;

    public LimitedMapCache(int limit) {
        mMax = limit;

        queue = new LinkedList<K>();
        map = new HashMap<K, V>( mMax );
    }

    public void add(K key, V value) {

        queue.add(key);
        map.put(key, value);

        // if count in queue is > max,
        // remove from map and queue
        if ( queue.size() > mMax ) {
            // With a limit of 10, the 11th add drops the first key added.
            key = queue.remove();
            map.remove( key );
        }
    }

    public V get(K key) {
        return (map.get(key));
    }

    public void clear() {
        queue.clear();
        map.clear();
    }
}
