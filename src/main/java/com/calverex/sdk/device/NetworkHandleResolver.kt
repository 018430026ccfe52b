package com.calverex.sdk.device

import android.content.Context
import android.net.ConnectivityManager
import java.net.InetAddress

/** The handle of the phone's network whose link holds [ip] (0 when none does, or ip is not an address). */
object NetworkHandleResolver {
    fun resolve(context: Context, ip: String): Long {
        val target = runCatching { InetAddress.getByName(ip) }.getOrNull() ?: return 0L
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return 0L
        return connectivity.allNetworks.firstOrNull { network ->
            connectivity.getLinkProperties(network)?.linkAddresses?.any { link ->
                val mine = link.address.address
                val theirs = target.address
                mine.size == theirs.size && (0 until link.prefixLength).all { bit ->
                    (mine[bit / 8].toInt() xor theirs[bit / 8].toInt()) and (0x80 shr (bit % 8)) == 0
                }
            } == true
        }?.networkHandle ?: 0L
    }
}
