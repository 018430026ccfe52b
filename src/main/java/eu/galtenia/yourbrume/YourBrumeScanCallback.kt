/*
 * Scan results are handled on the module's handler, and only while a promise is pending and this
 * object is still the module's current callback. Each device address goes through module.digest to
 * make a row id. The first listed service with service data of 4 to 64 bytes is stored as a row
 * under that id. A scan failure or a SecurityException ends the scan through module.finish with an
 * error string.
 */
package eu.galtenia.yourbrume

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.ParcelUuid
import android.util.Base64
import java.util.UUID

class YourBrumeScanCallback(private val module: YourBrumeModule) : ScanCallback() {
  override fun onScanResult(callbackType: Int, result: ScanResult) {
    module.handler.post {
      if (module.promise == null) return@post
      // The identity check drops results and failures that a replaced callback posts after a newer
      // scan has started.
      if (module.callback !== this) return@post
      val record = result.scanRecord ?: return@post
      val id = try {
        module.digest(result.device.address.toByteArray())
      } catch (_: SecurityException) {
        module.finish("permission_denied")
        return@post
      }
      // Known devices are always updated; new ones only while fewer than 32 are kept
      if (!module.rows.containsKey(id) && module.rows.size >= 32) return@post
      for (uuid in module.services) {
        // Expand the 16-bit service id to the full Bluetooth base UUID
        val data = record.getServiceData(ParcelUuid(UUID.fromString("0000$uuid-0000-1000-8000-00805f9b34fb"))) ?: continue
        if (data.size !in 4..64) continue
        module.rows[id] = mapOf(
          "id" to id,
          "name" to (record.deviceName ?: "").take(40),
          "service" to uuid,
          "data" to Base64.encodeToString(data, Base64.NO_WRAP)
        )
        // Only the first matching service is kept, so the order of module.services decides which
        // service a device is recorded under.
        break
      }
    }
  }

  override fun onScanFailed(errorCode: Int) {
    module.handler.post {
      if (module.callback !== this) return@post
      module.finish("scan_failed")
    }
  }
}
