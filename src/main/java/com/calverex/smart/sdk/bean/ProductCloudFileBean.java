/*
 * A mutable bean of six private fields, each read and written only through its own getter and
 * setter pair, with no checks or defaults beyond Java's: null strings, false and zero until set.
 */
package com.calverex.smart.sdk.bean;

/** The cloud's DP-engine file of a product: where to fetch it, its name, version and size. */
public class ProductCloudFileBean {
    private String productId;
    private String url;
    private String name;
    private String latestVersion;
    private boolean needUpgrade;
    private long size;

    public String getProductId() { return productId; }
    public void setProductId(String productId) { this.productId = productId; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLatestVersion() { return latestVersion; }
    public void setLatestVersion(String latestVersion) { this.latestVersion = latestVersion; }
    /**
     * The boolean field's getter takes the is-prefix form, so bean readers see the property as
     * needUpgrade.
     */
    public boolean isNeedUpgrade() { return needUpgrade; }
    public void setNeedUpgrade(boolean needUpgrade) { this.needUpgrade = needUpgrade; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
}
