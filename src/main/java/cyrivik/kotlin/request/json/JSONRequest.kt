/*
 * Wraps each raw Volley reply for a JSON request in an object with a fixed status. Both
 * constructors pass straight through to JsonObjectRequest. parseNetworkResponse decodes the bytes
 * and nests them as {'status': 200, 'data': ...}, which is the value that Request's promises
 * resolve with.
 */
package cyrivik.kotlin.request.json

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Response
import com.android.volley.Response.ErrorListener
import com.android.volley.Response.Listener
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.JsonObjectRequest

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class JSONRequest : JsonObjectRequest {
    constructor(method: Int, url: String?, requestBody: JSONObject?,
                listener: Listener<JSONObject>?, errorListener: ErrorListener?)
            : super(method, url, requestBody, listener, errorListener) {
    }

    /**
     * With this form, Volley's superclass picks GET when requestBody is null and POST otherwise.
     */
    @Deprecated("Use {@link #JSONRequest(int, String, String, Listener, ErrorListener)}.")
    constructor(url: String?, requestBody: JSONObject?,
                listener: Listener<JSONObject>?, errorListener: ErrorListener?) : super(url, requestBody, listener, errorListener)

    // Wraps the body as {'status': 200, 'data': <body>}
    override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject> {
        // The charset comes from the Content-Type header and defaults to utf-8. The body is pasted
        // into the wrapper text unparsed, so a body that org.json cannot read as a value makes the
        // whole wrapper fail and returns a ParseError.
        try {
            var jsonString = String(
                    response!!.data,
                    Charset.forName(HttpHeaderParser.parseCharset(response.headers, "utf-8"))
            )

            return Response.success(
                    JSONObject("{'status': 200, 'data': $jsonString}"),
                    HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            return Response.error(ParseError(e))
        } catch (je: JSONException) {
            return Response.error(ParseError(je))
        }
    }

    /**
     * Returns true only when the text parses as a JSONArray; any exception gives false.
     */
    private fun isJSONArray(jsonString: String): Boolean {
        return try {
            JSONArray(jsonString)
            true
        } catch (e: Exception) {
            false
        }
    }
}
