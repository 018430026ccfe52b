package com.calverex.sdk.ble.core.packet.bean

import com.calverex.sdk.bluetooth.PacketCoder
import com.calverex.smart.android.ble.api.audio.LEAudioRequest
import java.nio.ByteBuffer

/** A packet's content as read; success is false when its data could not be read as its code says. */
open class Rep(private val parsed: Boolean = true) {
    open fun success(): Boolean = parsed
}

/** One packet of the link: its code, the version of the frame it came in, its content and raw data. */
class Ret(val code: Int, val version: Int, val reps: Rep, val data: ByteArray?) {
    override fun toString() = "Ret(code=0x${Integer.toHexString(code)}, version=$version, reps=${reps.javaClass.simpleName}, len=${data?.size})"

    companion object {
        /**
         * The content a device's packet carries, by code: 0 device info (srand), 0x90 audio control,
         * 0x91 audio data, 0x92 recognition status, 0x93 transparent ACK, 0x8006/0x8007 DP reports
         * (the second with its time); others are kept raw.
         */
        fun parse(code: Int, version: Int, data: ByteArray): Ret {
            val reps = runCatching {
                val buffer = ByteBuffer.wrap(data)
                when (code) {
                    0 -> DeviceInfoRep(data.copyOf())
                    0x90 -> AudioControlCmd.read(version, buffer)
                    0x91 -> {
                        val format = buffer.get().toInt() and 0xFF
                        val sequence = buffer.short.toInt() and 0xFFFF
                        AudioData(code, sequence, false, null, data.copyOfRange(3, data.size), 0, format, version)
                    }
                    0x92 -> AudioResultRep(buffer.get().toInt() and 0xFF)
                    0x93 -> AudioTransparentResp(buffer.get().toInt() and 0xFF)
                    0x8006, 0x8007 -> DpsReportRep.read(code == 0x8007, buffer, data)
                    else -> Rep()
                }
            }.getOrElse { Rep(false) }
            return Ret(code, version, reps, data)
        }
    }
}

/** The device's answer to the device-info request: its random. */
class DeviceInfoRep(val srand: ByteArray?) : Rep()

/** What audio control commands carry first: the dialog. */
open class AudioControlContent(private val dialogId: Int) {
    fun getDialogId(): Int = dialogId
}

/** The device starts speech: format, profile, earcon, dialog, voice played, largest packet. */
class AudioControlStartSpeech(
    private val audioFormat: Int,
    private val audioProfile: Int,
    private val suppressEarcon: Boolean,
    dialogId: Int,
    private val playVoice: Boolean,
    private val maxSize: Int,
) : AudioControlContent(dialogId) {
    fun getAudioFormat(): Int = audioFormat
    fun getAudioProfile(): Int = audioProfile
    fun getSuppressEarcon(): Boolean = suppressEarcon
    fun getPlayVoice(): Boolean = playVoice
    fun getMaxSize(): Int = maxSize
}

/** The device asks for speech: format, profile, dialog. */
class AudioControlProvideSpeech(private val audioFormat: Int, private val audioProfile: Int, dialogId: Int) :
    AudioControlContent(dialogId) {
    fun getAudioFormat(): Int = audioFormat
    fun getAudioProfile(): Int = audioProfile
}

/** An audio control packet (0x90): command 1 start, 2 provide, 3 dialog, 4 dialog id, and its content. */
class AudioControlCmd(val cmd: Int, val version: Int, val contentData: AudioControlContent?) : Rep() {
    companion object {
        fun read(version: Int, buffer: ByteBuffer): AudioControlCmd {
            val cmd = buffer.get().toInt() and 0xFF
            val content = when (cmd) {
                1 -> {
                    val format = buffer.get().toInt() and 0xFF
                    val profile = buffer.get().toInt() and 0xFF
                    val earcon = buffer.get().toInt() != 0
                    val dialog = buffer.int
                    AudioControlStartSpeech(format, profile, earcon, dialog, buffer.get().toInt() != 0, buffer.short.toInt() and 0xFFFF)
                }
                2 -> AudioControlProvideSpeech(buffer.get().toInt() and 0xFF, buffer.get().toInt() and 0xFF, buffer.int)
                else -> if (buffer.remaining() >= 4) AudioControlContent(buffer.int) else null
            }
            return AudioControlCmd(cmd, version, content)
        }
    }
}

/**
 * Audio data: as the device sends it (0x91: format, sequence, audio), or as the app sends
 * transparent data (0x93), whose bytes are ack wanted (1), command (1, 0xFF for none), sequence
 * number (2), audio sequence (2) and the data.
 */
class AudioData(
    val code: Int,
    val seq: Int,
    val needAck: Boolean,
    val cmd: LEAudioRequest.RequestCmd?,
    val contentData: ByteArray?,
    val seqNo: Int,
    val audioFormat: Int = 0,
    val version: Int = 0,
) : Rep() {
    fun generateData(): ByteArray? {
        val data = contentData ?: ByteArray(0)
        return ByteBuffer.allocate(6 + data.size).put(if (needAck) 1 else 0).put((cmd?.ordinal ?: 0xFF).toByte())
            .putShort(seqNo.toShort()).putShort(seq.toShort()).put(data).array()
    }
}

/** The recognition status the device reports (0x92). */
class AudioResultRep(val status: Int) : Rep()

/** The device's ACK of transparent data (0x93): status 0 is success. */
class AudioTransparentResp(val status: Int) : Rep() {
    override fun success(): Boolean = status == 0
}

/**
 * A DP report (0x8006): version, ack wanted, sn (4), business type, flag, DP type, then the DPs
 * (count and entries as PacketCoder writes them). A timed report (0x8007) has its time (8) before the count.
 */
open class DpsReportRep(
    val version: Int,
    val needAck: Boolean,
    val sn: Int,
    val b_type: Int,
    val flag: Int,
    val type: Int,
    val bleDpResponseBean: Map<Int, ByteArray>,
) : Rep() {
    companion object {
        fun read(timed: Boolean, buffer: ByteBuffer, data: ByteArray): DpsReportRep {
            val version = buffer.get().toInt() and 0xFF
            val needAck = buffer.get().toInt() != 0
            val sn = buffer.int
            val bType = buffer.get().toInt() and 0xFF
            val flag = buffer.get().toInt() and 0xFF
            val type = buffer.get().toInt() and 0xFF
            val time = if (timed) buffer.long else 0L
            val count = buffer.get().toInt() and 0xFF
            val dps = PacketCoder.readDps(data, buffer.position(), count)
            return if (timed) TimeDpsReportRep(version, needAck, sn, bType, flag, type, dps, time)
            else DpsReportRep(version, needAck, sn, bType, flag, type, dps)
        }
    }
}

/** A DP report with the time (ms) the device took its values. */
class TimeDpsReportRep(
    version: Int,
    needAck: Boolean,
    sn: Int,
    b_type: Int,
    flag: Int,
    type: Int,
    bleDpResponseBean: Map<Int, ByteArray>,
    val dpTime: Long,
) : DpsReportRep(version, needAck, sn, b_type, flag, type, bleDpResponseBean)
