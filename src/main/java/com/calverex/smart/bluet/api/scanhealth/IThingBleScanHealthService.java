/*
 * Service contract for subscribing listeners to scan health events and for reading the current
 * snapshot of one scan channel.
 */
package com.calverex.smart.bluet.api.scanhealth;

public interface IThingBleScanHealthService {
    void registerListener(ThingBleScanHealthListener listener);

    void unregisterListener(ThingBleScanHealthListener listener);

    /**
     * 读取指定通道的当前健康快照。
     */
    ThingBleScanHealthSnapshot getCurrentState(ThingBleScanChannel channel);
}
