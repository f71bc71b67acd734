/*
 * Stand-in for Anko's async helpers (Anko is not served): doAsync and doAsyncResult run the task on
 * a background pool, uiThread runs its block on the main thread with the receiver.
 */
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper

import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val pool = Executors.newCachedThreadPool()

/** An exception goes to exceptionHandler, else its stack trace is printed. */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> = doAsyncResult(exceptionHandler ?: Throwable::printStackTrace, task)

fun <T, R> T.doAsyncResult(
    exceptionHandler: ((Throwable) -> Unit)? = null,
    task: AnkoAsyncContext<T>.() -> R
): Future<R> {
    val context = AnkoAsyncContext(WeakReference(this))
    return pool.submit<R> {
        try {
            context.task()
        } catch (t: Throwable) {
            exceptionHandler?.invoke(t)
            throw t
        }
    }
}

fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.getMainLooper() == Looper.myLooper()) {
        f(ref)
    } else {
        Handler(Looper.getMainLooper()).post { f(ref) }
    }
    return true
}
