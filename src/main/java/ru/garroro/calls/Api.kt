/*
 * Sends JSON POST requests to the CRM address stored in Prefs and returns the parsed JSON reply,
 * or null. Each public call builds a body whose "action" field names the operation and passes it
 * to post, which adds the key, sends UTF-8 JSON and parses whatever body comes back. Callers are
 * expected to wrap these blocking calls in async, whose single worker thread runs queued blocks
 * one at a time in submission order. smsSent is the only call that retries.
 */
package ru.garroro.calls

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object Api {

    /** Единый однопоточный пул для всех фоновых запросов к CRM. */
    private val pool = Executors.newSingleThreadExecutor()
    /**
     * Failures inside the block are written to Logcat instead of reaching the caller, so the pool
     * keeps processing later blocks.
     */
    fun async(block: () -> Unit) { pool.execute { runCatching(block).onFailure { ex ->
        Log.w("CallerID", "ошибка обмена: ${ex.message}")
    } } }

    /** Сколько раз пытаться отправить отчёт о доставке SMS. */
    private const val REPORT_TRIES = 4

    private fun post(prefs: Prefs, body: JSONObject): JSONObject? {
        val conn = (URL(prefs.apiUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 12000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        // Read before the key is added and used only to label log lines; it is empty if the body
        // has no action.
        val action = body.optString("action")
        return try {
            body.put("key", prefs.key)
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // On a non-2xx status the error body is read instead, and the method still tries to
            // parse it as JSON.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // A missing error stream leaves text null, and then the method returns null.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            if (code !in 200..299) AppLog.w("CRM [$action]: HTTP $code ${text.orEmpty().take(150)}")
            // A body that is not valid JSON throws here, and the catch below turns that into null.
            text?.let { JSONObject(it) }
        } catch (e: Exception) {
            AppLog.e("CRM [$action]: запрос не прошёл", e)
            null
        } finally {
            // Runs on success and on failure, so every connection is released.
            conn.disconnect()
        }
    }

    fun lookup(prefs: Prefs, phone: String) =
        post(prefs, JSONObject().put("action", "lookup").put("phone", phone))

    fun ring(prefs: Prefs, phone: String) =
        post(prefs, JSONObject().put("action", "ring").put("phone", phone).put("device", prefs.device))

    fun ringEnd(prefs: Prefs) =
        post(prefs, JSONObject().put("action", "ring_end"))

    fun log(prefs: Prefs, phone: String, incoming: Boolean, missed: Boolean, durationSec: Long, startedAt: String) =
        post(prefs, JSONObject()
            .put("action", "log")
            .put("phone", phone)
            .put("direction", if (incoming) "in" else "out")
            .put("missed", missed)
            .put("duration", durationSec)
            .put("started_at", startedAt)
            .put("device", prefs.device))

    fun ping(prefs: Prefs) = post(prefs, JSONObject().put("action", "ping"))

    // --- робот-рассыльщик (исходящие SMS) ---

    fun smsPending(prefs: Prefs) =
        post(prefs, JSONObject().put("action", "sms_pending"))

    /**
     * Уведомить CRM о результате для SMS. Повторяет до REPORT_TRIES раз, пока
     * CRM не примет отчёт. Возвращает ответ или null.
     */
    fun smsSent(prefs: Prefs, id: Int, ok: Boolean, error: String = "", stage: String = "sent"): JSONObject? {
        var answer: JSONObject? = null
        // Between attempts the wait grows: 2 s, then 4 s, then 6 s, with no wait after the fourth
        // attempt.
        for (attempt in 0 until REPORT_TRIES) {
            answer = post(prefs, JSONObject()
                .put("action", "sms_sent")
                .put("id", id)
                .put("ok", ok)
                .put("error", error)
                .put("stage", stage))
            // Only a reply whose "ok" is true counts; a null reply or a false or missing "ok"
            // leads to another try.
            if (answer?.optBoolean("ok") == true) return answer
            if (attempt < REPORT_TRIES - 1) {
                // attempt + 2 is the number of the next try; for example, after the first failure
                // (attempt 0) the message reads "2 of 4".
                AppLog.w("SMS #$id: отчёт ($stage) не принят, повтор ${attempt + 2} из $REPORT_TRIES")
                // An interrupt only cuts the wait short, and the loop goes on to the next attempt.
                try { Thread.sleep(2000L * (attempt + 1)) } catch (_: InterruptedException) {}
            }
        }
        AppLog.e("SMS #$id: отчёт ($stage) так и не дошёл до CRM", null)
        // Returns null even when the last reply was JSON with "ok" not true.
        return null
    }

    /** Отложить таску SMS на заданное число минут. */
    fun smsDefer(prefs: Prefs, phone: String, minutes: Int) =
        post(prefs, JSONObject()
            .put("action", "sms_defer")
            .put("phone", phone)
            .put("minutes", minutes))
}
