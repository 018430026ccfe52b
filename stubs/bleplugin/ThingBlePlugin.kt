// Stand-in for the SDK's BLE plugin (IThingBlePlugin, registered through PluginManager): its link to the file devices
// in range (filedevice/FileDevice.kt, brought in range with inRange). Transparent data goes to the device, whose
// answer comes back to the registered listeners as a 0x8003 frame; the data channel sends a phone file to the
// device in 512-byte packets (5 ms apart), reporting progress, speed and the result, until stopped.
package bleplugin

import android.app.Application
import com.alibaba.fastjson.JSON
import com.calverex.sdk.core.AbstractComponentService
import com.calverex.smart.android.ble.IThingBleManager
import com.calverex.smart.android.ble.api.DataCustomChannelSpeedListener
import com.calverex.smart.android.ble.api.DeviceDataBean
import com.calverex.smart.android.ble.api.OnBleSendChannelListener
import com.calverex.smart.android.ble.api.OnBleToDeviceListener
import com.calverex.smart.components.annotation.ThingComponentsService
import com.calverex.smart.interior.api.IThingBlePlugin
import filedevice.FileDevice
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

@ThingComponentsService(IThingBlePlugin::class)
class ThingBlePlugin : AbstractComponentService(), IThingBlePlugin, IThingBleManager {
  private val listeners = CopyOnWriteArraySet<OnBleToDeviceListener>()
  private val uploads = ConcurrentHashMap<String, Thread>()

  override fun init(application: Application?) {}
  override fun dependencies() {}
  override fun getThingBleManager(): IThingBleManager = this

  override fun isBleLocalOnline(devId: String?) = devId != null && inRange.containsKey(devId)

  override fun publishTransparentData(devId: String?, data: ByteArray, waitResponse: Boolean, listener: OnBleSendChannelListener?) {
    val device = inRange[devId ?: ""]
    if (device == null) {
      listener?.onFailure(-1, "device not connected")
      return
    }
    listener?.onSuccess()
    Thread {
      val answer = device.answer(data, "ble")
      listeners.forEach { it.onReceive(device.devId, DeviceDataBean(byteArrayOf(0x80.toByte(), 0x03) + answer)) }
    }.start()
  }

  override fun registerBleRespListener(listener: OnBleToDeviceListener) { listeners += listener }

  override fun unRegisterBleRespListener(listener: OnBleToDeviceListener) { listeners -= listener }

  override fun postDataChannel(params: Map<String, Any?>, listener: DataCustomChannelSpeedListener?) {
    val devId = params["devId"] as? String ?: return
    if (params["command"] == "stop") {
      uploads.remove(devId)?.interrupt()
      return
    }
    val device = inRange[devId]
    val file = File(params["filePath"] as? String ?: "")
    if (device == null || !file.isFile) {
      listener?.onFail(if (device == null) -1 else -2, if (device == null) "device not connected" else "no file ${file.path}")
      return
    }
    val upload = Thread {
      val bytes = file.readBytes()
      val start = System.nanoTime()
      try {
        for (offset in bytes.indices step PACKET) {
          Thread.sleep(5)
          val sent = minOf(bytes.size, offset + PACKET)
          listener?.onProgress(sent * 100 / bytes.size)
          listener?.onSpeed((sent / maxOf((System.nanoTime() - start) / 1e9, 1e-3)).toInt())
        }
        device.receive(file.name, bytes)
        uploads.remove(devId)
        listener?.onSuccess(JSON.toJSONString(mapOf("filePath" to file.path, "size" to bytes.size)))
      } catch (e: InterruptedException) {
        listener?.onFail(-6004, "stopped")
      }
    }
    uploads.put(devId, upload)?.interrupt()
    upload.start()
  }

  companion object {
    private const val PACKET = 512
    private val inRange = ConcurrentHashMap<String, FileDevice>()

    /** The device comes in BLE range (connected). */
    fun inRange(device: FileDevice) { inRange[device.devId] = device }

    fun outOfRange(devId: String) { inRange.remove(devId) }
  }
}
