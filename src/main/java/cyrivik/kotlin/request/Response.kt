/*
 * Holds a mutable status code and an optional data value of any type.
 */
package cyrivik.kotlin.request

class Response<T> (var status: Int, var data: T?) {

}
