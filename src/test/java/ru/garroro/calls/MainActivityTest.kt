/*
 * Exercises the settings screen under Robolectric against CrmStub. Saving writes Prefs and starts
 * or stops SmsService, and the check button shows the CRM's reply or its error. The log dialog
 * shows and clears entries, and sync posts the call-log rows newer than the last sync. The
 * microphone check gives a verdict, and the setup buttons fire the expected system intents. The
 * screen is built lazily on first use, after Crm has pointed Prefs at the stub, so its fields open
 * already filled.
 */
package ru.garroro.calls

import android.Manifest
import android.app.AlertDialog
import android.app.role.RoleManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CallLog
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : Crm() {

    private val screen by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * The status is read anew on each access, so waitFor conditions see text posted later from the
     * Api thread.
     */
    private val status get() = screen.findViewById<TextView>(R.id.status).text.toString()
    private fun click(id: Int) = screen.findViewById<View>(id).performClick()

    @Test fun saveStoresPrefsAndStartsOrStopsTheSmsGateway() {
        assertEquals(crm.url, screen.findViewById<EditText>(R.id.url).text.toString())
        screen.findViewById<EditText>(R.id.device).setText("Телефон приёмки")
        screen.findViewById<CheckBox>(R.id.smsEnabled).isChecked = true
        click(R.id.save)
        assertEquals("Телефон приёмки", Prefs(app).device)
        assertTrue(Prefs(app).smsEnabled)
        val start = shadowOf(app).nextStartedService
        assertEquals(SmsService::class.java.name, start.component!!.className)
        // The start intent is run by hand so that SmsService.alive becomes true. Without that, the
        // next save would send no stop.
        val gateway = Robolectric.buildService(SmsService::class.java, start).create().startCommand(0, 1)
        // destroy sits in finally so a live gateway loop cannot leak into other tests.
        try {
            screen.findViewById<CheckBox>(R.id.smsEnabled).isChecked = false
            click(R.id.save)
            assertEquals(SmsService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        } finally { gateway.destroy() }
    }

    @Test fun checkShowsTheCrmAnswerOrItsError() {
        click(R.id.check)
        waitFor("answer") { status.startsWith("Связь с CRM: CRM на связи") }
        screen.findViewById<EditText>(R.id.key).setText("wrong")
        // The key reaches Prefs only on save, so the next check uses the wrong key.
        click(R.id.save)
        click(R.id.check)
        waitFor("error") { status == "Связь с CRM: CRM ответила ошибкой: неверный ключ API" }
    }

    @Test fun journalShowsEntriesAndClears() {
        AppLog.w("запись для проверки")
        click(R.id.btnLog)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.contains("⚠ запись для проверки"))
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // The test waits until AppLog.read reports the log as empty.
        waitFor("cleared") { AppLog.read(app) == "Журнал пуст" }
    }

    /** The phone's call log: rows of number, type, duration, date, filtered by "date > ?". */
    class CallLogProvider : ContentProvider() {
        /**
         * Each row holds number, type, duration and date, in the projection order MainActivity
         * asks for.
         */
        val rows = mutableListOf<Array<Any>>()
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply { rows.filter { it[3] as Long > args!![0].toLong() }.forEach { addRow(it) } }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test fun syncSendsCallsNewerThanTheLastSync() {
        val log = Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        val now = System.currentTimeMillis()
        // This row is two days old, outside the first sync's 24-hour window, so it is never sent.
        log.rows += arrayOf<Any>("+79000000000", CallLog.Calls.INCOMING_TYPE, 30L, now - 2 * 86_400_000L)
        log.rows += arrayOf<Any>("+79161234567", CallLog.Calls.MISSED_TYPE, 0L, now - 3_600_000L)
        log.rows += arrayOf<Any>("+79035550102", CallLog.Calls.OUTGOING_TYPE, 95L, now - 60_000L)
        click(R.id.btnSync)
        // On the first sync lastSync is 0, so the window is the last 24 hours and the two recent
        // rows go out.
        waitFor("first sync") { status == "Журнал звонков: отправлено в CRM 2" }
        val missed = crm.requests("log").first()
        // The missed call is sent as incoming, with missed true and a duration of 0 s.
        assertEquals("+79161234567 in true 0", "${missed["phone"]} ${missed["direction"]} ${missed["missed"]} ${missed["duration"]}")
        assertTrue(missed.getString("started_at").matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        assertEquals("out", crm.requests("log")[1]["direction"])

        // This row is newer than lastSync, which now holds the outgoing call's date, so only it is
        // sent.
        log.rows += arrayOf<Any>("+79161234567", CallLog.Calls.INCOMING_TYPE, 42L, now)
        click(R.id.btnSync)
        waitFor("second sync") { status == "Журнал звонков: отправлено в CRM 1" }
        assertEquals(42, crm.requests("log").last().getInt("duration"))
        // Three log requests in all show that nothing was resent.
        assertEquals(3, crm.requests("log").size)
    }

    @Test fun micCheckShowsItsVerdict() {
        click(R.id.btnMic)
        // The microphone check records for about 16 seconds, hence the 30-second wait.
        waitFor("verdict", seconds = 30) { status.contains("разговорный микрофон") }
        assertTrue(status, Regex("(Разговор пишется|Слышно слабо|Тишина).*").containsMatchIn(status))
    }

    @Test fun setupButtonsAskTheSystemAndStatusShowsGrants() {
        click(R.id.btnPerms)
        assertArrayEquals(arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(screen).lastRequestedPermission.requestedPermissions)
        click(R.id.btnDefault)
        val role = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, role.action)
        assertEquals(RoleManager.ROLE_CALL_SCREENING, role.getStringExtra(Intent.EXTRA_ROLE_NAME))
        click(R.id.btnOverlay)
        val overlay = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "package:ru.garroro.calls", overlay.action to overlay.dataString)
        click(R.id.btnBattery)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(app).nextStartedActivity.action)

        // Only SEND_SMS is granted. The permission callback then redraws the granted and missing
        // lists in the order of perms.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // Calling the callback directly triggers the same redraw that the system dialog's return
        // would.
        screen.onRequestPermissionsResult(1, emptyArray(), IntArray(0))
        assertTrue(status, status.startsWith("Выдано: SEND_SMS\nНе выдано: RECORD_AUDIO, READ_PHONE_STATE"))
    }
}
