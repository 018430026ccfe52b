// Part of the stand-in for the Matter controller library (chip): the DNS-SD resolver the app gives the stack.
package chip.platform;

public interface ServiceResolver {
    void resolve(String instanceName, String serviceType, long callbackHandle, long contextHandle, ChipMdnsCallback callback);

    void publish(String serviceName, String hostName, String type, int port, String[] textEntriesKeys,
            byte[][] textEntriesDatas, String[] subTypes);

    void removeServices();
}
