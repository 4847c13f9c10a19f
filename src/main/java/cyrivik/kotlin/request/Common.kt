/*
 * Declares an empty singleton object in the request package.
 */
package cyrivik.kotlin.request

object Common
