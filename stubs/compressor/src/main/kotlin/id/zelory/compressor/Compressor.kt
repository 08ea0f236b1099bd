/*
 * Stand-in for the id.zelory.compressor library: only what the app calls, written from its callers.
 */
package id.zelory.compressor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import id.zelory.compressor.constraint.Compression
import id.zelory.compressor.constraint.format
import id.zelory.compressor.constraint.quality
import id.zelory.compressor.constraint.resolution
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Scales and re-encodes an image file with android.graphics. The source file is left as it is;
 * the result is written to the "compressor" folder of the app's cache folder.
 */
object Compressor {

    /**
     * Compresses imageFile as the block sets it up; without a block the image is fitted within
     * 612 x 816 and written as JPEG of quality 80. Runs on the IO dispatcher.
     *
     * @return the compressed file
     */
    suspend fun compress(
        context: Context,
        imageFile: File,
        compressionPatch: Compression.() -> Unit = {
            resolution(612, 816)
            format(Bitmap.CompressFormat.JPEG)
            quality(80)
        }
    ): File = withContext(Dispatchers.IO) {
        val compression = Compression().apply(compressionPatch)
        val bitmap = decode(imageFile, compression.targetWidth, compression.targetHeight)
        val format = compression.targetFormat ?: formatOf(imageFile)
        val result = File(File(context.cacheDir, "compressor"), imageFile.nameWithoutExtension + "." + extensionOf(format))
        result.parentFile?.mkdirs()

        var quality = compression.targetQuality
        write(bitmap, format, quality, result)
        val maxFileSize = compression.maxFileSize
        if (maxFileSize != null) {
            var iteration = 0
            while (result.length() > maxFileSize && iteration < compression.maxIteration && quality > compression.stepSize) {
                quality -= compression.stepSize
                write(bitmap, format, quality, result)
                iteration++
            }
        }
        bitmap.recycle()
        result
    }

    /**
     * Decodes the file, subsampled while it stays at least as large as the requested size, then
     * scaled down to fit within it.
     */
    private fun decode(file: File, width: Int?, height: Int?): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw IOException("Not an image: $file")
        }

        var sampleSize = 1
        if (width != null && height != null) {
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2
            }
        }
        options.inJustDecodeBounds = false
        options.inSampleSize = sampleSize
        val decoded = BitmapFactory.decodeFile(file.absolutePath, options)
            ?: throw IOException("Cannot decode image: $file")
        if (width == null || height == null) {
            return decoded
        }

        val scale = minOf(width.toFloat() / decoded.width, height.toFloat() / decoded.height)
        if (scale >= 1f) {
            return decoded
        }
        val scaled = Bitmap.createScaledBitmap(
            decoded,
            maxOf(1, Math.round(decoded.width * scale)),
            maxOf(1, Math.round(decoded.height * scale)),
            true
        )
        if (scaled !== decoded) {
            decoded.recycle()
        }
        return scaled
    }

    private fun write(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int, file: File) {
        FileOutputStream(file).use { out ->
            if (!bitmap.compress(format, quality, out)) {
                throw IOException("Cannot encode image: $file")
            }
        }
    }

    private fun formatOf(file: File): Bitmap.CompressFormat =
        when (file.extension.lowercase()) {
            "png" -> Bitmap.CompressFormat.PNG
            "webp" -> Bitmap.CompressFormat.WEBP
            else -> Bitmap.CompressFormat.JPEG
        }

    private fun extensionOf(format: Bitmap.CompressFormat): String =
        when (format) {
            Bitmap.CompressFormat.PNG -> "png"
            Bitmap.CompressFormat.JPEG -> "jpg"
            else -> "webp"
        }
}
