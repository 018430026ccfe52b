/*
 * An immutable set of filters for pairing one classic or BLE Bluetooth device: name prefix or name
 * regex, exact address, service UUIDs, manufacturer data with an optional mask, single-device mode
 * and a timeout. The constructor is private, so instances come only from the nested Builder's
 * build(), either directly or through the static factory methods that preset common combinations.
 * The Builder keeps the two name filters mutually exclusive and treats manufacturer data as
 * all-or-nothing, with -1 and null meaning "unset". Callers read the result through getters and
 * the has*Filter checks, which tell which filters are active.
 */
package com.calverex.smart.android.common.cdmbluetooth.request;

import android.os.ParcelUuid;

import com.calverex.smart.android.common.cdmbluetooth.model.CdmBleDeviceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 蓝牙（BLE / 经典蓝牙）CDM 配对请求
 * <p>
 * 可设置的过滤条件：
 * <ul>
 *   <li>设备名称前缀</li>
 *   <li>设备名称正则表达式（与名称前缀互斥）</li>
 *   <li>设备 MAC 地址</li>
 *   <li>多个 Service UUID</li>
 *   <li>Manufacturer Data（厂商公司 ID、数据及可选掩码）</li>
 *   <li>单设备模式</li>
 * </ul>
 */
public class CdmBleAssociationRequest {

    /**
     * Defaults to BLE through the Builder, but it becomes null if setDeviceType(null) is called.
     */
    private final CdmBleDeviceType deviceType;
    private final String namePrefix;
    private final Pattern namePattern;
    private final String address;
    /**
     * Null, never empty, when no UUID was added; otherwise an unmodifiable copy of the Builder's
     * list.
     */
    private final List<ParcelUuid> serviceUuids;
    /**
     * -1 means unset; any other value has passed setManufacturerData's 0..0xFFFF check.
     */
    private final int manufacturerCompanyId;
    private final byte[] manufacturerData;
    /**
     * Either null or exactly as long as manufacturerData, because setManufacturerData rejects a
     * mask of any other length.
     */
    private final byte[] manufacturerDataMask;
    private final boolean singleDevice;
    /**
     * Stored as given, with no range check; the Builder default is 0.
     */
    private final long timeoutMs;

    /**
     * Only Builder.build() calls this, and every mutable input is copied, so later changes to the
     * Builder or to the caller's arrays and list do not alter a request that has already been
     * built.
     */
    private CdmBleAssociationRequest(Builder builder) {
        this.deviceType = builder.deviceType;
        this.namePrefix = builder.namePrefix;
        this.namePattern = builder.namePattern;
        this.address = builder.address;
        // copy list to prevent external mutation
        this.serviceUuids = (builder.serviceUuids != null && !builder.serviceUuids.isEmpty())
                ? Collections.unmodifiableList(new ArrayList<>(builder.serviceUuids))
                : null;
        this.manufacturerCompanyId = builder.manufacturerCompanyId;
        // The arrays are copied here as well, so each built request owns its arrays apart from the
        // Builder and from any other request built by the same Builder.
        this.manufacturerData = builder.manufacturerData != null
                ? Arrays.copyOf(builder.manufacturerData, builder.manufacturerData.length) : null;
        this.manufacturerDataMask = builder.manufacturerDataMask != null
                ? Arrays.copyOf(builder.manufacturerDataMask, builder.manufacturerDataMask.length) : null;
        this.singleDevice = builder.singleDevice;
        this.timeoutMs = builder.timeoutMs;
    }

    // ==================== Getters ====================

    /** @return 设备类型（经典 / BLE） */
    public CdmBleDeviceType getDeviceType() {
        return deviceType;
    }

    /** @return 设备名称前缀 */
    public String getNamePrefix() {
        return namePrefix;
    }

    /** @return 设备名称正则表达式，与 namePrefix 互斥 */
    public Pattern getNamePattern() {
        return namePattern;
    }

    /** @return 设备 MAC 地址（精确匹配） */
    public String getAddress() {
        return address;
    }

    /** @return Service UUID 列表（不可变视图，未设置时为 null） */
    public List<ParcelUuid> getServiceUuids() {
        // Calling add or remove on the returned list throws UnsupportedOperationException, because
        // the list is wrapped with Collections.unmodifiableList.
        return serviceUuids;
    }

    /** @return 是否为单设备模式 */
    public boolean isSingleDevice() {
        return singleDevice;
    }

    /** @return 配对超时时间（毫秒） */
    public long getTimeoutMs() {
        return timeoutMs;
    }

    /** @return 是否有名称过滤条件 */
    public boolean hasNameFilter() {
        // An empty prefix still counts as a name filter, unlike hasAddressFilter, which ignores an
        // empty address.
        return namePrefix != null || namePattern != null;
    }

    /** @return 是否有设备地址过滤条件 */
    public boolean hasAddressFilter() {
        // An empty address string is treated the same as no address filter.
        return address != null && !address.isEmpty();
    }

    /** @return 是否有 Service UUID 过滤条件 */
    public boolean hasServiceUuidFilter() {
        // True exactly when at least one UUID was added, because the constructor stores an empty
        // list as null.
        return serviceUuids != null && !serviceUuids.isEmpty();
    }

    /** @return 厂商公司 ID（-1 表示未设置） */
    public int getManufacturerCompanyId() {
        return manufacturerCompanyId;
    }

    /** @return 厂商数据字节数组（副本） */
    public byte[] getManufacturerData() {
        // Returns a fresh copy each call, so changes the caller makes to it never reach this
        // request.
        return manufacturerData != null ? Arrays.copyOf(manufacturerData, manufacturerData.length) : null;
    }

    /** @return 厂商数据掩码（副本） */
    public byte[] getManufacturerDataMask() {
        return manufacturerDataMask != null ? Arrays.copyOf(manufacturerDataMask, manufacturerDataMask.length) : null;
    }

    /** @return 是否有厂商数据过滤条件 */
    public boolean hasManufacturerDataFilter() {
        // Needs both a company id and non-empty data; setManufacturerData always sets or clears
        // the two together, so in practice this matches "a manufacturer filter was set".
        return manufacturerCompanyId >= 0 && manufacturerData != null && manufacturerData.length > 0;
    }

    @Override
    public String toString() {
        // Prints a summary rather than raw contents: the company id is printed as 4-digit hex (76
        // becomes 0x004C), and the UUIDs and manufacturer data are shown only as a count and a
        // length.
        return "CdmBleAssociationRequest{" +
                "type=" + deviceType +
                ", prefix='" + namePrefix + '\'' +
                ", pattern=" + (namePattern != null ? namePattern.pattern() : null) +
                ", address='" + address + '\'' +
                ", serviceUuids=" + (serviceUuids != null ? serviceUuids.size() + " UUIDs" : "null") +
                ", mfdCompanyId=" + (manufacturerCompanyId >= 0 ? String.format("0x%04X", manufacturerCompanyId) : "none") +
                ", mfdDataLen=" + (manufacturerData != null ? manufacturerData.length : 0) +
                ", singleDevice=" + singleDevice +
                ", timeout=" + timeoutMs +
                '}';
    }

    // ==================== 工厂方法 ====================

    /**
     * 创建 BLE 设备配对请求（按名称前缀过滤）
     */
    public static CdmBleAssociationRequest withBleNamePrefix(String prefix) {
        // A BLE request that allows several devices; passing a null prefix gives a request with no
        // name filter.
        return new Builder().setDeviceType(CdmBleDeviceType.BLE)
                .setNamePrefix(prefix)
                .build();
    }

    /**
     * 创建 BLE 设备配对请求（单设备模式）
     */
    public static CdmBleAssociationRequest withBleNamePrefixSingleDevice(String prefix) {
        return new Builder().setDeviceType(CdmBleDeviceType.BLE)
                .setNamePrefix(prefix)
                .setSingleDevice(true)
                .build();
    }

    /**
     * 创建 BLE 设备配对请求（按设备地址匹配）
     */
    public static CdmBleAssociationRequest withBleAddress(String address) {
        // The address-based factories also turn on single-device mode, unlike the name-prefix
        // ones.
        return new Builder().setDeviceType(CdmBleDeviceType.BLE)
                .setAddress(address)
                .setSingleDevice(true)
                .build();
    }

    /**
     * 创建经典蓝牙配对请求（按名称前缀过滤）
     */
    public static CdmBleAssociationRequest withClassicNamePrefix(String prefix) {
        return new Builder().setDeviceType(CdmBleDeviceType.CLASSIC)
                .setNamePrefix(prefix)
                .build();
    }

    /**
     * 创建经典蓝牙配对请求（按设备地址匹配）
     */
    public static CdmBleAssociationRequest withClassicAddress(String address) {
        return new Builder().setDeviceType(CdmBleDeviceType.CLASSIC)
                .setAddress(address)
                .setSingleDevice(true)
                .build();
    }

    /**
     * 创建 BLE 设备配对请求（按厂商数据过滤，单设备模式）
     *
     * @param companyId         厂商公司 ID（支持 0x0000 ~ 0xFFFF）
     * @param manufacturerData  厂商数据字节数组
     * @param manufacturerDataMask 掩码（可 null）
     */
    public static CdmBleAssociationRequest withBleManufacturerData(int companyId,
                                                                     byte[] manufacturerData,
                                                                     byte[] manufacturerDataMask) {
        // A company id above 0xFFFF, or a mask whose length differs from the data, throws
        // IllegalArgumentException. A negative id or empty data does not throw; it quietly gives a
        // request with no manufacturer filter that is still in single-device mode.
        return new Builder().setDeviceType(CdmBleDeviceType.BLE)
                .setManufacturerData(companyId, manufacturerData, manufacturerDataMask)
                .setSingleDevice(true)
                .build();
    }

    /**
     * 创建默认 BLE 配对请求（无过滤）
     */
    public static CdmBleAssociationRequest createDefaultBle() {
        // Setting BLE here matches the Builder's default type but states it explicitly.
        return new Builder().setDeviceType(CdmBleDeviceType.BLE).build();
    }

    /**
     * 创建默认经典蓝牙配对请求（无过滤）
     */
    public static CdmBleAssociationRequest createDefaultClassic() {
        return new Builder().setDeviceType(CdmBleDeviceType.CLASSIC).build();
    }

    // ==================== Builder ====================

    /**
     * 配对请求构建器
     */
    public static class Builder {
        private CdmBleDeviceType deviceType = CdmBleDeviceType.BLE;
        private String namePrefix;
        private Pattern namePattern;
        private String address;
        private List<ParcelUuid> serviceUuids;
        /**
         * -1 is the "no manufacturer filter" sentinel that setManufacturerData and
         * clearManufacturerData restore.
         */
        private int manufacturerCompanyId = -1;
        private byte[] manufacturerData;
        private byte[] manufacturerDataMask;
        private boolean singleDevice = false;
        private long timeoutMs = 0;

        /**
         * 设置设备类型
         *
         * @param type 经典蓝牙 / BLE
         */
        public Builder setDeviceType(CdmBleDeviceType type) {
            this.deviceType = type;
            return this;
        }

        /**
         * 按设备名称前缀过滤
         * <p>
         * 与 {@link #setNamePattern(Pattern)} 互斥，设置非 null 值时清除名称正则。
         */
        public Builder setNamePrefix(String prefix) {
            // Passing null clears only the prefix and leaves any existing pattern:
            // setNamePattern(p).setNamePrefix(null) keeps p.
            this.namePrefix = prefix;
            if (prefix != null) {
                this.namePattern = null;
            }
            return this;
        }

        /**
         * 按设备名称正则表达式过滤
         * <p>
         * 与 {@link #setNamePrefix(String)} 互斥，设置非 null 值时清除名称前缀。
         */
        public Builder setNamePattern(Pattern pattern) {
            this.namePattern = pattern;
            if (pattern != null) {
                this.namePrefix = null;
            }
            return this;
        }

        /**
         * 按设备地址过滤
         */
        public Builder setAddress(String address) {
            this.address = address;
            return this;
        }

        /**
         * 添加单个 Service UUID
         * <p>
         * 可多次调用以添加多个 UUID。
         */
        public Builder addServiceUuid(ParcelUuid serviceUuid) {
            // The list is created on first use, and null UUIDs are not rejected.
            if (this.serviceUuids == null) {
                this.serviceUuids = new ArrayList<>();
            }
            this.serviceUuids.add(serviceUuid);
            return this;
        }

        /**
         * 添加单个 Service UUID（字符串形式，转换为 ParcelUuid）
         *
         * @param uuid Service UUID 字符串
         */
        public Builder addServiceUuid(String uuid) {
            // ParcelUuid.fromString throws IllegalArgumentException for text that is not a valid
            // UUID.
            return addServiceUuid(ParcelUuid.fromString(uuid));
        }

        /**
         * 批量设置 Service UUID 列表（覆盖已有列表）
         */
        public Builder setServiceUuids(List<ParcelUuid> serviceUuids) {
            if (serviceUuids != null) {
                // Copied so that later edits to the caller's list do not leak in; an empty list
                // given here ends up as null in the built request.
                this.serviceUuids = new ArrayList<>(serviceUuids);
            } else {
                this.serviceUuids = null;
            }
            return this;
        }

        /**
         * 清除所有已添加的 Service UUID
         */
        public Builder clearServiceUuids() {
            this.serviceUuids = null;
            return this;
        }

        /**
         * 按厂商数据过滤
         * <p>
         * companyId 为负或数据为空时清除厂商数据过滤。
         *
         * @param companyId          厂商公司 ID（范围 0x0000 ~ 0xFFFF）
         * @param manufacturerData   厂商数据字节数组
         * @param manufacturerDataMask 掩码字节数组（可 null，非 null 时长度须与数据一致）
         */
        public Builder setManufacturerData(int companyId, byte[] manufacturerData, byte[] manufacturerDataMask) {
            // The clearing case is checked before the range check, so a negative id clears the
            // filter instead of throwing. For example, (-5, {1}, null) clears it, (0x10000, {1},
            // null) throws, and (0x004C, {1,2}, {0x7F}) throws because the mask length does not
            // match.
            if (companyId < 0 || manufacturerData == null || manufacturerData.length == 0) {
                this.manufacturerCompanyId = -1;
                this.manufacturerData = null;
                this.manufacturerDataMask = null;
                return this;
            }
            if (companyId > 0xFFFF) {
                throw new IllegalArgumentException("companyId out of range (0~0xFFFF): " + companyId);
            }
            if (manufacturerDataMask != null && manufacturerDataMask.length != manufacturerData.length) {
                throw new IllegalArgumentException(
                        "manufacturer data mask length must match data length: "
                                + "data=" + manufacturerData.length + ", mask=" + manufacturerDataMask.length);
            }
            this.manufacturerCompanyId = companyId;
            // Copies are stored, so the caller can reuse its arrays without affecting this
            // Builder.
            this.manufacturerData = Arrays.copyOf(manufacturerData, manufacturerData.length);
            this.manufacturerDataMask = manufacturerDataMask != null
                    ? Arrays.copyOf(manufacturerDataMask, manufacturerDataMask.length)
                    : null;
            return this;
        }

        /**
         * 清除厂商数据过滤
         */
        public Builder clearManufacturerData() {
            this.manufacturerCompanyId = -1;
            this.manufacturerData = null;
            this.manufacturerDataMask = null;
            return this;
        }

        /**
         * 是否只允许配对单个设备
         */
        public Builder setSingleDevice(boolean single) {
            this.singleDevice = single;
            return this;
        }

        /**
         * 配对超时时间（毫秒）
         */
        public Builder setTimeoutMs(long timeoutMs) {
            // Taken as given; a zero or negative value is not rejected.
            this.timeoutMs = timeoutMs;
            return this;
        }

        /**
         * 构建配对请求
         */
        public CdmBleAssociationRequest build() {
            // Can be called more than once; each call returns an independent request built from
            // the Builder's current state.
            return new CdmBleAssociationRequest(this);
        }
    }
}
