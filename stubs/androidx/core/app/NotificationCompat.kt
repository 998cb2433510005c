// Stand-in for androidx.core.app.NotificationCompat: the androidx.core AAR is not served by Maven
// Central, so this keeps only the members SmsService calls and hands them on to
// android.app.Notification.Builder. It is compiled with the main code.
package androidx.core.app

import android.app.Notification
import android.content.Context

object NotificationCompat {
    @Suppress("DEPRECATION")
    const val PRIORITY_MIN = Notification.PRIORITY_MIN

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun build(): Notification = builder.build()
    }
}
