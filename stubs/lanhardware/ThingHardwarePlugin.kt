// Stand-in for the SDK's LAN hardware plugin (IThingHardwarePlugin, registered through PluginManager): its link to
// the devices on the LAN (onLan), each with its local key, activation state and protocol version. A frame reaches
// its device when the local key matches; the device answers a moment later (on its own thread), and the answer goes to the Matter
// command monitor under the frame's seq (or the device id for Thread network requests).
package lanhardware

import android.app.Application
import com.alibaba.fastjson.JSONObject
import com.calverex.sdk.core.AbstractComponentService
import com.calverex.sdk.matter.presenter.pipeline.ThingMatterCommandMonitor
import com.calverex.smart.android.hardware.bean.HgwBean
import com.calverex.smart.components.annotation.ThingComponentsService
import com.calverex.smart.interior.api.IThingHardware
import com.calverex.smart.interior.api.IThingHardwarePlugin
import com.calverex.smart.interior.hardware.ThingLocalNormalControlBean
import com.calverex.smart.sdk.api.IResultCallback
import java.util.concurrent.ConcurrentHashMap

@ThingComponentsService(IThingHardwarePlugin::class)
class ThingHardwarePlugin : AbstractComponentService(), IThingHardwarePlugin, IThingHardware {
  /** A device on the LAN: how it answers a frame's payload (null: no answer). */
  class LanDevice(val devId: String, val localKey: String, val active: Int, val version: String, val answer: (JSONObject) -> JSONObject?)

  override fun init(application: Application?) {}
  override fun dependencies() {}
  override fun getHardwareInstance(): IThingHardware = this

  override fun getDevId(devId: String?): HgwBean? = devices[devId ?: ""]?.let { HgwBean(it.devId, it.active, it.version) }

  override fun normalControl(data: ThingLocalNormalControlBean, callback: IResultCallback) {
    val device = devices[data.devId ?: ""]
    if (device == null) {
      callback.onError("3027", "device is not local online")
      return
    }
    if (device.localKey != data.localKey) {
      callback.onError("3029", "frame not accepted: wrong local key")
      return
    }
    callback.onSuccess()
    val payload = data.data ?: JSONObject()
    Thread {
      Thread.sleep(50)
      val answer = device.answer(payload) ?: return@Thread
      val key = if (payload.getString("reqType") == "thread_network_params_req") device.devId else payload.getJSONObject("data")?.getString("seq")
      ThingMatterCommandMonitor.INSTANCE.onCommandResult(key, answer.toJSONString())
    }.start()
  }

  companion object {
    private val devices = ConcurrentHashMap<String, LanDevice>()

    fun onLan(device: LanDevice) { devices[device.devId] = device }

    fun offLan(devId: String) { devices.remove(devId) }
  }
}
