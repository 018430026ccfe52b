package com.calverex.smart.home.sdk.bean;

/**
 * What the cloud knows of a product before one of its devices is paired.
 */
public class ConfigProductInfoBean {
    public String productId;
    public String name;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
