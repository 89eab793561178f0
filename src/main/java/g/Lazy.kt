/*
 * Thin wrappers around Kotlin's lazy delegate: one locks on a caller-given object, one picks the
 * thread-safety mode at runtime, one fixes SYNCHRONIZED.
 */
package g

import kotlin.LazyThreadSafetyMode

/**
 * With a null lock, lazy synchronizes on the Lazy instance itself.
 */
fun <T> lazyOnLock(lock: Any?, initializer: () -> T) = lazy(lock, initializer)

fun <T> lazyWithMode(mode: LazyThreadSafetyMode, initializer: () -> T): Lazy<T> = when(mode) {
    LazyThreadSafetyMode.SYNCHRONIZED -> lazy(LazyThreadSafetyMode.SYNCHRONIZED, initializer)
    LazyThreadSafetyMode.PUBLICATION -> lazy(LazyThreadSafetyMode.PUBLICATION, initializer)
    LazyThreadSafetyMode.NONE -> lazy(LazyThreadSafetyMode.NONE, initializer)
}

fun <T> lazySynchronized(initializer: () -> T) = lazy(LazyThreadSafetyMode.SYNCHRONIZED, initializer)
