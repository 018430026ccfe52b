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
    // A critical event the previous run kept and never sent.
    kept.edit().putString("pending_events", """[{"type":"recovery_fired","seq":9}]""").commit()
    KeyStoreEventReporter.reportLockWait("store", true, 900, false)
    KeyStoreEventReporter.reportRecoveryWiped(3, 1, true)
    // The critical ones are on disk at once, the kept one with them; all go out on the first flush, 5 s later.
    repeat(50) { if (kept.getString("pending_events", null)?.contains("recovery_wiped") != true) Thread.sleep(20) }
    assertTrue(kept.getString("pending_events", null)!!.let { it.contains("recovery_wiped") && it.contains("recovery_fired") })
    val sent = { ShadowLog.getLogsForTag("ThingLog").map { it.msg }.filter { it.startsWith("5b14a1633fc6157e925dbe762aa7df53") } }
    repeat(100) { if (sent().size < 3) Thread.sleep(100) }
    assertEquals(listOf("ks_lock_wait", "recovery_wiped", "recovery_fired"), sent().map { Regex("type=([a-z_]+)").find(it)!!.groupValues[1] })
    assertTrue(sent().last().contains("bootReplay=true"))
    repeat(20) { if (kept.getString("pending_events", null) != null) Thread.sleep(20) }
    assertNull(kept.getString("pending_events", null))
  }
}
