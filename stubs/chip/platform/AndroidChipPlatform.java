// Part of the stand-in for the Matter controller library (chip): the platform the app builds once: BLE, storage, configuration and DNS-SD.
package chip.platform;

public class AndroidChipPlatform {
    private static volatile AndroidChipPlatform current;
    private final AndroidBleManager bleManager;
    private final KeyValueStoreManager keyValueStore;
    private final ServiceResolver resolver;
    private final ServiceBrowser browser;
    private final ChipMdnsCallback mdnsCallback;

    public AndroidChipPlatform(AndroidBleManager bleManager, AndroidNfcCommissioningManager nfcManager,
            KeyValueStoreManager keyValueStore, PreferencesConfigurationManager configurationManager,
            ServiceResolver resolver, ServiceBrowser browser, ChipMdnsCallback mdnsCallback,
            DiagnosticDataProviderImpl diagnostics) {
        this.bleManager = bleManager;
        this.keyValueStore = keyValueStore;
        this.resolver = resolver;
        this.browser = browser;
        this.mdnsCallback = mdnsCallback;
        current = this;
    }

    /** The platform the app built last (the stack has one). */
    public static AndroidChipPlatform current() {
        return current;
    }

    public AndroidBleManager getBLEManager() {
        return bleManager;
    }

    public KeyValueStoreManager getKeyValueStore() {
        return keyValueStore;
    }

    public ServiceResolver getServiceResolver() {
        return resolver;
    }
}
