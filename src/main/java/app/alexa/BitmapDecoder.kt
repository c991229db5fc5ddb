/*
 * Decodes an image from a byte array at reduced resolution so that it stays close to a requested
 * size. A first pass reads only the image bounds, then a power-of-two sample size is computed from
 * them, and a second pass decodes the pixels with that size.
 */
package app.alexa

import android.graphics.Bitmap
import android.graphics.BitmapFactory

object BitmapDecoder {
    
    fun decodeSampledBitmap(
        data: ByteArray,
        reqWidth: Int,
        reqHeight: Int
    ): Bitmap? {
        return try {
            val options = BitmapFactory.Options().apply {
                // With bounds-only decoding set, the first decode fills in outWidth and outHeight
                // without allocating pixels.
                inJustDecodeBounds = true
            }
            BitmapFactory.decodeByteArray(data, 0, data.size, options)
            
            // inJustDecodeBounds must be reset, or the second decode would also return only
            // bounds.
            options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight)
            options.inJustDecodeBounds = false
            
            BitmapFactory.decodeByteArray(data, 0, data.size, options)
        } catch (e: Exception) {
            // Any exception during decoding yields null rather than propagating.
            null
        }
    }
    
    private fun calculateSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int,
        reqHeight: Int
    ): Int {
        val (width, height) = options.outWidth to options.outHeight
        var sampleSize = 1
        
        if (width > reqWidth || height > reqHeight) {
            val halfWidth = width / 2
            val halfHeight = height / 2
            
            // Doubling stops once either half-dimension would drop to or below the request. For
            // 4000x3000 with 500x500, halves are 2000x1500 and the size goes 1, 2, 4, so the image
            // decodes near 1000x750.
            while (halfWidth / sampleSize > reqWidth && halfHeight / sampleSize > reqHeight) {
                sampleSize *= 2
            }
        }
        
        return sampleSize
    }
}
