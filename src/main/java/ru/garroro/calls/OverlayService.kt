/*
 * Acts as a short-lived foreground hop that turns a background start into an activity launch. Each
 * start command posts a minimal notification, may start CardActivity in a new task with the phone
 * number, and then tears itself down in the same call.
 */
package ru.garroro.calls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Открывает карточку звонящего из фона: CallScreener запускает службу через
 * startForegroundService, служба открывает CardActivity и сразу завершается.
 */
class OverlayService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AppLog.init(this)
        // Started by startForegroundService, so startForeground must come first.
        startForeground(43, note())
        val phone = intent?.getStringExtra("phone")
        // Only the show action with a non-blank phone opens a card. Any other start just enters
        // and leaves the foreground.
        if (intent?.action == "show" && !phone.isNullOrBlank()) {
            try {
                startActivity(Intent(this, CardActivity::class.java)
                    .putExtra(CardActivity.EXTRA_PHONE, phone)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (e: Exception) {
                AppLog.e("Карточка: не удалось открыть", e)
            }
        }
        // Stopping removes the notification. START_NOT_STICKY keeps the system from restarting the
        // service after it has been killed.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(startId)
        return START_NOT_STICKY
    }

    private fun note(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created once and reused. IMPORTANCE_MIN with no sound keeps the brief
        // notification quiet.
        if (nm.getNotificationChannel(CH) == null) {
            nm.createNotificationChannel(NotificationChannel(CH, "Карточка звонящего",
                NotificationManager.IMPORTANCE_MIN).apply { setSound(null, null) })
        }
        return Notification.Builder(this, CH)
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("Входящий звонок").build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private companion object { const val CH = "card" }
}
