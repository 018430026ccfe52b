// Stand-in for the Matter controller library (chip): a controller of one fabric that reaches the stand-in Matter
// nodes (stubs/matternode) over UDP, one JSON request per datagram ({"op", "fabric", "node", …} → {"status", …}).
// Operational nodes are found through the platform's DNS-SD resolver, by their instance name
// "<compressed fabric id>-<node id>" (16 hex digits each) of type "_matter._tcp"; commissionees are reached by
// address with their setup PIN (PASE). The fabric table lives in the platform's key-value store and holds 5 fabrics:
// a sixth fails with CHIP error 0x0B. Device pointers are handles of the sessions this process opened.
package chip.devicecontroller;

import chip.devicecontroller.model.ChipAttributePath;
import chip.devicecontroller.model.ChipEventPath;
import chip.devicecontroller.model.NodeState;
import chip.platform.AndroidChipPlatform;
import chip.platform.ChipMdnsCallback;
import chip.platform.KeyValueStoreManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class ChipDeviceController {
    public static final long CHIP_ERROR_NO_MEMORY = 0x0B;
    private static final int FABRIC_TABLE_SIZE = 5;
    private static final String FABRICS_KEY = "chip.fabrics";
    private static final AtomicLong POINTERS = new AtomicLong(0x1000);
    private static final Map<Long, Session> SESSIONS = new ConcurrentHashMap<>();

    public interface NOCChainIssuer {
        void onNOCChainGenerationNeeded(CSRInfo csrInfo, AttestationInfo attestationInfo);
    }

    /** An open session: the node, where it answers and the fabric it is reached on. */
    static final class Session {
        final long nodeId;
        final InetSocketAddress address;
        final long compressedFabricId;

        Session(long nodeId, InetSocketAddress address, long compressedFabricId) {
            this.nodeId = nodeId;
            this.address = address;
            this.compressedFabricId = compressedFabricId;
        }
    }

    private final ControllerParams params;
    private final long compressedFabricId;
    private final Map<Long, NetworkLocation> locations = new ConcurrentHashMap<>();
    private final Map<Long, Long> commissionees = new ConcurrentHashMap<>();
    private final Map<Long, Long> operational = new ConcurrentHashMap<>();
    private NOCChainIssuer nocChainIssuer;
    private AttestationTrustStoreDelegate trustStore;
    private volatile boolean closed;
    /** The NOC chains handed back for commissionees, last first. */
    public final List<ControllerParams> issuedChains = new ArrayList<>();

    /**
     * This loads nothing, because the stub has no native part. In the library, loadJni loads the
     * native controller library.
     */
    public static void loadJni() {
    }

    public ChipDeviceController(ControllerParams params) {
        if (params.rootCertificate == null || params.operationalCertificate == null) {
            throw new ChipDeviceControllerException(0x2F, "invalid certificates");
        }
        this.params = params;
        this.compressedFabricId = compress(params.rootCertificate, params.fabricId);
        addFabric(params.fabricId);
    }

    private static long compress(byte[] root, long fabricId) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(root);
            digest.update(ByteBuffer.allocate(8).putLong(fabricId).array());
            return ByteBuffer.wrap(digest.digest()).getLong() & Long.MAX_VALUE;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static KeyValueStoreManager store() {
        AndroidChipPlatform platform = AndroidChipPlatform.current();
        return platform == null ? null : platform.getKeyValueStore();
    }

    private static void addFabric(long fabricId) {
        KeyValueStoreManager store = store();
        if (store == null) {
            return;
        }
        Set<String> fabrics = new LinkedHashSet<>();
        String stored = store.get(FABRICS_KEY);
        if (stored != null && !stored.isEmpty()) {
            for (String id : stored.split(",")) {
                fabrics.add(id);
            }
        }
        if (!fabrics.contains(String.valueOf(fabricId)) && fabrics.size() >= FABRIC_TABLE_SIZE) {
            throw new ChipDeviceControllerException(CHIP_ERROR_NO_MEMORY, "fabric table full");
        }
        fabrics.add(String.valueOf(fabricId));
        store.set(FABRICS_KEY, String.join(",", fabrics));
    }

    public void setNOCChainIssuer(NOCChainIssuer issuer) {
        this.nocChainIssuer = issuer;
    }

    /**
     * The delegate is stored but never consulted in this stub, because no device attestation is
     * verified. The library asks it for PAA certificates while checking a commissionee.
     */
    public void setAttestationTrustStoreDelegate(AttestationTrustStoreDelegate delegate) {
        this.trustStore = delegate;
    }

    public long getCompressedFabricId() {
        return compressedFabricId;
    }

    public long getFabricId() {
        return params.fabricId;
    }

    /** PASE with a commissionee at [address]:[port] with its setup PIN; the commissionee then asks for a NOC chain. */
    public void establishPaseConnection(long nodeId, String address, int port, long setupPincode) {
        InetSocketAddress to = new InetSocketAddress(address, port);
        JSONObject answer = request(to, op("pase").fluentPut("pin", setupPincode));
        if (answer.getIntValue("status") != 0) {
            throw new ChipDeviceControllerException(0x32, "PASE failed with node " + nodeId + ": " + answer.getString("error"));
        }
        long pointer = open(new Session(nodeId, to, 0));
        commissionees.put(nodeId, pointer);
        if (nocChainIssuer != null) {
            byte[] csr = answer.getString("csr") == null ? new byte[0]
                    : java.util.Base64.getDecoder().decode(answer.getString("csr"));
            // This stub passes empty DAC and PAI arrays, whereas the library hands over the
            // certificates the commissionee presented.
            nocChainIssuer.onNOCChainGenerationNeeded(new CSRInfo(csr), new AttestationInfo(new byte[0], new byte[0]));
        }
    }

    public long getDeviceBeingCommissionedPointer(long nodeId) {
        Long pointer = commissionees.get(nodeId);
        if (pointer == null) {
            throw new ChipDeviceControllerException(0x2D, "no commissionee " + nodeId);
        }
        return pointer;
    }

    /** The NOC chain for the commissionee; it joins this fabric. 0 when taken. */
    public long onNOCChainGeneration(ControllerParams chain) {
        if (chain.rootCertificate == null || chain.operationalCertificate == null || chain.operationalCertificate.length == 0) {
            return 0x2F;
        }
        synchronized (issuedChains) {
            issuedChains.add(0, chain);
        }
        return 0;
    }

    /** Finds the node through the platform's resolver, then opens a session to it. */
    public void getConnectedDevicePointer(final long nodeId, final GetConnectedDeviceCallbackJni.GetConnectedDeviceCallback callback) {
        if (closed) {
            callback.onConnectionFailure(nodeId, new ChipDeviceControllerException(0x03, "controller closed"));
            return;
        }
        Long open = operational.get(nodeId);
        if (open != null && SESSIONS.containsKey(open)) {
            callback.onDeviceConnected(open);
            return;
        }
        AndroidChipPlatform platform = AndroidChipPlatform.current();
        if (platform == null || platform.getServiceResolver() == null) {
            callback.onConnectionFailure(nodeId, new ChipDeviceControllerException(0x03, "no resolver"));
            return;
        }
        String instance = String.format(Locale.ROOT, "%016X-%016X", compressedFabricId, nodeId);
        // The CASE request and the callback run on whatever thread the resolver calls back on; a
        // resolver that answers at once finishes before this method returns. The library instead
        // reports the connection later from its own thread.
        platform.getServiceResolver().resolve(instance, "_matter._tcp", 0, 0, new ChipMdnsCallback() {
            @Override
            public void handleServiceResolve(String instanceName, String serviceType, String hostName, String address,
                    int port, Map<String, byte[]> textEntries, long callbackHandle, long contextHandle) {
                InetSocketAddress to = new InetSocketAddress(address, port);
                JSONObject answer = request(to, op("case").fluentPut("node", nodeId));
                if (answer.getIntValue("status") != 0) {
                    callback.onConnectionFailure(nodeId, new ChipDeviceControllerException(0x32, "CASE failed: " + answer));
                    return;
                }
                locations.put(nodeId, new NetworkLocation(address, port));
                long pointer = open(new Session(nodeId, to, compressedFabricId));
                operational.put(nodeId, pointer);
                callback.onDeviceConnected(pointer);
            }

            @Override
            public void handleServiceBrowse(String[] instanceNames, String serviceType, long callbackHandle, long contextHandle) {
            }
        });
    }

    public NetworkLocation getNetworkLocation(long nodeId) {
        return locations.get(nodeId);
    }

    /** Reads the attributes, fabric-filtered; the node answers with [endpoint, cluster, attribute, value] rows. */
    public void readAttributePath(ReportCallback callback, long devicePointer, List<ChipAttributePath> paths, int timeoutMs) {
        readPath(callback, devicePointer, paths, null, true, timeoutMs);
    }

    /** Reads the attributes; a fabric-filtered read gets only this fabric's entries of fabric-scoped lists. */
    public void readPath(ReportCallback callback, long devicePointer, List<ChipAttributePath> paths, List<ChipEventPath> eventPaths,
            boolean isFabricFiltered, int timeoutMs) {
        JSONArray wanted = new JSONArray();
        for (ChipAttributePath path : paths) {
            wanted.add(new long[]{path.endpointId, path.clusterId, path.attributeId});
        }
        // Neither timeoutMs nor eventPaths is sent to the node, so each read waits the fixed 3000
        // ms set in request and returns no events. The library uses the given timeout and reports
        // events for the event paths.
        JSONObject answer = invoke(devicePointer, op("read").fluentPut("paths", wanted).fluentPut("fabricFiltered", isFabricFiltered));
        if (answer.getIntValue("status") != 0) {
            callback.onError(null, new ChipDeviceControllerException(answer.getIntValue("status"), answer.getString("error")));
            return;
        }
        NodeState state = new NodeState();
        for (Object row : answer.getJSONArray("attributes")) {
            JSONArray r = (JSONArray) row;
            state.put(r.getIntValue(0), r.getLongValue(1), r.getLongValue(2), ChipClusters.value(r.get(3)));
        }
        callback.onReport(state);
    }

    /** Opens an enhanced commissioning window on the node with the given PIN. */
    public void openPairingWindowWithPIN(long devicePointer, int duration, long iteration, int discriminator,
            long setupPinCode, OpenCommissioningCallback callback) {
        JSONObject answer = invoke(devicePointer, op("open_window").fluentPut("timeout", duration)
                .fluentPut("iterations", iteration).fluentPut("discriminator", discriminator).fluentPut("pin", setupPinCode));
        Session session = SESSIONS.get(devicePointer);
        long nodeId = session == null ? 0 : session.nodeId;
        if (answer.getIntValue("status") != 0) {
            callback.onError(answer.getIntValue("status"), nodeId);
        } else {
            callback.onSuccess(nodeId, answer.getString("manualPairingCode"), answer.getString("qrCode"));
        }
    }

    public void shutdownCommissioning() {
        for (Long pointer : commissionees.values()) {
            SESSIONS.remove(pointer);
        }
        commissionees.clear();
    }

    /** Drops the CASE sessions; the next command opens a new one. */
    public void cleanSession() {
        for (Long pointer : operational.values()) {
            SESSIONS.remove(pointer);
        }
        operational.clear();
    }

    /**
     * This does nothing in this stub, which has no BLE transport to close.
     */
    public void closeBLEConnection() {
    }

    public void close() {
        closed = true;
        shutdownCommissioning();
        cleanSession();
    }

    private long open(Session session) {
        long pointer = POINTERS.incrementAndGet();
        SESSIONS.put(pointer, session);
        return pointer;
    }

    private JSONObject op(String name) {
        return new JSONObject().fluentPut("op", name).fluentPut("fabric", Long.toHexString(compressedFabricId))
                .fluentPut("fabricId", params.fabricId).fluentPut("vendorId", params.controllerVendorId);
    }

    /** A request on an open session; status 0x2D (no session) when the pointer is unknown. */
    static JSONObject invoke(long devicePointer, JSONObject request) {
        Session session = SESSIONS.get(devicePointer);
        if (session == null) {
            return new JSONObject().fluentPut("status", 0x2D).fluentPut("error", "no session");
        }
        return request(session.address, request.fluentPut("node", session.nodeId));
    }

    static JSONObject request(InetSocketAddress to, JSONObject request) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(3000);
            byte[] out = request.toJSONString().getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(out, out.length, to));
            byte[] buffer = new byte[65535];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            return JSON.parseObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new JSONObject().fluentPut("status", 0x32).fluentPut("error", e.toString());
        }
    }
}
