/*
 * Reports a product id for a device once the guard allows it. reportProduct trims both ids, fills
 * a missing product id from the device list cache, and asks the guard using the elapsed-realtime
 * clock. It then sends a one-element list through ProductReportBusiness and logs the asynchronous
 * result. The two wrapper methods catch and log any exception thrown on that path.
 */
package com.calverex.sdk.config.report;

import android.os.SystemClock;
import android.text.TextUtils;

import com.calverex.sdk.core.PluginManager;
import com.calverex.sdk.hardware.ProductReportBusiness;
import com.calverex.smart.android.common.utils.L;
import com.calverex.smart.android.network.Business;
import com.calverex.smart.android.network.http.BusinessResponse;
import com.calverex.smart.interior.api.IThingDevicePlugin;
import com.calverex.smart.sdk.bean.DeviceBean;

import java.util.Collections;

/**
 * productId上报,按设备或来源去重
 *
 */
public final class FrequentProductReporter {
  public static final String TAG = "FrequentProductReporter";
  /**
   * Shared instance; de-duplication only spans reports made through the same guard, which each
   * instance creates for itself.
   */
  public static final FrequentProductReporter INSTANCE = new FrequentProductReporter();
  public final ProductReportBusiness reportBusiness;
  public final FrequentProductReportGuard guard;

  public FrequentProductReporter() {
    reportBusiness = new ProductReportBusiness();
    guard = new FrequentProductReportGuard();
  }

  public static FrequentProductReporter getInstance() {
    return INSTANCE;
  }

  public final void reportProduct(String devId, String productId, final String source) {
    String safeDevId = devId == null ? "" : devId.trim();
    String safeProductId = productId == null ? "" : productId.trim();
    // The cache is consulted only when the product id is blank but a device id exists. The cached
    // value is not trimmed, and if it is null or empty the guard returns INVALID_PRODUCT_ID.
    if (TextUtils.isEmpty(safeProductId) && !TextUtils.isEmpty(safeDevId)) {
      DeviceBean cachedDevice = findDeviceBean(safeDevId);
      if (cachedDevice != null) {
        safeProductId = cachedDevice.getProductId();
      }
    }
    // A blank or whitespace-only device id falls back to the source-and-product key, so reports of
    // the same product from different sources are throttled separately.
    FrequentProductReportGuard.Decision decision = guard.recordReport(
      safeDevId, safeProductId, sourceOrUnknown(source), SystemClock.elapsedRealtime());
    if (decision == FrequentProductReportGuard.Decision.INVALID_PRODUCT_ID) {
      L.i(TAG, "skip report: invalid productId, source=" + sourceOrUnknown(source));
      return;
    }
    if (decision == FrequentProductReportGuard.Decision.DUPLICATE) {
      L.i(TAG, "skip duplicate report, source=" + sourceOrUnknown(source));
      return;
    }
    final String finalSource = sourceOrUnknown(source);
    // The guard has already recorded this report before the request is sent, so a failed request
    // still blocks another report for the same key within the window.
    reportBusiness.reportProductIds(Collections.singletonList(safeProductId), new Business.ResultListener<Boolean>() {
      @Override
      public void onFailure(BusinessResponse error, Boolean data, String source1) {
        L.i(TAG, "report failed, code=" + (error == null ? "" : error.getErrorCode()) + ", source=" + finalSource);
      }

      @Override
      public void onSuccess(BusinessResponse bizResponse, Boolean result, String source1) {
        L.i(TAG, "report success, result=" + result + ", source=" + finalSource);
      }
    });
  }

  public void reportDeviceSafely(DeviceBean deviceBean, String source) {
    if (deviceBean == null) {
      return;
    }
    try {
      reportProduct(deviceBean.getDevId(), deviceBean.getProductId(), source);
    } catch (Exception e) {
      L.i(TAG, "report ignored after exception, source=" + sourceOrUnknown(source));
    }
  }

  public void reportSafely(String devId, String productId, String source) {
    try {
      reportProduct(devId, productId, source);
    } catch (Exception e) {
      L.i(TAG, "report ignored after exception, source=" + sourceOrUnknown(source));
    }
  }

  /**
   * Returns null when the device plugin or its list cache is unavailable, which leaves the product
   * id blank.
   */
  public final DeviceBean findDeviceBean(String devId) {
    IThingDevicePlugin devicePlugin = PluginManager.service(IThingDevicePlugin.class);
    if (devicePlugin == null || devicePlugin.getDevListCacheManager() == null) {
      return null;
    }
    return devicePlugin.getDevListCacheManager().getDev(devId);
  }

  /**
   * A null or empty source becomes "unknown", both in the logs and in the guard key.
   */
  public final String sourceOrUnknown(String source) {
    return TextUtils.isEmpty(source) ? "unknown" : source;
  }
}
