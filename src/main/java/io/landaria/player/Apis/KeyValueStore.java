/*
 * Contract for storing and reading String values by String key.
 */
package io.landaria.player.Apis;

public interface KeyValueStore {
    void putValue(String key, String value);
    String getValue(String key);
}
