/*
 * Builds outgoing command bytes from US-ASCII text, from one prefix byte followed by ASCII text,
 * or from a single byte truncated from an Int.
 */
package com.callelia.cycliqpluskaroo.ble

import kotlin.text.Charsets

object CommandCodec {
    fun ascii(cmd: String): ByteArray = asciiRaw(cmd)

    fun asciiRaw(cmd: String): ByteArray = cmd.toByteArray(Charsets.US_ASCII)

    fun prefixBytePlusAscii(prefix: Int, text: String): ByteArray {
        val body = asciiRaw(text)
        return byteArrayOf(prefix.toByte()) + body
    }

    fun singleByte(b: Int): ByteArray = byteArrayOf(b.toByte())
}
