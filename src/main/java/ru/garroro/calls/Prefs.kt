package ru.garroro.calls

import android.content.Context
import android.os.Build

/** Настройки приложения: адрес и ключ CRM, имя телефона, что включено. */
class Prefs(context: Context) {

    private val sp = context.applicationContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    /** Адрес API CRM, …/modules/api.php. */
    var apiUrl: String
        get() = sp.getString("apiUrl", "").orEmpty().trim()
        set(v) = sp.edit().putString("apiUrl", v.trim()).apply()

    var key: String
        get() = sp.getString("key", "").orEmpty().trim()
        set(v) = sp.edit().putString("key", v.trim()).apply()

    /** Имя телефона, которое видит CRM. */
    var device: String
        get() = sp.getString("device", null) ?: Build.MODEL
        set(v) = sp.edit().putString("device", v.trim()).apply()

    /** Определитель: показывать карточку звонящего. */
    var enabled: Boolean
        get() = sp.getBoolean("enabled", true)
        set(v) = sp.edit().putBoolean("enabled", v).apply()

    /** SMS-шлюз включён. */
    var smsEnabled: Boolean
        get() = sp.getBoolean("smsEnabled", false)
        set(v) = sp.edit().putBoolean("smsEnabled", v).apply()

    /** Время (мс) самого нового звонка, уже отправленного в CRM; 0 — ещё не отправляли. */
    var lastSync: Long
        get() = sp.getLong("lastSync", 0L)
        set(v) = sp.edit().putLong("lastSync", v).apply()

    /** Адрес CRM и ключ заполнены. */
    val ready: Boolean get() = apiUrl.isNotBlank() && key.isNotBlank()
}
