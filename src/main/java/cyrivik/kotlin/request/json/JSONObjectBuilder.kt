/*
 * Builds JSONObjects with a Kotlin DSL backed by a stack of objects under construction. json
 * pushes a fresh object, runs the block with the builder as receiver, then pops and returns it. To
 * writes into the top object, so it must run inside a json block. For example, json { "a" To
 * arr(1, 2) } gives {"a":[1,2]}.
 */
package cyrivik.kotlin.request.json

import java.util.ArrayDeque
import java.util.Deque

import org.json.JSONArray
import org.json.JSONObject

class JSONObjectBuilder {
    private val deque: Deque<JSONObject> = ArrayDeque<JSONObject>()

    fun json(build: JSONObjectBuilder.() -> Unit): JSONObject {
        deque.push(JSONObject())
        this.build()

        return deque.pop()
    }

    infix fun <T> String.To(value: T) {
        deque.peek().put(this, value)
    }

    fun arr(vararg args: Any?): JSONArray {
        val jsonArray = JSONArray()
        for (item in args)
            jsonArray.put(item)

        return jsonArray
    }
}

fun json(build: JSONObjectBuilder.() -> Unit): JSONObject {
    return JSONObjectBuilder().json(build)
}
