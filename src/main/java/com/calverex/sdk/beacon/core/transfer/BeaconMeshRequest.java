/*
 * Builds the encrypted beacon-mesh activation payload for one scanned device, sends it through the
 * base request, and reports the device's reply or an error to a single callback. The constructor
 * takes a snapshot of the mesh keys, IV index, node id, capability byte and pair credential
 * (pairKey plus device random) from the cache. forePlay first checks for cancellation and a stale
 * credential, then builds either one 50-byte extended-advertising packet or two 26-byte legacy
 * packets and passes them to setSendData and startSend. Both layouts encrypt with AES-CFB, using
 * pairKey as the key and an IV that begins with the four device-random bytes. Replies reach
 * handleBeaconMessage, and errors pass through onError, which hands the first one to the callback
 * and then drops the callback.
 */
package com.calverex.sdk.beacon.core.transfer;

import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.text.TextUtils;

import com.calverex.sdk.ble.utils.BLog;
import com.calverex.sdk.bluetooth.AESCFBUtils;
import com.calverex.sdk.bluetooth.BaseBeaconRequest;
import com.calverex.sdk.bluetooth.BeaconActInfo;
import com.calverex.sdk.bluetooth.BeaconMessage;
import com.calverex.sdk.bluetooth.ByteUtils;
import com.calverex.sdk.bluetooth.CheckSumUtils;
import com.calverex.sdk.bluetooth.NodeAddressUtils;
import com.calverex.smart.android.blemesh.bean.SearchDeviceBean;
import com.calverex.smart.android.common.utils.HexUtil;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.bean.SigMeshBean;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Beacon mesh activation request: assembles, encrypts and sends the packets
 */
public class BeaconMeshRequest extends BaseBeaconRequest {

    public static final String TAG = "BeaconMeshRequest";

    public static final long RECEIVE_TIMEOUT_MS = 3000L;

    /**
     * Error codes sent by deliverIfNotSendable: the first when the shared cancel flag is set, the
     * second when the cached credential generation no longer matches the snapshot.
     */
    public static final String ACTIVATOR_CANCELED_CODE = "ACTIVATOR_CANCELED";
    public static final String DEVICE_RAND_CHANGED_CODE = "DEVICE_RAND_CHANGED";

    /**
     * Set only when all constructor arguments are non-null; onError sets it back to null once an
     * error has been reported, so later errors are only logged.
     */
    public IThingDataCallback<BeaconActInfo> callback;
    /**
     * Two zero bytes placed at offsets 41-42 of the 44-byte legacy plaintext; the extended layout
     * has no such tail.
     */
    public final byte[] tailBytes = {(byte) 0x00, (byte) 0x00};

    public SigMeshBean sigMeshBean;
    /**
     * Always two bytes: decoded from the hex argument when capability bit 0 is set, otherwise
     * 0x0000. It is copied to offsets 39-40 of both plaintext layouts.
     */
    public byte[] publishAddress;      // 发布地址

    /**
     * Shared with the activation session through setCancelFlag; while it is null the request never
     * counts as cancelled.
     */
    public AtomicBoolean cancelFlag;

    public String mac;
    /**
     * Capability byte from the scan bean. Only bit 0 (publish address) is read from this field;
     * the extended-advertising bit is read from the cached copy instead.
     */
    public byte category;
    public int nodeId;
    public String appKey;
    public String netKey;
    public int ivIndex;
    public String deviceRandom;
    public String pairKey;
    /**
     * Snapshot taken at construction time. Its generation is later compared with the cache by
     * isCredentialExpired to detect a pairKey that has been replaced since.
     */
    public BeaconMeshScanCache.PairCredential credential;

    /**
     * Returns early, without any callback, if any of the first, second or fourth argument is null;
     * the fields then keep their defaults and no send timing is configured.
     */
    public BeaconMeshRequest(SigMeshBean sigMeshBean, SearchDeviceBean searchDeviceBean, String publishAddress, IThingDataCallback<BeaconActInfo> callback) {

        if (sigMeshBean == null) {
            L.e(TAG, "[BeaconMeshRequest] SigMesh Bean is NULL");
            return;
        }
        if (searchDeviceBean == null) {
            L.e(TAG, "[BeaconMeshRequest] searchDeviceBean is NULL");
            return;
        }
        if (callback == null) {
            L.e(TAG, "[BeaconMeshRequest] callback is NULL");
            return;
        }
        this.callback = callback;
        this.sigMeshBean = sigMeshBean;
        this.netKey = sigMeshBean.getNetWorkkey();
        this.appKey = sigMeshBean.getAppkey();
        this.ivIndex = sigMeshBean.getIvIndex();

        // The node id looked up by mac is used three ways: as the request key, as the unicast
        // address in the plaintext, and as the expected uuid of the reply.
        nodeId = BeaconMeshScanCache.INSTANCE.getNodeId(searchDeviceBean.getMacAdress());
        this.category = searchDeviceBean.getBeaconMeshCategory();

        this.mac = searchDeviceBean.getMacAdress();
        this.credential = BeaconMeshScanCache.INSTANCE.getCredential(this.mac);
        // With no credential, pairKey and deviceRandom stay null, so both encrypt paths return
        // null and isCredentialExpired reports the request as expired.
        if (this.credential == null) {
            this.pairKey = null;
            this.deviceRandom = null;
            L.e(TAG, "[BeaconMeshRequest] pair credential is NULL, mac:" + this.mac);
        } else {
            this.pairKey = this.credential.pairKey;
            this.deviceRandom = this.credential.deviceRand;
            L.i(TAG, "[BeaconMeshRequest] mac:" + this.mac + ", freeze generation:" + this.credential.generation);
        }

        // Must run after category is assigned, because isPublishAddressNeeded reads it.
        if (isPublishAddressNeeded()) {
            this.publishAddress = HexUtil.hexStringToBytes(publishAddress);
        } else {
            this.publishAddress = new byte[]{0x00, 0x00};
        }
        setSendInterval(600);
        setSendTimeout(6000);
        setReceiveTimeout(8000);
        setRetryInterval(1500);
        setNeedResponse(true);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public String getRequestKey() {
        // The key is the decimal node id; for example, nodeId 5 gives "5".
        return String.valueOf(nodeId);
    }

    /**
     * @return true:需要发布地址；false：不需要发布地址
     */
    public final boolean isPublishAddressNeeded() {
        // Reads bit 0 of category; for example, 0x05 has bit 0 set, so a publish address is
        // needed.
        return hasAbility(0);
    }

    /**
     * 能力位，从0开始，1或0表示此位是或否
     * bit0. 是否需要发布地址
     * bit2. 是否支持拓展包
     *
     * @param pos pos需要小于8
     * @return true:存在某种能力；false：暂不支持
     */
    public final boolean hasAbility(int pos) {
        // Positions outside 0..7 are rejected and read as "no ability".
        if (pos > 7 || pos < 0) {
            L.e(TAG, "[getAbility] pos error:" + pos);
            return false;
        }
        // Shifts the wanted bit down to bit 0 and masks it. For category 0x05 at pos 2: 0x05>>2 =
        // 0x01, and &1 gives 1, so true. At pos 1: 0x02 & 1 = 0, so false. Sign extension of the
        // byte does not matter because of the mask.
        return ((this.category >> pos) & 0x01) == 1;
    }

    /**
     * Same bit test as hasAbility, but on a byte passed in; isSupportExtAdv uses it with the
     * cached category.
     */
    public final boolean hasAbilityBit(byte category, int pos) {
        if (pos > 7 || pos < 0) {
            L.e(TAG, "[getAbility] pos error:" + pos);
            return false;
        }
        return ((category >> pos) & 0x01) == 1;
    }

    /**
     * fore play
     *
     * @return true:success; false:fail
     */
    @Override
    public boolean forePlay() {
        L.d(TAG, "[forePlay]");
        // Checked before building anything, so a cancelled or stale request reports its error and
        // sends nothing.
        if (deliverIfNotSendable()) {
            return false;
        }
        byte[][] data;
        // 1. get encData
        if (isSupportExtAdv()) {
            L.i(TAG, "[forePlay] use ext adv");
            data = generateExtAdvPkg();
        } else {
            data = getAllPkgs();
        }
        // Null comes from a bad mac, a wrong key length, a missing or malformed credential, or an
        // encryption failure; the request returns false here without calling the error callback.
        if (data == null) {
            L.e(TAG, "[forePlay] data is NULL");
            return false;
        }
        // 2. record data
        setSendData(data);
        // 3. send data
        startSend();
        return true;
    }

    /**
     * Receive to the notification after success
     */
    @Override
    public void deliverSuccess() {
        super.deliverSuccess();
        L.i(TAG, "[deliverSuccess] success");
    }

    /**
     * errorCode:"ACTIVATOR_CANCELED" 激活者已被 cancel；
     *            "DEVICE_RAND_CHANGED" 设备 generation 已改变，pairKey 已过期
     *
     * @param errorCode 错误码
     * @param msg 错误详情
     */
    @Override
    public void deliverError(String errorCode, String msg) {
        // Also routed to onError, so the callback receives the same code and message.
        super.deliverError(errorCode, msg);
        L.e(TAG, "[deliverError] error:" + errorCode + ",msg:" + msg);
        this.onError(errorCode, msg);
    }

    /**
     * send over
     */
    @Override
    public void deliverOver() {
        super.deliverOver();
        L.i(TAG, "[deliverOver] over");
    }

    /**
     * 接收超时，回调错误
     */
    @Override
    public void deliverReceiveTimeout() {
        super.deliverReceiveTimeout();
        L.e(TAG, "[deliverReceiveTimeout] error, timeout");
        // A receive timeout reaches the callback under the code "TIMEOUT".
        this.onError("TIMEOUT", "send timeout");
    }

    @Override
    public int handleBeaconMessage(String receiveType, BeaconMessage play) {
        // Returns 0 only when the message is taken as this device's activation info; every other
        // message returns 1, which the log calls continue.
        if (play instanceof BeaconActInfo) {
            L.i(TAG, "[handleBeaconMessage] get success pkg");
            BeaconActInfo actInfo = (BeaconActInfo) play;
            // 判断uuid是否匹配
            String uuid = actInfo.getUuid();
            // The expected uuid is the node id turned into address bytes and then into a hex
            // string, compared as text with the reply's uuid.
            String checkUUID = NodeAddressUtils.toHexString(NodeAddressUtils.toAddressBytes(nodeId));
            if (!TextUtils.equals(checkUUID, uuid)) {
                BLog.d(TAG, "[handleBeaconMessage] nodeId is NOT match, ignore");
                return 1;
            }
            // 判断是否目标设备，mac地址是否匹配
            if (!TextUtils.equals(actInfo.getMac(), mac)) {
                L.d(TAG, "[handleBeaconMessage] mac is NOT match, RECEIVE_TYPE_CONTINUE");
                return 1;
            }
            // The publish address is attached only when bit 0 is set; otherwise the reply's own
            // value is left as it is.
            if (isPublishAddressNeeded()) {
                actInfo.setPublishAddress(HexUtil.bytesToHexString(this.publishAddress));
            }
            this.callback.onSuccess(actInfo);
            // Called after onSuccess to end the send cycle for this request.
            this.deliverOver();
            return 0;
        }
        return 1;
    }

    /**
     * 回调激活信息
     *
     * @param actInfo 激活信息
     * @return 0
     */
    public int handleActInfo(BeaconActInfo actInfo) {
        L.i(TAG, "[handlerActInfo] get success pkg isNeedPublishAddress():" + isPublishAddressNeeded()
                + ", publishAddress:" + HexUtil.bytesToHexString(this.publishAddress));
        // Unlike handleBeaconMessage, this sets the publish address unconditionally (0000 when not
        // needed), skips the uuid and mac checks, and does not call deliverOver.
        actInfo.setPublishAddress(HexUtil.bytesToHexString(this.publishAddress));
        this.callback.onSuccess(actInfo);
        L.d(TAG, "[handlerActInfo]  success");
        return 0;
    }

    /**
     * 回调错误，回调后不再持有callback
     *
     * @param code 错误码
     * @param msg  错误详情
     */
    public void onError(String code, String msg) {
        L.e(TAG, "[onError] code:" + code + ",msg:" + msg);
        // Copied to a local and then cleared, so each callback sees at most one onError.
        IThingDataCallback<BeaconActInfo> callback = this.callback;
        if (callback != null) {
            callback.onError(code, msg);
            this.callback = null;
        }
    }

    /**
     * 是否已取消
     *
     * @return true:已经cancel; false:没有cancel
     */
    public boolean isCancelled() {
        return this.cancelFlag != null && this.cancelFlag.get();
    }

    /**
     * 激活者已被取消或使用的 pair credential 已过期时，直接通过回调告知上层。
     *
     * @return true：请求已处置，调用方应终止发送/尝试；false：可继续发送
     */
    public boolean deliverIfNotSendable() {
        // Cancellation is tested before freshness, so a request that is both cancelled and stale
        // reports ACTIVATOR_CANCELED.
        if (isCancelled()) {
            L.e(TAG, "[deliverIfNotSendable] activator canceled, drop request, mac:" + this.mac);
            deliverError(ACTIVATOR_CANCELED_CODE, "activator canceled");
            return true;
        }
        if (isCredentialExpired()) {
            L.e(TAG, "[deliverIfNotSendable] credential expired, mac:" + this.mac
                    + ", used:" + (this.credential == null ? null : this.credential.generation)
                    + ", latest:" + BeaconMeshScanCache.INSTANCE.latestGenerationOf(this.mac));
            deliverError(DEVICE_RAND_CHANGED_CODE, "device generation changed, pairKey is expired");
            return true;
        }
        return false;
    }

    /**
     * 生成拓展广播包，mac 会去掉":"后保存
     *
     * @return 一个byte[50]的包：byte[0]类型，byte[1-6] mac，byte[7-49] 加密数据
     */
    public byte[][] generateExtAdvPkg() {
        // 1. 获取mac byte[6]
        String macBytes = this.mac = this.mac.replace(":", "");
        if (macBytes.length() != 12) {
            L.e(TAG, "[generateHeadAndMac] mac len is ERROR:" + macBytes.length());
            return null;
        }
        byte[] macBytesArray = HexUtil.hexStringToBytes(macBytes);
        if (macBytesArray.length != 6) {
            L.e(TAG, "[generateHeadAndMac] mac byte array length is error:" + macBytesArray.length);
            return null;
        }

        // 2. 封装发包内容
        byte[] encData = buildEncryptedPacket();
        if (encData == null) {
            L.e(TAG, "[getExtAdvPkg] data enc is NULL");
            return null;
        }

        // 3. assemble
        // byte[0]:type. byte[1-6]:mac. byte[7-49]:encryptPkg
        int sizeData = 1 + 6 + 43;
        byte[][] data = new byte[1][];
        // Type byte for the single extended packet, distinct from the legacy headers 0x48 and
        // 0x50.
        byte type = (byte) 0x68;
        byte[] rawPkg = new byte[sizeData];
        rawPkg[0] = type;
        System.arraycopy(macBytesArray, 0, rawPkg, 1, 6);
        // Copies the 43 bytes from buildEncryptedPacket into offsets 7..49, after the type byte
        // and the full 6-byte mac.
        System.arraycopy(encData, 0, rawPkg, 7, 43);

        data[0] = rawPkg.clone();
        return data.clone();
    }

    /**
     * 组建要发送的byte[]
     *
     * @return byte[44]:
     * [0-15]: 16byte 网络密钥；
     * [16-31]: 16byte 应用密钥；
     * [32]: 1byte 密钥索引(默认 0x00)；
     * [33-36]: 4byte IV index；
     * [37-38]: 2byte unicast地址；
     * [39-40]: 2byte 发布地址，不需要时为0x00；
     * [41-42]: 2byte 固定为0x00；
     * [43]: 1byte 校验码
     */
    public final byte[] assembleData() {
        // The hex key must decode to exactly 16 bytes, or the packet is not built.
        byte[] byteNetKey = HexUtil.hexStringToBytes(netKey);
        if (byteNetKey.length != 16) {
            L.e(TAG, "[assembleDataPacket] byteNetKey length error:" + byteNetKey.length);
            return null;
        }

        byte[] byteAppKey = HexUtil.hexStringToBytes(appKey);
        if (byteAppKey.length != 16) {
            L.e(TAG, "[assembleDataPacket] byteAppKey length error:" + byteAppKey.length);
            return null;
        }

        byte[] byteIvIndex = ByteUtils.intToFourBytes(ivIndex);

        // uniCastAddress
        byte[] byteUniCastAddress = ByteUtils.intToTwoBytes(nodeId);
        L.i(TAG, "[assembleData] uniCastAddress:" + nodeId + ", byteUniCastAddress:" + HexUtil.bytesToHexString(byteUniCastAddress));

        // 43 bytes = 16 + 16 + 1 + 4 + 2 + 2 + 2; the 44th byte, the checksum, is added below.
        byte[] rawPkg = new byte[16 + 16 + 1 + 4 + 2 + 2 + 2];
        // 网络密钥
        System.arraycopy(byteNetKey, 0, rawPkg, 0, 16);
        // 应用密钥
        System.arraycopy(byteAppKey, 0, rawPkg, 16, 16);
        // 密钥索引
        rawPkg[32] = 0x00;
        // IV Index
        System.arraycopy(byteIvIndex, 0, rawPkg, 33, 4);
        // unicast地址
        System.arraycopy(byteUniCastAddress, 0, rawPkg, 37, 2);
        // 发布地址
        System.arraycopy(publishAddress, 0, rawPkg, 39, 2);
        // 固定为0x00
        System.arraycopy(tailBytes, 0, rawPkg, 41, 2);
        // 校验码
        byte checkSum = CheckSumUtils.checkSum(rawPkg, 43);

        byte[] data = new byte[44];
        System.arraycopy(rawPkg, 0, data, 0, 43);
        data[43] = checkSum;

        L.d(TAG, "[assembleData] data length:" + rawPkg.length);
        return data.clone();
    }

    /**
     * Getting encrypted data
     *
     * @return Encrypted data
     */
    public final byte[] encryptAssembled() {
        byte[] data = assembleData();
        byte[] encData;
        if (data == null || data.length == 0) {
            L.e(TAG, "[getEncData] assembleData == null");
            return null;
        }

        // Checked after the plaintext is built, so missing credentials only show up as a null
        // result.
        if (TextUtils.isEmpty(pairKey) || TextUtils.isEmpty(deviceRandom)) {
            L.e(TAG, "[getEncData] pair credential is NULL:" + this.mac);
            return null;
        }
        // The device random must decode to 4 bytes (8 hex characters). The IV is those 4 bytes
        // followed by 12 zero bytes.
        byte[] md5 = HexUtil.hexStringToBytes(deviceRandom);
        if (md5.length != 4) {
            L.e(TAG, "[getEncData] device random is ERROR, mac:" + this.mac + ",random:" + deviceRandom);
            return null;
        }
        byte[] iv = new byte[16];
        System.arraycopy(md5, 0, iv, 0, 4);

        // 加密
        try {
            L.i(TAG, "[getEncData] data length:" + data.length + ",md5:" + HexUtil.bytesToHexString(iv));
            // pairKey is hex-decoded and used as the AES key; a key of bad length throws
            // InvalidKeyException, which is caught and turned into null.
            encData = AESCFBUtils.encrypt(data, HexUtil.hexStringToBytes(pairKey), iv);
            // A wrong length is only logged here; getAllPkgs then rejects anything that is not
            // exactly 44 bytes.
            if (encData.length != 44) {
                L.e(TAG, "[getEncData] enc data length is ERROR:" + encData.length);
            }
            L.d(TAG, "[getEncData] enc:" + HexUtil.bytesToHexString(encData));
            return encData.clone();
        } catch (InvalidAlgorithmParameterException
                | NoSuchPaddingException
                | IllegalBlockSizeException
                | NoSuchAlgorithmException
                | BadPaddingException
                | InvalidKeyException e) {
            L.e(TAG, "[getEncData] AESCFBUtils encrypt is ERROR!!!" + e.getMessage());
        }
        return null;
    }

    /**
     * 组建拓展包内容并加密
     * 明文 byte[41]:
     * [0-15]: 16byte 网络密钥；
     * [16-31]: 16byte 应用密钥；
     * [32]: 1byte 密钥索引(默认 0x00)；
     * [33-36]: 4byte IV index；
     * [37-38]: 2byte unicast地址；
     * [39-40]: 2byte 发布地址，不需要时为0x00；
     *
     * @return byte[43]：加密后的 0x00 + 明文 + 校验码
     */
    public final byte[] buildEncryptedPacket() {
        byte[] byteNetKey = HexUtil.hexStringToBytes(netKey);
        if (byteNetKey.length != 16) {
            L.e(TAG, "[assembleDataPacket] byteNetKey length error:" + byteNetKey.length);
            return null;
        }

        byte[] byteAppKey = HexUtil.hexStringToBytes(appKey);
        if (byteAppKey.length != 16) {
            L.e(TAG, "[assembleDataPacket] byteAppKey length error:" + byteAppKey.length);
            return null;
        }

        // ivIndex
        byte[] byteIvIndex = ByteUtils.intToFourBytes(ivIndex);

        // uniCastAddress
        byte[] byteUniCastAddress = ByteUtils.intToTwoBytes(nodeId);
        L.d(TAG, "[assembleData] uniCastAddress:" + nodeId + ", byteUniCastAddress:" + HexUtil.bytesToHexString(byteUniCastAddress));

        // 41 bytes: the same fields as the legacy layout without the two-byte tail; the 0x00
        // prefix and the checksum are added below.
        byte[] rawPkg = new byte[16 + 16 + 1 + 4 + 2 + 2];
        // 网络密钥
        System.arraycopy(byteNetKey, 0, rawPkg, 0, 16);
        // 应用密钥
        System.arraycopy(byteAppKey, 0, rawPkg, 16, 16);
        // 密钥索引
        rawPkg[32] = 0x00;
        // IV Index
        System.arraycopy(byteIvIndex, 0, rawPkg, 33, 4);
        // unicast地址
        System.arraycopy(byteUniCastAddress, 0, rawPkg, 37, 2);
        // 发布地址
        System.arraycopy(publishAddress, 0, rawPkg, 39, 2);

        L.i(TAG, "[assembleData] data length:" + rawPkg.length);

        // Same credential and random checks as encryptAssembled, producing the same IV shape.
        if (TextUtils.isEmpty(pairKey) || TextUtils.isEmpty(deviceRandom)) {
            L.e(TAG, "[getEncData] pair credential is NULL:" + this.mac);
            return null;
        }
        byte[] random = HexUtil.hexStringToBytes(deviceRandom);
        if (random.length != 4) {
            L.e(TAG, "[getEncData] device random is ERROR, mac:" + this.mac + ",random:" + deviceRandom);
            return null;
        }
        byte[] iv = new byte[16];
        System.arraycopy(random, 0, iv, 0, 4);

        // 校验码：按 0x00 + 明文 计算
        byte[] checkData = new byte[42];
        checkData[0] = 0x00;
        System.arraycopy(rawPkg, 0, checkData, 1, 41);
        byte checkSum = CheckSumUtils.checkSum(checkData, 42);

        // 加密
        try {
            byte[] data = new byte[43];
            data[0] = 0x00;
            System.arraycopy(rawPkg, 0, data, 1, 41);
            data[42] = checkSum;
            L.d(TAG, "[getEncData] data length:" + data.length + ",deviceRandIv:" + HexUtil.bytesToHexString(iv));
            byte[] encData = AESCFBUtils.encrypt(data, HexUtil.hexStringToBytes(pairKey), iv);
            // A wrong length is only logged; generateExtAdvPkg copies exactly 43 bytes from the
            // result.
            if (encData.length != 43) {
                L.e(TAG, "[getEncData] enc data length is ERROR:" + encData.length);
            }
            L.d(TAG, "[getEncData] enc:" + HexUtil.bytesToHexString(encData));
            return encData.clone();
        } catch (InvalidAlgorithmParameterException
                | NoSuchPaddingException
                | IllegalBlockSizeException
                | NoSuchAlgorithmException
                | BadPaddingException
                | InvalidKeyException e) {
            L.e(TAG, "[getEncData] AESCFBUtils encrypt is ERROR!!!" + e.getMessage());
            return null;
        }
    }

    /**
     * 是否支持拓展包
     * 1. 设备信息缓存存在
     * 2. 设备是否支持拓展包
     * 3. 手机是否支持
     * 满足上面这些才可发送拓展包
     *
     * @return true:支持; false:不支持
     */
    public final boolean isSupportExtAdv() {
        // 0. 设备信息缓存是否存在
        if (BeaconMeshScanCache.INSTANCE.get(this.mac) == null) {
            L.e(TAG, "[isSupportExtAdv] device info cache is NULL");
            return false;
        }
        // 1. 是否支持拓展包
        if (!hasAbilityBit(BeaconMeshScanCache.INSTANCE.get(this.mac).beaconMeshCategory, 2)) {
            L.i(TAG, "[isSupportExtAdv] device is NOT support ext adv");
            return false;
        }
        // 2. 手机是否支持
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }
        // The extended-advertising queries exist only from Android O; earlier versions always get
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!mBluetoothAdapter.isLeExtendedAdvertisingSupported()) {
                return false;
            }

            int supportedDataLength = mBluetoothAdapter.getLeMaximumAdvertisingDataLength();
            //判断手机的支持数据长度是否大于拓展包的长度50。
            if (supportedDataLength < 50) {
                L.e(TAG, "[isSupportExtAdv] NO support! phone support max adv length:" + supportedDataLength);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 将44byte加密数据拆成两包，每包：
     * [0-3]：4byte包头(类型+mac后3byte)
     * [4-25]：22byte加密数据
     *
     * @return 两个byte[26]的包
     */
    public final byte[][] getAllPkgs() {
        byte[] encData = encryptAssembled();
        // Only an exactly 44-byte ciphertext is split; anything else yields null.
        if (encData == null || encData.length != 44) {
            L.e(TAG, "[getAllPkg] getEncData is NULL");
            return null;
        }
        // copyOfRange 后一项不包含在内
        byte[] d1 = Arrays.copyOfRange(encData, 0, 22);
        byte[] d2 = Arrays.copyOfRange(encData, 22, 44);

        L.d(TAG, "[getAllPkg] firstData:" + HexUtil.bytesToHexString(d1));
        L.d(TAG, "[getAllPkg] secondData:" + HexUtil.bytesToHexString(d2));

        // The first half gets header type 0x48 and the second 0x50, each followed by the last
        // three mac bytes.
        byte[] encData1 = getPkg(true, d1);
        byte[] encData2 = getPkg(false, d2);

        // 0. assemble
        byte[][] data = new byte[2][22];
        data[0] = encData1;
        data[1] = encData2;

        L.d(TAG, "[getAllPkg] firstData enc:" + HexUtil.bytesToHexString(encData1));
        L.d(TAG, "[getAllPkg] secondData enc:" + HexUtil.bytesToHexString(encData2));

        return data.clone();
    }

    /**
     * 组建一个包需要的内容
     *
     * @param isFirstPkg 是否是第一个包
     * @param data       需要封装的内容
     * @return byte[26]
     */
    public final byte[] getPkg(boolean isFirstPkg, byte[] data) {
        // 0.获取header
        byte[] header1 = generateHeadAndMac(isFirstPkg);
        if (header1 == null) {
            L.e(TAG, "[getPkg1] header1 is NULL");
            return null;
        }

        // 26 bytes = a 4-byte header (type plus 3 mac bytes) followed by 22 ciphertext bytes.
        byte[] pkg = new byte[22 + 4];
        // 1. copy header
        System.arraycopy(header1, 0, pkg, 0, header1.length);
        // 2. copy data
        System.arraycopy(data, 0, pkg, header1.length, 22);
        return pkg.clone();
    }

    /**
     * 获取header和mac地址的后三个字节，mac 会去掉":"后保存
     *
     * @param isFirst: :是否是第一个包
     * @return [0-3]总共4位：包头1位+mac后3位，[0]=0x48(第一个包)或0x50(第二个包)
     */
    public final byte[] generateHeadAndMac(Boolean isFirst) {
        // 1. 获取type
        int type = isFirst ? 0x48 : 0x50;

        // 2. 获取mac byte[3]
        String macBytes = this.mac = this.mac.replace(":", "");
        // Fewer than 12 characters is rejected; longer strings pass, since only the last six
        // characters are used.
        if (macBytes.length() < 12) {
            L.e(TAG, "[generateHeadAndMac] mac len is ERROR:" + macBytes.length());
            return null;
        }
        // For example, "AABBCCDDEEFF" gives "DDEEFF", so the first header is 48 DD EE FF.
        macBytes = getMacSuffix(macBytes);
        byte[] macBytesArray = HexUtil.hexStringToBytes(macBytes);
        if (macBytesArray.length != 3) {
            L.e(TAG, "[generateHeadAndMac] mac byte array length is error:" + macBytesArray.length);
            return null;
        }

        // 3. assemble
        byte[] data = new byte[4];
        data[0] = (byte) type;
        System.arraycopy(macBytesArray, 0, data, 1, macBytesArray.length);

        return data.clone();
    }

    /**
     * 取mac最后6个字符(3个字节)
     *
     * @param mac 源mac
     * @return 取后3字节后的mac
     */
    public final String getMacSuffix(String mac) {
        String suffixMac = mac;
        // Strings shorter than 6 characters come back unchanged, and the caller's 3-byte check
        // then rejects them.
        if (suffixMac.length() >= 6) {
            suffixMac = mac.substring(mac.length() - 6);
        }
        return suffixMac;
    }

    /**
     * 获取node id
     *
     * @return node id
     */
    public int getNodeId() {
        return this.nodeId;
    }

    /**
     * 获取当前报文对应的 pair credential。
     *
     * @return credential，未配置凭据时返回 null
     */
    public BeaconMeshScanCache.PairCredential getCredential() {
        return this.credential;
    }

    /**
     * 判断当前报文是否属于取消标记持有者。
     *
     * @param flag 当前激活会话的取消标记
     * @return true：是当前激活者持有的标记
     */
    public boolean isSameCancelFlag(Object flag) {
        // Compares by reference, so only the exact flag object that was set matches; a null flag
        // never matches.
        return this.cancelFlag != null && this.cancelFlag == flag;
    }

    /**
     * 检查 pairKey/deviceRand 是否仍与快照时一致。
     */
    public boolean isCredentialExpired() {
        // A missing or incomplete credential counts as expired; otherwise the cache decides
        // whether the snapshot's generation is still current for this mac.
        if (this.credential == null || !this.credential.isComplete()) {
            return true;
        }
        return !BeaconMeshScanCache.INSTANCE.isCredentialFresh(this.mac, this.credential.generation);
    }

    /**
     * 设置取消标记
     *
     * @param cancelFlag 标记
     */
    public void setCancelFlag(AtomicBoolean cancelFlag) {
        this.cancelFlag = cancelFlag;
    }

    public String getMac() {
        // Returns the colon-less form once either packet builder has run.
        return mac;
    }
}
