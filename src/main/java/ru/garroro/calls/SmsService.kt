package ru.garroro.calls

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.core.app.NotificationCompat
import java.util.ArrayDeque
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray

/**
 * SMS-шлюз: забирает очередь SMS из CRM и рассылает через SIM телефона.
 *
 * Ограничения, чтобы сеть не отбивала отправку:
 * - пауза GAP_MS между отправками, FAIL_BACKOFF_MS после отказа
 * - 10 мин паузы при 20 отказах подряд (failsInRow)
 * - отсрочка номера на 15 мин при 10 отказах по нему
 * - системный лимит из Settings.Global (sms_outgoing_check_*)
 * - следующая отправка — только после колбэка SENT или таймаута
 */
class SmsService : Service() {

    companion object {
        const val ACTION_STOP = "stop"
        private const val CH = "sms"
        private const val BATCH = 20
        private const val GAP_MS = 100L               // пауза между отправками
        private const val FAILS_TO_PAUSE = 20         // 20 фейлов → пауза 10 мин
        private const val FAILS_TO_SKIP_NUMBER = 10   // 10 фейлов одного номера → отложить 15 мин
        private const val NUMBER_PAUSE_MS = 900000L   // 15 мин
        private const val NETWORK_PAUSE_MS = 600000L  // 10 мин глобальная пауза
        private const val FAIL_BACKOFF_MS = 2000L     // ждём между фейлом и следующим
        private const val DEFAULT_LIMIT = 30          // системный лимит Android (по умолчанию)
        private const val DEFAULT_WINDOW_MS = 30 * 60_000L  // 30 минут
        private const val POLL_MS = 10_000L
        private const val BUSY_MS = 2_000L            // пока шлём — заглядываем в CRM почаще
        private const val SENT_TIMEOUT_MS = 15_000L
        private const val DELIVERY_SENT = "ru.garroro.calls.SMS_SENT"
        private const val DELIVERY_DONE = "ru.garroro.calls.SMS_DELIVERED"
        private const val EXTRA_ID = "sms_id"
        private const val EXTRA_LAST = "last_part"

        @Volatile var alive = false
        // Живая телеметрия: что сейчас с шлюзом и его лимитами — для карточки телефона.
        @Volatile var inWindow = 0          // отправлено за текущее окно системного лимита
        @Volatile var limit = DEFAULT_LIMIT // текущий системный лимит (обновляется в canSendNow)
        @Volatile var pausedUntil = 0L      // 0/когда < сейчас — не на паузе
        @Volatile var failsInRow = 0        // последовательные фейлы
        @Volatile var lastPollAt = 0L       // когда последний раз получили ответ очереди
        @Volatile var lastSendAt = 0L       // время предыдущей отправки
        @Volatile var sentTotal = 0         // сколько всего отдано системе
        @Volatile var takenLast = 0         // сколько последний раз взяли из CRM
        @Volatile var lastError = ""        // короткая причина последней проблемы
    }

    private lateinit var handler: Handler
    private lateinit var worker: HandlerThread
    @Volatile private var running = false

    // Rate limiting состояние
    private val failsByNumber = ConcurrentHashMap<String, Int>()  // фейлы по номеру
    private val blockedNumbers = ConcurrentHashMap<String, Long>()  // номер → время разблокировки
    private val sendTimes = ArrayDeque<Long>()               // момент каждой отправки (для окна)
    /**
     * Ids whose failure has already been reported to CRM for the current send.
     */
    private val reportedFail = Collections.synchronizedSet(mutableSetOf<Int>())
    private val waiting = ConcurrentHashMap<Int, CountDownLatch>()   // sms_id → ждём колбэк модема
    private val sendingNow = ConcurrentHashMap<Int, String>()        // sms_id → номер (текущая отправка)
    /**
     * Ids that got a failed SENT callback. sendBatch reads this to choose FAIL_BACKOFF_MS over
     * GAP_MS.
     */
    private val lastSentFailed = Collections.synchronizedSet(mutableSetOf<Int>())         // sms_id с ошибкой на этапе SENT

    private val reports = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            intent ?: return
            val action = intent.action ?: return
            val id = intent.getIntExtra(EXTRA_ID, 0)
            // getIntExtra returns 0 when the extra is missing, so messages with id 0 are never
            // handled here.
            if (id == 0) return
            // Defaults to true, so an intent without the extra is treated as the last part.
            val lastPart = intent.getBooleanExtra(EXTRA_LAST, true)
            val stage = if (action == DELIVERY_DONE) "delivered" else "sent"
            val ok = resultCode == Activity.RESULT_OK
            val prefs = Prefs(this@SmsService)
            if (ok) {
                // протокол CRM — один отчёт на сообщение, берём о последней части
                if (!lastPart) return
                AppLog.i("SMS #$id: ${if (stage == "delivered") "доставлено" else "оператор принял"}")
                // успех на этапе SENT — сеть жива, сбрасываем серию фейлов
                if (stage == "sent") {
                    failsInRow = 0
                    val phone = sendingNow.remove(id)
                    if (phone != null) failsByNumber.remove(phone)
                    waiting[id]?.countDown()
                }
                Api.async { Api.smsSent(prefs, id, true, "", stage) }
                return
            }
            // ошибка на этапе SENT — отмечаем для паузы
            if (stage == "sent") {
                // The id is marked before countDown, so sendBatch already sees the failure in
                // lastSentFailed once await returns. Swapping the two lines would lose the failure
                // backoff.
                lastSentFailed.add(id)
                waiting[id]?.countDown()

                val phone = sendingNow.remove(id)
                if (phone != null) {
                    val count = (failsByNumber[phone] ?: 0) + 1
                    failsByNumber[phone] = count
                    if (count >= FAILS_TO_SKIP_NUMBER) {
                        // The per-number counter resets when the number is blocked. After the
                        // block ends, it takes another 10 failures to block it again.
                        blockedNumbers[phone] = System.currentTimeMillis() + NUMBER_PAUSE_MS
                        failsByNumber.remove(phone)
                        AppLog.w("SMS-шлюз: номер $phone сеть не принимает — откладываем его на 15 мин, остальные шлём")
                        // 15 here is NUMBER_PAUSE_MS expressed in minutes.
                        Api.async { Api.smsDefer(prefs, phone, 15) }
                    }
                }
                // This counts every failed SENT part, so one multipart message can add several
                // failures.
                failsInRow++
                if (failsInRow >= FAILS_TO_PAUSE) {
                    pausedUntil = System.currentTimeMillis() + NETWORK_PAUSE_MS
                    failsInRow = 0
                    AppLog.w("SMS-шлюз: 20 отказа подряд — пауза 10 мин, сеть не принимает")
                }
            }
            // отчёт в CRM — один на сообщение, и только о том, на чём упало
            if (!reportedFail.add(id)) return
            val err = if (stage == "delivered") "оператор не доставил сообщение" else whyFailed(resultCode)
            lastError = err
            AppLog.e("SMS #$id: $err (код $resultCode)")
            Api.async { Api.smsSent(prefs, id, false, err, stage) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
        worker = HandlerThread("sms").apply { start() }
        handler = Handler(worker.looper)
        val f = IntentFilter().apply {
            addAction(DELIVERY_SENT); addAction(DELIVERY_DONE)
        }
        // RECEIVER_NOT_EXPORTED exists from API 33. The report intents also target packageName
        // through setPackage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(reports, f, RECEIVER_NOT_EXPORTED)
        else @Suppress("DEPRECATION") registerReceiver(reports, f)
        AppLog.i("SMS-шлюз: служба создана")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Кнопка в настройках присылает ACTION_STOP.
        if (intent?.action == ACTION_STOP) {
            AppLog.i("SMS-шлюз: остановлен из настроек")
            // Clearing running stops the loop at its next run. sendBatch also checks it between
            // messages.
            running = false; alive = false
            stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
            return START_NOT_STICKY
        }
        startForeground(42, note())
        alive = true
        // Repeated start commands post no second loop while one is already running.
        if (!running) {
            running = true
            AppLog.i("SMS-шлюз: запущен")
            // The loop runs on the worker thread. The receiver runs on the main thread, so the
            // blocking await and sleep in sendBatch never hold up the callbacks they wait for.
            handler.post(loop)
        }
        return START_STICKY
    }

    private val loop = object : Runnable {
        override fun run() {
            if (!running) return
            val got = try { pump() } catch (t: Throwable) {
                lastError = "сбой в цикле отправки: ${t.message}"
                AppLog.e("SMS-шлюз: сбой в цикле отправки", t); 0
            }
            // got is capped at BATCH, so the 2 s poll happens only after a full batch of 20.
            if (running) handler.postDelayed(this, if (got >= BATCH) BUSY_MS else POLL_MS)
        }
    }

    /** Получить лимиты системы из Settings.Global или используем defaults */
    private fun systemLimit(): Pair<Int, Long> {
        val maxCount = try {
            Settings.Global.getInt(contentResolver, "sms_outgoing_check_max_count", DEFAULT_LIMIT)
        } catch (_: Exception) {
            DEFAULT_LIMIT
        }
        val interval = try {
            Settings.Global.getLong(contentResolver, "sms_outgoing_check_interval_ms", DEFAULT_WINDOW_MS)
        } catch (_: Exception) {
            DEFAULT_WINDOW_MS
        }
        // =limit - 2 (на всякий случай)
        return Pair(maxOf(maxCount - 2, 1), interval)
    }

    private fun pump(): Int {
        val prefs = Prefs(this)
        if (!prefs.smsEnabled) return 0
        // Если глобальная пауза активна (сеть не принимает), ничего не шлём.
        val pauseLeft = pausedUntil - System.currentTimeMillis()
        if (pauseLeft > 0L) {
            // Integer division, so a pause with under a minute left shows 0 min.
            lastError = "сеть отбивает отправку, пауза ещё ${pauseLeft / 60000} мин"
            return 0
        }
        if (!prefs.ready) {
            lastError = "не заполнены адрес CRM или ключ"
            AppLog.w("SMS-шлюз: не заполнены адрес CRM или ключ"); return 0
        }
        // Забираем из CRM очередь сообщений на отправку.
        val peek = Api.smsPending(prefs)
        if (peek == null) {
            lastError = "CRM не ответила на запрос очереди"
            AppLog.w("SMS-шлюз: CRM не ответила на запрос очереди"); return 0
        }
        lastPollAt = System.currentTimeMillis()
        if (peek.has("error")) {
            lastError = "CRM: ${peek.optString("error")}"
            AppLog.w("SMS-шлюз: CRM ответила ошибкой — ${peek.optString("error")}"); return 0
        }
        val peeked = peek.optJSONArray("items") ?: return 0
        // Recorded even when the queue is empty, so the card shows 0.
        takenLast = peeked.length()
        if (peeked.length() == 0) return 0
        AppLog.i("SMS-шлюз: получено из очереди ${peeked.length()} шт.")
        // Без разрешения сообщаем в CRM об отказе первого сообщения.
        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            // Only the first item's id is reported. optInt returns 0 when the id is missing, and
            // that case is skipped.
            peeked.optJSONObject(0)?.optInt("id")?.let { if (it != 0) Api.smsSent(prefs, it, false, "телефону запрещена отправка SMS — выдайте разрешение") }
            lastError = "нет разрешения на отправку SMS"
            AppLog.e("SMS-шлюз: нет разрешения SEND_SMS"); return 0
        }
        // Держим процессор, пока идёт рассылка.
        val wl = try {
            (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "atm:sms").apply { acquire(10 * 60_000L) }
        } catch (e: Exception) {
            AppLog.w("SMS-шлюз: не удалось удержать процессор — ${e.message}"); null
        }
        // The wake lock is released even when sendBatch throws.
        return try { sendBatch(prefs, peeked) } finally {
            try { if (wl?.isHeld == true) wl.release() } catch (_: Exception) {}
        }
    }

    private fun canSendNow(): Boolean {
        val (maxCount, windowMs) = systemLimit()
        limit = maxCount
        val cutoff = System.currentTimeMillis() - windowMs
        // sendTimes is only touched on the worker thread. Timestamps older than the window are
        // dropped. With a 30 min window, only sends from the last 30 min remain.
        while (sendTimes.isNotEmpty() && sendTimes.peekFirst()!! < cutoff) sendTimes.pollFirst()
        inWindow = sendTimes.size
        return sendTimes.size < maxCount
    }

    private fun sendBatch(prefs: Prefs, arr: JSONArray): Int {
        val mgr = smsManager() ?: run {
            lastError = "не найдена SIM-карта для отправки"
            AppLog.e("SMS-шлюз: не найдена SIM-карта для отправки"); return 0
        }
        var sent = 0
        for (i in 0 until arr.length()) {
            if (sent >= BATCH || !running) break
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optInt("id")
            val phone = o.optString("phone")
            val text = o.optString("text")
            if (phone.isBlank() || text.isBlank()) {
                AppLog.w("SMS #$id: пустой номер или текст — пропущено"); continue
            }

            // Проверяем, не заблокирован ли номер
            val blockedUntil = blockedNumbers[phone] ?: 0L
            // A blocked number is skipped silently. It is neither reported to CRM nor counted in
            // sent.
            if (blockedUntil > System.currentTimeMillis()) continue

            // Проверяем лимит окна
            if (!canSendNow()) {
                // break, not continue: a full window blocks every number, not just this one.
                lastError = "достигнут системный порог Android ($limit SMS) — ждём окно"
                AppLog.w("SMS-шлюз: достигнут системный порог $limit, пауза"); break
            }

            // Готовим latch для подтверждения отправки
            val latch = CountDownLatch(1)
            // The latch is registered before sending. A SENT callback that arrives before await
            // still counts it down, and await then returns at once.
            waiting[id] = latch

            try {
                // длинный текст делим на части и шлём одним multipart-сообщением
                val parts = mgr.divideMessage(text)
                // The mark is cleared before resending, so a retried id can report a failure
                // again.
                reportedFail.remove(id)
                AppLog.i("SMS #$id → $phone: отдаю системе, частей ${parts.size}")
                // Stored before sending: a SENT failure can arrive on the main thread before the call returns.
                sendingNow[id] = phone
                mgr.sendMultipartTextMessage(
                    phone, null, parts,
                    reportIntents(id, parts.size, DELIVERY_SENT),
                    reportIntents(id, parts.size, DELIVERY_DONE))

                // Обновляем счётчик ПОСЛЕ успешной попытки
                lastSendAt = System.currentTimeMillis()
                sendTimes.addLast(lastSendAt)
                inWindow = sendTimes.size
                sentTotal++

                // Ждём подтверждения max 15 сек
                val completed = latch.await(SENT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                // On timeout we move on. hadFail stays false unless the failure callback arrived.
                if (!completed) {
                    AppLog.w("SMS #$id: модем не ответил за ${SENT_TIMEOUT_MS / 1000} сек, иду дальше")
                }

                // Отказ на этапе SENT — пауза подольше
                val hadFail = lastSentFailed.remove(id)

                // Добавляем паузу между отправками
                try {
                    if (hadFail) Thread.sleep(FAIL_BACKOFF_MS)  // 2000ms если была ошибка
                    else Thread.sleep(GAP_MS)                   // 100ms если успешно
                } catch (ie: InterruptedException) {
                    // ignore
                }
            } catch (e: Exception) {
                // отчитываемся в CRM об отказе
                val reason = e.message ?: "телефон не смог отправить"
                lastError = reason
                AppLog.e("SMS #$id → $phone: система отказала", e)
                // Reported synchronously on the worker thread, not through Api.async.
                Api.smsSent(prefs, id, false, reason)
            } finally {
                // Once removed, late callbacks for this id find no latch, and their countDown does
                // nothing.
                waiting.remove(id)
            }
            // Sends that threw are counted too, so a full batch of attempts triggers BUSY_MS
            // polling.
            sent++
        }
        return sent
    }

    private fun reportIntents(id: Int, parts: Int, action: String): ArrayList<PendingIntent> {
        val list = ArrayList<PendingIntent>(parts)
        for (p in 0 until parts) {
            val intent = Intent(action).setPackage(packageName)
                .putExtra(EXTRA_ID, id).putExtra(EXTRA_LAST, p == parts - 1)
            // Each action, id and part gets its own request code. For example, id 57 part 2 gives
            // 1_000_572 for SENT and 2_000_572 for DELIVERED. With FLAG_UPDATE_CURRENT, a shared
            // code would overwrite another intent's extras. Codes stay distinct only while parts
            // is under 10 and id * 10 stays below 1_000_000.
            val code = (if (action == DELIVERY_SENT) 1_000_000 else 2_000_000) + id * 10 + p
            list.add(PendingIntent.getBroadcast(this, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        return list
    }

    /** Понятная причина по коду результата SmsManager. */
    private fun whyFailed(code: Int): String = when (code) {
        SmsManager.RESULT_ERROR_GENERIC_FAILURE -> "модем или оператор не принял отправку (повторим)"
        SmsManager.RESULT_ERROR_RADIO_OFF -> "выключен радиомодуль (режим полёта?)"
        SmsManager.RESULT_ERROR_NULL_PDU -> "телефон не смог собрать сообщение"
        SmsManager.RESULT_ERROR_NO_SERVICE -> "нет сети у оператора"
        SmsManager.RESULT_ERROR_LIMIT_EXCEEDED -> "превышен лимит отправки — оператор или Android режет поток"
        SmsManager.RESULT_ERROR_FDN_CHECK_FAILURE -> "номер не разрешён списком FDN на SIM-карте"
        SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED -> "Android не разрешил отправку на короткий номер"
        else -> "не отправлено, код $code"
    }

    /**
     * SmsManager для SIM, выбранной для SMS по умолчанию.
     *
     * Если SIM-карта не выбрана в настройках (getDefaultSmsSubscriptionId == -1),
     * берём первую активную SIM.
     */
    private fun smsManager(): SmsManager? {
        var subId = SubscriptionManager.getDefaultSmsSubscriptionId()
        val reason: String

        // Falls back to the first active SIM. With none active, or if the list query throws, the
        // id stays invalid and null is returned.
        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            // SIM не выбрана, используем первую активную
            reason = "первая активная"
            subId = try {
                val subMgr = getSystemService(SubscriptionManager::class.java)
                val active: List<SubscriptionInfo> = subMgr?.activeSubscriptionInfoList ?: emptyList()
                AppLog.i("SMS-шлюз: SIM для SMS не выбрана, активных SIM: ${active.size}")
                active.firstOrNull()
                    ?.subscriptionId
                    ?: SubscriptionManager.INVALID_SUBSCRIPTION_ID
            } catch (e: Exception) {
                AppLog.e("SMS-шлюз: не удалось получить список SIM", e)
                SubscriptionManager.INVALID_SUBSCRIPTION_ID
            }
        } else {
            reason = "SIM для SMS по умолчанию"
        }

        if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            return null
        }

        AppLog.i("SMS-шлюз: отправляю через subId=$subId ($reason)")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // createForSubscriptionId on the system SmsManager is available from API 31. Older
            // versions use the static factory.
            getSystemService(SmsManager::class.java).createForSubscriptionId(subId)
        } else {
            @Suppress("DEPRECATION") SmsManager.getSmsManagerForSubscriptionId(subId)
        }
    }

    private fun note(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only once. MIN importance with no sound keeps the notification
        // quiet.
        if (nm.getNotificationChannel(CH) == null) {
            nm.createNotificationChannel(NotificationChannel(CH, "SMS-шлюз",
                NotificationManager.IMPORTANCE_MIN).apply { setSound(null, null) })
        }
        return NotificationCompat.Builder(this, CH)
            .setSmallIcon(android.R.drawable.sym_action_email)
            .setContentTitle("SMS-шлюз включён")
            .setContentText("Отправляю рассылки и напоминания из CRM")
            .setPriority(NotificationCompat.PRIORITY_MIN).build()
    }

    override fun onDestroy() {
        AppLog.w("SMS-шлюз: служба остановлена системой"); running = false; alive = false
        // Unregistering can throw if the receiver is not registered. The exception is swallowed so
        // shutdown continues.
        try { unregisterReceiver(reports) } catch (_: Exception) {}
        // quitSafely runs messages that are already due and drops future ones, such as the next
        // delayed loop.
        worker.quitSafely(); super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
