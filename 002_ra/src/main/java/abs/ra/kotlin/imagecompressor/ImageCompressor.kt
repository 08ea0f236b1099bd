/*
 * Compresses an image file with the Compressor library, using either fixed constraints or the
 * library defaults. It also offers the suspend call as a CompletableFuture for callers that cannot
 * suspend.
 */
package abs.ra.kotlin.imagecompressor

import android.content.Context
import android.graphics.Bitmap
import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.format
import id.zelory.compressor.constraint.quality
import id.zelory.compressor.constraint.resolution
import id.zelory.compressor.constraint.size
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.future.future

class ImageCompressor {
    companion object {
        @JvmStatic
        suspend fun compressImage(
            context: Context, imageFile: File, custom: Boolean
        ): File {
            return if (custom) {
                // Custom mode caps resolution at 612x816, encodes as WEBP at quality 80, and
                // targets a maximum size of 50,000 bytes.
                Compressor.compress(context, imageFile) {
                    resolution(612, 816)
                    quality(80)
                    format(Bitmap.CompressFormat.WEBP)
                    size(50_000)
                }
            } else {
                Compressor.compress(context, imageFile)
            }
        }

        @OptIn(DelicateCoroutinesApi::class)
        @JvmStatic
        fun compressImageAsync(
            context: Context, imageFile: File, custom: Boolean
        ): CompletableFuture<File> {
            // Runs in GlobalScope, so the work is not bound to a caller's scope; an exception
            // completes the returned future exceptionally.
            return GlobalScope.future {
                compressImage(context, imageFile, custom)
            }
        }
    }
}
