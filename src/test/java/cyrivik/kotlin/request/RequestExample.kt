package cyrivik.kotlin.request

import cyrivik.kotlin.request.json.json
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example, not a test: what a caller writes to send a GET and a POST, against a local server
 * that answers with what it received. Run it with: mvn -B -q test -Dtest=RequestExample
 */
@RunWith(RobolectricTestRunner::class)
class RequestExample {
    @Test
    fun run() {
        val server = EchoServer()
        val query = json { "q" To "kotlin request"; "page" To json { "size" To 10 }; "tags" To arr("a", "b") }
        println("GET:  " + settle(Request.get("${server.url}/search", query)))
        val body = RequestParams().setParam("name", "Ada").setParam("age", 36).toJSON()
        println("POST: " + settle(Request.post("${server.url}/users", body)))
        server.stop()
    }
}
