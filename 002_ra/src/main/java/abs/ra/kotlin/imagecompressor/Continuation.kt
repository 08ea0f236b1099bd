/*
 * Splits a coroutine's Result into two callbacks, so implementers handle success and failure
 * separately.
 */
package abs.ra.kotlin.imagecompressor

abstract class Continuation<T> : kotlin.coroutines.Continuation<T> {
    abstract fun resume(value: T)
    abstract fun resumeWithException(exception: Throwable)
    override fun resumeWith(result: Result<T>) {
        val exception = result.exceptionOrNull()
        // A null exception means success, so getOrThrow cannot throw here.
        if (exception == null) {
            resume(result.getOrThrow())
        } else {
            resumeWithException(exception)
        }
    }
}
