/*
 * Reads one physical NFC card through Android reader mode and reports progress and the final
 * result through a state callback. startRead builds a session, cancels any previous session held
 * in activeSession, and posts reader-mode setup to the main handler. A session then reports
 * WaitingForCard, Reading, and finally a Success or Failure. Each session's atomic state lets only
 * one of completion, timeout or cancellation win; the winner removes the timeout, clears the
 * shared slot, and posts reader-mode shutdown and the final callback to the main handler.
 */
package com.calverex.smart.sdk.internal.nfc

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.NfcA
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.calverex.smart.sdk.nfclib_api.bean.PhysicalNfcCard
import com.calverex.smart.sdk.nfclib_api.bean.PhysicalNfcCardType
import com.calverex.smart.sdk.nfclib_api.bean.PhysicalNfcReadOptions
import com.calverex.smart.sdk.nfclib_api.bean.PhysicalNfcReadState
import com.calverex.smart.sdk.nfclib_api.bean.PhysicalNfcReaderCapability
import com.calverex.smart.sdk.nfclib_api.callback.Cancellable
import com.calverex.smart.sdk.nfclib_api.callback.StateCallback
import com.calverex.smart.sdk.nfclib_api.utils.NfcCheckUtils
import com.calverex.smart.sdk.nfclib_api.utils.NfcStatus
import java.util.concurrent.atomic.AtomicReference

/**
 * All reader-mode enabling, disabling and callback delivery are posted through mainHandler, which
 * defaults to the main looper.
 */
internal class PhysicalNfcCardReader(private val mainHandler: Handler = Handler(Looper.getMainLooper())) {
    /**
     * Sessions start ACTIVE, and every transition is a compareAndSet from ACTIVE, so COMPLETED and
     * CANCELLED are terminal.
     */
    private enum class SessionState {
        ACTIVE,
        COMPLETED,
        CANCELLED
    }

    /**
     * One read attempt. It is an inner class so it can use the reader's handler, activeSession and
     * helper functions.
     */
    private inner class ReaderSession(
        private val activity: Activity,
        private val options: PhysicalNfcReadOptions,
        private val callback: StateCallback<PhysicalNfcReadState>
    ) : Cancellable {
        /**
         * This is atomic because cancel, the timeout and the tag callback may race from different
         * threads.
         */
        private val state = AtomicReference(SessionState.ACTIVE)
        /**
         * A single Runnable instance is kept so that removeCallbacks can find and remove the
         * pending timeout.
         */
        private val timeoutTask = Runnable { onSessionTimeout() }
        private var adapter: NfcAdapter? = null
        /**
         * This flag ensures disableReaderMode is only called on the adapter after a successful
         * enableReaderMode.
         */
        private var readerModeEnabled: Boolean = false

        fun startReaderMode() {
            mainHandler.post { enableReaderModeOnMain() }
        }

        private fun enableReaderModeOnMain() {
            // The session may have been cancelled or replaced between the post and this run, so
            // setup is skipped.
            if (state.get() != SessionState.ACTIVE) return
            when (NfcCheckUtils.getNfcStatus(activity)) {
                NfcStatus.NOT_SUPPORTED -> {
                    complete(newFailure(30001, "NFC is not supported"))
                    return
                }
                NfcStatus.DISABLED -> {
                    complete(newFailure(30002, "NFC is disabled"))
                    return
                }
                NfcStatus.PERMISSION_DENIED -> {
                    complete(newFailure(30003, "NFC permission is missing"))
                    return
                }
                else -> Unit
            }
            // A null adapter is reported with the same code as an unsupported device.
            val nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
            if (nfcAdapter == null) {
                complete(newFailure(30001, "NFC is not supported"))
                return
            }
            adapter = nfcAdapter
            val readerFlags = readerFlags(options.allowedCardTypes)
            // No technology flag was added when the allowed set is empty or holds only types
            // outside the three branches of readerFlags.
            if (readerFlags == NO_READER_FLAGS) {
                complete(newFailure(30004, "No supported card type was requested"))
                return
            }
            // The requested delay is clamped; for example, 50 becomes 100 and 10000 becomes 5000.
            val presenceDelay =
                options.presenceCheckDelayMs.coerceIn(
                    PRESENCE_DELAY_MIN_MS,
                    PRESENCE_DELAY_MAX_MS
                )
            val extras = Bundle().apply {
                putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, presenceDelay)
            }
            try {
                nfcAdapter.enableReaderMode(activity, { tag -> onTagDiscovered(tag) }, readerFlags, extras)
                // This is set before the state check, so a completeOnMain or cancelOnMain that was
                // queued meanwhile still disables reader mode.
                readerModeEnabled = true
                // A tag read or a cancel can end the session during enableReaderMode; in that case
                // no timeout is scheduled and WaitingForCard is not sent.
                if (state.get() != SessionState.ACTIVE) return
                // After 60 seconds without a result, onSessionTimeout completes with 30008;
                // complete and cancel remove this task.
                mainHandler.postDelayed(timeoutTask, SESSION_TIMEOUT_MS)
                dispatchState(PhysicalNfcReadState.WaitingForCard)
            } catch (error: Exception) {
                complete(
                    newFailure(
                        30007,
                        error.message ?: "Failed to start NFC Reader Mode"
                    )
                )
            }
        }

        /**
         * Runs inside the reader callback. Reading is posted first, so handler FIFO order delivers
         * it before the final result that complete posts.
         */
        private fun onTagDiscovered(tag: Tag) {
            if (state.get() != SessionState.ACTIVE) return
            dispatchState(PhysicalNfcReadState.Reading)
            val result =
                try {
                    readCard(tag)
                } catch (error: Exception) {
                    newFailure(
                        30005,
                        error.message ?: "Failed to read the NFC card identifier"
                    )
                }
            complete(result)
        }

        /**
         * Only an ACTIVE session can be cancelled. The compareAndSet on activeSession clears the
         * slot only if it still holds this session, so a newer session is never dropped.
         */
        override fun cancel() {
            if (!state.compareAndSet(SessionState.ACTIVE, SessionState.CANCELLED)) return
            mainHandler.removeCallbacks(timeoutTask)
            activeSession.compareAndSet(this, null)
            mainHandler.post { cancelOnMain() }
        }

        private fun onSessionTimeout() {
            complete(newFailure(30008, "NFC reader session timed out"))
        }

        private fun dispatchState(result: PhysicalNfcReadState) {
            mainHandler.post { deliverState(result) }
        }

        /**
         * States queued before a cancellation are dropped, but the cancellation failure from
         * cancelOnMain is still delivered because it bypasses this check.
         */
        private fun deliverState(result: PhysicalNfcReadState) {
            if (state.get() != SessionState.CANCELLED) {
                callback.onStateChanged(result)
            }
        }

        private fun cancelOnMain() {
            disableReaderMode()
            callback.onStateChanged(newFailure(30009, "NFC reader session was cancelled"))
        }

        /**
         * This mirrors cancel. Whichever of success, failure or timeout arrives first wins, and
         * later results are ignored.
         */
        private fun complete(result: PhysicalNfcReadState) {
            if (!state.compareAndSet(SessionState.ACTIVE, SessionState.COMPLETED)) return
            mainHandler.removeCallbacks(timeoutTask)
            activeSession.compareAndSet(this, null)
            mainHandler.post { completeOnMain(result) }
        }

        private fun completeOnMain(result: PhysicalNfcReadState) {
            disableReaderMode()
            callback.onStateChanged(result)
        }

        /**
         * Errors from disableReaderMode are swallowed, and the flag is reset so a second call does
         * nothing.
         */
        private fun disableReaderMode() {
            if (!readerModeEnabled) return
            runCatching { adapter?.disableReaderMode(activity) }
            readerModeEnabled = false
        }

        /**
         * Checks run in order: allowed type, empty identifier, length over 8 bytes, random
         * identifier, then byte-order normalization. The first failing check decides the error.
         */
        private fun readCard(tag: Tag): PhysicalNfcReadState {
            val technologies = tag.techList?.toList().orEmpty()
            val cardType = detectCardType(technologies)
            if (cardType == PhysicalNfcCardType.UNSUPPORTED ||
                cardType !in options.allowedCardTypes
            ) {
                return newFailure(
                    30004,
                    "Unsupported NFC card type: $cardType"
                )
            }
            // copyOf gives rawId its own array, separate from the Tag's.
            val cardId = tag.id?.copyOf() ?: ByteArray(0)
            if (cardId.isEmpty()) {
                return newFailure(30005, "The NFC card did not expose an identifier")
            }
            // 4- and 7-byte identifiers pass, and a 10-byte identifier fails here.
            if (cardId.size > 8) {
                return newFailure(
                    30005,
                    "The NFC card identifier exceeds the 8-byte limit"
                )
            }
            // This is computed even when rejection is off, because it also sets idStable.
            val isRandomized = PhysicalNfcCardIdNormalizer.isKnownRandomId(cardId, cardType)
            if (options.rejectKnownRandomIds && isRandomized) {
                return newFailure(
                    30006,
                    "The NFC card uses a random identifier"
                )
            }
            val normalizedId =
                PhysicalNfcCardIdNormalizer.normalize(cardId, cardType)
                    ?: return newFailure(
                        30005,
                        "The NFC card identifier byte order could not be determined"
                    )
            // These fields are optional. Non-NfcA tags such as NfcV or FeliCa yield null, and any
            // exception also becomes null.
            val nfcA = runCatching { NfcA.get(tag) }.getOrNull()
            val atqa = runCatching { nfcA?.atqa?.copyOf() }.getOrNull()
            // SAK is a Short; masking with 0xFF yields 0..255, so for example 0x88 becomes 136
            // instead of a negative number.
            val sak = runCatching { nfcA?.sak?.toInt()?.and(0xFF) }.getOrNull()
            return PhysicalNfcReadState.Success(
                PhysicalNfcCard(
                    cardId = normalizedId.cardId,
                    rawId = cardId,
                    byteOrder = normalizedId.byteOrder,
                    cardType = cardType,
                    technologies = technologies,
                    idStable = !isRandomized,
                    atqa = atqa,
                    sak = sak
                )
            )
        }
    }

    /**
     * Holds the session currently allowed to run, so a new startRead can cancel the previous one.
     */
    private val activeSession = AtomicReference<ReaderSession?>()

    /**
     * Reports the device's NFC status together with the default card types, independent of any
     * read options.
     */
    fun queryCapability(context: Context): PhysicalNfcReaderCapability =
        PhysicalNfcReaderCapability(
            status = NfcCheckUtils.getNfcStatus(context),
            supportedCardTypes = PhysicalNfcReadOptions.DEFAULT_ALLOWED_CARD_TYPES
        )

    fun startRead(
        activity: Activity,
        options: PhysicalNfcReadOptions,
        callback: StateCallback<PhysicalNfcReadState>
    ): Cancellable {
        val session = ReaderSession(activity, options, callback)
        // getAndSet installs the new session before the old one is cancelled, so the old session's
        // compareAndSet on activeSession fails and leaves the new session in place.
        activeSession.getAndSet(session)?.cancel()
        session.startReaderMode()
        return session
    }

    /**
     * The first match wins. MifareClassic and MifareUltralight are checked before NfcA, and NfcA
     * with IsoDep before plain NfcA.
     */
    private fun detectCardType(technologies: List<String>): PhysicalNfcCardType =
        when {
            technologies.contains(MifareClassic::class.java.name) ->
                PhysicalNfcCardType.MIFARE_CLASSIC
            technologies.contains(MifareUltralight::class.java.name) ->
                PhysicalNfcCardType.MIFARE_ULTRALIGHT
            technologies.contains(NfcV::class.java.name) ->
                PhysicalNfcCardType.ISO15693
            technologies.contains(NfcF::class.java.name) ->
                PhysicalNfcCardType.FELICA
            technologies.contains(NfcA::class.java.name) &&
                technologies.contains(IsoDep::class.java.name) ->
                PhysicalNfcCardType.ISO14443_4A
            technologies.contains(NfcA::class.java.name) ->
                PhysicalNfcCardType.ISO14443_A
            else -> PhysicalNfcCardType.UNSUPPORTED
        }

    private fun newFailure(code: Int, message: String): PhysicalNfcReadState.Failure =
        PhysicalNfcReadState.Failure(code, message)

    /**
     * For example, {ISO14443_A, FELICA} gives the base flags plus NFC_A and NFC_F, and {FELICA}
     * alone gives the base flags plus NFC_F.
     */
    private fun readerFlags(allowedTypes: Set<PhysicalNfcCardType>): Int {
        var flags = if (allowedTypes.any { it in SUPPORTED_CARD_TYPES }) {
            NfcAdapter.FLAG_READER_NFC_A or NO_READER_FLAGS
        } else {
            NO_READER_FLAGS
        }
        if (allowedTypes.contains(PhysicalNfcCardType.ISO15693)) {
            flags = flags or NfcAdapter.FLAG_READER_NFC_V
        }
        if (allowedTypes.contains(PhysicalNfcCardType.FELICA)) {
            flags = flags or NfcAdapter.FLAG_READER_NFC_F
        }
        return flags
    }

    private companion object {
        /**
         * The session timeout is 60 seconds.
         */
        const val SESSION_TIMEOUT_MS = 60_000L
        const val PRESENCE_DELAY_MIN_MS = 100
        const val PRESENCE_DELAY_MAX_MS = 5_000

        // Base reader flags before any card technology is selected.
        const val NO_READER_FLAGS = NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS

        /**
         * Allowing any of these types enables NFC_A in readerFlags.
         */
        val SUPPORTED_CARD_TYPES =
            setOf(
                PhysicalNfcCardType.MIFARE_CLASSIC,
                PhysicalNfcCardType.MIFARE_ULTRALIGHT,
                PhysicalNfcCardType.ISO14443_A,
                PhysicalNfcCardType.ISO14443_4A
            )
    }
}
