/*
 * Stand-in for the id.zelory.compressor library: only what the app calls, written from its callers.
 */
package id.zelory.compressor.constraint

import android.graphics.Bitmap

/**
 * The settings of one compression, filled by the functions below inside the block given to
 * Compressor.compress. A setting left null is not applied.
 */
class Compression {
    /** Largest width and height of the result; the image keeps its aspect ratio. */
    var targetWidth: Int? = null
    var targetHeight: Int? = null

    /** Encoding quality, 0 to 100. */
    var targetQuality: Int = 100

    /** Encoding format; null keeps the one the file name tells (JPEG when it tells none). */
    var targetFormat: Bitmap.CompressFormat? = null

    /** Largest file size in bytes, reached by lowering the quality step by step. */
    var maxFileSize: Long? = null
    var stepSize: Int = 10
    var maxIteration: Int = 10
}

/** Scales the image down to fit within width x height. */
fun Compression.resolution(width: Int, height: Int) {
    targetWidth = width
    targetHeight = height
}

/** Encodes with this quality (0 to 100). */
fun Compression.quality(quality: Int) {
    targetQuality = quality
}

/** Encodes in this format. */
fun Compression.format(format: Bitmap.CompressFormat) {
    targetFormat = format
}

/**
 * Lowers the quality by stepSize, at most maxIteration times, until the file is no larger than
 * maxFileSize bytes.
 */
fun Compression.size(maxFileSize: Long, stepSize: Int = 10, maxIteration: Int = 10) {
    this.maxFileSize = maxFileSize
    this.stepSize = stepSize
    this.maxIteration = maxIteration
}
