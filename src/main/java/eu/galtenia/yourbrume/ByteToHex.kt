/*
 * Turns one byte into two lowercase hex digits: -1 gives ff.
 */
package eu.galtenia.yourbrume

object ByteToHex : (Byte) -> CharSequence {
  override fun invoke(byte: Byte): CharSequence = "%02x".format(byte.toInt() and 0xff)
}
