// Part of the stand-in for the Matter controller library (chip): the stack's configuration, in the app's preferences.
package chip.platform;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesConfigurationManager {
    private final SharedPreferences preferences;

    public PreferencesConfigurationManager(Context context) {
        preferences = context.getSharedPreferences("chip.platform.ConfigurationManager", Context.MODE_PRIVATE);
    }

    public long readConfigValueLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void writeConfigValueLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }
}
