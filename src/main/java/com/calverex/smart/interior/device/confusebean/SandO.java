package com.calverex.smart.interior.device.confusebean;

import java.util.concurrent.atomic.AtomicInteger;

/** A device's LAN frame sequence: each frame takes the next number. */
public class SandO {
    private final AtomicInteger sequence = new AtomicInteger();

    /** The next sequence number. */
    public int SAdd() {
        return sequence.incrementAndGet();
    }
}
