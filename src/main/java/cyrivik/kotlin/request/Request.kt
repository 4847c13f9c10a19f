/*
 * Sends JSON HTTP requests through one shared Volley queue and returns each result as a jdeferred
 * promise. The get, post, put and delete helpers all go through sendRequest. get moves its params
 * into a query string built by the two encodeParams overloads and sends an empty body, while the
 * others send params as the JSON body. sendRequest queues a JSONRequest whose listeners are a
 * RequestFuture, then waits on that future to resolve or reject the promise.
 */
package cyrivik.kotlin.request

import cyrivik.kotlin.request.promise.promise

import com.android.volley.Request.Method
import com.android.volley.RequestQueue
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.android.volley.toolbox.RequestFuture

import java.net.URLEncoder
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import cyrivik.kotlin.request.json.JSONRequest

import org.jdeferred.Promise
import org.json.JSONArray
import org.json.JSONObject

object Request {
    /**
     * With NoCache, every request goes to the network, which runs over HurlStack.
     */
    private var mRequestQueue = RequestQueue(NoCache(), BasicNetwork(HurlStack()))

    init {
        // Runs once, on first use of the object, and starts the dispatchers that process queued
        // requests.
        mRequestQueue.start()
    }

    fun get(uri: String, params: JSONObject): Promise<JSONObject, Exception, Void?> {
        // Example: {"a":1,"b":{"c":2}} gives uri?a=1&b%5Bc%5D=2, with pairs in the object's key
        // iteration order; empty params leave a bare trailing '?'.
        val parsedURI = "$uri?${encodeParams(params)}"
        return sendRequest(parsedURI, Method.GET, JSONObject())
    }

    fun post(uri: String, params: JSONObject): Promise<JSONObject, Exception, Void?> {
        return sendRequest(uri, Method.POST, params)
    }

    fun put(uri: String, params: JSONObject): Promise<JSONObject, Exception, Void?> {
        return sendRequest(uri, Method.PUT, params)
    }

    fun delete(uri: String, params: JSONObject): Promise<JSONObject, Exception, Void?> {
        return sendRequest(uri, Method.DELETE, params)
    }

    fun sendRequest(uri: String, method: Int, params: JSONObject): Promise<JSONObject, Exception, Void?> {
        // The block adds the request, then blocks its thread on the future; a success resolves
        // with the {'status': 200, 'data': ...} object built by JSONRequest.
        return promise { deferred ->
            val future : RequestFuture<JSONObject> = RequestFuture.newFuture()
            val request = JSONRequest(method, uri, params, future, future)

            mRequestQueue.add(request)
            // A Volley error arrives wrapped in an ExecutionException, and a wait past 10 seconds
            // throws TimeoutException; every caught exception rejects the promise.
            try {
                val resp = future.get(10, TimeUnit.SECONDS)
                deferred.resolve(resp)
            } catch (interruptedException : InterruptedException) {
                interruptedException.printStackTrace()
                deferred.reject(interruptedException)
            } catch (executionException : ExecutionException) {
                executionException.printStackTrace()
                deferred.reject(executionException)
            } catch (timeoutException : TimeoutException) {
                timeoutException.printStackTrace()
                deferred.reject(timeoutException)
            } catch (e : Exception) {
                e.printStackTrace()
                deferred.reject(e)
            }
        }
    }

    /**
     * Every encoded leaf ends in '&', so dropping one character trims the last one; null or
     * key-less params give an empty string.
     */
    private fun encodeParams(params: JSONObject?): String {
        var paramString = ""
        if (params != null) {
            val keys = params.keys()

            while (keys.hasNext()) {
                val key = keys.next()
                val value = params.get(key)

                paramString += encodeParams(value, key)
            }
        }

        // Drop the trailing '&'
        return paramString.dropLast(1)
    }

    // Nested objects and arrays become bracketed keys, e.g. key[child]=value&
    private fun encodeParams(params: Any?, key: String, isRootKey: Boolean = true, prefix: String = ""): String {
        var response = ""
        // Child keys are bracketed before encoding, so the brackets are sent as %5B and %5D.
        // The prefix holds the parent keys, so every leaf carries its whole path.
        val parsedKey = prefix + URLEncoder.encode(if (isRootKey) key else "[$key]", "UTF-8")

        when (params) {
            is JSONObject -> {
                val keys = params.keys()

                while (keys.hasNext()) {
                    val paramKey = keys.next()

                    response += encodeParams(params.get(paramKey), paramKey, false, parsedKey)
                }
            }
            is JSONArray -> {
                // An empty array gives the range 0..-1, so it adds nothing and its key does not
                // appear.
                for (i in 0..(params.length() - 1)) {
                    response += encodeParams(params.get(i), i.toString(), false, parsedKey)
                }
            }
            else -> {
                // Leaves go through toString, so JSONObject.NULL is sent as null; for example, key
                // t holding [x] yields t%5B0%5D=x&.
                response += "${parsedKey}=${URLEncoder.encode(params.toString(), "UTF-8")}&"
            }
        }

        return response
    }

    /**
     * Builds an object with status 400 and the exception message placed unquoted under error.
     */
    private fun emptyResponse(exception: Exception) : JSONObject {
        return JSONObject("{'status': 400, 'error': ${exception.message}}")
    }
}
