// Stand-in for the car-service CRM's JSON API (…/modules/api.php), which can't be had here: a small
// working replacement written from the app's Api calls. An HTTP server on 127.0.0.1 with its state in
// memory, seeded from a JSON data file (crm.json beside this file). It keeps every request it
// received so that the start and the tests can read them. Compiled with the tests.
package crm

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

class CrmStub(dataFile: File, port: Int = 0) : AutoCloseable {

    /** A queued SMS: state is queued, out (handed to the phone), sent or delivered. */
    class Sms(val id: Int, val phone: String, val text: String) {
        @Volatile var state = "queued"
        @Volatile var deferredUntil = 0L
    }

    private val data = JSONObject(dataFile.readText())
    private val key = data.getString("key")
    private val contacts = data.getJSONArray("contacts")
    val queue: List<Sms> = data.getJSONArray("sms").let { arr ->
        (0 until arr.length()).map { arr.getJSONObject(it) }
            .map { Sms(it.getInt("id"), it.getString("phone"), it.getString("text")) }
    }
    /** Every request body, in the order received. */
    val received: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    /** The phone ringing now and the device that reported it; null after ring_end. */
    @Volatile var ringing: String? = null
    @Volatile var ringDevice: String? = null

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { handle(it) }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/crm/modules/api.php"

    fun requests(action: String) = synchronized(received) { received.filter { it.optString("action") == action } }

    override fun close() = server.stop(0)

    private fun digits(s: String) = s.filter { it.isDigit() }

    private fun handle(ex: HttpExchange) {
        val (code, answer) = try {
            val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            received.add(body)
            if (body.optString("key") != key) 403 to JSONObject().put("error", "неверный ключ API")
            else answer(body)
        } catch (e: Exception) {
            400 to JSONObject().put("error", "неверный запрос: ${e.message}")
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun answer(body: JSONObject): Pair<Int, JSONObject> {
        val ok = JSONObject().put("ok", true)
        val phone = body.optString("phone")
        return when (body.optString("action")) {
            "ping" -> 200 to ok
            "lookup" -> 200 to card(phone)
            "ring" -> {
                ringing = phone; ringDevice = body.optString("device")
                200 to card(phone)
            }
            "ring_end" -> { ringing = null; ringDevice = null; 200 to ok }
            "log" -> 200 to ok
            "sms_pending" -> {
                val now = System.currentTimeMillis()
                val items = JSONArray()
                synchronized(queue) {
                    queue.filter { it.state == "queued" && it.deferredUntil <= now }.forEach {
                        it.state = "out"
                        items.put(JSONObject().put("id", it.id).put("phone", it.phone).put("text", it.text))
                    }
                }
                200 to JSONObject().put("items", items)
            }
            "sms_sent" -> {
                val sms = queue.firstOrNull { it.id == body.optInt("id") }
                    ?: return 404 to JSONObject().put("error", "нет SMS #${body.optInt("id")}")
                val stage = body.optString("stage", "sent")
                sms.state = when {
                    body.optBoolean("ok") -> stage
                    stage == "sent" -> "queued"
                    else -> "failed"
                }
                200 to ok
            }
            "sms_defer" -> {
                val until = System.currentTimeMillis() + body.optInt("minutes") * 60_000L
                queue.filter { digits(it.phone) == digits(phone) && it.state == "queued" }.forEach { it.deferredUntil = until }
                200 to ok
            }
            else -> 400 to JSONObject().put("error", "неизвестное действие")
        }
    }

    private fun card(phone: String): JSONObject {
        val c = (0 until contacts.length()).map { contacts.getJSONObject(it) }
            .firstOrNull { digits(it.getString("phone")) == digits(phone) && digits(phone).isNotEmpty() }
            ?: return JSONObject().put("found", false).put("phone_view", phone)
        return JSONObject().put("found", true)
            .put("title", c.getString("name"))
            .put("phone_view", c.getString("phone"))
            .put("car", c.optString("car"))
            .put("lines", c.optJSONArray("lines") ?: JSONArray())
    }
}
