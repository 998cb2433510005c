/*
 * Closes the open caller card as soon as the phone goes off-hook or back to idle, then reports the
 * end of ringing to the CRM off the main thread.
 */
package ru.garroro.calls

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

/** Трубку подняли или звонок закончился — закрываем карточку и сообщаем CRM. */
class CallEndReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        val state = intent.getStringExtra(TelephonyManager.EXTRA_STATE)
        // RINGING and any other state are ignored, so only pick-up or hang-up closes the card.
        if (state != TelephonyManager.EXTRA_STATE_OFFHOOK && state != TelephonyManager.EXTRA_STATE_IDLE) return
        // With no card open the broadcast is dropped, so ringEnd is sent only when a card was
        // showing.
        val card = CardActivity.current ?: return
        AppLog.init(context)
        AppLog.i("Карточка: ${if (state == TelephonyManager.EXTRA_STATE_IDLE) "звонок окончен" else "трубку подняли"} (${CardActivity.shownPhone}) — закрываю")
        card.finish()
        val prefs = Prefs(context)
        Api.async { Api.ringEnd(prefs) }
    }
}
