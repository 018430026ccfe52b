// Part of the stand-in for the Matter controller library (chip): the DNS-SD browser the app gives the stack.
package chip.platform;

public interface ServiceBrowser {
    void browse(String serviceType, long callbackHandle, long contextHandle, ChipMdnsCallback callback);

    void stopDiscover(long callbackHandle);
}
