/*
 * Starts a low-latency BLE scan limited to the module's service ids, keeps the promise, scanner
 * and callback on the module, and posts its timeout; setup failures go through module.finish.
 */
package eu.galtenia.yourbrume

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid

import expo.modules.kotlin.Promise

import java.util.UUID

internal class StartScanRunnable(private val module: YourBrumeModule, private val next: Promise, private val seconds: Int) : Runnable {
  override fun run() {
    // Only one request runs at a time, so a second call is rejected while a promise is held.
    if (module.promise != null) {
      return next.reject("BLE_BUSY", "Bluetooth request active", null)
    }
    module.promise = next
    module.rows.clear()

    try {
      module.scanner = module.adapter()?.bluetoothLeScanner
      val scanner = module.scanner ?: return module.finish("bluetooth_off")
      // 16-bit service ids expanded onto the Bluetooth base UUID
      val filters = module.services.map {
        ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID.fromString("0000$it-0000-1000-8000-00805f9b34fb"))).build()
      }
      val callback = module.newCallback()
      module.callback = callback
      scanner.startScan(filters, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
      // The duration is clamped to 1..15 seconds, so 0 gives 1000 ms and 60 gives 15000 ms.
      module.handler.postDelayed(module.timeout, seconds.coerceIn(1, 15) * 1000L)
    } catch (_: SecurityException) {
      module.finish("permission_denied")
    } catch (_: Exception) {
      module.finish("scan_failed")
    }
  }
}
