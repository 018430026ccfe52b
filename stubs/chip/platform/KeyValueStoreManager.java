// Part of the stand-in for the Matter controller library (chip): the stack's persistent storage.
package chip.platform;

public interface KeyValueStoreManager {
    String get(String key);

    void set(String key, String value);

    void delete(String key);
}
