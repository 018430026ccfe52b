package com.calverex.sdk.ble.core.packet.bean

/** One packet decoded from a frame's payload: its code, version and data. */
class Ret(val code: Int, val version: Int, val data: ByteArray)
