/*
 * Drives the whole caller-card path under Robolectric. CallScreener screens a built call, the
 * OverlayService it started is run by hand, and the CardActivity that service launches is set up
 * and read through its view texts. The tests cover the card before and after the CRM answers,
 * unknown numbers and an unreachable CRM, and the cases that open no card. They also cover the
 * booking button, closing by cross or by timeout, and the off-hook broadcast that finishes the
 * card and clears the ringing number in the stub.
 */
package ru.garroro.calls

import android.content.Intent
import android.net.Uri
import android.telecom.Call
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder

@RunWith(RobolectricTestRunner::class)
class CallerCardTest : Crm() {

    /** The system binds CallScreener and screens the call; returns the card it opens, or null. */
    private fun ring(handle: Uri?, direction: Int = Call.Details.DIRECTION_INCOMING): CardActivity? {
        val screener = Robolectric.buildService(CallScreener::class.java).create().bind().get()
        screener.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(handle).setCallDirection(direction).build())
        val response = shadowOf(screener).lastRespondToCallInput.get().callResponse
        // Every call is let through; the screener only decides whether a card appears.
        assertFalse(response.disallowCall)
        // If no service was started, the screener chose not to show a card, and the helper returns
        // null.
        val overlay = shadowOf(app).nextStartedService ?: return null
        // Robolectric only records started services, so the captured intent is handed to
        // OverlayService manually.
        Robolectric.buildService(OverlayService::class.java, overlay).create().startCommand(0, 1)
        val card = shadowOf(app).nextStartedActivity
        assertEquals(CardActivity::class.java.name, card.component!!.className)
        return Robolectric.buildActivity(CardActivity::class.java, card).setup().get()
    }

    private fun text(card: CardActivity) = texts(card.window.decorView)

    @Test fun knownCallerCardShowsTheNumberThenTheCrmCard() {
        // Holds the Api thread so that the card is seen before the CRM answers.
        val hold = CountDownLatch(1)
        Api.async { hold.await() }
        val card = ring(Uri.parse("tel:+79161234567"))!!
        assertTrue(text(card).contains("+79161234567\nЗагружаю данные из CRM…"))
        hold.countDown()
        waitFor("CRM card") { text(card).contains("Иван Петров") }
        val t = text(card)
        assertTrue(t, t.contains("Kia Rio, А123ВС777") && t.contains("Записан: 20.12 в 10:00") && t.contains("+7 916 123-45-67"))
        assertEquals("+79161234567", crm.ringing)
    }

    @Test fun unknownCallerAndUnreachableCrm() {
        val card = ring(Uri.parse("tel:+74950000000"))!!
        waitFor("not found") { text(card).contains("Номер не найден в CRM") }
        assertTrue(text(card).contains("Новый номер"))
        // Nothing answers on loopback port 1, so the second card must show the no-connection text.
        prefs.apiUrl = "http://127.0.0.1:1/crm/modules/api.php"
        val offline = ring(Uri.parse("tel:+74950000000"))!!
        waitFor("no connection") { text(offline).contains("Нет связи с CRM") }
    }

    /**
     * Covers each null return of ring: a hidden number, an outgoing call, and caller ID switched
     * off in Prefs.
     */
    @Test fun noCardForHiddenNumberOutgoingCallOrCallerIdOff() {
        assertNull(ring(null))
        assertNull(ring(Uri.parse("tel:+79161234567"), Call.Details.DIRECTION_OUTGOING))
        prefs.enabled = false
        assertNull(ring(Uri.parse("tel:+79161234567")))
    }

    @Test fun bookButtonOpensTheCrmPageWithPhoneAndName() {
        val card = ring(Uri.parse("tel:+79161234567"))!!
        waitFor("CRM card") { text(card).contains("Иван Петров") }
        button(card, "Записать").performClick()
        val url = shadowOf(app).nextStartedActivity.data.toString()
        // The expected URL is the CRM base up to /modules/, plus the bookings page with the phone
        // and name percent-encoded as query parameters.
        assertEquals(crm.url.substringBefore("/modules/") + "/modules/bookings/create.php" +
            "?phone=%2B79161234567&name=%D0%98%D0%B2%D0%B0%D0%BD%20%D0%9F%D0%B5%D1%82%D1%80%D0%BE%D0%B2", url)
        // Pressing the button also closes the card.
        assertTrue(card.isFinishing)
    }

    @Test fun cardClosesByCrossAndAfterThreeMinutes() {
        val card = ring(Uri.parse("tel:+79161234567"))!!
        button(card, "✕").performClick()
        assertTrue(card.isFinishing)
        val left = ring(Uri.parse("tel:+79161234567"))!!
        // Advancing the main looper's clock by three minutes fires the card's delayed close
        // without real waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertTrue(left.isFinishing)
    }

    @Test fun offHookClosesTheCardAndTellsTheCrm() {
        val card = ring(Uri.parse("tel:+79161234567"))!!
        // The test waits until the CRM has recorded the ring, so ringing returning to null
        // afterwards proves ring_end arrived.
        waitFor("ring") { crm.ringing != null }
        app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK))
        waitFor("ring_end") { crm.requests("ring_end").isNotEmpty() }
        assertTrue(card.isFinishing)
        assertNull(crm.ringing)
    }

    private fun button(card: CardActivity, label: String) =
        allViews(card.window.decorView).filterIsInstance<Button>().first { it.text == label }

    /**
     * Lists the view and all its descendants depth-first, each parent before its children.
     */
    private fun allViews(v: View): List<View> =
        listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()
}
