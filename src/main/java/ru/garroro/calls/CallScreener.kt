/*
 * Allows every screened call through unchanged. Then, for an incoming call that has a number, and
 * only while Prefs report the feature as enabled and ready, it starts OverlayService in the
 * foreground with the "show" action and the phone number.
 */
package ru.garroro.calls

import android.content.Intent
import android.telecom.Call
import android.telecom.CallScreeningService

/**
 * Проверка звонков системой: для входящих вызовов показывает карточку
 * звонящего.
 */
class CallScreener : CallScreeningService() {

    override fun onScreenCall(details: Call.Details) {
        // Turns on file logging in this entry point, which does not depend on any other part of
        // the app having run.
        AppLog.init(this)
        // Звонок пропускаем — не блокируем, только показываем.
        respondToCall(details, CallScreeningService.CallResponse.Builder().build())

        // Исходящие не показываем, только входящие.
        if (details.callDirection != Call.Details.DIRECTION_INCOMING) return

        // For a tel: handle this is the number without the scheme; it is null when the system
        // gives no handle.
        val raw = details.handle?.schemeSpecificPart
        if (raw.isNullOrBlank()) {
            AppLog.w("Определитель: система не дала номер")
            return
        }
        val prefs = Prefs(this)
        if (!prefs.enabled || !prefs.ready) {
            AppLog.w("Определитель: выключен или не настроен")
            return
        }

        AppLog.i("Определитель: звонок с $raw — показываю карточку")
        try {
            val svc = Intent(this, OverlayService::class.java).apply {
                action = "show"
                putExtra("phone", raw)
            }
            // Any exception is caught and logged, and the call is not affected because the
            // response was already sent above.
            startForegroundService(svc)
        } catch (e: Exception) {
            AppLog.e("Определитель: не удалось показать карточку", e)
        }
    }
}
