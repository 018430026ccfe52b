/*
 * Supports Matter service discovery by ranking, filtering and choosing device IP addresses and by
 * matching DNS-SD service names. getAddressPriority puts addresses on one integer scale: scoped
 * IPv6 link-local 7, global 4, unique local 3, IPv4 2, other 1, unusable 0. getBestAddress,
 * sortByPriority and getAddressUnlessExcluded rank by that scale, and getAddressStringType applies
 * it to address text. getAddressType uses a separate scale, which getAddressTypeMatched raises to
 * 5 or 6 for IPv6 addresses that share a /64 prefix with a reference set. Service names are
 * compared after normalizeName, and collectFreshKeys prunes a timestamp map in place.
 */
package com.calverex.sdk.matterlib;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class MatterNetworkUtils {
    /**
     * Type codes: getAddressPriority and getAddressStringType return 0 to 4 and 7, and
     * getAddressTypeMatched can also return 5 or 6.
     */
    public static final int TYPE_GLOBAL_MATCHED = 6;
    public static final int TYPE_GLOBAL = 4;
    public static final int TYPE_IPV4 = 2;
    public static final int TYPE_LINK_LOCAL_SCOPED = 7;
    public static final int TYPE_NONE = 0;
    public static final int TYPE_OTHER = 1;
    public static final int TYPE_ULA = 3;
    public static final int TYPE_ULA_MATCHED = 5;
    /**
     * Names are matched only after normalizeName, so "_MATTERC._UDP." also counts as this
     * commissioning type.
     */
    public static final String commissionServiceType = "_matterc._udp";
    public static final String matterServiceType = "_matter._tcp";

    // A scope id, scoped interface or "%zone" suffix makes a link-local address usable
    public static boolean hasValidScope(Inet6Address inet6Address) {
        // Any one of the three checks is enough; without a scope, getAddressPriority ranks a
        // link-local address 0.
        return inet6Address.getScopeId() != 0 || inet6Address.getScopedInterface() != null || (inet6Address.getHostAddress() != null && inet6Address.getHostAddress().indexOf(37) >= 0);
    }

    // Returns null when an excluded address is at least as good as the given one
    public static InetAddress getAddressUnlessExcluded(Set<String> set, InetAddress inetAddress) {
        int addressPriority = getAddressPriority(inetAddress);
        if (set == null || set.isEmpty()) {
            return inetAddress;
        }
        Iterator<String> iterator = set.iterator();
        while (iterator.hasNext()) {
            if (getAddressStringType(iterator.next()) >= addressPriority) {
                return null;
            }
        }
        return inetAddress;
    }

    public static boolean isAllowedOrBetter(boolean z, int i, int i2) {
        // True when z is false, or when i2 is strictly greater than i: (true, 3, 3) gives false
        // and (true, 3, 4) gives true.
        return !z || i2 > i;
    }

    public static boolean isCommissionerService(String str) {
        return commissionServiceType.equals(normalizeName(str));
    }

    public static boolean isMatterService(String str) {
        return matterServiceType.equals(normalizeName(str));
    }

    public static boolean isMatterServiceAlias(String str) {
        return isMatterService(str);
    }

    public static boolean isMatterServiceType(String str) {
        return isMatterService(str);
    }

    public static boolean isNotCommissionerService(String str) {
        return !isCommissionerService(str);
    }

    public static boolean isSameIgnoreCase(String str, String str2) {
        // A null on either side never matches, even two nulls.
        return (str == null || str2 == null) ? false : str.equalsIgnoreCase(str2);
    }

    public static boolean isSameOrPrefixedBy(String str, String str2) {
        if (str == null || str2 == null) {
            return false;
        }
        if (str.equals(str2)) {
            return true;
        }
        // Fits keys from buildScopedKey: "abc|_matter._tcp" is prefixed by "abc", but "abcd|x" is
        // not, because the '|' must follow directly.
        return str.startsWith(str2 + '|');
    }

    // Compares the first 64 bits (the network prefix) of two IPv6 addresses
    public static boolean isSameIpv6Prefix(InetAddress inetAddress, InetAddress inetAddress2) {
        if (!(inetAddress instanceof Inet6Address) || !(inetAddress2 instanceof Inet6Address)) {
            return false;
        }
        byte[] address = inetAddress.getAddress();
        byte[] address2 = inetAddress2.getAddress();
        if (address == null || address2 == null || address.length != 16 || address2.length != 16) {
            return false;
        }
        // Eight bytes are 64 bits, so fd00:1:2:3::5 and fd00:1:2:3::1 match while fd00:1:2:4::1
        // does not.
        for (int i = 0; i < 8; i++) {
            if (address[i] != address2[i]) {
                return false;
            }
        }
        return true;
    }

    public static boolean isUsableAddress(InetAddress inetAddress) {
        // Link-local addresses are rejected here even when scoped, unlike in getAddressPriority,
        // so getAddressType never returns 7.
        if (inetAddress == null || inetAddress.isAnyLocalAddress() || inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress() || inetAddress.isMulticastAddress()) {
            return false;
        }
        if (inetAddress instanceof Inet4Address) {
            return true;
        }
        if (!(inetAddress instanceof Inet6Address)) {
            return false;
        }
        byte[] address = inetAddress.getAddress();
        if (address == null || address.length != 16) {
            return false;
        }
        // Masking with 255 gives the first byte as an unsigned value, 0 to 255.
        int i = address[0] & 255;
        // fc00::/7 unique local or 2000::/3 global unicast
        return (i & 254) == 252 || (i & 224) == 32;
    }

    public static int getAddressPriority(InetAddress inetAddress) {
        // Null, wildcard and loopback addresses rank 0, which getBestAddress and sortByPriority
        // treat as unusable.
        if (inetAddress == null || inetAddress.isAnyLocalAddress() || inetAddress.isLoopbackAddress()) {
            return 0;
        }
        if (inetAddress instanceof Inet4Address) {
            return 2;
        }
        if (!(inetAddress instanceof Inet6Address)) {
            return 0;
        }
        if (inetAddress.isLinkLocalAddress()) {
            return hasValidScope((Inet6Address) inetAddress) ? 7 : 0;
        }
        byte[] address = inetAddress.getAddress();
        if (address != null && address.length == 16) {
            int i = address[0] & 255;
            if ((i & 254) == 252) {
                return 3;
            }
            if ((i & 224) == 32) {
                return 4;
            }
        }
        // IPv6 outside the two prefixes above, multicast included, ranks 1.
        return 1;
    }

    public static String buildScopedKey(String str, String str2) {
        StringBuilder sb = new StringBuilder();
        // A null scope becomes empty, so buildScopedKey(null, "_Matter._TCP.") gives
        // "|_matter._tcp".
        sb.append(str == null ? "" : str);
        sb.append('|');
        sb.append(normalizeName(str2));
        return sb.toString();
    }

    // Trims, lower-cases and strips trailing dots from a service name
    public static String normalizeName(String str) {
        if (str == null) {
            return "";
        }
        String trim = str.trim();
        Locale locale = Locale.US;
        String lowerCase = trim.toLowerCase(locale);
        // Every trailing dot is removed: "  _Matter._TCP.. " becomes "_matter._tcp".
        while (lowerCase.endsWith(".")) {
            lowerCase = lowerCase.substring(0, lowerCase.length() - 1);
        }
        return lowerCase;
    }

    public static int getAddressStringType(String str) {
        if (str == null || str.length() == 0) {
            return 0;
        }
        String lowerCase = str.toLowerCase(Locale.US);
        // Works on text without parsing it. Text without ':' is IPv4 (2), "fc" or "fd" is 3, and a
        // leading '2' or '3' is 4. "fe80" gives 7 only with a '%' zone and 0 otherwise, and any
        // other IPv6 text is 1.
        if (lowerCase.indexOf(58) < 0) {
            return 2;
        }
        if (!lowerCase.startsWith("fe80")) {
            return (lowerCase.startsWith("fc") || lowerCase.startsWith("fd")) ? 3 : (lowerCase.startsWith("2") || lowerCase.startsWith("3")) ? 4 : 1;
        }
        return lowerCase.indexOf(37) >= 0 ? 7 : 0;
    }

    public static int getAddressType(InetAddress inetAddress) {
        if (!isUsableAddress(inetAddress)) {
            return 0;
        }
        if (inetAddress instanceof Inet4Address) {
            return 2;
        }
        // Only unique local or global IPv6 passes isUsableAddress, so a first byte of fc or fd
        // gives 3 and any other gives 4.
        return (inetAddress.getAddress()[0] & 254) == 252 ? 3 : 4;
    }

    public static int getAddressTypeMatched(InetAddress inetAddress, Collection<InetAddress> collection) {
        int addressType = getAddressType(inetAddress);
        if ((addressType != 3 && addressType != 4) || collection == null || collection.isEmpty()) {
            return addressType;
        }
        for (InetAddress inetAddress2 : collection) {
            if (isSameIpv6Prefix(inetAddress, inetAddress2)) {
                // The first reference with the same /64 decides: a global address becomes 6 and a
                // unique local one becomes 5.
                return addressType == 4 ? 6 : 5;
            }
        }
        return addressType;
    }

    public static InetAddress getBestAddress(Collection<InetAddress> collection) {
        InetAddress inetAddress = null;
        int i = 0;
        if (collection != null) {
            for (InetAddress inetAddress2 : collection) {
                int addressPriority = getAddressPriority(inetAddress2);
                // The strict comparison keeps the first address of the top priority; the result is
                // null when every entry ranks 0 or the collection is null or empty.
                if (addressPriority > i) {
                    inetAddress = inetAddress2;
                    i = addressPriority;
                }
            }
        }
        return inetAddress;
    }

    public static boolean matchesIgnoreCaseOrBlank(String str, String str2) {
        return (str2 == null || str2.length() == 0) || isSameIgnoreCase(str, str2);
    }

    // Drops excluded hosts, but keeps the original list if nothing would remain
    public static List<InetAddress> excludeHosts(List<InetAddress> list, Set<String> set) {
        if (list == null || list.isEmpty() || set == null || set.isEmpty()) {
            return list == null ? Collections.emptyList() : list;
        }
        ArrayList arrayList = new ArrayList(list.size());
        for (InetAddress inetAddress2 : list) {
            String hostAddress2 = inetAddress2 == null ? null : inetAddress2.getHostAddress();
            // Hosts match by exact getHostAddress text; null entries are dropped along with
            // excluded ones.
            if (hostAddress2 != null && !set.contains(hostAddress2)) {
                arrayList.add(inetAddress2);
            }
        }
        return arrayList.isEmpty() ? list : arrayList;
    }

    public static List<InetAddress> selectAddresses(String str, List<InetAddress> list) {
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        }
        // Only the operational service keeps every address; any other name keeps just the first
        // entry.
        return isMatterServiceType(str) ? list : Collections.singletonList(list.get(0));
    }

    public static List<InetAddress> sortByPriority(Collection<InetAddress> collection) {
        if (collection == null || collection.isEmpty()) {
            return Collections.emptyList();
        }
        // LinkedHashMap drops repeated host strings and keeps first-seen order; priority-0
        // addresses are skipped before that.
        Map<String, InetAddress> linkedHashMap = new LinkedHashMap<>();
        for (InetAddress inetAddress : collection) {
            if (getAddressPriority(inetAddress) == 0) {
                continue;
            }
            String hostAddress = inetAddress.getHostAddress();
            if (hostAddress == null || linkedHashMap.containsKey(hostAddress)) {
                continue;
            }
            linkedHashMap.put(hostAddress, inetAddress);
        }
        ArrayList<InetAddress> arrayList = new ArrayList<>(linkedHashMap.values());
        // Collections.sort is stable, so ties keep first-seen order: [IPv4 a, global b, IPv4 c]
        // becomes [b, a, c]. The subtraction cannot overflow because priorities stay within 0 to
        // 7.
        Collections.sort(arrayList, new Comparator<InetAddress>() {
            @Override
            public int compare(InetAddress inetAddress, InetAddress inetAddress2) {
                return MatterNetworkUtils.getAddressPriority(inetAddress2) - MatterNetworkUtils.getAddressPriority(inetAddress);
            }
        });
        return arrayList;
    }

    public static List<InetAddress> selectFilteredAddresses(String str, List<InetAddress> list, AddressFilter addressFilter, long j) {
        String hostAddress;
        if (addressFilter == null) {
            return Collections.emptyList();
        }
        // Non-operational services are narrowed to their first address before filtering, so at
        // most one address is returned for them.
        List<InetAddress> selectAddresses = selectAddresses(str, list);
        if (selectAddresses.isEmpty()) {
            return Collections.emptyList();
        }
        boolean isMatterServiceType = isMatterServiceType(str);
        ArrayList<InetAddress> arrayList = new ArrayList<>();
        for (InetAddress inetAddress : selectAddresses) {
            if (inetAddress == null) {
                hostAddress = null;
            } else {
                hostAddress = inetAddress.getHostAddress();
            }
            // Entries with no host text are skipped before the limit check, so they never end the
            // loop.
            if (hostAddress == null || hostAddress.length() == 0) {
                continue;
            }
            boolean limited = addressFilter.isLimited();
            // A limited filter ends the loop instead of skipping an entry: for a non-operational
            // service, or when isWithinLimit(j) is false, the addresses accepted so far are
            // returned.
            if (limited && !isMatterServiceType || limited && !addressFilter.isWithinLimit(j)) {
                break;
            }
            if (addressFilter.accept(hostAddress)) {
                arrayList.add(inetAddress);
            }
        }
        return arrayList;
    }

    // Collects keys seen within the given age and removes stale entries from the map
    public static Set<String> collectFreshKeys(Map<String, Long> map, long j, long j2) {
        // j is the current time and j2 the maximum age. With j=10000 and j2=3000, an entry stamped
        // 6000 (age 4000) is removed, while entries stamped 8000 or exactly 7000 are kept. Null
        // stamps are also removed, so the map must support iterator removal.
        LinkedHashSet<String> linkedHashSet = new LinkedHashSet<>();
        if (map == null || map.isEmpty()) {
            return linkedHashSet;
        }
        Iterator<Map.Entry<String, Long>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Long> next = it.next();
            Long value = next.getValue();
            if (value == null || j - value.longValue() > j2) {
                it.remove();
            } else {
                linkedHashSet.add(next.getKey());
            }
        }
        return linkedHashSet;
    }
}
