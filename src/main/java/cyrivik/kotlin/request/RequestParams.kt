/*
 * Collects request parameters in a HashMap, and setParam returns the same instance so calls can be
 * chained. keys and params expose that map itself, so changes made through them appear in toJSON.
 */
package cyrivik.kotlin.request

import org.json.JSONObject

class RequestParams {
    private var mParams = HashMap<String, Any>()

    public fun setParam(key: String, value: Any): RequestParams {
        mParams.put(key, value)

        return this
    }

    val keys: MutableSet<String> get() {
        return mParams.keys
    }

    fun getValue(key: String): Any? {
        return mParams[key]
    }

    val params: HashMap<String, Any> get() {
        return mParams
    }

    fun toJSON(): JSONObject {
        return JSONObject(mParams)
    }
}
