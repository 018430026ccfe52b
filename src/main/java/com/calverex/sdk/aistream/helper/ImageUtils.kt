package com.calverex.sdk.aistream.helper

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/** Turns an image file into JPEG bytes (quality 85) with its size. */
object ImageUtils {

    class CompressedImage(val imageData: ByteArray, val width: Int, val height: Int)

    /** Null when the file can't be read as an image. */
    fun compressImageToJpeg(filePath: String): CompressedImage? {
        val bitmap = BitmapFactory.decodeFile(filePath) ?: return null
        val out = ByteArrayOutputStream()
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) return null
        return CompressedImage(out.toByteArray(), bitmap.width, bitmap.height)
    }
}
