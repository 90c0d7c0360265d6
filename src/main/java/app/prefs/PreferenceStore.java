/*
 * Interface for storing and reading string, boolean and int values by key. getInt returns a boxed
 * Integer, and getString takes no default value.
 */
package app.prefs;

public interface PreferenceStore {

    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    boolean getBoolean(String key, boolean defaultValue);

    Integer getInt(String key, int defaultValue);

    String getString(String key);

}
