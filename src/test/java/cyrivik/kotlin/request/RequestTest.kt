/*
 * Tests send each Request method to an EchoServer and check what the server received, which comes
 * back inside the answer. Each promise is settled by idling the main looper. A successful answer
 * wraps the server's reply as {"status":..,"data":..}. A failure rejects with an
 * ExecutionException whose cause is a Volley error. JSONRequest is also run on its own queue, and
 * the json builder is checked on its own.
 */
package cyrivik.kotlin.request

import com.android.volley.NoConnectionError
import com.android.volley.ParseError
import com.android.volley.Request.Method
import com.android.volley.RequestQueue
import com.android.volley.ServerError
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.HurlStack
import com.android.volley.toolbox.NoCache
import com.android.volley.toolbox.RequestFuture
import cyrivik.kotlin.request.json.JSONRequest
import cyrivik.kotlin.request.json.json
import java.util.concurrent.ExecutionException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RequestTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server on a free port;
     * stop() closes it afterwards.
     */
    private val server = EchoServer()

    @After
    fun stop() = server.stop()

    /** The echoed request: {"method":..,"uri":..,"body":..}. */
    private fun received(promise: org.jdeferred.Promise<JSONObject, Exception, Void?>): JSONObject {
        // The cast throws if the promise was rejected, because settle then returns the exception.
        val answer = settle(promise) as JSONObject
        assertEquals(200, answer.getInt("status"))
        return answer.getJSONObject("data")
    }

    @Test
    fun getSendsParamsInTheQueryString() {
        val params = json { "a" To 1; "b" To json { "c" To 2 }; "d" To arr(1, "x y") }
        val data = received(Request.get("${server.url}/p", params))
        assertEquals("GET", data.getString("method"))
        // The nested object b becomes b[c]=2, and array d becomes d[0] and d[1]. The brackets are
        // escaped as %5B and %5D, and the space is sent as +.
        assertEquals("/p?a=1&b%5Bc%5D=2&d%5B0%5D=1&d%5B1%5D=x+y", data.getString("uri"))
        assertEquals("", data.getString("body"))
    }

    @Test
    fun queryStringNestsEscapesAndSkipsEmpty() {
        // Empty params still leave a bare "?" on the path.
        assertEquals("/p?", received(Request.get("${server.url}/p", JSONObject())).getString("uri"))
        val params = json { "k&" To json { "p" To arr(arr(), "ü", 2); "q" To json { "r" To 1; "s" To 2 } } }
        // The empty arr() at index 0 adds nothing, so p continues at index 1. The key "k&" is
        // escaped as %26, and ü is sent as its UTF-8 bytes %C3%BC.
        assertEquals("/p?k%26%5Bp%5D%5B1%5D=%C3%BC&k%26%5Bp%5D%5B2%5D=2&k%26%5Bq%5D%5Br%5D=1&k%26%5Bq%5D%5Bs%5D=2",
                received(Request.get("${server.url}/p", params)).getString("uri"))
    }

    @Test
    fun postAndPutSendRequestParamsAsBody() {
        val params = RequestParams().setParam("a", 1).setParam("b", "x").toJSON()
        for ((method, promise) in listOf("POST" to Request.post(server.url, params), "PUT" to Request.put(server.url, params))) {
            val data = received(promise)
            assertEquals(method, data.getString("method"))
            // The body is the JSON text of the params, in the order they were set.
            assertEquals("{\"a\":1,\"b\":\"x\"}", data.getString("body"))
        }
    }

    @Test
    fun deleteAndOtherMethods() {
        assertEquals("DELETE", received(Request.delete(server.url, JSONObject())).getString("method"))
        assertEquals("OPTIONS", received(Request.sendRequest(server.url, Method.OPTIONS, JSONObject())).getString("method"))
    }

    @Test
    fun failuresReject() {
        fun cause() = ((settle(Request.post(server.url, JSONObject())) as ExecutionException).cause)!!
        server.status = 500
        assertTrue(cause() is ServerError)
        server.status = 200
        server.answer = "not json".toByteArray()
        assertTrue(cause() is ParseError)
        // An empty answer goes out with length -1, so there is no body at all, and that still
        // rejects with ParseError.
        server.answer = ByteArray(0)
        assertTrue(cause() is ParseError)
        server.stop()
        // Once the server is stopped, the refused connection surfaces as NoConnectionError.
        assertTrue(cause() is NoConnectionError)
    }

    @Test
    fun jsonRequestInOwnQueue() {
        val queue = RequestQueue(NoCache(), BasicNetwork(HurlStack()))
        queue.start()
        val future: RequestFuture<JSONObject> = RequestFuture.newFuture()
        // The future serves as both the success listener and the error listener.
        queue.add(JSONRequest(Method.POST, server.url, JSONObject().put("x", 1), future, future))
        idleUntil { future.isDone }
        val answer = future.get()
        assertEquals(200, answer.getInt("status"))
        assertEquals("{\"x\":1}", answer.getJSONObject("data").getString("body"))
        queue.stop()
    }

    @Test
    fun wrapsAnyJsonBodyInItsCharset() {
        fun data(): Any = (settle(Request.get(server.url, JSONObject())) as JSONObject).get("data")
        server.answer = "[1,2]".toByteArray()
        assertEquals("[1,2]", data().toString())
        server.answer = "\"é\"".toByteArray()
        // With no charset in the content type, the bytes are read as UTF-8.
        assertEquals("é", data())
        server.contentType = "application/json; charset=ISO-8859-1"
        server.answer = "\"é\"".toByteArray(Charsets.ISO_8859_1)
        // The declared ISO-8859-1 charset decodes the single byte for é.
        assertEquals("é", data())
    }

    @Test
    fun jsonBuilderFillsNestedObjectsAndArrays() {
        val built = json { "b" To json { "c" To 2 }; "e" To arr(1, "x", null) }
        // The null in arr is kept as a JSON null.
        assertEquals("{\"b\":{\"c\":2},\"e\":[1,\"x\",null]}", built.toString())
    }
}
