/*
 * Checks Api against CrmStub under Robolectric. lookup and ring return the caller card as JSON,
 * and the stub records the ringing number, the device name and the key. A wrong key yields the
 * CRM's error object while an unreachable address yields null, and smsSent keeps retrying until
 * the CRM accepts the report.
 */
package ru.garroro.calls

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest : Crm() {

    @Test fun lookupAndRingAnswerTheCardForAKnownOrUnknownPhone() {
        val card = Api.lookup(prefs, "+7 (916) 123 45 67")!!
        assertTrue(card.getBoolean("found"))
        assertEquals("Иван Петров", card.getString("title"))
        assertEquals(2, card.getJSONArray("lines").length())
        // An unknown number still gets an answer, with found false rather than null.
        assertFalse(Api.ring(prefs, "+70000000000")!!.optBoolean("found"))
        assertEquals("+70000000000", crm.ringing)
        assertEquals("Pixel", crm.ringDevice)
        assertEquals("test-key", crm.received.last().getString("key"))
    }

    @Test fun wrongKeyGivesTheCrmErrorAndNoUrlGivesNull() {
        prefs.key = "wrong"
        assertEquals("неверный ключ API", Api.ping(prefs)!!.getString("error"))
        // Nothing answers on loopback port 1, so the connection fails and ping returns null rather
        // than an error object.
        prefs.apiUrl = "http://127.0.0.1:1/crm/modules/api.php"
        assertNull(Api.ping(prefs))
    }

    @Test fun smsSentIsTriedAgainUntilTheCrmAcceptsIt() {
        prefs.key = "wrong"
        // The first report is refused; the key is mended before the retry 2 s later.
        Thread { Thread.sleep(500); prefs.key = "test-key" }.start()
        assertTrue(Api.smsSent(prefs, 101, true, "", "delivered")!!.getBoolean("ok"))
        // Two sms_sent requests are expected: the refused first report and the accepted retry.
        assertEquals(2, crm.requests("sms_sent").size)
        assertEquals("delivered", crm.queue.first { it.id == 101 }.state)
    }
}
