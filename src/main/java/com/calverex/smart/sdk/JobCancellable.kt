package com.calverex.smart.sdk

import com.calverex.smart.sdk.nfclib_api.callback.Cancellable
import kotlinx.coroutines.Job

/** A coroutine's job as a Cancellable. */
class JobCancellable(private val job: Job) : Cancellable {
    override fun cancel() = job.cancel()
}
