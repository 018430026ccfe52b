package com.calverex.sdk.security

import android.content.Context
import com.calverex.sdk.core.PluginManager
import com.calverex.sdk.security.stat.KeyStoreEventReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** Keystore events through the SDK's analytics log plugin. */
@RunWith(RobolectricTestRunner::class)
class KeyStoreEventReporterTest {
  @Test
  fun criticalEventsAreKeptUntilTheQueuedEventsAreSent() {
    val app = RuntimeEnvironment.getApplication()
    PluginManager.init(app)
    KeyStoreEventReporter.init(app)
    val kept = app.getSharedPreferences("thing_ks_stat", Context.MODE_PRIVATE)
    KeyStoreEventReporter.reportLockWait("store", true, 900, false)
    KeyStoreEventReporter.reportRecoveryWiped(3, 1, true)
    // The critical one is on disk at once; both go out on the first flush, 5 s later.
    repeat(50) { if (kept.getString("pending_events", null) == null) Thread.sleep(20) }
    assertTrue(kept.getString("pending_events", null)!!.contains("recovery_wiped"))
    val sent = { ShadowLog.getLogsForTag("ThingLog").map { it.msg }.filter { it.startsWith("5b14a1633fc6157e925dbe762aa7df53") } }
    repeat(100) { if (sent().size < 2) Thread.sleep(100) }
    assertEquals(listOf("ks_lock_wait", "recovery_wiped"), sent().map { Regex("type=([a-z_]+)").find(it)!!.groupValues[1] })
    repeat(20) { if (kept.getString("pending_events", null) != null) Thread.sleep(20) }
    assertNull(kept.getString("pending_events", null))
  }
}
