/*
 * Callback receiving each scan health event delivered to registered listeners.
 */
package com.calverex.smart.bluet.api.scanhealth;

public interface ThingBleScanHealthListener {
    void onScanHealthChanged(ThingBleScanHealthEvent event);
}
