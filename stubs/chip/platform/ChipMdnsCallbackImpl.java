// Part of the stand-in for the Matter controller library (chip): the stack's own mDNS callback; it keeps the last answers.
package chip.platform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChipMdnsCallbackImpl implements ChipMdnsCallback {
    /** Resolved instances: "address:port" by instance name. */
    public final Map<String, String> resolved = new ConcurrentHashMap<>();

    @Override
    public void handleServiceResolve(String instanceName, String serviceType, String hostName, String address, int port,
            Map<String, byte[]> textEntries, long callbackHandle, long contextHandle) {
        resolved.put(instanceName, address + ":" + port);
    }

    @Override
    public void handleServiceBrowse(String[] instanceNames, String serviceType, long callbackHandle, long contextHandle) {
    }
}
