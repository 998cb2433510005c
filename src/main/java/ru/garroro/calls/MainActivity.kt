/*
 * Runs the settings screen. Fields and checkboxes are loaded from Prefs on creation and written
 * back only when Save is pressed. Saving also starts the SMS gateway as a foreground service or
 * sends it ACTION_STOP. The other buttons ask the system for permissions, the call-screening role
 * and the overlay and battery exemptions; they also test the CRM connection and the microphone,
 * show or clear the app log, and push the phone's call log to the CRM. Network work goes through
 * Api.async and posts its result back to the status line with runOnUiThread. Between actions,
 * showGrants refills that line on every resume and permission result.
 */
package ru.garroro.calls

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.CallLog
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Экран настроек: адрес и ключ CRM, включатели, настройка телефона и проверки. */
class MainActivity : Activity() {

    /**
     * These are requested with code 1 by the permissions button. showGrants labels each one by the
     * text after its last dot, e.g. SEND_SMS.
     */
    private val perms = arrayOf(
        Manifest.permission.SEND_SMS,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.POST_NOTIFICATIONS,
    )
    private lateinit var prefs: Prefs
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.init(this)
        setContentView(R.layout.activity_main)
        prefs = Prefs(this)
        status = findViewById(R.id.status)
        val url = findViewById<EditText>(R.id.url).apply { setText(prefs.apiUrl) }
        val key = findViewById<EditText>(R.id.key).apply { setText(prefs.key) }
        val device = findViewById<EditText>(R.id.device).apply { setText(prefs.device) }
        val enabled = findViewById<CheckBox>(R.id.enabled).apply { isChecked = prefs.enabled }
        val sms = findViewById<CheckBox>(R.id.smsEnabled).apply { isChecked = prefs.smsEnabled }

        click(R.id.save) {
            prefs.apiUrl = url.text.toString()
            prefs.key = key.text.toString()
            prefs.device = device.text.toString()
            prefs.enabled = enabled.isChecked
            prefs.smsEnabled = sms.isChecked
            AppLog.i("Настройки сохранены")
            val svc = Intent(this, SmsService::class.java)
            // Disabling sends ACTION_STOP only while SmsService.alive reports it running, so a
            // stopped gateway is not created just to be stopped.
            if (prefs.smsEnabled) startForegroundService(svc)
            else if (SmsService.alive) startService(svc.setAction(SmsService.ACTION_STOP))
            showGrants()
        }
        click(R.id.check) {
            status.text = getString(R.string.conn, "проверяю…")
            Api.async {
                val answer = Api.ping(prefs)
                // A null answer means no response arrived at all. A JSON reply carrying an error
                // field is the CRM refusing, e.g. a wrong key.
                val text = when {
                    answer == null -> "нет ответа — проверьте адрес и интернет"
                    answer.has("error") -> "CRM ответила ошибкой: ${answer.optString("error")}"
                    else -> "CRM на связи ($answer)"
                }
                // Views may only be changed on the main thread, so the text is posted back from
                // the Api worker.
                runOnUiThread { status.text = getString(R.string.conn, text) }
            }
        }
        // The result comes back in onRequestPermissionsResult, which only redraws the status.
        click(R.id.btnPerms) { requestPermissions(perms, 1) }
        click(R.id.btnDefault) {
            val roles = getSystemService(RoleManager::class.java)
            // Request code 2 is never read. When the screen returns, onResume calls showGrants,
            // which shows whether the role is now held.
            startActivityForResult(roles.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING), 2)
        }
        click(R.id.btnOverlay) {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        click(R.id.btnBattery) {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
        click(R.id.btnMic) {
            status.text = "Проверка записи: говорите ~16 секунд…"
            MicTest.run(this) { status.text = it }
        }
        click(R.id.btnLog) {
            AlertDialog.Builder(this)
                .setTitle(R.string.btn_log)
                .setMessage(AppLog.read(this))
                .setPositiveButton("Закрыть", null)
                .setNeutralButton("Очистить") { _, _ -> AppLog.clear(this) }
                .show()
        }
        click(R.id.btnSync) {
            status.text = "Отправляю журнал звонков…"
            Api.async {
                // Without READ_CALL_LOG the call-log query throws SecurityException; it is caught
                // here and turned into a status message, so the worker does not crash.
                val text = try { syncCalls() } catch (e: SecurityException) { "нет разрешения на журнал звонков" }
                runOnUiThread { status.text = text }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        showGrants()
    }

    /**
     * Whatever was granted, the status is simply redrawn.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        showGrants()
    }

    /**
     * Every button in onCreate is wired through this helper.
     */
    private fun click(id: Int, action: () -> Unit) = findViewById<View>(id).setOnClickListener { action() }

    /** Что выдано телефоном и как идёт SMS-шлюз. */
    private fun showGrants() {
        // Builds label-to-granted pairs: the five runtime permissions first, then the
        // call-screening role, overlay drawing and the battery-optimization exemption.
        val checks = perms.map { it.substringAfterLast('.') to (checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) } +
            listOf(
                "определитель" to getSystemService(RoleManager::class.java).isRoleHeld(RoleManager.ROLE_CALL_SCREENING),
                "поверх окон" to Settings.canDrawOverlays(this),
                "без экономии батареи" to getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName),
            )
        // partition keeps the order of checks on both sides. An empty side is printed as a dash.
        val (yes, no) = checks.partition { it.second }
        val now = System.currentTimeMillis()
        val gateway = if (!SmsService.alive) "выключен" else buildString {
            append("работает, отдано системе ${SmsService.sentTotal}, в окне ${SmsService.inWindow} из ${SmsService.limit}")
            // Integer division drops the remainder, e.g. pausedUntil 150000 ms ahead of now prints
            // 2 min.
            if (SmsService.pausedUntil > now) append(", пауза ещё ${(SmsService.pausedUntil - now) / 60000} мин")
            append(", отказов подряд ${SmsService.failsInRow}, взято из CRM ${SmsService.takenLast}")
            // lastPollAt 0 means no poll has happened yet, so the age is left out. Otherwise the
            // age is shown in whole seconds.
            if (SmsService.lastPollAt > 0) append(", очередь ${(now - SmsService.lastPollAt) / 1000} с назад")
            if (SmsService.lastError.isNotBlank()) append("; ${SmsService.lastError}")
        }
        status.text = getString(R.string.grants,
            yes.joinToString { it.first }.ifEmpty { "—" }, no.joinToString { it.first }.ifEmpty { "—" }, gateway)
    }

    /** Звонки из журнала телефона новее прошлой отправки (в первый раз — за сутки) → CRM. */
    private fun syncCalls(): String {
        // The first run, with lastSync 0, looks back 86 400 000 ms, that is 24 hours. Later runs
        // start just after the newest call already accepted.
        val since = prefs.lastSync.takeIf { it > 0 } ?: (System.currentTimeMillis() - 86_400_000L)
        // Dates are sent as local-time text in this pattern. Locale.US keeps the digits plain
        // ASCII.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var sent = 0
        // Rows come back oldest first, so lastSync can advance call by call. Columns arrive in
        // projection order and are read by index below.
        contentResolver.query(CallLog.Calls.CONTENT_URI,
            arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION, CallLog.Calls.DATE),
            "${CallLog.Calls.DATE} > ?", arrayOf(since.toString()), "${CallLog.Calls.DATE} ASC")?.use { c ->
            while (c.moveToNext()) {
                val type = c.getInt(1)
                val date = c.getLong(3)
                // Every type except OUTGOING_TYPE is sent as incoming, and only MISSED_TYPE is
                // flagged missed, e.g. a missed call goes out as incoming, missed, 0 s.
                val answer = Api.log(prefs, c.getString(0).orEmpty(), type != CallLog.Calls.OUTGOING_TYPE,
                    type == CallLog.Calls.MISSED_TYPE, c.getLong(2), fmt.format(Date(date)))
                // The loop stops at the first refusal or silence. Because lastSync already points
                // at the last accepted call, the next sync resumes from the failed one.
                if (answer == null || answer.has("error")) {
                    return "Журнал звонков: отправлено $sent, остановлено — ${answer?.optString("error") ?: "CRM не ответила"}"
                }
                // lastSync is saved after each accepted call rather than once at the end, so a
                // failure midway does not resend earlier calls.
                prefs.lastSync = date
                sent++
            }
        }
        return "Журнал звонков: отправлено в CRM $sent".also { AppLog.i(it) }
    }
}
