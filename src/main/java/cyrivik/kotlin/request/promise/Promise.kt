package cyrivik.kotlin.request.promise

import kotlin.concurrent.thread

import org.jdeferred.Deferred
import org.jdeferred.Promise
import org.jdeferred.impl.DeferredObject

/**
 * Runs the block on its own thread, so it may wait without blocking the caller, and returns its
 * promise at once. The block settles the promise through the Deferred it is given.
 */
fun <D, F, P> promise(block: (Deferred<D, F, P>) -> Unit): Promise<D, F, P> {
    val deferred = DeferredObject<D, F, P>()
    thread { block(deferred) }

    return deferred.promise()
}
