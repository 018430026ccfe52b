/*
 * Checks whether NFC can be used on this device. getNfcStatus gathers the NFC permission and the
 * NFC system feature, and reads the default adapter's enabled flag only when both are present.
 * resolveNfcStatus then turns the three values into one NfcStatus. The other helpers each answer
 * one question or open the system NFC settings screen.
 */
package com.calverex.smart.sdk.nfclib_api.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.provider.Settings
import androidx.core.content.ContextCompat

object NfcCheckUtils {

    /**
     * Resolves the NFC status from permission, feature support and adapter state.
     */
    fun getNfcStatus(context: Context): NfcStatus {
        val hasPermission = hasNfcPermission(context)
        val hasNfcFeature = isNfcSupported(context)
        // The adapter is queried only when the earlier checks pass; when they don't, the null is
        // never read, because resolveNfcStatus returns on its first two branches. A device with no
        // default adapter also gives null here, which resolves to DISABLED.
        val adapterEnabled = if (hasPermission && hasNfcFeature) {
            NfcAdapter.getDefaultAdapter(context)?.isEnabled
        } else {
            null
        }
        return resolveNfcStatus(
            hasPermission = hasPermission,
            hasNfcFeature = hasNfcFeature,
            adapterEnabled = adapterEnabled,
        )
    }

    fun isNfcSupported(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)
    }

    fun isNfcEnabled(context: Context): Boolean {
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        // A missing adapter counts as not enabled.
        return nfcAdapter?.isEnabled == true
    }

    fun hasNfcPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.NFC
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun openNfcSettings(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
    }

    internal fun resolveNfcStatus(
        hasPermission: Boolean,
        hasNfcFeature: Boolean,
        adapterEnabled: Boolean?,
    ): NfcStatus = when {
        // Branches are checked in priority order, so a missing permission wins even without NFC
        // hardware: (false, false, null) gives PERMISSION_DENIED, and (true, true, null) gives
        // DISABLED.
        !hasPermission -> NfcStatus.PERMISSION_DENIED
        !hasNfcFeature -> NfcStatus.NOT_SUPPORTED
        adapterEnabled == true -> NfcStatus.ENABLED
        else -> NfcStatus.DISABLED
    }
}
