// Part of the stand-in for the SDK's native network library (see ThingNetworkApi): binds the library's sockets to an
// Android network (by its handle), so their traffic goes over the device's Wi-Fi.
package com.calverex.smart.android.device

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import com.calverex.smart.android.base.ThingSmartSdk
import com.calverex.smart.sdk.device.filetrans.FileTransferListener

class ThingNetworkBinder private constructor() {
  fun interface BindListener {
    fun onBind(networkHandle: Long, socket: Int, success: Boolean)
  }

  private var listener: BindListener? = null
  private var resolver: ((String, String) -> FileTransferListener?)? = null

  fun init(listenerResolver: (String, String) -> FileTransferListener?, bindListener: BindListener) {
    resolver = listenerResolver
    listener = bindListener
  }

  /** Binds the socket of [socket] to the network; handle 0 leaves it on the default network. */
  fun bindNetwork(networkHandle: Long, socket: Int) {
    if (networkHandle == 0L) return
    val network = findNetworkByHandle(ThingSmartSdk.getApplication(), networkHandle)
    val ok = network != null && runCatching { ThingNetworkApi.bind(socket, network) }.isSuccess
    listener?.onBind(networkHandle, socket, ok)
  }

  companion object {
    private val instance = ThingNetworkBinder()

    @JvmStatic fun getInstance() = instance

    @JvmStatic
    fun findNetworkByHandle(context: Context?, networkHandle: Long): Network? =
      context?.getSystemService(ConnectivityManager::class.java)?.allNetworks?.firstOrNull { it.networkHandle == networkHandle }
  }
}
