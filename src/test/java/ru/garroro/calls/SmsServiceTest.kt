/*
 * Runs SmsService against CrmStub with the gateway enabled and a default SMS subscription of 1,
 * and reads what reached the shadow SmsManager. The tests check that queued messages go out as
 * multipart texts and that SENT and DELIVERED results return to the CRM as sms_sent reports. They
 * also check that ACTION_STOP ends polling, and what lastError says without SEND_SMS or without a
 * SIM.
 */
package ru.garroro.calls

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.telephony.SmsManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSubscriptionManager

@RunWith(RobolectricTestRunner::class)
class SmsServiceTest : Crm() {
    private var service: ServiceController<SmsService>? = null

    @Before fun smsOn() {
        prefs.smsEnabled = true
        // lastError lives in the companion and survives from one test to the next, so it is reset
        // before each one.
        SmsService.lastError = ""
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1)
    }

    /**
     * Destroying the service ends its loop, so it cannot poll during later tests.
     */
    @After fun destroy() { service?.destroy() }

    private fun start() { service = Robolectric.buildService(SmsService::class.java).create().startCommand(0, 1) }

    /**
     * This is the shadow of the SmsManager for subscription 1, the one the default subscription
     * points at.
     */
    private fun modem() = shadowOf(app.getSystemService(SmsManager::class.java).createForSubscriptionId(1))

    /** Waits for the message to reach the modem, then answers its last part's SENT report. */
    private fun sent(phone: String, result: Int) {
        // The service sends from its own loop in real time, so the test polls until the
        // destination matches.
        waitFor("SMS to $phone") { modem().lastSentMultipartTextMessageParams?.destinationAddress == phone }
        modem().lastSentMultipartTextMessageParams.sentIntents.last().send(app, result, null)
    }

    @Test fun queuedMessagesGoThroughTheSimAndTheirResultsReachTheCrm() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        start()
        sent("+79161234567", Activity.RESULT_OK)
        assertEquals(listOf("Иван, ваш автомобиль готов. Ждём вас до 20:00."), modem().lastSentMultipartTextMessageParams.parts)
        // Firing the delivery intent produces the third report, the delivered stage for message
        // 101.
        modem().lastSentMultipartTextMessageParams.deliveryIntents.last().send(app, Activity.RESULT_OK, null)
        sent("+79035550102", SmsManager.RESULT_ERROR_NO_SERVICE)
        waitFor("3 reports") { crm.requests("sms_sent").size == 3 }
        val reports = crm.requests("sms_sent").map { "${it.getInt("id")} ${it.getBoolean("ok")} ${it.getString("stage")} ${it.getString("error")}" }
        // The reports are compared as a set, since the different stages may reach the CRM in any
        // order.
        assertEquals(setOf("101 true sent ", "101 true delivered ", "102 false sent нет сети у оператора"), reports.toSet())
        // The failed message 102 is left in the queued state in the stub.
        assertEquals(listOf("delivered", "queued"), crm.queue.map { it.state })
        // sentTotal counts both messages handed to the system, including the one whose SENT result
        // was an error.
        assertEquals(2, SmsService.sentTotal)

        // ACTION_STOP from the settings screen stops the service and its loop.
        service!!.withIntent(Intent().setAction(SmsService.ACTION_STOP)).startCommand(0, 2)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        assertFalse(SmsService.alive)
        // The poll count is taken after the stop. Advancing the looper 30 s and sleeping briefly
        // must add no sms_pending request.
        val polls = crm.requests("sms_pending").size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        Thread.sleep(300)
        assertEquals(polls, crm.requests("sms_pending").size)
    }

    @Test fun withoutSendSmsTheFirstMessageIsReportedFailedAndNothingIsSent() {
        start()
        waitFor("no permission") { SmsService.lastError == "нет разрешения на отправку SMS" }
        // single asserts exactly one refusal report, for the first queued message, with no send
        // reaching the modem.
        val report = crm.requests("sms_sent").single()
        assertEquals(101, report.getInt("id"))
        assertFalse(report.getBoolean("ok"))
        assertNull(modem().lastSentMultipartTextMessageParams)
    }

    @Test fun withNoSimLastErrorSaysSo() {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        // A default subscription id of -1 means no SIM is chosen for SMS.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(-1)
        start()
        waitFor("no SIM") { SmsService.lastError == "не найдена SIM-карта для отправки" }
    }
}
