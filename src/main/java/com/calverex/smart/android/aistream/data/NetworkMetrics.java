package com.calverex.smart.android.aistream.data;

/** The connection's round-trip times (ms) and loss rate (0..1). */
public class NetworkMetrics {
    public int rtt;
    public int srtt;
    public double lossRate;
}
