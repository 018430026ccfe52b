// Part of the stand-in for the Matter controller library (chip): what a DNS-SD resolver reports.
package chip.platform;

import java.util.Map;

public interface ChipMdnsCallback {
    void handleServiceResolve(String instanceName, String serviceType, String hostName, String address, int port,
            Map<String, byte[]> textEntries, long callbackHandle, long contextHandle);

    void handleServiceBrowse(String[] instanceNames, String serviceType, long callbackHandle, long contextHandle);
}
