package com.calverex.smart.scene.model.constant

/** The executors of scene actions that control devices in batches, split per group when run. */
val scenarioV2BatchControlTypeArray = arrayOf("standardBatchControl", "spaceBatchControl")
