package dev.hyo.openiap.helpers

import dev.hyo.openiap.BillingProgramAndroid

/** The programs queued for the next connection, with the one the config enables. */
fun resolveBillingProgramsForConnection(pending: Set<BillingProgramAndroid>, enabled: Any?): Set<BillingProgramAndroid> =
  if (enabled is BillingProgramAndroid) pending + enabled else pending
