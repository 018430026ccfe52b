package com.calverex.sdk.matterlib;

import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;

import com.calverex.smart.sdk.bean.MatterDiscoveryInfo;

import net.posick.mDNS.ServiceInstance;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** DNS-SD answers as the Matter code uses them: names, addresses, and a commissionable node's TXT record. */
public final class ServiceInstanceUtils {
    private ServiceInstanceUtils() {
    }

    /**
     * Whether an advertised discriminator (12 bits) is the one being paired: the whole value, or with a short
     * (manual-code) discriminator only its upper 4 bits.
     */
    public static boolean matchesScan(int advertised, int wanted, boolean shortDiscriminator) {
        return shortDiscriminator ? (advertised >> 8) == (wanted & 0xF) || (wanted > 0xF && (advertised >> 8) == (wanted >> 8))
                : advertised == wanted;
    }

    /** The address to reach: a routable IPv4 one first, then a global IPv6 one, then any; null when none. */
    public static String pickHostAddress(InetAddress[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        InetAddress best = null;
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address && !address.isLinkLocalAddress()) {
                return address.getHostAddress();
            }
            if (best == null || (best.isLinkLocalAddress() && !address.isLinkLocalAddress())) {
                best = address;
            }
        }
        return best == null ? null : best.getHostAddress();
    }

    /** A commissionable node: D discriminator, VP "vendor+product", CM mode, DT device type, DN name, PH/PI hints. */
    public static MatterDiscoveryInfo parseDiscoveryInfo(Map<String, byte[]> attributes, String address, int port) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        MatterDiscoveryInfo info = new MatterDiscoveryInfo();
        info.ipAddress = address;
        info.port = port;
        if (attributes != null) {
            info.discriminator = number(attributes.get("D"));
            String vp = text(attributes.get("VP"));
            if (vp != null) {
                String[] parts = vp.split("\\+");
                info.vendorId = number(parts[0]);
                info.productId = parts.length > 1 ? number(parts[1]) : 0;
            }
            info.commissioningMode = number(attributes.get("CM"));
            info.deviceType = number(attributes.get("DT"));
            info.deviceName = text(attributes.get("DN"));
            info.pairingHint = text(attributes.get("PH"));
            info.pairingInstruction = text(attributes.get("PI"));
        }
        return info;
    }

    /** The instance with this name (case-insensitive), or null. */
    public static ServiceInstance findInstanceByName(ServiceInstance[] instances, String name) {
        if (instances == null || name == null) {
            return null;
        }
        for (ServiceInstance instance : instances) {
            if (instance != null && instance.getName() != null && name.equalsIgnoreCase(instance.getName().getInstance())) {
                return instance;
            }
        }
        return null;
    }

    /** The instance as NSD gives a resolved service: name, type, first address, port and TXT record. */
    public static NsdServiceInfo toNsdServiceInfo(ServiceInstance instance) {
        if (instance == null || instance.getAddresses() == null || instance.getAddresses().length == 0) {
            return null;
        }
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(instance.getName().getInstance());
        info.setServiceType(instance.getName().getFullType());
        info.setHost(instance.getAddresses()[0]);
        info.setPort(instance.getPort());
        Map<?, ?> text = instance.getTextAttributes();
        if (text != null) {
            for (Map.Entry<?, ?> entry : text.entrySet()) {
                info.setAttribute(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return info;
    }

    private static String text(byte[] value) {
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static int number(byte[] value) {
        return number(text(value));
    }

    private static int number(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
